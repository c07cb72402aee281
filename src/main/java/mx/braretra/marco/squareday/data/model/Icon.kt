/*
 * Icon entry: id, a description matched by search, and its name.
 */
package mx.braretra.marco.squareday.data.model

data class Icon(val id: Long, val description: String, val iconName: String)

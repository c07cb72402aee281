/*
 * A labelled palette entry holding four shade codes as strings.
 */
package mx.braretra.marco.squareday.data.model

data class PaletteColor(val label: String,
                        val code300: String,
                        val code500: String,
                        val code700: String,
                        val code900: String)

/*
 * A mood together with its count of uses within one year.
 */
package mx.braretra.marco.squareday.data.model

data class MoodWithIncidence(val mood: Mood, val timesPerYear: Int)

/*
 * Mood statistics for one named period: average rating, every mood, per-mood counts, and most,
 * least and never used moods.
 */
package mx.braretra.marco.squareday.data.model

data class PeriodSummary(val name: String,
                         val avgRating: Float,
                         val moods: List<Mood>,
                         val moodsWithIncidence: List<MoodWithIncidence>,
                         val moreFrequents: List<Mood>,
                         val lessFrequents: List<Mood>,
                         val neverUsed: List<Mood>)

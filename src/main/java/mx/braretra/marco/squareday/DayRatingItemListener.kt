package mx.braretra.marco.squareday

import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.data.model.PeriodSummary

internal class DayRatingItemListener(private val activity: SummaryActivity, private val daysSummary: List<PeriodSummary>, private val moods: List<Mood>) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.lifecycleScope.launch {
            // The progress bar shows while the chart data loads and hides after either branch.
            activity.findViewById<ProgressBar>(R.id.summaryDayChartProgress).visibility = View.VISIBLE
            // Id 0 shows the full days summary. Later ids map to month index id - 1, so id 3 asks
            // for month 2 (March). Negative ids leave the chart unchanged.
            if(id == 0L) {
                activity.setDaysBarChartInfo(daysSummary)
            } else if(id > 0) {
                val result = activity.getDaysOfWeekSummary((id - 1).toInt(), moods)
                activity.setDaysBarChartInfo(result)
            }
            activity.findViewById<ProgressBar>(R.id.summaryDayChartProgress).visibility = View.GONE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

}

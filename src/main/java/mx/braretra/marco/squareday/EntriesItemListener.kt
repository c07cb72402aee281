/*
 * Reloads the entries list when a filter is picked in an AdapterView, querying the activity's
 * database manager for the activity's year inside a coroutine tied to the activity lifecycle. The
 * selected id picks the query. A progress bar shows while the query runs, and the adapter receives
 * the new rows through swapData.
 */
package mx.braretra.marco.squareday

import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.data.adapter.EntriesAdapter

internal class EntriesItemListener(private val activity: SummaryActivity,
                          private val entriesAdapter: EntriesAdapter) : AdapterView.OnItemSelectedListener{

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                id: Long) {
        activity.lifecycleScope.launch {
            activity.findViewById<ProgressBar>(R.id.summaryEntriesProgress).visibility =
                View.VISIBLE
            // Ids 0 to 5 pick all pixels, single colour, double colour, note, picture or icon; any
            // other id leaves the list as it was.
            when (id) {
                // A null dbManager swaps in an empty list, so the list clears instead of keeping
                // old rows.
                0L -> entriesAdapter.swapData(activity.dbManager?.queryAllPixels(activity.year)
                    ?: emptyList())
                1L -> entriesAdapter.swapData(
                    activity.dbManager?.getPixelsWithSingleColor(activity.year)
                        ?: emptyList()
                )
                2L -> entriesAdapter.swapData(
                    activity.dbManager?.getPixelsWithDoubleColor(activity.year)
                        ?: emptyList()
                )
                3L -> entriesAdapter.swapData(
                    activity.dbManager?.getPixelsWithNote(activity.year)
                        ?: emptyList()
                )
                4L -> entriesAdapter.swapData(
                    activity.dbManager?.getPixelsWithPicture(activity.year)
                        ?: emptyList()
                )
                5L -> entriesAdapter.swapData(
                    activity.dbManager?.getPixelsWithIcon(activity.year)
                        ?: emptyList()
                )
            }
            activity.findViewById<ProgressBar>(R.id.summaryEntriesProgress).visibility =
                View.GONE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }


}

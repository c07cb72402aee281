/*
 * Turns each list of work states into updates to the progress bar, download button and error text,
 * and hands success off to a coroutine.
 */
package mx.braretra.marco.squareday

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

// Mirrors the state of the first work item in the detail screen's views
class SetupErrorViewsObserver(internal val activity: PixelDetailActivity): Observer<List<WorkInfo>> {
	override fun onChanged(list: List<WorkInfo>) {
		// An empty list changes nothing, and entries after the first are ignored.
		if (list.isNotEmpty()) {
			val workInfo = list[0]
			when (workInfo.state) {
				WorkInfo.State.SUCCEEDED -> {
					activity.findViewById<ProgressBar>(R.id.detailProgress).visibility = View.GONE
					// The activity's lifecycle scope cancels this coroutine once the activity is
					// destroyed.
					activity.lifecycleScope.launch(block = SucceededUpdateBlock(this@SetupErrorViewsObserver))
				}
				WorkInfo.State.RUNNING -> {
					activity.findViewById<ProgressBar>(R.id.detailProgress).visibility = View.VISIBLE
					activity.findViewById<FloatingActionButton>(R.id.detailDownloadPhotoButton).hide()
					// The safe call skips the message when this view is not found.
					activity.findViewById<TextView>(R.id.pixelDetailError)
						?.setText(R.string.download_notification_title)
				}
				else -> activity.findViewById<ProgressBar>(R.id.detailProgress).visibility = View.GONE
			}
		}
	}
}

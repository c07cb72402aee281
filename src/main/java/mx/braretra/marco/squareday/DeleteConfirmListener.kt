package mx.braretra.marco.squareday

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Clears the day, then returns result code 9 so the grid reloads, and closes the detail screen.
 */
internal class DeleteConfirmListener(private val activity: PixelDetailActivity) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		activity.lifecycleScope.launch {
			activity.dbManager?.deletePixelById(activity.mPixel?.id ?: -1, activity.year)
			activity.setResult(9)
			activity.finish()
		}
	}
}

package mx.braretra.marco.squareday

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.utils.Constants

/**
 * Clears the day, then returns PIXEL_UPDATED_CODE so the grid reloads, and closes the detail
 * screen.
 */
internal class DeleteConfirmListener(private val activity: PixelDetailActivity) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		activity.lifecycleScope.launch {
			activity.dbManager?.deletePixelById(activity.mPixel?.id ?: -1, activity.year)
			activity.setResult(Constants.PIXEL_UPDATED_CODE)
			activity.finish()
		}
	}
}

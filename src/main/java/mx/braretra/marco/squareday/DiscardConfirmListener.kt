/*
 * Handles confirming a photo discard on the day detail screen. The in-memory path and the view
 * change at once, while the database write runs later in the activity's coroutine scope.
 */
package mx.braretra.marco.squareday

import android.content.DialogInterface
import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mx.braretra.marco.squareday.utils.Constants

/**
 * Drops the day's photo and its Drive info, hides the photo card and stores the change.
 */
internal class DiscardConfirmListener(private val activity: PixelDetailActivity) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		activity.mCurrentPhotoPath = null
		activity.updateImageInfo(null, 0L)
		activity.findViewById<CardView>(R.id.pixelDetailPhotoOutline)?.visibility = View.GONE
		activity.lifecycleScope.launch {
			// With no pixel loaded, nothing is written and no result is set, so the grid won't
			// reload for this discard.
			activity.mPixel?.let {
				activity.dbManager?.updateImageInfo(it, activity.year)
				activity.setResult(Constants.PIXEL_UPDATED_CODE)
			}
		}
	}
}

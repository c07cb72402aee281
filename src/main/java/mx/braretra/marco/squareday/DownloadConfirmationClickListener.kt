/*
 * Dialog click handler that closes the dialog, whichever button was pressed.
 */
package mx.braretra.marco.squareday

import android.content.DialogInterface

object DownloadConfirmationClickListener: DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}

package mx.braretra.marco.squareday

import android.content.DialogInterface
import android.widget.Toast

/**
 * Signs in first; a successful sign-in goes on to the upload confirmation.
 */
internal class UploadSignInListener(private val activity: PixelDetailActivity) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
		activity.setOnSuccessLoginListener { activity.showUploadConfirmationDialog() }
		activity.setOnFailLoginListener {
			Toast.makeText(activity, R.string.sign_in_error, Toast.LENGTH_LONG).show()
		}
		activity.requestSignIn()
	}
}

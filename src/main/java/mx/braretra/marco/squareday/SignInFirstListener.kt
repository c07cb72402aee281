package mx.braretra.marco.squareday

import android.content.DialogInterface

/**
 * Signs in first; a successful sign-in goes on to [next], a failed one shows the activity's
 * default sign-in error.
 */
internal open class SignInFirstListener(private val activity: PixelDetailActivity, private val next: () -> Unit) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
		activity.setOnSuccessLoginListener { next() }
		activity.requestSignIn()
	}
}

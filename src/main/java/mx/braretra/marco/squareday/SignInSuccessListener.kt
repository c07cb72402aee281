package mx.braretra.marco.squareday

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Sets up Drive for the signed-in account, then continues with the pending action.
 */
internal class SignInSuccessListener(private val activity: PixelDetailActivity) : OnSuccessListener<GoogleSignInAccount> {
	override fun onSuccess(account: GoogleSignInAccount) {
		activity.account = account
		activity.initializeDrive(account)
		activity.successLoginListener(account)
	}
}

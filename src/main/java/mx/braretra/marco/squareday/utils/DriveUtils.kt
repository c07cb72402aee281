/*
 * Builds the two Google objects needed for Drive access: a sign-in client and a Drive service
 * bound to a signed-in account. Callers sign in through getClient's client and then pass the
 * resulting account to getDriveService. Both request only the DRIVE_FILE scope, which grants
 * access only to files this app creates or opens. The service talks HTTP through an Android
 * transport and parses JSON with Gson.
 */
package mx.braretra.marco.squareday.utils

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.util.Collections
import mx.braretra.marco.squareday.R

object DriveUtils {

    fun getClient(context: Context): GoogleSignInClient {
        // Starts from the default profile options and adds an ID token for the web client id in
        // resources, the email address and the Drive scope.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_FILE))
            .build()
        return GoogleSignIn.getClient(context, signInOptions)
    }

    fun getDriveService(context: Context, account: GoogleSignInAccount): Drive {
        val credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE))
        // Tokens are fetched for this account when requests run, so the account must hold the
        // DRIVE_FILE grant from sign-in.
        credential.selectedAccount = account.account
        // The application name is attached to each request the service sends.
        return Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory(),
            credential
        )
            .setApplicationName("Pixel Year")
            .build()
    }
}

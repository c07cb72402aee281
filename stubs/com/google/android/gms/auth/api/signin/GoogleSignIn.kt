// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): there is no Google account
// service here. The sign-in result is the account named by the result intent's EXTRA_ACCOUNT_EMAIL; see README.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    /**
     * String extra of the intent returned to onActivityResult for [GoogleSignInClient.signInIntent]:
     * the e-mail of the account that signed in. Without it the sign-in fails.
     */
    const val EXTRA_ACCOUNT_EMAIL = "stub_account_email"

    /** Action of [GoogleSignInClient.signInIntent]; no activity answers it. */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN"

    /** SharedPreferences file that remembers the signed-in account until signOut(). */
    const val PREFERENCES_NAME = "stub_google_sign_in"
    private const val KEY_EMAIL = "email"

    // Application context of the last getClient/getLastSignedInAccount call; a sign-in result is
    // remembered there (getSignedInAccountFromIntent gets no context of its own).
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient {
        return GoogleSignInClient(keep(context), options)
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val email = prefs(keep(context)).getString(KEY_EMAIL, null) ?: return null
        return GoogleSignInAccount(email)
    }

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_ACCOUNT_EMAIL)
        if (email.isNullOrEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                "No account in the sign-in result (extra $EXTRA_ACCOUNT_EMAIL)")))
        }
        appContext?.let { prefs(it).edit().putString(KEY_EMAIL, email).apply() }
        return Tasks.forResult(GoogleSignInAccount(email))
    }

    internal fun forget(context: Context) {
        prefs(context).edit().remove(KEY_EMAIL).apply()
    }

    private fun keep(context: Context): Context {
        val app = context.applicationContext ?: context
        appContext = app
        return app
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}

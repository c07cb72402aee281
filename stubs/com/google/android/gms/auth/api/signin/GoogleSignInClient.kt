// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the sign-in intent is one
// no activity answers; signOut() forgets the remembered account; see README.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(
    private val context: Context,
    internal val options: GoogleSignInOptions
) {

    /** Answer it with a result intent carrying [GoogleSignIn.EXTRA_ACCOUNT_EMAIL]. */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun signOut(): Task<Void> {
        GoogleSignIn.forget(context)
        return Tasks.forResult(null)
    }
}

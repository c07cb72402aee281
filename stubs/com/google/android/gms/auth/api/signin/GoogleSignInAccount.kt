// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the account of a stub
// sign-in, made from the e-mail the sign-in result named; see README.
package com.google.android.gms.auth.api.signin

import android.accounts.Account

class GoogleSignInAccount(email: String) {

    val email: String? = email

    /** Not a real token: a marker that names the account. */
    val idToken: String? = "stub-id-token:$email"

    val account: Account? = Account(email, "com.google")

    override fun toString(): String = "GoogleSignInAccount($email)"
}

// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): wraps the tokens for the
// stand-in FirebaseAuth; see README.
package com.google.firebase.auth

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google.com", idToken, accessToken)
}

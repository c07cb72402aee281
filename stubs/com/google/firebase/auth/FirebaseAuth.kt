// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): no Firebase project here.
// signInWithCredential succeeds at once for a credential with a token and sets currentUser; see README.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Unlike Firebase, no server checks the token: the task completes at once, and the uid is the
     * token after its first colon.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken ?: credential.accessToken
            ?: return Tasks.forException(FirebaseException("The credential has no idToken and no accessToken."))
        val user = FirebaseUser(token.substringAfter(':'))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String) {
    override fun toString(): String = "FirebaseUser($uid)"
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(
    internal val provider: String,
    internal val idToken: String?,
    internal val accessToken: String?
)

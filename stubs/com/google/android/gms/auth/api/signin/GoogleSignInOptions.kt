// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): options are recorded and
// not otherwise used; see README.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(
    internal val idTokenClientId: String?,
    internal val email: Boolean,
    internal val scopes: Set<Scope>
) {

    /**
     * Only this copying constructor exists here; Google Sign-In also offers a no-argument Builder.
     */
    class Builder(options: GoogleSignInOptions) {
        private var idTokenClientId = options.idTokenClientId
        private var email = options.email
        private val scopes = LinkedHashSet(options.scopes)

        fun requestIdToken(serverClientId: String): Builder = apply { idTokenClientId = serverClientId }

        fun requestEmail(): Builder = apply { email = true }

        fun requestScopes(scope: Scope, vararg scopes: Scope): Builder = apply {
            this.scopes.add(scope)
            this.scopes.addAll(scopes)
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(idTokenClientId, email, scopes.toSet())
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false, setOf(Scope("profile")))
    }
}

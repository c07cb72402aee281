// Stand-in for GoogleAccountCredential (com.google.api-client:google-api-client-android): the request
// initializer the stand-in Drive is built with. It fetches no token (the stand-in Drive sends no
// requests); see README.
package com.google.api.client.googleapis.extensions.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer

class GoogleAccountCredential private constructor(
    val context: Context,
    val scopes: Collection<String>
) : HttpRequestInitializer {

    /** The account tokens would be fetched for. */
    var selectedAccount: Account? = null

    override fun initialize(request: HttpRequest) {
        // No token to add: nothing is sent over HTTP.
    }

    companion object {
        @JvmStatic
        fun usingOAuth2(context: Context, scopes: Collection<String>): GoogleAccountCredential =
            GoogleAccountCredential(context, scopes.toList())
    }
}

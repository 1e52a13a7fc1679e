// Stand-in for Google's ID credential library: the option that asks for a Google ID token and the
// credential that carries it.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption : CredentialOption() {
    class Builder {
        /**
         * These setters drop their arguments, unlike the real builder, which keeps them in the
         * built option.
         */
        fun setServerClientId(serverClientId: String) = this
        fun setFilterByAuthorizedAccounts(filter: Boolean) = this
        fun build() = GetGoogleIdOption()
    }
}

class GoogleIdTokenCredential(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        fun createFrom(data: Bundle) = GoogleIdTokenCredential(data.getString(BUNDLE_KEY_ID_TOKEN)!!)
    }
}

// Stand-in for Jetpack Credential Manager with Google's provider behind it: the credential is an
// unsigned Google ID token ("sub", "email") for the first Google account in the AccountManager.
package androidx.credentials

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID

abstract class CredentialOption

open class Credential(val type: String, val data: Bundle)

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class GetCredentialRequest {
    val credentialOptions = mutableListOf<CredentialOption>()

    class Builder {
        private val request = GetCredentialRequest()
        fun addCredentialOption(option: CredentialOption) = apply { request.credentialOptions += option }
        fun build() = request
    }
}

class CredentialManager private constructor(private val context: Context) {
    companion object {
        fun create(context: Context) = CredentialManager(context)
    }

    /**
     * This stub ignores the request and its options, such as the server client id, whereas the
     * real manager acts on them.
     */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
            ?: throw NoCredentialException("no Google account on this device")
        val idToken = JWT.create()
            .withSubject(UUID.nameUUIDFromBytes(account.name.toByteArray()).toString())
            .withClaim("email", account.name)
            .sign(Algorithm.none())
        val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken) }
        return GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
    }

    /**
     * Empty here, whereas the real call clears the stored credential state.
     */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    }
}

/*
 * Keeps one shared list of ILoginResult clients and asks Credential Manager for a Google ID token
 * from any account, not only accounts already authorized. The request runs in a GlobalScope
 * coroutine, so signUp returns at once and clients hear the result later, off the caller's thread.
 * logout only clears the credential state and tells no client.
 */
package com.galdemex.android

import android.app.Activity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Google sign-in through Credential Manager; every client hears the outcome through onLogined.
class SignUseCredential private constructor() {
    /**
     * addClient doesn't check for duplicates, so a client added twice hears each result twice.
     */
    internal val clients = mutableListOf<ILoginResult>()

    companion object Ins {
        private val instance = SignUseCredential()
        fun getInstance(): SignUseCredential {
            return instance
        }
    }

    fun addClient(client: ILoginResult) {
        clients.add(client)
    }

    fun signUp(activity: Activity) {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(activity.getString(R.string.svip_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        GlobalScope.launch {
            try {
                val credential = CredentialManager.create(activity).getCredential(activity, request).credential
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                clients.forEach { it.onLogined(1, idToken) }
            } catch (e: GetCredentialException) {
                // e.message may be null, so data can be null on a failure.
                clients.forEach { it.onLogined(0, e.message) }
            }
        }
    }

    suspend fun logout(activity: Activity) {
        CredentialManager.create(activity).clearCredentialState(ClearCredentialStateRequest())
    }
}

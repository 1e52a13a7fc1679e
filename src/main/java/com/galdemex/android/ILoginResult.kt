/*
 * The callback through which SignUseCredential reports each Google sign-in attempt.
 */
package com.galdemex.android

interface ILoginResult {
    // A code above 0 is a sign-in, with the ID token in data; otherwise data holds the error.
    fun onLogined(code: Int, data: String?)
}

/*
 * The user state carried in gateway replies. logout resets every field to its signed-out value.
 */
package com.galdemex.android.jobj

// sub is the type of the product held (0 none), subsed whether it is a renewing subscription,
// expire when it ends (ms since the epoch).
class User(var uid: Int, var subject: String, var sub: Int, var subsed: Boolean, var expire: Long) {
    /**
     * This compares against the clock on every read, so an expire of 0, as after logout, always
     * reads as expired.
     */
    val isExpired: Boolean
        get() = expire < System.currentTimeMillis()

    fun logout() {
        uid = 0
        subject = ""
        sub = 0
        subsed = false
        expire = 0
    }
}

/*
 * These callbacks carry no arguments, so listeners read the new state back from SVIPManager.
 */
package com.galdemex.android

// What the game's side hears from SVIPManager.
interface ISVIPClient {
    fun onInitialized()
    fun onUserStatusChanged()
    fun onIAPCancelled()
    fun onSVIPQuit()
}

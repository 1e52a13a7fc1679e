/*
 * Adds itself to SVIPManager's listeners, then calls init with itself and true. Each callback only
 * prints what it hears and reads state back from SVIPManager where it needs it.
 */
package com.jalrazo.bbb

import android.app.Activity
import android.os.Bundle
import com.galdemex.android.ISVIPClient
import com.galdemex.android.SVIPManager

// The host game's part: it joins the SDK and prints what it hears.
class MainActivity : Activity(), ISVIPClient {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SVIPManager.getInstance().addListener(this)
        SVIPManager.getInstance().init(this, true)
    }

    override fun onInitialized() {
        val svip = SVIPManager.getInstance()
        // getApps returns JSON text, which is printed unparsed.
        println("onInitialized: in SVIP ${svip.isAppInSVIP()}, user SVIP ${svip.isUserSVIP()}, apps ${svip.getApps()}")
    }

    override fun onUserStatusChanged() {
        println("onUserStatusChanged: user SVIP ${SVIPManager.getInstance().isUserSVIP()}")
    }

    override fun onIAPCancelled() {
        println("onIAPCancelled")
    }

    override fun onSVIPQuit() {
        println("onSVIPQuit")
    }
}

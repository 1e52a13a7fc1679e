/*
 * Asks Play services for the App Set id and passes its scope and id to the callback; a failed
 * request never calls back.
 */
package com.galdemex.android

import android.app.Activity
import com.google.android.gms.appset.AppSet

object AppIdTool {
    // The App Set id stands for the device at the gateway.
    fun fetchID(activity: Activity, response: IFetchAppIDResponse) {
        AppSet.getClient(activity).appSetIdInfo.addOnSuccessListener {
            response.onGotAppId(it.scope, it.id)
        }
    }
}

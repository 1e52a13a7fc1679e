// Stand-in for Google Play services' GoogleApiAvailability: reads the version of the installed
// com.google.android.gms package instead of binding to Play services.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
        const val SERVICE_VERSION_UPDATE_REQUIRED = 2
    }
}

class GoogleApiAvailability private constructor() {
    companion object {
        private val instance = GoogleApiAvailability()
        fun getInstance() = instance
    }

    /**
     * Only the installed package's version is compared, so a disabled or wrongly signed package
     * still gives SUCCESS here, unlike Play services.
     */
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int {
        return try {
            val version = context.packageManager.getPackageInfo("com.google.android.gms", 0).longVersionCode
            if (version >= minApkVersion) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }
}

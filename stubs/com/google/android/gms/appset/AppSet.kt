// Stand-in for Google Play services' App Set id: a random id made once and kept in the app's
// preferences, in the app's scope.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class AppSetIdInfo(val id: String, val scope: Int) {
    companion object {
        const val SCOPE_APP = 1
    }
}

class AppSetIdClient(private val context: Context) {
    val appSetIdInfo: Task<AppSetIdInfo>
        get() {
            val prefs = context.getSharedPreferences("appset", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
            // Always app scope here, whereas Play services may give developer scope, shared across
            // one developer's apps.
            return Task(AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP))
        }
}

object AppSet {
    fun getClient(context: Context) = AppSetIdClient(context)
}

/*
 * statusKey turns the gateway's status number into an AppStatus. Any number other than 0 or 1, for
 * example 5, reads as Inactive.
 */
package com.galdemex.android.jobj

enum class AppStatus(val value: Int) {
    Inactive(0),
    Active(1)
}

class AppInfo {
    var status = 0
    var products = listOf<Product>()
    val statusKey: AppStatus
        get() = AppStatus.values().firstOrNull { it.value == status } ?: AppStatus.Inactive
}

// type above 100 is a one-time product, otherwise a subscription.
class Product(val pid: String, val type: Int)

class App(val package_name: String) {
    var installed = false
}

/*
 * The requests are plain classes that differ only in their fields and in the fixed cmd each one
 * passes to Req.
 */
package com.galdemex.android.jobj

// Requests posted to the gateway as JSON; the gateway dispatches on cmd.
open class Req(val cmd: String)

class LoginReq(val deviceId: String, val platform: String, val packageName: String, val locale: String, val test: Boolean) : Req("login")

class RegisterWithDeviceReq(val deviceId: String, val platform: String) : Req("registerWithDevice")

class SignInReq(val idToken: String, val deviceId: String, val platform: String, val test: Boolean) : Req("signIn")

class CheckPurchaseReq(val deviceId: String, val platform: String, val test: Boolean) : Req("checkPurchase")

class BindPurchaseReq(val deviceId: String, val orderIds: List<String>) : Req("bindPurchase")

class LogoutReq(val deviceId: String, val platform: String, val test: Boolean) : Req("logout")

class CancelAccountReq(val deviceId: String, val platform: String, val test: Boolean) : Req("cancelAccount")

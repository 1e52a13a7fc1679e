/*
 * Plain classes for the gateway's replies. code carries a RespCode value, and user is nullable in
 * the replies that can come back without one.
 */
package com.galdemex.android.jobj

enum class RespCode(val value: Int) {
    OK(0),
    Failed(1)
}

class LoginResp(val app: AppInfo, val user: User, val subsLink: String, val apps: Array<Array<App>>)

class SignInResp(val code: Int, val user: User, val subsLink: String)

class CheckPurchaseResp(val code: Int, val user: User?, val subsLink: String)

class RegisterWithDeviceResp(val code: Int, val user: User?)

class BindPurchaseResp(val code: Int, val uesr: User?)

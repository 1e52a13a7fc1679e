/*
 * Tracks whether this app and its user have an active subscription, using a JSON gateway for
 * login, sign-in, purchase checks and account changes. init must run first: it stores the
 * Activity, gets a device id and posts a login request, and the reply fills appInfo, user,
 * subsLink and the app lists before listeners get onInitialized. Purchases go through purchase,
 * which first registers the device when the user has no uid, then hands off to IAPHelper;
 * onPurchased then polls the server until the subscription shows up or the retries run out.
 * Sign-in results arrive through onLogined, and each change of subscribed state reaches listeners
 * through onUserChanged. OkHttp runs the callbacks on its own threads, so listeners are called off
 * the UI thread.
 */
package com.galdemex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.auth0.jwt.JWT
import com.auth0.jwt.exceptions.JWTDecodeException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galdemex.android.jobj.App
import com.galdemex.android.jobj.AppInfo
import com.galdemex.android.jobj.AppStatus
import com.galdemex.android.jobj.BindPurchaseReq
import com.galdemex.android.jobj.BindPurchaseResp
import com.galdemex.android.jobj.CancelAccountReq
import com.galdemex.android.jobj.CheckPurchaseReq
import com.galdemex.android.jobj.CheckPurchaseResp
import com.galdemex.android.jobj.LoginReq
import com.galdemex.android.jobj.LoginResp
import com.galdemex.android.jobj.LogoutReq
import com.galdemex.android.jobj.RegisterWithDeviceReq
import com.galdemex.android.jobj.RegisterWithDeviceResp
import com.galdemex.android.jobj.RespCode
import com.galdemex.android.jobj.SignInReq
import com.galdemex.android.jobj.SignInResp
import com.galdemex.android.jobj.User
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Locale

/**
 * A single shared instance, reached through getInstance, holds all login and purchase state for
 * the process.
 */
class SVIPManager : ILoginResult {
    /**
     * The last subscribed state sent to listeners, so onUserChanged reports only real changes.
     */
    private var isSVIP = false
    private var isTest = false
    /**
     * Set before the async device-id fetch starts, so a second init during that fetch is ignored.
     */
    private var inited = false
    lateinit var user: User
    lateinit var idToken: String
    /**
     * A copy-on-write list lets listeners be added or removed while another thread is looping over
     * it in forEach.
     */
    private val clients = java.util.concurrent.CopyOnWriteArrayList<ISVIPClient>()
    private lateinit var apps : Array<Array<App>>
    lateinit var appInfo : AppInfo
    private lateinit var activity : Activity
    lateinit var deviceId : String
    /**
     * Opened by purchase when the user already has a live subscription; empty means nothing is
     * opened.
     */
    private var subsLink = ""

    /**
     * How many check-purchase requests have been sent since the last onPurchased.
     */
    private var checkPurchaseCount = 0
    /**
     * Kept so parseRegisterWithDeviceResp can resume the purchase after the device account is
     * created.
     */
    private var currentProductId = ""

    // Holds the process-wide singleton.
    object InstanceHelper { var sSingle: SVIPManager = SVIPManager() }

    companion object SVIPInstance {
        const val PLATFORM = "Google"
        /**
         * The system property "svip.server" overrides the default endpoint; every request goes to
         * this single URL.
         */
        val SERVER: String = System.getProperty("svip.server", "https://gateway.studio.example/svip/gateway.do")
        /**
         * Once this many check-purchase requests have been sent, retryCheckPurchase gives up.
         */
        const val MaxCheckPurchase = 5
        /**
         * The minimum Play services version that checkAPI accepts.
         */
        const val GPSSdkMinVersion = 230815045
        @JvmStatic
        fun getInstance(): SVIPManager {
            return InstanceHelper.sSingle
        }
    }

    /**
     * Stays false until a login reply has set appInfo, and also after a malformed login reply.
     */
    fun isAppInSVIP(): Boolean {
        return this::appInfo.isInitialized && appInfo.statusKey === AppStatus.Active
    }

    fun isUserSVIP(): Boolean {
        return this::user.isInitialized && !user.isExpired
    }

    /**
     * Returns 0 while no user has been loaded.
     */
    fun getUserSubType(): Int {
        if (this::user.isInitialized) {
            return user.sub
        }
        return 0
    }

    fun addListener(client : ISVIPClient) {
        clients.add(client)
    }

    fun removeListener(client : ISVIPClient) {
        clients.remove(client)
    }

    /**
     * Listeners hear only about flips. For example, with isSVIP false and a non-expired user just
     * loaded, isUserSVIP is true, so the flag is updated and listeners are told; a second call
     * with the same user returns at once.
     */
    private fun onUserChanged() {
        if (isSVIP == isUserSVIP()) {
            return
        }
        isSVIP = isUserSVIP()
        clients.forEach{it.onUserStatusChanged()}
    }

    /**
     * Needs activity, so it can only be called after init.
     */
    private fun checkAPI(): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity,GPSSdkMinVersion) == ConnectionResult.SUCCESS
    }

    /**
     * setPackage limits the view intent to the Play Store app, so no other app that handles market
     * links gets it.
     */
    private fun install(pack : String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$pack")
        intent.setPackage("com.android.vending")
        activity.startActivity(intent)
    }

    /**
     * Only the first call counts: later calls with another Activity or test flag change nothing.
     */
    fun init(activity : Activity, test: Boolean) {
        if (inited) { return }
        isTest = test
        inited = true
        this.activity = activity

        // Registers for sign-in results, which come back through onLogined.
        SignUseCredential.Ins.getInstance().addClient(this)
        AppIdTool.fetchID(activity, object : IFetchAppIDResponse {
            override fun onGotAppId(scope: Int, aid: String) {
                deviceId = aid
                if (isTest) { println("$scope id $aid") }
                tryLogin(aid, activity.applicationContext.packageName)
            }
        })
    }

    fun getUserInfo(): String {
        if (!this::user.isInitialized) { return "[]" }

        return Gson().toJson(user)
    }

    /**
     * Each call builds a new client with a 5 second read timeout and queues the request, so it
     * returns at once and the callback runs later on an OkHttp thread.
     */
    private fun postJSON(content: String, callback: Callback) {
        val client = OkHttpClient.Builder().readTimeout(5, java.util.concurrent.TimeUnit.SECONDS).build()
        val body = content.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(SERVER).post(body).build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * Only the language code is sent, for example "en", with no region.
     */
    private fun getLocale(): String {
        return Locale.getDefault().language
    }

    /**
     * On a network failure listeners still get onInitialized, but appInfo stays unset, so
     * isAppInSVIP returns false.
     */
    private fun tryLogin(deviceid: String, packageName: String) {
        if (deviceid == "" || packageName == "") {
            println("deviceid or packageName is null")
            return
        }
        postJSON(Gson().toJson(LoginReq(deviceid, PLATFORM, packageName, getLocale(), isTest)), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println(e.localizedMessage)
                clients.forEach{it.onInitialized()}
            }

            override fun onResponse(call: Call, response: Response) {
                parseLoginResp(response)
            }
        })
    }

    fun getApps(): String {
        if (!this::apps.isInitialized) { return "[]" }
        return Gson().toJson(apps)
    }

    /**
     * Sets each app's installed flag in place, so later getApps output includes it.
     */
    private fun checkAppInstallStatus() {
        for (i in apps.indices) {
            apps[i].forEach{it.installed = isAppInstalled(it.package_name)}
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, and that
     * becomes false.
     */
    private fun isAppInstalled(packName: String): Boolean {
        return try {
            activity.packageManager.getApplicationInfo(packName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * An empty or missing body returns early, before listeners get onInitialized.
     */
    private fun parseLoginResp(response: Response) {
        val bodyContent = response.body?.string()
        if (bodyContent == null || bodyContent == "") {
            return
        }
        if (isTest) {
            println("login resp $bodyContent")
        }
        try {
            val resp = Gson().fromJson(bodyContent, LoginResp::class.java)
            appInfo = resp.app
            // Only an Active app loads user, subsLink and apps; for any other status just appInfo
            // is kept.
            when (appInfo.statusKey) {
                AppStatus.Active -> {
                    user = resp.user
                    subsLink = resp.subsLink
                    apps = resp.apps
                    checkAppInstallStatus()
                    onUserChanged()
                    IAPHelper.getInstance().init(activity)
                    // Maps each product id to its purchase type: type 101 gives "inapp", type 100
                    // or less gives "subs".
                    GlobalScope.launch(block = parseLoginRespJob(mutableMapOf<String, String>().apply {
                        appInfo.products.map { this[it.pid] = if (it.type > 100) "inapp" else "subs" }
                    }, this))
                }

                else -> {}
            }
        } catch (e: JsonSyntaxException) {
            // A malformed reply is replaced by an Inactive AppInfo, so isAppInSVIP returns false
            // and not an uninitialized error.
            appInfo = AppInfo()
            appInfo.status = AppStatus.Inactive.value
            if (isTest) {
                println(e.localizedMessage)
            }
        }
        // Called after a normal reply and after a JSON syntax error alike.
        clients.forEach{it.onInitialized()}
    }

    /**
     * Runs only for a device-only user (uid 0 or less) with a device id and at least one order id.
     */
    internal fun bindPurchase(orderIds : List<String>) {
        if (user.uid > 0) { return }
        if (deviceId == "") { return }
        if (orderIds.isEmpty()) { return }
        postJSON(Gson().toJson(BindPurchaseReq(deviceId, orderIds)), object : Callback {

            override fun onResponse(call: Call, response: Response) {
                val bodyContent = response.body?.string()
                if (bodyContent == null || bodyContent == "") { return }

                parseBindPurchaseResp(bodyContent)
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    /**
     * The user is replaced only when the code is OK and a user is present; on any exception the
     * state stays as it was.
     */
    private fun parseBindPurchaseResp(bodyContent : String) {
        try {
            val resp = Gson().fromJson(bodyContent, BindPurchaseResp::class.java)
            if (resp.code == RespCode.OK.value && resp.uesr != null) {
                user = resp.uesr
                onUserChanged()
            }
        } catch (e : Exception) {
        }
    }

    /**
     * Resets the counter so that a new purchase gets the full set of checks.
     */
    fun onPurchased() {
        checkPurchaseCount = 0
        GlobalScope.launch { fetchUserInfo(3) }
    }

    /**
     * The counter goes up before the request is sent, so retryCheckPurchase sees how many requests
     * have been made.
     */
    private suspend fun fetchUserInfo(delayTime: Int) {
        delay(delayTime * 1000L)
        checkPurchaseCount += 1
        postJSON(Gson().toJson(CheckPurchaseReq(deviceId, PLATFORM, isTest)), object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                retryCheckPurchase(e.localizedMessage!!)
            }

            override fun onResponse(call: Call, response: Response) {
                parseCheckPurchaseResp(response)
            }
        })
    }

    /**
     * A non-OK code, a missing user or an expired user all mean the purchase has not shown up yet,
     * so another check is scheduled.
     */
    internal fun parseCheckPurchaseResp(response : Response) {
        val bodyContent = response.body?.string()
        if (bodyContent == null || bodyContent == "") { return }

        if (isTest) { println("checkPurchase resp $bodyContent") }

        try {
            val resp = Gson().fromJson(bodyContent, CheckPurchaseResp::class.java)
            if (resp == null || resp.code != RespCode.OK.value) {
                retryCheckPurchase("server error ${resp.code}")
            } else {
                if (resp.user == null || resp.user.isExpired) {
                    retryCheckPurchase("")
                } else {
                    user = resp.user
                    subsLink = resp.subsLink
                    runOnUiThread {
                    }
                    onUserChanged()
                }
            }
        } catch (e : JsonSyntaxException ) {
            if (isTest) { println("syntax exception ${e.localizedMessage}") }
        } catch (e : JWTDecodeException) {
            if (isTest) { println("decode exception ${e.localizedMessage}") }
        }
    }

    // Each retry waits 3 seconds longer than the one before.
    internal fun retryCheckPurchase(msg : String) {
        // Traced from onPurchased, requests go out after waits of 3, 3, 6, 9 and 12 seconds; when
        // the fifth fails, the count is 5 and failure is reported with -200.
        if (checkPurchaseCount >= MaxCheckPurchase) {
            handlePurchaseFailure(-200, msg)
        } else {
            GlobalScope.launch { fetchUserInfo(checkPurchaseCount * 3) }
        }
    }

    /**
     * Listeners get onIAPCancelled both when checks run out (-200) and when purchase finds an
     * active subscription (-100).
     */
    fun handlePurchaseFailure(code: Int, reason: String) {
        clients.forEach { it.onIAPCancelled() }
        runOnUiThread {
            if (isTest) { println("purchased failed for $reason") }
        }
    }

    /**
     * If Play services is recent enough, credential sign-up starts and its result comes back
     * through onLogined; if not, a dialog offers to install Play services, and its negative button
     * does nothing.
     */
    fun signIn() {
        if (checkAPI()) {
            SignUseCredential.Ins.getInstance().signUp(activity)
        } else {
            activity.runOnUiThread {
                AlertDialog.Builder(activity).setMessage(R.string.svip_gps_upgrade_hint)
                    .setPositiveButton(R.string.svip_gps_upgrade_go) { _ , _ ->
                        install("com.google.android.gms")
                    }
                    .setNegativeButton(R.string.svip_gsp_upgrade_no) { _ , _ ->  }
                    .show()
            }
        }
    }
    /**
     * The logout request is not awaited: after a fixed 2 second wait, onUserChanged runs whatever
     * the server replied.
     */
    fun logout() {
        GlobalScope.launch {
            SignUseCredential.Ins.getInstance().logout(activity)
            user.logout()
            postJSON(Gson().toJson(LogoutReq(deviceId, PLATFORM, isTest)), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
            delay(2000)
            onUserChanged()
        }
    }
    /**
     * Works like logout but sends CancelAccountReq; listeners are again updated after a fixed 2
     * second wait.
     */
    fun cancelAccount() {
        GlobalScope.launch {
            SignUseCredential.Ins.getInstance().logout(activity)
            user.logout()
            postJSON(Gson().toJson(CancelAccountReq(deviceId, PLATFORM, isTest)), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
            delay(2000)
            onUserChanged()
        }
    }

    /**
     * Creates a server account for this device; the reply is handled by
     * parseRegisterWithDeviceResp.
     */
    private fun registerWithDevice() {
        GlobalScope.launch {
            postJSON(Gson().toJson(RegisterWithDeviceReq(deviceId, PLATFORM)), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    notifyWebForFail()
                }

                override fun onResponse(call: Call, response: Response) {
                    val bodyContent = response.body?.string()
                    if (bodyContent == null || bodyContent == "") { return }

                    parseRegisterWithDeviceResp(bodyContent)
                }
            })
        }
    }

    /**
     * On OK the new user is adopted and purchase is called again with the remembered product id;
     * any exception, a null user included, goes to notifyWebForFail.
     */
    internal fun parseRegisterWithDeviceResp(bodyContent : String) {
        try {
            val resp = Gson().fromJson(bodyContent, RegisterWithDeviceResp::class.java)

            if (resp.code == RespCode.OK.value) {
                user = resp.user!!
                onUserChanged()
                purchase(currentProductId)
            } else {
                notifyWebForFail()
            }
        } catch (e: Exception) {
            notifyWebForFail()
        }
    }

    /**
     * Three cases: with uid below 1 the device is registered first; with a live subscription the
     * subscription link opens and -100 is reported; otherwise Play billing starts.
     */
    fun purchase(productId: String) {
        currentProductId = productId

        if (user.uid < 1) {
            registerWithDevice()
            return;
        }

        if (user.isExpired == false && user.subsed) {
            if (subsLink.length > 0) {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(subsLink))
                activity.runOnUiThread { activity.startActivity(intent) }
            }
            handlePurchaseFailure(-100, "already purchased")
        } else {
            IAPHelper.getInstance().doPurchase(productId)
        }
    }

    internal fun notifyWebForFail() {

    }

    fun showWeb() {

    }

    /**
     * Returns the token's "sub" claim, or "" when the token cannot be decoded.
     */
    private fun parseJWT(jwt: String): String {
        return try {
            JWT.decode(jwt).claims["sub"]!!.asString()
        } catch (e: JWTDecodeException) {
            println(e.localizedMessage)
            ""
        }
    }

    /**
     * Every action is sent to the stored Activity's UI thread.
     */
    private fun runOnUiThread(action : Runnable) {
        activity.runOnUiThread{action.run()}
    }
    /**
     * A code above 0 means sign-in worked and data holds the ID token; idToken is stored even when
     * no sign-in request is sent.
     */
    override fun onLogined(code: Int, data: String?) {
        if (isTest) {
            println("SVIPManager onLogined $code")
        }
        if (code > 0) {
            idToken = data!!
            // Sign-in is sent only when there is no user yet or the token's subject differs from
            // the current user's. parseJWT returns "" on a bad token, so a bad token always differs.
            if (!this::user.isInitialized || parseJWT(idToken) != user.subject) {
                postJSON(Gson().toJson(SignInReq(idToken, deviceId, PLATFORM, isTest)), object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        parseSignInResp(code, response)
                    }
                })
            }
        }
    }

    /**
     * Listeners get onUserStatusChanged at the end every time, so when the subscribed state flips
     * they are told twice.
     */
    internal fun parseSignInResp(code: Int, response: Response) {
        val bodyContent = response.body?.string()
        if (bodyContent == null || bodyContent == "") {
            return
        }
        if (isTest) {
            println("signin response $bodyContent")
        }
        try {
            val resp = Gson().fromJson(bodyContent, SignInResp::class.java)
            if (resp.code == RespCode.OK.value) {
                user = resp.user
                subsLink = resp.subsLink
                onUserChanged()
            }
        } catch (e: JsonSyntaxException) {
            println(e.localizedMessage)
        }
        clients.forEach { it.onUserStatusChanged() }
    }

    /**
     * Only passes the quit event on to every listener.
     */
    fun onQuit() {
        clients.forEach{it.onSVIPQuit()}
    }
}

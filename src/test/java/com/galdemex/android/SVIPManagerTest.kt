/*
 * Runs SVIPManager under Robolectric against the loopback SVIPGateway and the billing and
 * credential classes under stubs, and logs each ISVIPClient callback as a string in events. reset
 * makes a new SVIPManager and clears the static sign-in and billing state before each test. The
 * gateway is one server for the whole run, so its devices, accounts and orders carry over between
 * tests. Tests wait by idling the main looper and polling.
 */
package com.galdemex.android

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.WindowManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.galdemex.android.gateway.SVIPGateway
import com.galdemex.android.jobj.App
import com.google.android.gms.common.util.`zzb$$ExternalSyntheticApiModelOutline0` as Helpers
import com.google.gson.Gson
import com.jalrazo.bbb.MainActivity
import com.lantador.utils.LocaleUtil
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SVIPManagerTest {
    companion object {
        // One gateway for the run; SVIPManager reads svip.server once.
        val gateway by lazy { SVIPGateway().also { System.setProperty("svip.server", it.url) } }
        const val DAY = 86_400_000L
    }

    /**
     * Synchronized because waitFor reads it while callbacks may add to it from other threads.
     */
    private val events = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val client = object : ISVIPClient {
        override fun onInitialized() { events += "init" }
        override fun onUserStatusChanged() { events += "user" }
        override fun onIAPCancelled() { events += "cancelled" }
        override fun onSVIPQuit() { events += "quit" }
    }
    private lateinit var activity: MainActivity
    private val svip get() = SVIPManager.getInstance()

    @Before
    fun reset() {
        // Reading url forces the lazy gateway to start and set svip.server before the new
        // SVIPManager is made.
        gateway.url
        SVIPManager.InstanceHelper.sSingle = SVIPManager()
        // The sign-in clients, the paid switch and the owned purchases are static, so they are
        // cleared by hand.
        SignUseCredential.getInstance().clients.clear()
        BillingClient.paid = false
        BillingClient.owned.clear()
        svip.addListener(client)
    }

    /**
     * Runs seconds × 20 rounds of 50 ms each and idles the main looper first so posted work runs;
     * the default 10 s gives 200 rounds. It then fails and lists the events seen.
     */
    private fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("waited in vain; events $events")
    }

    /**
     * Each wait removes one matching event, so two waits for user need two callbacks.
     */
    private fun await(event: String, seconds: Int = 10) = waitFor(seconds) { events.remove(event) }

    private fun launch() {
        // setup() runs onCreate, which adds the activity as a listener and calls init.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await("init")
    }

    private fun signInWithGoogle() {
        // Sign-in needs Play services at the manager's minimum version and a Google account, from
        // which CredentialManager makes the ID token.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = SVIPManager.GPSSdkMinVersion.toLong()
        })
        shadowOf(AccountManager.get(activity)).addAccount(Account("player@example.com", "com.google"))
        svip.signIn()
        await("user")
    }

    @Test
    fun initLogsInAndListsApps() {
        assertEquals(listOf("[]", "[]"), listOf(svip.getApps(), svip.getUserInfo()))
        assertEquals(0, svip.getUserSubType())
        launch()
        assertTrue(svip.isAppInSVIP())
        assertFalse(svip.isUserSVIP())
        assertTrue(svip.getUserInfo().contains("\"uid\":0"))
        val apps = Gson().fromJson(svip.getApps(), Array<Array<App>>::class.java)
        assertEquals(listOf(true, false), apps[0].map { it.installed })
        assertEquals("com.lantador.ddd", apps[1][0].package_name)
    }

    @Test
    fun unknownAppStaysInactiveAndSecondInitIsIgnored() {
        // Without its catalogue entry the gateway answers with a default Inactive AppInfo. The
        // finally puts the entry back because later tests share the gateway.
        val app = gateway.catalogue.apps.remove("com.jalrazo.bbb")!!
        try {
            launch()
        } finally {
            gateway.catalogue.apps["com.jalrazo.bbb"] = app
        }
        assertFalse(svip.isAppInSVIP())
        assertEquals("[]", svip.getApps())
        signInWithGoogle()
        assertTrue(svip.getUserInfo().contains(svip.user.subject))
        // A second init on another activity must not report init again, and the sleep gives it
        // time to do so if it did.
        svip.init(Robolectric.buildActivity(MainActivity::class.java).get(), false)
        Thread.sleep(1000)
        assertFalse(events.contains("init"))
    }

    @Test
    fun unansweredLoginStillInitializes() {
        // Holding the gateway's lock blocks its reply, which is built under synchronized(this), so
        // init has to report without a login answer.
        synchronized(gateway) { launch() }
        assertFalse(svip.isAppInSVIP())
    }

    @Test
    fun listenersHearQuitUntilRemoved() {
        svip.onQuit()
        assertEquals(listOf("quit"), events)
        svip.removeListener(client)
        svip.onQuit()
        assertEquals(listOf("quit"), events)
    }

    @Test
    fun signInJoinsTheGoogleAccountOnce() {
        launch()
        signInWithGoogle()
        assertNotEquals("", svip.user.subject)
        // The gateway stores the Google subject under the new account's uid.
        assertEquals(gateway.accounts[svip.user.uid], svip.user.subject)
        // Neither a failed sign-in nor the same subject again goes to the gateway.
        svip.onLogined(0, "no credential")
        svip.onLogined(1, svip.idToken)
        Thread.sleep(1000)
        assertFalse(events.contains("user"))
    }

    @Test
    fun signInWithoutPlayServicesOffersTheUpgrade() {
        launch()
        // No Play services package is installed yet, so signIn offers the upgrade dialog instead
        // of a credential request.
        svip.signIn()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val texts = listOf(shadowOf(dialog).message, dialog.getButton(BUTTON_POSITIVE).text, dialog.getButton(BUTTON_NEGATIVE).text)
        assertEquals(listOf(R.string.svip_gps_upgrade_hint, R.string.svip_gps_upgrade_go, R.string.svip_gsp_upgrade_no).map(activity::getString), texts)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.google.android.gms", intent.dataString)
        assertEquals("com.android.vending", intent.`package`)
    }

    @Test
    fun unpaidPurchaseRegistersTheDeviceAndIsCancelled() {
        launch()
        // paid is false, so billing answers USER_CANCELED. The device has still been registered,
        // so uid is above 0.
        svip.purchase("svip_month")
        await("cancelled")
        assertTrue(svip.user.uid > 0)
        assertFalse(svip.isUserSVIP())
    }

    @Test
    fun paidPurchaseMakesTheUserSVIP() {
        BillingClient.paid = true
        launch()
        svip.purchase("svip_year")
        waitFor { BillingClient.owned.isNotEmpty() }
        // The gateway only knows the order once the test adds it, owned by this device for one
        // day.
        gateway.orders[BillingClient.owned[0].second.orderId!!] = SVIPGateway.Order("svip_year", System.currentTimeMillis() + DAY, svip.deviceId)
        await("user")
        assertTrue(svip.isUserSVIP())
        // The sub type is the catalogue type of the held product: 2 for svip_year here and 1 for
        // svip_month below.
        assertEquals(2, svip.getUserSubType())
    }

    @Test
    fun onPurchasedGivesUpAfterTheFifthCheck() {
        launch()
        val start = System.currentTimeMillis()
        svip.onPurchased()
        // Checks that never find an order end in a cancel after at least 33 s in all, hence the 45
        // s wait.
        await("cancelled", 45)
        assertTrue(System.currentTimeMillis() - start >= 33_000)
    }

    @Test
    fun bindPurchaseGivesTheDeviceItsUnboundOrder() {
        gateway.orders["GPA.bind"] = SVIPGateway.Order("svip_month", System.currentTimeMillis() + DAY)
        // An unbound order that Play lists as owned. The login job binds it to this device, which
        // then reads as SVIP.
        BillingClient.owned += "subs" to Purchase("{\"orderId\":\"GPA.bind\"}", "")
        launch()
        await("user")
        assertTrue(svip.isUserSVIP())
        assertEquals(1, svip.getUserSubType())
        assertEquals(svip.deviceId, gateway.orders["GPA.bind"]!!.owner)
    }

    @Test
    fun subscriberPurchaseOpensTheSubscriptionPage() {
        launch()
        gateway.orders["GPA.held"] = SVIPGateway.Order("svip_month", System.currentTimeMillis() + DAY, svip.deviceId)
        // A fresh manager and a second login are needed before the gateway's new order is seen.
        reset()
        launch()
        svip.purchase("svip_year")
        await("cancelled")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("https://play.google.com/store/account/subscriptions?sku=svip_month&package=com.jalrazo.bbb", intent.dataString)
    }

    @Test
    fun logoutAndCancelAccountLeaveTheAccount() {
        launch()
        signInWithGoogle()
        svip.logout()
        waitFor { gateway.devices[svip.deviceId] == 0 }
        assertEquals(0, svip.user.uid)
        svip.signIn()
        await("user")
        val uid = svip.user.uid
        svip.cancelAccount()
        waitFor { !gateway.accounts.containsKey(uid) }
        assertEquals("", svip.user.subject)
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    fun localeUtilGivesTheCountry() {
        assertEquals("CA", LocaleUtil.getLocal(Robolectric.buildActivity(MainActivity::class.java).get()))
    }

    @Test
    fun appLabelAndFrameworkHelpers() {
        val context = Robolectric.buildActivity(MainActivity::class.java).get()
        assertEquals("BBB", context.getString(com.jalrazo.bbb.R.string.app_name))
        val params = WindowManager.LayoutParams()
        Helpers.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
        assertNotNull(Helpers.m().build())
    }
}

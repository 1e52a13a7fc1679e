/*
 * init builds one BillingClient and connects it, and onBillingSetupFinished completes connected
 * with whether setup worked. parseLoginRespJob waits for that before it touches Play. The job
 * queries the login's products grouped by type, which fills productDetails, and collects the owned
 * order ids for SVIPManager.bindPurchase. doPurchase needs those cached details, and Play's answer
 * reaches SVIPManager through onPurchasesUpdated.
 */
package com.galdemex.android

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Play Billing for the SVIP products: connection, product details, purchases.
class IAPHelper private constructor() : PurchasesUpdatedListener, BillingClientStateListener {
    private lateinit var activity: Activity
    private lateinit var billingClient: BillingClient
    /**
     * Every init replaces this, so read it only after init. A deferred taken before a later init
     * is not completed by the later connection.
     */
    internal var connected = CompletableDeferred<Boolean>()
    private val productDetails = mutableMapOf<String, ProductDetails>()

    companion object {
        private val instance = IAPHelper()
        @JvmStatic
        fun getInstance(): IAPHelper {
            return instance
        }
    }

    fun init(activity: Activity) {
        this.activity = activity
        connected = CompletableDeferred()
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        connected.complete(result.responseCode == BillingResponseCode.OK)
    }

    override fun onBillingServiceDisconnected() {
    }

    /**
     * Suspends until Play answers and ignores the result code. Ids that Play returns no details
     * for stay out of the cache, so doPurchase later fails on them.
     */
    internal suspend fun queryProductDetails(type: String, productIds: List<String>) = suspendCoroutine { c ->
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { _, details ->
            details.forEach { productDetails[it.productId] = it }
            c.resume(Unit)
        }
    }

    /**
     * Resumes with the order ids Play lists as owned for this type and drops purchases that have
     * none; the result code is ignored.
     */
    internal suspend fun queryOrderIds(type: String) = suspendCoroutine { c ->
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { _, purchases ->
            c.resume(purchases.mapNotNull { it.orderId })
        }
    }

    fun doPurchase(productId: String) {
        val details = productDetails[productId]
        if (details == null) {
            SVIPManager.getInstance().handlePurchaseFailure(BillingResponseCode.ITEM_UNAVAILABLE, "no details for $productId")
            return
        }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Subscriptions need an offer token, and the first offer is taken. One-time products have
        // no offers and go without one.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        activity.runOnUiThread { billingClient.launchBillingFlow(activity, flow) }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // An OK with no purchases still counts as a failure and is passed on with the OK code.
        if (result.responseCode == BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            SVIPManager.getInstance().onPurchased()
        } else {
            SVIPManager.getInstance().handlePurchaseFailure(result.responseCode, result.debugMessage)
        }
    }
}

// Runs after an Active login: products maps each product id to its Play type ("subs" or "inapp").
fun parseLoginRespJob(products: Map<String, String>, svip: SVIPManager): suspend CoroutineScope.() -> Unit = {
    val iap = IAPHelper.getInstance()
    if (iap.connected.await()) {
        val orderIds = mutableListOf<String>()
        // For example, {svip_month: subs, svip_year: subs, gems: inapp} becomes subs →
        // [svip_month, svip_year] and inapp → [gems], so each Play query runs once per type.
        products.entries.groupBy({ it.value }, { it.key }).forEach { (type, productIds) ->
            iap.queryProductDetails(type, productIds)
            orderIds += iap.queryOrderIds(type)
        }
        // Order ids of all types go in one call, even when the list is empty. When setup failed,
        // nothing is queried or bound.
        svip.bindPurchase(orderIds)
    }
}

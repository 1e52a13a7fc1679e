// Stand-in for Google Play Billing: it connects, has details for every product asked for, and
// answers a purchase unpaid (USER_CANCELED). Only a test sets paid: then a purchase answers OK
// with a new order, which the device owns from then on.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase(val originalJson: String, val signature: String) {
    val orderId: String? = JSONObject(originalJson).optString("orderId", null)
}

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

// Each params class is its own builder.
class QueryProductDetailsParams {
    var productList = listOf<Product>()
    fun setProductList(list: List<Product>) = apply { productList = list }
    fun build() = this
    companion object { fun newBuilder() = QueryProductDetailsParams() }

    class Product {
        var productId = ""
        var productType = ""
        fun setProductId(id: String) = apply { productId = id }
        fun setProductType(type: String) = apply { productType = type }
        fun build() = this
        companion object { fun newBuilder() = Product() }
    }
}

class QueryPurchasesParams {
    var productType = ""
    fun setProductType(type: String) = apply { productType = type }
    fun build() = this
    companion object { fun newBuilder() = QueryPurchasesParams() }
}

class BillingFlowParams {
    var productDetailsParamsList = listOf<ProductDetailsParams>()
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }

    class ProductDetailsParams {
        lateinit var productDetails: ProductDetails
        var offerToken: String? = null
        fun setProductDetails(details: ProductDetails) = apply { productDetails = details }
        fun setOfferToken(token: String) = apply { offerToken = token }
        fun build() = this
        companion object { fun newBuilder() = ProductDetailsParams() }
    }
}

class BillingClient private constructor() {
    private lateinit var listener: PurchasesUpdatedListener

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
    }

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = this

    companion object {
        // What this device owns: product type to purchase.
        val owned = mutableListOf<Pair<String, Purchase>>()
        var paid = false

        fun newBuilder(context: Context) = BillingClient()
    }

    private fun ok() = BillingResult(BillingResponseCode.OK, "")

    /**
     * Answers OK at once on the calling thread, whereas the real client connects asynchronously
     * and may report errors.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok())

    /**
     * Answers synchronously with details for every id asked, including unknown ones. The real
     * client answers later and only for products set up in Play Console.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        listener(ok(), params.productList.map {
            val offers = if (it.productType == "subs") listOf(ProductDetails.SubscriptionOfferDetails("${it.productId}-base")) else null
            ProductDetails(it.productId, it.productType, offers)
        })
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        listener(ok(), synchronized(owned) { owned.filter { it.first == params.productType }.map { it.second } })
    }

    /**
     * Shows no purchase screen and reports the result before returning, unlike the real flow.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.first().productDetails
        if (!paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null)
        } else {
            val order = JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", details.productId)
            val purchase = Purchase(order.toString(), "")
            synchronized(owned) { owned += details.productType to purchase }
            listener.onPurchasesUpdated(ok(), listOf(purchase))
        }
        return ok()
    }
}

/*
 * Starts UserPlatformServer's handlers and cold-starts SubscriptionManager with fixed SKUs, host,
 * uaid and scheme. It registers this object as both tracker and purchase listener, so every
 * callback lands as a short string in heard. Helpers build billing objects from JSON, drain the
 * main looper, wait for background replies, and complete the login pages.
 */
package com.alravik.android.subscriptions

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.stubs.UserPlatformServer
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Sets SubscriptionManager up as the app does, against the user platform's stand-in, and records
 * what its listener and tracker hear.
 */
open class SubscriptionTestSupport : SubscriptionTracker, SubscriptionManager.PurchaseInitializationListener {

    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One entry per callback, in arrival order. JUnit makes a new instance for each test, so the
     * list starts empty every time.
     */
    val heard = mutableListOf<String>()

    /**
     * The first list holds the normal access SKUs and the second the retarget ones, as
     * queriesFollowTheStoredState expects.
     */
    val accessSkus = SubscriptionSet(listOf("premium_monthly"), listOf("premium_monthly_retarget"))
    /**
     * puzzle maps to null, a feature with no SKUs of its own.
     */
    val featureSkus = mapOf("ad_free" to SubscriptionSet(listOf("ad_free_monthly")), "puzzle" to null)

    fun initialize(previewHandler: SubscriptionPreviewHandler? = null) {
        // Handlers are registered before the manager starts, so its first requests find them.
        UserPlatformServer.start()
        SubscriptionManager.initializeSharedPreferences(context)
        // SubscriptionManager is an object, so its state from an earlier test is reset before
        // initialize.
        SubscriptionManager.coldStart()
        SubscriptionManager.initialize(
            context, isTest = false, enabled = true, customTabsEnabled = false, useAndroidAppUrls = false,
            hostname = "alravik.test:8443", uaid = "news", uaidFeature = mapOf("puzzles" to "puzzle"),
            customScheme = "alravik", accessSkus = accessSkus, featureSkus = featureSkus,
            previewHandler = previewHandler, tracker = this, listener = this
        )
        // Delivers the values initialize posted.
        idle()
    }

    /**
     * orderId is order-<token>, the form the sync handler records. purchaseTime is now minus
     * ageMillis, which the paid-trial test uses to age a purchase.
     */
    fun purchase(sku: String, token: String, ageMillis: Long = 0) = Purchase(
        """{"orderId":"order-$token","packageName":"com.alravik.android.news","productId":"$sku",""" +
            """"purchaseTime":${System.currentTimeMillis() - ageMillis},"purchaseState":0,"purchaseToken":"$token","acknowledged":true}""",
        "signature-$token"
    )

    /**
     * price_amount_micros 4,990,000 is $4.99. introPeriod takes a form such as P7D.
     */
    fun skuDetails(sku: String, introPeriod: String) = SkuDetails(
        """{"productId":"$sku","type":"subs","price":"$4.99","price_amount_micros":4990000,""" +
            """"price_currency_code":"USD","title":"$sku","introductoryPricePeriod":"$introPeriod"}"""
    )

    // Posted LiveData values are delivered before the test ends, so none is left pending.
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, as the platform's answers arrive in the background. */
    fun waitUntil(condition: () -> Boolean) {
        // 500 rounds with a 10 ms sleep each wait at least 5 seconds, then one last check fails
        // with timed out.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /** Signs in on the stand-in's page as the browser would and returns the callback link. */
    fun submitLoginPage(pageUrl: String, email: String, password: String): String {
        // Redirects are not followed, so the 302 Location holding the callback link with lsid and
        // llsid is returned.
        val response = OkHttpClient.Builder().followRedirects(false).build().newCall(
            Request.Builder().url(pageUrl).post(FormBody.Builder().add("email", email).add("password", password).build()).build()
        ).execute()
        // Only the 302 answers carry Location, so an unknown user's 401 fails here.
        return response.header("Location")!!.also { response.close() }
    }

    /**
     * Each callback appends one string to heard. The feature overloads add the feature name
     * between the kind and the SKU.
     */
    override fun onPurchasesInitialized(purchases: List<Purchase>) { heard += "initialized:${purchases.size}" }
    override fun onInitializationFailed() { heard += "initializationFailed" }
    override fun onSubscribe(context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) { heard += "subscribe:$sku" }
    override fun onSubscribe(featureName: String, context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) { heard += "subscribe:$featureName:$sku" }
    override fun onSubscribeFailed(context: Context) { heard += "subscribeFailed" }
    override fun onSubscribeFailed(featureName: String, context: Context) { heard += "subscribeFailed:$featureName" }
    override fun onUserDataRetrieved(context: Context, user: GupUser, featureName: String?) { heard += "user:${user.guid}" }
    override fun onSignOut(context: Context) { heard += "signOut" }
}

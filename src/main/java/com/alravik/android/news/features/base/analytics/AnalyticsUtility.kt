/*
 * Every Firebase event goes through logEvent after gaParamMaxLengthCheck has trimmed its text
 * values. Impressions, checkout clicks, promotions and generic app events map onto Firebase's
 * standard event and parameter names. For Adjust, subscriptionTracker adds session callback
 * parameters holding the purchase time when a subscription is bought, and the reset methods remove
 * them. The crossword reset also clears the time kept in PreferencesManager by writing -1. The
 * tracker's failure, user-data and sign-out callbacks do nothing.
 */
package com.alravik.android.news.features.base.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.subscriptions.SubscriptionTracker
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The app's analytics: subscription events, with Firebase Analytics' event and parameter names;
 * attribution events and the subscription duration tracking to Adjust.
 */
object AnalyticsUtility {

    // Firebase Analytics drops parameter values longer than this.
    private const val MAX_PARAM_LENGTH = 100
    /**
     * Adjust session callback parameter keys: subscriptionTracker adds under them and the reset
     * methods remove under them, so both sides must use the same constants.
     */
    private const val SUBSCRIPTION_START = "subscription_start"
    private const val CROSSWORD_SUBSCRIPTION_START = "crossword_subscription_start"

    private fun logEvent(context: Context, name: String, params: Bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }

    /**
     * Each product Bundle goes into the ITEMS list. The length check only looks at top-level
     * String values, so texts inside these product bundles are not trimmed.
     */
    fun gaSubscriptionImpression(context: Context, currentSku: String?, linkType: String, publicationName: String, entryPoint: String, vararg products: Bundle) {
        logEvent(context, FirebaseAnalytics.Event.VIEW_ITEM_LIST, gaParamMaxLengthCheck(Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, linkType)
            putString(FirebaseAnalytics.Param.ITEM_LIST_ID, entryPoint)
            putString(FirebaseAnalytics.Param.ITEM_BRAND, publicationName)
            putString("current_sku", currentSku)
            putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, arrayListOf(*products))
        }))
    }

    /**
     * Cuts every text value of [params] to the length Firebase Analytics keeps.
     */
    fun gaParamMaxLengthCheck(params: Bundle): Bundle {
        // For example, a 130-character value is cut to its first 100 characters. Null values and
        // non-String values, such as the ITEMS list, pass through unchanged.
        params.keySet().forEach { key ->
            val value = params.get(key)
            if (value is String && value.length > MAX_PARAM_LENGTH) {
                params.putString(key, value.take(MAX_PARAM_LENGTH))
            }
        }
        return params
    }

    fun gaSubscriptionClick(context: Context, sku: String, linkType: String, publicationName: String) {
        logEvent(context, FirebaseAnalytics.Event.BEGIN_CHECKOUT, gaParamMaxLengthCheck(Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, sku)
            putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, linkType)
            putString(FirebaseAnalytics.Param.ITEM_BRAND, publicationName)
        }))
    }

    fun gaPromotionImpression(context: Context, currentSku: String?, creativeName: String?, promotionName: String) {
        logEvent(context, FirebaseAnalytics.Event.VIEW_PROMOTION, gaParamMaxLengthCheck(Bundle().apply {
            putString(FirebaseAnalytics.Param.PROMOTION_NAME, promotionName)
            putString(FirebaseAnalytics.Param.CREATIVE_NAME, creativeName)
            putString("current_sku", currentSku)
        }))
    }

    /**
     * An app event, named like "abandonmessage|display".
     */
    fun trackGenericEvent(name: String, context: Context) {
        logEvent(context, "app_event", gaParamMaxLengthCheck(Bundle().apply {
            putString("event_name", name)
        }))
    }

    /**
     * eventToken is a string resource id, and the resource's text is what Adjust receives as the
     * event token.
     */
    fun trackAdjustEvent(activity: Activity, eventToken: Int) {
        Adjust.trackEvent(AdjustEvent(activity.getString(eventToken)))
    }

    fun resetAdjustDurationTracking(context: Context) {
        // Only the session parameter is removed; no access purchase time is stored to clear.
        Adjust.removeSessionCallbackParameter(SUBSCRIPTION_START)
    }

    fun resetAdjustCrosswordDurationTracking(context: Context) {
        // -1 is the value getCrosswordPurchaseTimeMillis reads as no purchase recorded.
        PreferencesManager.setCrosswordPurchaseTimeMillis(context, -1)
        Adjust.removeSessionCallbackParameter(CROSSWORD_SUBSCRIPTION_START)
    }

    /**
     * Starts the duration tracking when a subscription is bought: the access subscription's, and
     * the crossword's ("puzzle" feature), whose purchase time is kept too.
     */
    val subscriptionTracker = object : SubscriptionTracker {
        override fun onSubscribe(context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) {
            // The value is the current epoch time in milliseconds as a decimal string, sent with
            // later Adjust sessions until a reset removes it.
            Adjust.addSessionCallbackParameter(SUBSCRIPTION_START, System.currentTimeMillis().toString())
        }

        override fun onSubscribe(featureName: String, context: Context, sku: String, orderId: String, skuDetails: SkuDetails?) {
            // Only the "puzzle" feature is tracked; other feature subscriptions leave Adjust and
            // the stored time untouched.
            if (featureName == "puzzle") {
                val now = System.currentTimeMillis()
                // The same time value is both stored and sent to Adjust, so the two match.
                PreferencesManager.setCrosswordPurchaseTimeMillis(context, now)
                Adjust.addSessionCallbackParameter(CROSSWORD_SUBSCRIPTION_START, now.toString())
            }
        }

        override fun onSubscribeFailed(context: Context) {}

        override fun onSubscribeFailed(featureName: String, context: Context) {}

        override fun onUserDataRetrieved(context: Context, user: GupUser, featureName: String?) {}

        override fun onSignOut(context: Context) {}
    }
}

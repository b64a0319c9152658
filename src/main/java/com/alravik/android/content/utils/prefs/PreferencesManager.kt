/*
 * Keeps these flags in a separate "subscription_preferences" file, apart from the settings
 * screen's file. Every getter opens the file through prefs. Every setter writes with apply(),
 * which updates memory at once and writes to disk in the background. Feature flags use a key made
 * of a prefix plus the feature name. Unset booleans read as false.
 */
package com.alravik.android.content.utils.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The subscription flags that outlive a subscription: whether the user ever subscribed through a
 * general or a retarget SKU, per feature too, the last purchase token and the crossword purchase
 * time.
 */
object PreferencesManager {

    /**
     * A file of its own, so these keys can't clash with the news app's PreferencesManager, which
     * uses the default preferences file.
     */
    private const val PREFS_NAME = "subscription_preferences"
    private const val GOOGLE_SUBSCRIPTION_TOKEN = "google_subscription_token"
    private const val LOCAL_SUBSCRIPTION = "local_subscription"
    private const val RETARGET_LOCAL_SUBSCRIPTION = "retarget_local_subscription"
    /**
     * The feature name is appended, so "puzzle" gives "feature_subscription_puzzle"; each feature
     * gets its own key.
     */
    private const val FEATURE_SUBSCRIPTION = "feature_subscription_"
    /**
     * A different prefix from FEATURE_SUBSCRIPTION, so a feature's general and retarget flags live
     * under separate keys.
     */
    private const val RETARGET_FEATURE_SUBSCRIPTION = "retarget_feature_subscription_"
    private const val CROSSWORD_PURCHASE_TIME = "crossword_purchase_time_millis"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Passing null to putString removes the stored token.
     */
    fun setGoogleSubscriptionToken(context: Context, token: String?) =
        prefs(context).edit().putString(GOOGLE_SUBSCRIPTION_TOKEN, token).apply()

    fun getLocalSubscription(context: Context): Boolean = prefs(context).getBoolean(LOCAL_SUBSCRIPTION, false)

    fun setLocalSubscription(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(LOCAL_SUBSCRIPTION, value).apply()

    fun getReTargetLocalSubscription(context: Context): Boolean =
        prefs(context).getBoolean(RETARGET_LOCAL_SUBSCRIPTION, false)

    fun setReTargetLocalSubscription(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(RETARGET_LOCAL_SUBSCRIPTION, value).apply()

    fun getFeatureSubscription(context: Context, feature: String): Boolean =
        prefs(context).getBoolean(FEATURE_SUBSCRIPTION + feature, false)

    fun setFeatureSubscription(context: Context, feature: String, value: Boolean) =
        prefs(context).edit().putBoolean(FEATURE_SUBSCRIPTION + feature, value).apply()

    fun getReTargetFeatureSubscription(context: Context, feature: String): Boolean =
        prefs(context).getBoolean(RETARGET_FEATURE_SUBSCRIPTION + feature, false)

    fun setReTargetFeatureSubscription(context: Context, feature: String, value: Boolean) =
        prefs(context).edit().putBoolean(RETARGET_FEATURE_SUBSCRIPTION + feature, value).apply()

    /**
     * -1 when no crossword purchase is recorded.
     */
    fun getCrosswordPurchaseTimeMillis(context: Context): Long =
        prefs(context).getLong(CROSSWORD_PURCHASE_TIME, -1)

    /**
     * AnalyticsUtility writes the current time here when a "puzzle" subscription is bought, and -1
     * when that tracking is reset.
     */
    fun setCrosswordPurchaseTimeMillis(context: Context, value: Long) =
        prefs(context).edit().putLong(CROSSWORD_PURCHASE_TIME, value).apply()
}

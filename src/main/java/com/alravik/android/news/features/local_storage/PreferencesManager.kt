package com.alravik.android.news.features.local_storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The news app's preferences: the settings screen's choices (alerts, publications, the QA user
 * platform environment) and the launch numbers that time the ad-free prompts.
 */
object PreferencesManager {

    private const val GUP_ENVIRONMENT = "gup_environment"
    private const val SELECTED_PUBLICATIONS = "selected_publications"
    private const val AD_FREE_MODAL_TO_DISPLAY = "ad_free_modal_to_display"
    private const val AD_FREE_TOAST_TO_DISPLAY = "ad_free_toast_to_display"
    private const val LAUNCH_COUNTER_SINCE_UPGRADE = "launch_counter_since_upgrade"
    private const val SESSION_USER_ACQUIRED_PREMIUM = "session_user_acquired_premium"

    // The settings screen's file (the default shared preferences).
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getAlertPref(context: Context, key: String?): Boolean = prefs(context).getBoolean(key, false)

    fun getGupEnvironmentTag(context: Context): String? = prefs(context).getString(GUP_ENVIRONMENT, null)

    fun getSelectedPublicationsList(context: Context): List<String>? =
        prefs(context).getStringSet(SELECTED_PUBLICATIONS, null)?.toList()

    fun setAdFreeModalToDisplay(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(AD_FREE_MODAL_TO_DISPLAY, value).apply()

    fun setAdFreeToastToDisplay(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean(AD_FREE_TOAST_TO_DISPLAY, value).apply()

    fun getLaunchCounterSinceUpgrade(context: Context): Int = prefs(context).getInt(LAUNCH_COUNTER_SINCE_UPGRADE, 0)

    fun incrementLaunchCounterSinceUpgrade(context: Context) =
        prefs(context).edit().putInt(LAUNCH_COUNTER_SINCE_UPGRADE, getLaunchCounterSinceUpgrade(context) + 1).apply()

    /**
     * The launch number at which the user became premium, -1 when none.
     */
    fun getSessionUserAcquiredPremium(context: Context): Int = prefs(context).getInt(SESSION_USER_ACQUIRED_PREMIUM, -1)

    fun setSessionUserAcquiredPremium(context: Context, value: Int) =
        prefs(context).edit().putInt(SESSION_USER_ACQUIRED_PREMIUM, value).apply()
}

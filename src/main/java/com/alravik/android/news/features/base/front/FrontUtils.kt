package com.alravik.android.news.features.base.front

import android.content.Context
import com.alravik.android.news.features.local_storage.PreferencesManager

/**
 * The launches after the user became premium on which the front offers ad-free: the modal first,
 * then a toast, then a second toast.
 */
object FrontUtils {

    private const val AD_FREE_MODAL_LAUNCH = 2
    private const val PRIMARY_AD_FREE_TOAST_LAUNCH = 4
    private const val SECONDARY_AD_FREE_TOAST_LAUNCH = 6

    private fun launchesSincePremium(context: Context): Int? =
        PreferencesManager.getSessionUserAcquiredPremium(context).takeIf { it != -1 }?.let {
            PreferencesManager.getLaunchCounterSinceUpgrade(context) - it
        }

    fun isAdFreeModalSession(context: Context): Boolean = launchesSincePremium(context) == AD_FREE_MODAL_LAUNCH

    fun isPrimaryAdFreeToastSession(context: Context): Boolean =
        launchesSincePremium(context) == PRIMARY_AD_FREE_TOAST_LAUNCH

    fun isSecondaryAdFreeToastSession(context: Context): Boolean =
        launchesSincePremium(context) == SECONDARY_AD_FREE_TOAST_LAUNCH
}

package com.alravik.android.news.features.subscriptions

import android.content.Context
import com.android.billingclient.api.Purchase
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.news.features.base.analytics.AnalyticsUtility
import com.alravik.android.news.features.base.front.FrontUtils
import com.alravik.android.news.utils.addFeatureSupport
import com.alravik.android.news.utils.removeFeatureSupport
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.android.news.features.local_storage.PreferencesManager as LocalPreferencesManager

class PurchasesListener(val context: Context) : SubscriptionManager.PurchaseInitializationListener {
    override fun onPurchasesInitialized(purchases: List<Purchase>) {
        // Runs on both success and failure, so the ad-free prompt flags and the stored premium
        // launch number are refreshed even when billing setup fails.
        handlePurchases()

        // User is no longer a subscriber: reset Adjust duration tracking subscription status
        if (!SubscriptionManager.hasSubscriptionAccess(context))
            AnalyticsUtility.resetAdjustDurationTracking(context)

        // Was user previously puzzle subscriber and is NO LONGER puzzle subscriber? Resets Adjust duration tracking puzzle status
        if (!SubscriptionManager.hasFeatureAccess(context, "puzzle") && PreferencesManager.getCrosswordPurchaseTimeMillis(context) > -1)
            AnalyticsUtility.resetAdjustCrosswordDurationTracking(context)
    }

    override fun onInitializationFailed() {
        handlePurchases()
    }

    private fun handlePurchases() {

        // Were they already seeing the Primary Ad-Free Modal session this app launch??
        if (FrontUtils.isAdFreeModalSession(context))
            // The modal takes precedence: in a modal session the toast flag is not set.
            LocalPreferencesManager.setAdFreeModalToDisplay(context, true)
        else if (FrontUtils.isPrimaryAdFreeToastSession(context) || FrontUtils.isSecondaryAdFreeToastSession(context)) {
            LocalPreferencesManager.setAdFreeToastToDisplay(context, true)
        }

        // Record ad-free feature support
        if (SubscriptionManager.isFeatureActive("ad_free")) {
            if (SubscriptionManager.isFeaturePurchaseable("ad_free"))
                addFeatureSupport("Device capable of subscribing to Ad-Free")
            if (!SubscriptionManager.hasFeatureAccess(
                    context,
                    "ad_free"
                )
            )
                addFeatureSupport("notAdFree")
            else
                removeFeatureSupport("notAdFree")
        }

        val launchCounter = LocalPreferencesManager.getLaunchCounterSinceUpgrade(context)
        val userAcquiredPremNumber = LocalPreferencesManager.getSessionUserAcquiredPremium(context)

        // Was user not premium but is now premium? Save the launch number they obtained that premium
        val userBecamePremium = !SubscriptionManager.hasFeatureAccess(context, "ad_free")
                && SubscriptionManager.hasSubscriptionAccess(context)
        // -1 means no launch recorded; only the first launch in this state is stored, and later
        // launches do not overwrite it.
        if (userBecamePremium && userAcquiredPremNumber == -1) {
            LocalPreferencesManager.setSessionUserAcquiredPremium(context, launchCounter)
        }

        //If user was premium but is not currently premium, then reset
        else if (!userBecamePremium && userAcquiredPremNumber != -1)
            LocalPreferencesManager.setSessionUserAcquiredPremium(context, -1)
    }
}

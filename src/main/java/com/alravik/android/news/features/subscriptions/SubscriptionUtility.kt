/*
 * Configures the shared SubscriptionManager from app configuration and local preferences. The
 * device targeting id is always passed to SubscriptionManager before coldStart or initialize is
 * called. The configured access and feature SKU lists are turned into SubscriptionSet values with
 * general and optional retarget SKUs. A staging flag and an enabled flag are derived, and a
 * PurchasesListener is registered for later purchase results. Right after initializing, ad-free
 * session flags and the ad-free feature-support markers are recorded from the manager's current
 * state. A separate check tells whether any configured SKU is a "premium_plus" one.
 */
package com.alravik.android.news.features.subscriptions

import android.content.Context
import android.util.Log
import com.alravik.android.ads.AdUtility
import com.alravik.android.configuration.entities.IabSku
import com.alravik.android.configuration.impl.IabCategory
import com.alravik.android.news.features.base.analytics.AnalyticsUtility
import com.alravik.android.news.features.base.front.FrontUtils
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.news.features.local_storage.PreferencesManager
import com.alravik.android.news.features.subscription_selection.ActivitySubscriptionSelection
import com.alravik.android.news.utils.addFeatureSupport
import com.alravik.android.news.utils.removeFeatureSupport
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.android.subscriptions.SubscriptionSet

class SubscriptionUtility {

    companion object {

        @JvmStatic
        fun coldStart(context: Context) {
            // The targeting id is set first so the manager already has it when coldStart runs.
            SubscriptionManager.setDeviceTargetingId(AdUtility.getStoredDeviceTargetingId(context))
            SubscriptionManager.coldStart()
        }

        @JvmStatic
        fun initialize(context: Context) {
            initialize(context, ApplicationConfiguration.getAppConfig(context))
        }

        @JvmStatic
        fun initialize(context: Context, appConfig: ApplicationConfiguration) {
            SubscriptionManager.setDeviceTargetingId(AdUtility.getStoredDeviceTargetingId(context))

            val accessSkuMatrix = categorizeSkus(AtomsConfiguration.accessSkus)
            val featureSkuMatrix = categorizeSkuMap(AtomsConfiguration.featureSkus)

            //Check to see if ad_free skus are defined
            var adFreeSkusConfigured = false
            // The flag becomes true only when the "ad_free" key maps to a non-empty list, even if
            // none of those SKUs is GENERAL and categorizeSkus later yields null for it.
            val adFreeSkus = AtomsConfiguration.featureSkus["ad_free"]
            if (adFreeSkus != null && adFreeSkus.isNotEmpty())
                adFreeSkusConfigured = true

            val environment: String? =
                PreferencesManager.getGupEnvironmentTag(context)
            // Matches "STAGING" ignoring case, so "staging" also counts; a null or empty tag gives
            // false.
            val isStagingEnvironment = if (!environment.isNullOrEmpty()) environment.equals(
                "STAGING",
                true
            ) else false

            val publications = PreferencesManager.getSelectedPublicationsList(context)
            Log.i("179", "SubscriptionManager.initialize(publications = $publications)")

            // && binds tighter than ||, so with isFireflyDisabled true, isAdFreeEnabled true and
            // ad_free SKUs present the result is still true; with isFireflyDisabled false it is
            // true regardless of ad-free settings.
            val isFireflyEnabled = !appConfig.fireFlyConfig.isFireflyDisabled || appConfig.isAdFreeEnabled && adFreeSkusConfigured
            SubscriptionManager.initialize(
                context = context,
                isTest = isStagingEnvironment,
                enabled = isFireflyEnabled,
                customTabsEnabled = appConfig.fireFlyConfig.customTabsEnabled,
                useAndroidAppUrls = appConfig.fireFlyConfig.useAndroidAppUrls,
                hostname = appConfig.fireFlyConfig.hostname,
                uaid = appConfig.fireFlyConfig.uaid,
                uaidFeature = appConfig.fireFlyConfig.featureUAID,
                customScheme = appConfig.getDeepLinkCustomScheme(context),
                accessSkus = accessSkuMatrix,
                featureSkus = featureSkuMatrix,
                localPublications = publications,
                previewHandler = ActivitySubscriptionSelection.PreviewHandler,
                tracker = AnalyticsUtility.subscriptionTracker,
                listener = PurchasesListener(context),
                isAdFreedomEnabled = ApplicationConfiguration.getAdConfig(context).isAdFreedomEnabled
            )

            // Were they already seeing the Ad Free Primary Modal session this app launch??
            if (FrontUtils.isAdFreeModalSession(context))
                // This check and the toast check below are independent, so both display flags can
                // be set in the same launch.
                PreferencesManager.setAdFreeModalToDisplay(context, true)
            // Were they already seeing the Ad Free Primary or Secondary Toast session this app launch??
            if (FrontUtils.isPrimaryAdFreeToastSession(context) || FrontUtils.isSecondaryAdFreeToastSession(context)) {
                PreferencesManager.setAdFreeToastToDisplay(context, true)
            }

            // Record ad-free feature support
            if (SubscriptionManager.isFeatureActive("ad_free")) {
                // The markers are touched only when the ad_free feature is active; "notAdFree" is
                // added or removed to match current access, so repeated calls keep it in step.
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

        }

        /**
         * Null or empty input, or a list with no GENERAL SKU, gives null; categories other than
         * GENERAL and RETARGET are ignored.
         */
        private fun categorizeSkus(iabSkus: List<IabSku>?): SubscriptionSet? {
            iabSkus?: return null
            if (iabSkus.isEmpty()) return null

            val generalSkuList = ArrayList<String>()
            val retargetSkuList = ArrayList<String>()

            iabSkus.forEach {
                if (it.category == IabCategory.GENERAL) {
                    generalSkuList.add(it.sku)
                }
                if (it.category == IabCategory.RETARGET) {
                    retargetSkuList.add(it.sku)
                }
            }

            // For [RETARGET b] this returns null, while [GENERAL a, RETARGET b, RETARGET c] gives
            // SubscriptionSet([a], [b, c]).
            if (generalSkuList.isEmpty()) return null

            return SubscriptionSet(
                generalSkuList,
                if (retargetSkuList.isNotEmpty()) retargetSkuList else null
            )
        }

        /**
         * One entry is kept per feature key, so a key whose SKUs categorize to null stays in the
         * map with a null value.
         */
        private fun categorizeSkuMap(featureSkuMap: Map<String, List<IabSku>>?): Map<String, SubscriptionSet?>? {
            if (featureSkuMap.isNullOrEmpty()) return null

            val returnMap = mutableMapOf<String, SubscriptionSet?>()
            for (featureKey in featureSkuMap.keys) {
                returnMap[featureKey] = categorizeSkus(featureSkuMap[featureKey])
            }

            return if (returnMap.isNotEmpty())
                returnMap
            else
                null
        }

        /**
         * A SKU counts when its string contains "premium_plus" anywhere, e.g. "x_premium_plus_y";
         * null lists on either side count as false.
         */
        @JvmStatic
        fun isPremiumSubscriptionConfigured(accessSubscriptions: List<IabSku>?, featureSubscriptions: Map<String, List<IabSku>>?): Boolean {

            //Logic for detecting Premium+ Subscription
            return accessSubscriptions?.any { it.sku.contains("premium_plus") } == true ||
                    featureSubscriptions?.values?.any { valueList ->
                        valueList.any { iabSKUObject -> iabSKUObject.sku.contains("premium_plus" ) }
                    } ?: false
        }
    }

}

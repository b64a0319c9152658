/*
 * Re-runs SubscriptionUtility.initialize after the app's start over SKU lists and configs set by
 * each test. Access SKUs are sorted by category into the general and retarget SKUs. A feature
 * stays active with no SKUs, but is purchaseable only with a general one. The manager is left
 * unset only when firefly is disabled and ad_free has no SKUs. isPremiumSubscriptionConfigured
 * looks for a premium plus SKU in either list.
 */
package com.alravik.android.news.features.subscriptions

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.configuration.impl.IabCategory
import com.alravik.android.configuration.impl.IabSkuImpl
import com.alravik.android.news.AppStartRun
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.subscriptions.SubscriptionManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start's set-up itself is checked by AppStartRun.
@RunWith(RobolectricTestRunner::class)
class SubscriptionUtilityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() = AppStartRun.await()

    /**
     * An IabSkuImpl with only SKU and category set, GENERAL unless told otherwise.
     */
    private fun sku(sku: String, category: IabCategory = IabCategory.GENERAL) =
        IabSkuImpl().apply { this.sku = sku; this.category = category }

    @Test
    fun skusAreSortedIntoSetsThatNeedAGeneralSku() {
        // One SKU per category, so each getter has exactly one right answer.
        AtomsConfiguration.accessSkus = listOf(sku("a"), sku("b", IabCategory.RETARGET))
        // ad_free gets only a retarget SKU and puzzle an empty list.
        AtomsConfiguration.featureSkus = mapOf("ad_free" to listOf(sku("c_adfree", IabCategory.RETARGET)), "puzzle" to listOf())
        SubscriptionUtility.initialize(context)
        assertEquals("a", SubscriptionManager.getGeneralSku())
        assertEquals("b", SubscriptionManager.getRetargetSku())
        // A feature without general SKUs stays configured, without a set to buy.
        assertTrue(SubscriptionManager.isFeatureActive("ad_free") && SubscriptionManager.isFeatureActive("puzzle"))
        // ad_free cannot be bought because its one SKU is not GENERAL.
        assertFalse(SubscriptionManager.isFeaturePurchaseable("ad_free"))
    }

    @Test
    fun userPlatformIsOffOnlyWhenDisabledWithoutAdFreeSkus() {
        val config = ApplicationConfiguration.getAppConfig(context)
        // Only isFireflyDisabled changes; the served ad_free SKUs remain, so the manager is still
        // created.
        val disabled = config.copy(fireFlyConfig = config.fireFlyConfig.copy(isFireflyDisabled = true))
        SubscriptionUtility.initialize(context, disabled)
        assertNotNull(SubscriptionManager.getInstance())

        // With ad_free emptied as well, initialize under the disabled config leaves no manager.
        AtomsConfiguration.featureSkus = mapOf("ad_free" to listOf())
        SubscriptionUtility.initialize(context, disabled)
        assertNull(SubscriptionManager.getInstance())
        // Firefly as in the original config, ad-free off: the manager is created again.
        SubscriptionUtility.initialize(context, config.copy(isAdFreeEnabled = false))
        assertNotNull(SubscriptionManager.getInstance())
    }

    @Test
    fun premiumPlusIsFoundInAccessOrFeatureSkus() {
        // A premium plus SKU among the feature SKUs is enough with no access list; a plain premium
        // access SKU is not.
        assertTrue(SubscriptionUtility.isPremiumSubscriptionConfigured(null, mapOf("ad_free" to listOf(sku("x_premium_plus")))))
        assertFalse(SubscriptionUtility.isPremiumSubscriptionConfigured(listOf(sku("x_premium")), null))
    }
}

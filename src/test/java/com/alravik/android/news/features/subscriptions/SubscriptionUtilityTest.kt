package com.alravik.android.news.features.subscriptions

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.configuration.entities.IabSku
import com.alravik.android.configuration.impl.IabCategory
import com.alravik.android.configuration.impl.IabSkuImpl
import com.alravik.android.news.AppStart
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.news.utils.featureSupport
import com.alravik.android.subscriptions.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionUtilityTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun hosts() = AppStart.startHosts()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val config get() = ApplicationConfiguration.getAppConfig(context)

    @Before
    fun start() = AppStart.await()

    private fun sku(sku: String, category: IabCategory = IabCategory.GENERAL): IabSku =
        IabSkuImpl().apply { this.sku = sku; this.category = category }

    @Test
    fun startSetsUpSubscriptionsFromTheAtomsSkus() {
        assertEquals("alravik_premium_monthly_v2", SubscriptionManager.getGeneralSku())
        assertEquals("alravik_premium_plus_adfree_monthly_v2", SubscriptionManager.getGeneralSku("ad_free"))
        assertTrue(SubscriptionManager.isFeaturePurchaseable("ad_free"))
        assertTrue(featureSupport.contains("Device capable of subscribing to Ad-Free"))
    }

    @Test
    fun skusAreSortedIntoSetsThatNeedAGeneralSku() {
        AtomsConfiguration.accessSkus = listOf(sku("a"), sku("b", IabCategory.RETARGET))
        AtomsConfiguration.featureSkus = mapOf("ad_free" to listOf(sku("c_adfree", IabCategory.RETARGET)), "puzzle" to listOf())
        SubscriptionUtility.initialize(context)
        assertEquals("a", SubscriptionManager.getGeneralSku())
        assertEquals("b", SubscriptionManager.getRetargetSku())
        // A feature without general SKUs stays configured, without a set to buy.
        assertTrue(SubscriptionManager.isFeatureActive("ad_free") && SubscriptionManager.isFeatureActive("puzzle"))
        assertFalse(SubscriptionManager.isFeaturePurchaseable("ad_free"))
    }

    @Test
    fun userPlatformIsOffOnlyWhenDisabledWithoutAdFreeSkus() {
        val disabled = config.copy(fireFlyConfig = config.fireFlyConfig.copy(isFireflyDisabled = true))
        SubscriptionUtility.initialize(context, disabled)
        assertNotNull(SubscriptionManager.getInstance())

        AtomsConfiguration.featureSkus = mapOf("ad_free" to listOf())
        SubscriptionUtility.initialize(context, disabled)
        assertNull(SubscriptionManager.getInstance())
        SubscriptionUtility.initialize(context, disabled.copy(isAdFreeEnabled = false, fireFlyConfig = config.fireFlyConfig))
        assertNotNull(SubscriptionManager.getInstance())
    }

    @Test
    fun premiumPlusIsFoundInAccessOrFeatureSkus() {
        assertTrue(SubscriptionUtility.isPremiumSubscriptionConfigured(null, mapOf("ad_free" to listOf(sku("x_premium_plus")))))
        assertFalse(SubscriptionUtility.isPremiumSubscriptionConfigured(listOf(sku("x_premium")), null))
    }
}

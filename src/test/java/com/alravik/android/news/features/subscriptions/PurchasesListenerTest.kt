/*
 * Checks what the app's start and later store answers do to the launch bookkeeping. A start with
 * no premium purchase clears the stored premium launch. Store answers returning the premium SKU at
 * launches 7, 8 and 9 keep launch 7, set the ad-free modal flag only at 9, and reset crossword
 * purchase tracking. storeReturns feeds one Purchase straight into the manager's initialized
 * callback, as if billing had returned it.
 */
package com.alravik.android.news.features.subscriptions

import android.content.Context
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.adjust.sdk.Adjust
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.news.AppStartRun
import com.alravik.android.news.features.base.analytics.AnalyticsUtility
import com.alravik.android.subscriptions.SubscriptionManager
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.alravik.android.news.features.local_storage.PreferencesManager as LocalPreferencesManager

@RunWith(RobolectricTestRunner::class)
class PurchasesListenerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A getter, so each read goes to the default shared preferences of the current context.
     */
    private val newsPrefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Sets the launch counter directly so each store answer below is seen at a chosen launch
     * number.
     */
    private fun setLaunch(number: Int) = newsPrefs.edit().putInt("launch_counter_since_upgrade", number).commit()

    // A store answer that only this test gives: billing is unpaid here.
    private fun storeReturns(sku: String) = SubscriptionManager.getInstance()!!.onPurchasesInitialized(listOf(Purchase(
        """{"orderId":"GPA.1","productId":"$sku","purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"t"}""", "")), null)

    @Test
    fun unpaidStartClearsThePremiumLaunch() {
        // Set before the start runs, so the start is what changes it.
        LocalPreferencesManager.setSessionUserAcquiredPremium(context, 5)
        AppStartRun.await()
        assertEquals(1, LocalPreferencesManager.getLaunchCounterSinceUpgrade(context))
        // With no premium returned, the stored premium launch becomes -1 and the counter reads 1.
        assertEquals(-1, LocalPreferencesManager.getSessionUserAcquiredPremium(context))
    }

    @Test
    fun firstPremiumLaunchIsKeptAndLapsedCrosswordTrackingReset() {
        AppStartRun.await()
        // The puzzle report sets crossword tracking; the store answers list only premium, so it is
        // reset to -1 below.
        AnalyticsUtility.subscriptionTracker.onSubscribe(context, "a", "GPA.1", null)
        AnalyticsUtility.subscriptionTracker.onSubscribe("puzzle", context, "b", "GPA.2", null)
        val premium = SubscriptionManager.getGeneralSku()!!
        setLaunch(7)
        storeReturns(premium)
        setLaunch(8)
        storeReturns(premium)
        // At launch 8 the ad-free modal flag is still unset; at launch 9 it is set.
        assertFalse(newsPrefs.getBoolean("ad_free_modal_to_display", false))
        setLaunch(9)
        storeReturns(premium)
        assertTrue(newsPrefs.getBoolean("ad_free_modal_to_display", false))
        // Launch 7, the first with premium returned, is kept through the later answers.
        assertEquals(7, LocalPreferencesManager.getSessionUserAcquiredPremium(context))
        assertEquals(-1L, PreferencesManager.getCrosswordPurchaseTimeMillis(context))
        // subscription_start is the only Adjust session callback parameter left.
        assertEquals(setOf("subscription_start"), Adjust.sessionCallbackParameters.keys)
    }
}

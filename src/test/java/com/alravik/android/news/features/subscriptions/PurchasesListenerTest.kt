package com.alravik.android.news.features.subscriptions

import android.content.Context
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.adjust.sdk.Adjust
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.news.AppStart
import com.alravik.android.news.features.base.analytics.AnalyticsUtility
import com.alravik.android.subscriptions.SubscriptionManager
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.alravik.android.news.features.local_storage.PreferencesManager as LocalPreferencesManager

@RunWith(RobolectricTestRunner::class)
class PurchasesListenerTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun hosts() = AppStart.startHosts()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun setLaunch(number: Int) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("launch_counter_since_upgrade", number).commit()

    // A store answer that only this test gives: billing is unpaid here.
    private fun storeReturns(vararg skus: String) = SubscriptionManager.getInstance()!!.onPurchasesInitialized(skus.map {
        Purchase("""{"orderId":"GPA.$it","productId":"$it","purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"t"}""", "")
    }, null)

    @Test
    fun unpaidStartClearsThePremiumLaunch() {
        LocalPreferencesManager.setSessionUserAcquiredPremium(context, 5)
        AppStart.await()
        assertEquals(-1, LocalPreferencesManager.getSessionUserAcquiredPremium(context))
    }

    @Test
    fun firstPremiumLaunchIsKeptAndLapsedCrosswordTrackingReset() {
        AppStart.await()
        AnalyticsUtility.subscriptionTracker.onSubscribe(context, "alravik_premium_monthly_v2", "GPA.1", null)
        AnalyticsUtility.subscriptionTracker.onSubscribe("puzzle", context, "alravik_puzzle", "GPA.2", null)

        setLaunch(7)
        storeReturns("alravik_premium_monthly_v2")
        setLaunch(8)
        storeReturns("alravik_premium_monthly_v2")
        assertEquals(7, LocalPreferencesManager.getSessionUserAcquiredPremium(context))
        assertEquals(-1L, PreferencesManager.getCrosswordPurchaseTimeMillis(context))
        assertEquals(setOf("subscription_start"), Adjust.sessionCallbackParameters.keys)
    }
}

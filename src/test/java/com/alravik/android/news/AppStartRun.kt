/*
 * Boots the manifest's application class under Robolectric and checks what its start configured:
 * atoms modules and SKUs, billing state and app config strings. The companion is shared with other
 * test classes. startHosts runs AtomsConfigServer once per class. await blocks until the start has
 * finished its subscriptions set-up, so callers can then use SubscriptionManager.
 */
package com.alravik.android.news

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.stubs.AtomsConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app from its manifest against the stand-in hosts and prints what the start set up
 * (`mvn -q test -Dtest=AppStartRun`). The other tests of the start use its companion.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartRun {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startHosts() = AtomsConfigServer.start()

        /** Waits until the start has set up subscriptions for this test's Application. */
        fun await() {
            // The instance must belong to this very Application: Robolectric builds a new one per
            // test, so a manager set up for another test's Application does not count.
            val app = ApplicationProvider.getApplicationContext<NewsApplication>()
            // At most 1500 rounds of idling plus a 20 ms sleep, about 30 seconds of sleeping,
            // before giving up.
            repeat(1500) {
                shadowOf(Looper.getMainLooper()).idle()
                // Idles once more after the match, so main-thread work posted during set-up has
                // run before the caller goes on.
                if (SubscriptionManager.getInstance()?.applicationContext === app) return shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            throw AssertionError("the start did not set up subscriptions")
        }
    }

    @Test
    fun start() {
        await()
        val context = ApplicationProvider.getApplicationContext<NewsApplication>()
        println("modules: ${AtomsConfiguration.modules.keys}\naccess SKUs: ${AtomsConfiguration.accessSkus.map { it.sku }}")
        println("feature SKUs: ${AtomsConfiguration.featureSkus.mapValues { (_, skus) -> skus.map { it.sku } }}")
        println("billing: initialized ${SubscriptionManager.isInitialized()}, IAB failure ${SubscriptionManager.getIabFailureLiveData().value}, " +
            "access ${SubscriptionManager.hasSubscriptionAccess(context)}, user platform ${SubscriptionManager.isRegistrationActive()}")

        // Both SKUs are the served ones; the bundled backup's ad-free SKUs differ (see
        // AtomsConfigurationTest), so these show the remote load reached the start.
        assertEquals("alravik_premium_monthly_v2", SubscriptionManager.getGeneralSku())
        assertEquals("alravik_premium_plus_adfree_monthly_v2", SubscriptionManager.getGeneralSku("ad_free"))
        // The user platform is expected to be active even though the IAB failure LiveData holds
        // true.
        assertTrue(SubscriptionManager.isRegistrationActive() && SubscriptionManager.getIabFailureLiveData().value == true)
        assertEquals("https://www.alravik.test/terms", ApplicationConfiguration.getAppConfig(context).getStringResourceByName("termsURLString"))
    }
}

package com.alravik.android.news

import androidx.test.core.app.ApplicationProvider
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.subscriptions.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app from its manifest against the stand-in hosts and prints what the start set up
 * (`mvn -q test -Dtest=AppStartRun`).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartRun {
    companion object {
        @JvmStatic
        @BeforeClass
        fun hosts() = AppStart.startHosts()
    }

    @Test
    fun start() {
        AppStart.await()
        val context = ApplicationProvider.getApplicationContext<NewsApplication>()
        println("modules: " + AtomsConfiguration.modules.keys)
        println("access SKUs: " + AtomsConfiguration.accessSkus.map { it.sku })
        println("feature SKUs: " + AtomsConfiguration.featureSkus.mapValues { (_, skus) -> skus.map { it.sku } })
        println("billing: initialized ${SubscriptionManager.isInitialized()}, IAB failure ${SubscriptionManager.getIabFailureLiveData().value}, " +
            "access ${SubscriptionManager.hasSubscriptionAccess(context)}, user platform ${SubscriptionManager.isRegistrationActive()}")

        assertEquals("alravik_premium_monthly_v2", SubscriptionManager.getGeneralSku())
        assertTrue(SubscriptionManager.isRegistrationActive() && SubscriptionManager.getIabFailureLiveData().value == true)
        assertEquals("https://www.alravik.test/terms", ApplicationConfiguration.getAppConfig(context).getStringResourceByName("termsURLString"))
    }
}

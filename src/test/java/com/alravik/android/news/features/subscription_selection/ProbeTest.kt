package com.alravik.android.news.features.subscription_selection

import com.alravik.android.configuration.impl.AtomsExpression
import com.alravik.android.configuration.impl.AtomsModule
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        AtomsConfiguration.modules = mapOf("a" to AtomsModule(true, true, false, mapOf("default" to AtomsExpression("sku_a", body = "A", positiveButton = "Buy A"))))
        AtomsConfiguration.remoteConfigLoaded = true
        val a = Robolectric.buildActivity(ActivitySubscriptionSelection::class.java).setup().get()
        println("PROBE " + a.isFinishing)
    }
}

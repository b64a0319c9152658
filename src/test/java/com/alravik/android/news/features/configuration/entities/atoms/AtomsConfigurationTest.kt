package com.alravik.android.news.features.configuration.entities.atoms

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.configuration.impl.AtomsModule
import com.alravik.android.news.AppStart
import com.alravik.stubs.AtomsConfigServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AtomsConfigurationTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun hosts() = AppStart.startHosts()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val served = AtomsConfigServer.config
    private val cache get() = File(context.filesDir, AtomsConfiguration.fileName)

    @Before
    @After
    fun reset() {
        AtomsConfigServer.config = served
        AtomsConfiguration.modules = mapOf()
        AtomsConfiguration.remoteConfigLoaded = false
    }

    private fun load(): Map<String, AtomsModule> {
        val latch = CountDownLatch(1)
        var response: Map<String, AtomsModule>? = null
        AtomsConfiguration.loadAtomsConfig(context, { response = it; latch.countDown() }, Dispatchers.Unconfined)
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return response!!
    }

    private fun skus() = AtomsConfiguration.accessSkus.map { it.sku }

    @Test
    fun remoteConfigSetsModulesAndSkusAndIsCached() {
        assertEquals(5, load()["abandon-dialog"]?.cadenceDay)
        assertEquals(listOf("alravik_premium_monthly_v2", "alravik_premium_annual_v2", "alravik_premium_plus_adfree_monthly_v2"), skus())
        assertEquals(listOf("alravik_premium_plus_adfree_monthly_v2"), AtomsConfiguration.featureSkus["ad_free"]?.map { it.sku })
        assertEquals(emptyList<Any>(), AtomsConfiguration.featureSkus["puzzle"])
        assertTrue(cache.exists())
    }

    @Test
    fun failedLoadFallsBackToCacheThenToRaw() {
        load()
        AtomsConfigServer.config = null
        AtomsConfiguration.modules = mapOf()
        assertEquals(5, load()["abandon-dialog"]?.cadenceDay)
        assertEquals("alravik_premium_monthly_v2", skus().first())

        cache.delete()
        AtomsConfiguration.modules = mapOf()
        assertEquals(3, load()["abandon-dialog"]?.cadenceDay)
        assertEquals(listOf("alravik_premium_plus_adfree_monthly", "alravik_premium_plus_adfree_annual"),
            AtomsConfiguration.featureSkus["ad_free"]?.map { it.sku })
    }

    @Test
    fun getAtomsConfigReadsTheBackupOnlyUntilARemoteLoad() {
        assertEquals(3, AtomsConfiguration.getAtomsConfig(context)["abandon-dialog"]?.cadenceDay)
        load()
        cache.delete()
        assertEquals(5, AtomsConfiguration.getAtomsConfig(context)["abandon-dialog"]?.cadenceDay)
    }
}

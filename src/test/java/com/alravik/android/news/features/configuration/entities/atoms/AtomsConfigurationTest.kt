/*
 * Checks how AtomsConfiguration finds its modules: a remote load from AtomsConfigServer writes a
 * cache file, a failed load falls back to that file, and without it to the bundled raw backup.
 * getAtomsConfig reads the backup only until a remote load has happened. AtomsConfiguration is an
 * object whose modules and load flag outlive each test, so reset clears them and restores the
 * served config on both sides of every test. load turns the callback API into a blocking call.
 */
package com.alravik.android.news.features.configuration.entities.atoms

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.configuration.impl.AtomsModule
import com.alravik.android.news.AppStartRun
import com.alravik.stubs.AtomsConfigServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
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
        fun hosts() = AppStartRun.startHosts()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Captured at construction so reset can restore it after a test sets the served config to
     * null.
     */
    private val served = AtomsConfigServer.config
    /**
     * A getter, so each use builds the File afresh from the context's files dir.
     */
    private val cache get() = File(context.filesDir, AtomsConfiguration.fileName)

    @Before
    @After
    fun reset() {
        AtomsConfigServer.config = served
        AtomsConfiguration.modules = mapOf()
        AtomsConfiguration.remoteConfigLoaded = false
    }

    private fun load(): Map<String, AtomsModule> {
        // The latch gives the load a 20 second limit; Unconfined lets the callback run on whatever
        // thread completes the load.
        val latch = CountDownLatch(1)
        var response: Map<String, AtomsModule>? = null
        AtomsConfiguration.loadAtomsConfig(context, { response = it; latch.countDown() }, Dispatchers.Unconfined)
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        // !! fails the test if the callback delivered null.
        return response!!
    }

    private fun skus() = AtomsConfiguration.accessSkus.map { it.sku }

    @Test
    fun failedLoadFallsBackToCacheThenToRaw() {
        // The remote load itself is checked through the start, by AppStartRun.
        load()
        assertTrue(cache.exists())
        // With nothing served the load fails, so the cached file answers: cadence 5 and the served
        // access SKU.
        AtomsConfigServer.config = null
        // Modules are cleared each time so the next reading comes from the fallback, not from
        // memory.
        AtomsConfiguration.modules = mapOf()
        assertEquals(5, load()["abandon-dialog"]?.cadenceDay)
        assertEquals("alravik_premium_monthly_v2", skus().first())

        cache.delete()
        AtomsConfiguration.modules = mapOf()
        // No cache either: the bundled backup answers, with cadence 3 and its own ad-free SKUs.
        assertEquals(3, load()["abandon-dialog"]?.cadenceDay)
        assertEquals(listOf("alravik_premium_plus_adfree_monthly", "alravik_premium_plus_adfree_annual"),
            AtomsConfiguration.featureSkus["ad_free"]?.map { it.sku })
    }

    @Test
    fun getAtomsConfigReadsTheBackupOnlyUntilARemoteLoad() {
        // Backup gives 3 before any load; afterwards 5 even with the cache deleted, so the loaded
        // modules answer.
        assertEquals(3, AtomsConfiguration.getAtomsConfig(context)["abandon-dialog"]?.cadenceDay)
        load()
        cache.delete()
        assertEquals(5, AtomsConfiguration.getAtomsConfig(context)["abandon-dialog"]?.cadenceDay)
    }
}

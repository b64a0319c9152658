package com.alravik.android.news

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.stubs.AtomsConfigServer
import com.alravik.stubs.StubServer
import java.net.URL
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in a test: the atoms config host's stand-in (to start before the Application),
 * and the wait until the start has set up subscriptions for this test's Application.
 */
object AppStart {
    // The stand-in's first TLS handshake can be reset (seen with the sandbox's Conscrypt client):
    // one request from here, before the app starts, gets it past that.
    fun startHosts() {
        AtomsConfigServer.start()
        URL("https://config.alravik.test:${StubServer.PORT}/atoms_config.json").readText()
    }

    fun await() {
        val app = ApplicationProvider.getApplicationContext<NewsApplication>()
        val deadline = System.currentTimeMillis() + 30_000
        while (SubscriptionManager.getInstance()?.applicationContext !== app && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the start did not set up subscriptions", SubscriptionManager.getInstance()?.applicationContext === app)
    }
}

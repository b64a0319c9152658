package com.alravik.android.news.features.configuration

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApplicationConfigurationTest {

    @Test
    fun settingsFileAndStringResourcesAreRead() {
        val config = ApplicationConfiguration.getAppConfig(ApplicationProvider.getApplicationContext())
        assertEquals("alravik.test", config.fireFlyConfig.hostname)
        assertFalse(config.fireFlyConfig.isFireflyDisabled)
        assertTrue(config.isAdFreeEnabled && ApplicationConfiguration.getAdConfig(ApplicationProvider.getApplicationContext()).isAdFreedomEnabled)
        assertEquals("alert_enewspaper", config.alertTags["enewspaper"]?.prefKey)
        assertEquals("https://www.alravik.test/terms", config.getStringResourceByName("termsURLString"))
    }
}

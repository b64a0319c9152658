package com.alravik.android.news.features.configuration

import android.content.Context
import com.alravik.android.core_networking.ContentRetriever
import com.alravik.android.news.R

/**
 * The app's settings, read from the settings file shipped with it (res/raw/app_config).
 */
data class ApplicationConfiguration(
    val publicationName: String = "",
    val customScheme: String = "",
    val isAdFreeEnabled: Boolean = false,
    val adConfig: AdConfig = AdConfig(),
    val fireFlyConfig: FireFlyConfig = FireFlyConfig(),
    val alertTags: Map<String, AlertTag> = emptyMap()
) {
    private var context: Context? = null

    fun getStringResourceByName(name: String): String? =
        context?.run { getString(resources.getIdentifier(name, "string", packageName)) }

    fun getDeepLinkCustomScheme(context: Context): String = customScheme

    companion object {

        private lateinit var appConfig: ApplicationConfiguration

        /**
         * Reads the settings file on the first call; later calls return the same configuration.
         */
        @JvmStatic
        fun getAppConfig(context: Context): ApplicationConfiguration {
            if (!::appConfig.isInitialized) {
                val rawFile = context.resources.openRawResource(R.raw.app_config)
                appConfig = ContentRetriever.kMapper.readValue(rawFile, ApplicationConfiguration::class.java)
                appConfig.context = context.applicationContext
            }
            return appConfig
        }

        /**
         * The configuration that the app's start loaded.
         */
        @JvmStatic
        fun getAppConfig(): ApplicationConfiguration = appConfig

        @JvmStatic
        fun getAdConfig(context: Context): AdConfig = getAppConfig(context).adConfig
    }
}

data class AdConfig(val isAdFreedomEnabled: Boolean = false)

/**
 * The user platform: its hostname, the app's uaid and the uaid of each feature.
 */
data class FireFlyConfig(
    val hostname: String? = null,
    val uaid: String? = null,
    val featureUAID: Map<String, String>? = null,
    val isFireflyDisabled: Boolean = false,
    val customTabsEnabled: Boolean = false,
    val useAndroidAppUrls: Boolean = false
)

/**
 * An alert the user can turn on in the settings, under [prefKey].
 */
data class AlertTag(val prefKey: String? = null, val localBehavior: LocalBehavior? = null)

/**
 * When and with what a local alert is shown: the weekdays (in English, lower case) and the
 * notification's title, body and link.
 */
data class LocalBehavior(
    val weekdays: List<String>? = null,
    val url: String? = null,
    val title: String? = null,
    val body: String? = null
)

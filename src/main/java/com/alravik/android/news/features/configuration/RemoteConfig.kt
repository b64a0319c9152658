package com.alravik.android.news.features.configuration

/**
 * Flags that a remote config service would set; no such service is served, so these are the
 * defaults.
 */
object RemoteConfig {
    val showMultiPrepurchaseScreen = false
    val hidePrepurchaseScreenAnnualBullets = false
}

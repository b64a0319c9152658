package com.alravik.android.news

import android.app.Application
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.news.features.local_storage.PreferencesManager
import com.alravik.android.news.features.subscriptions.SubscriptionUtility
import com.alravik.android.subscriptions.SubscriptionManager

/**
 * The app's start: the subscription store's preferences, the app configuration, this launch's
 * count, then the atoms config, whose answer (remote, cached or bundled) sets up subscriptions
 * with its SKUs.
 */
class NewsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        SubscriptionManager.initializeSharedPreferences(this)
        ApplicationConfiguration.getAppConfig(this)
        PreferencesManager.incrementLaunchCounterSinceUpgrade(this)
        AtomsConfiguration.loadAtomsConfig(this, { SubscriptionUtility.initialize(this) })
    }
}

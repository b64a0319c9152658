package com.alravik.android.news.features.deeplinks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.subscriptions.SubscriptionManager

/**
 * Receives the app's links: the user platform's login callback (on the app's custom scheme) goes
 * to the subscriptions library, a link on any other scheme is opened for viewing. Another link on
 * the app's own scheme is not sent out again: it would only come back here.
 */
class ActivityDeepLink : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.data?.let { uri ->
            if (!SubscriptionManager.handleCustomTabsPath(uri.toString()) &&
                uri.scheme != ApplicationConfiguration.getAppConfig(this).getDeepLinkCustomScheme(this)) {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        finish()
    }
}

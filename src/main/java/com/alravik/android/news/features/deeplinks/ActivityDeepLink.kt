package com.alravik.android.news.features.deeplinks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alravik.android.subscriptions.SubscriptionManager

/**
 * Receives the app's links: the user platform's login callback (on the app's custom scheme) goes
 * to the subscriptions library, any other link is opened for viewing.
 */
class ActivityDeepLink : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.data?.let { uri ->
            if (!SubscriptionManager.handleCustomTabsPath(uri.toString())) {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        finish()
    }
}

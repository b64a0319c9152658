package com.alravik.android.subscriptions

import android.app.Activity

/**
 * Shows the app's own subscription screen in place of the plain billing flow.
 */
interface SubscriptionPreviewHandler {
    fun showPreview(activity: Activity, featureName: String? = null, isUpsell: Boolean = false, entryPoint: String)
}

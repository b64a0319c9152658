/*
 * Stand-in for Firebase Analytics' event sending (FirebaseAnalytics.getInstance(context)
 * .logEvent). The served package (play-services-measurement-api 17.4.0) starts under Robolectric
 * only with all its transitive dependencies, and even then collects nothing: it needs Google Play
 * services' measurement module and the app's Google ids, which a build here does not have. So
 * AnalyticsUtility keeps the package for its Event/Param names and sends its events here, where
 * they are kept for a run or a test to see.
 */
package com.alravik.stubs.analytics

import android.os.Bundle

object EventLog {
    val events = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle) {
        events.add(name to params)
    }
}

package com.alravik.android.news.features.base.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Keeps the events that the app hands to Firebase Analytics, so tests can read them.
 */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()
    }

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to (params ?: Bundle())
    }
}

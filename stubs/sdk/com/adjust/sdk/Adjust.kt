/*
 * Stand-in for the Adjust SDK (ad attribution), which no registry here serves: the members that
 * AnalyticsUtility calls, keeping what they are given instead of sending it, so a run or a test can
 * see it.
 */
package com.adjust.sdk

class AdjustEvent(val eventToken: String)

object Adjust {
    val trackedEvents = mutableListOf<AdjustEvent>()
    val sessionCallbackParameters = mutableMapOf<String, String>()

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        trackedEvents.add(event)
    }

    @JvmStatic
    fun addSessionCallbackParameter(key: String, value: String) {
        sessionCallbackParameters[key] = value
    }

    @JvmStatic
    fun removeSessionCallbackParameter(key: String) {
        sessionCallbackParameters.remove(key)
    }
}

/*
 * Declares the subscription state as read-only LiveData plus a feature-to-uaid map, and lets
 * callers add and remove UserListener callbacks that receive a saved user with its feature name.
 */
package com.alravik.android.subscriptions

import androidx.lifecycle.LiveData
import com.alravik.android.content.gup.entities.GupUser

/**
 * The subscription state as SubscriptionManager's companion exposes it.
 */
interface LegacySubscriptionDataSource {
    val featureUaidMap: Map<String, String>
    val loggedInLiveData: LiveData<Boolean>
    val hasAccessLiveData: LiveData<Boolean>
    val gupUserLiveData: LiveData<GupUser?>
    val longLivedSessionKeyLiveData: LiveData<String?>

    fun addListener(userListener: UserListener)
    fun removeListener(userListener: UserListener)

    interface UserListener {
        fun onUserSaved(user: GupUser, featureName: String?)
    }
}

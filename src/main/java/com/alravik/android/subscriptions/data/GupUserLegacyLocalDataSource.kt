/*
 * Answers each GupUserDataSource lookup by calling SubscriptionStore.getUserData with the
 * application context and a key; the three methods differ only in the key they pass.
 */
package com.alravik.android.subscriptions.data

import android.content.Context
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.subscriptions.GupUserDataSource
import com.alravik.android.subscriptions.SubscriptionStore
import com.alravik.android.subscriptions.domain.Feature
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class GupUserLegacyLocalDataSource @Inject constructor(
    @ApplicationContext private val context: Context
    ) : GupUserDataSource {

    override suspend fun getMainUser(): GupUser? {
        // Passes null as the key instead of a feature id or a site code.
        return SubscriptionStore.getUserData(context, null)
    }

    override suspend fun getUser(feature: Feature): GupUser? {
        // Uses the feature's id as the key, so getUser(Feature.Puzzle) makes the same call as
        // getUser("puzzle").
        return SubscriptionStore.getUserData(context, feature.id)
    }

    override suspend fun getUser(siteCode: String): GupUser? {
        return SubscriptionStore.getUserData(context, siteCode)
    }


}

package com.alravik.android.subscriptions

import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.subscriptions.domain.Feature

/**
 * Reads the platform users that the subscription store saved.
 */
interface GupUserDataSource {
    suspend fun getMainUser(): GupUser?
    suspend fun getUser(feature: Feature): GupUser?
    suspend fun getUser(siteCode: String): GupUser?
}

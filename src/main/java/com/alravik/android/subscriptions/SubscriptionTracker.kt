/*
 * Callbacks that billing and account code invoke with a Context; a purchase reports its SKU, its
 * order id and, when known, the billing client's SkuDetails.
 */
package com.alravik.android.subscriptions

import android.content.Context
import com.alravik.android.content.gup.entities.GupUser
import com.android.billingclient.api.SkuDetails

/**
 * Told of subscriptions, failed subscribe flows, retrieved users and sign-outs.
 */
interface SubscriptionTracker {
    fun onSubscribe(context: Context, sku: String, orderId: String, skuDetails: SkuDetails?)
    /**
     * Same calls scoped to a named feature; onUserDataRetrieved takes that name as nullable
     * instead.
     */
    fun onSubscribe(featureName: String, context: Context, sku: String, orderId: String, skuDetails: SkuDetails?)
    fun onSubscribeFailed(context: Context)
    fun onSubscribeFailed(featureName: String, context: Context)
    fun onUserDataRetrieved(context: Context, user: GupUser, featureName: String?)
    fun onSignOut(context: Context)
}

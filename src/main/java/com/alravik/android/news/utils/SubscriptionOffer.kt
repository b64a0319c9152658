package com.alravik.android.news.utils

/**
 * What the subscription screen offers for an entry point, as SubscriptionMessagingHelper reads it
 * off the atoms config.
 */
data class SubscriptionOffer(
    val entryPoint: String,
    val products: List<SubscriptionProduct>
)

/**
 * One product of an offer: its store SKU, its button's text and the text shown with it.
 */
data class SubscriptionProduct(
    val subscriptionProductId: String,
    val buttonText: String?,
    val body: String?
)

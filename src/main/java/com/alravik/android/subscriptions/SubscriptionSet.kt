package com.alravik.android.subscriptions

/**
 * The SKUs of one subscription: the general ones, and those offered to former subscribers.
 */
data class SubscriptionSet(val general: List<String>, val retarget: List<String>? = null) {
    val skuSet: Set<String> get() = general.toSet() + retarget.orEmpty()
}

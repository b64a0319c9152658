package com.alravik.android.content.gup.impl

/**
 * The states of a subscription as the platform answers them.
 */
enum class SubscriptionStatus {
    ACTIVE,
    CANCELED,
    INVALID
}

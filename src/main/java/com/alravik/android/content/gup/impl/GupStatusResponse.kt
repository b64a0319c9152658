package com.alravik.android.content.gup.impl

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The platform's answer about a purchase: a session key for an in-app-only subscriber, and the
 * subscription's state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GupStatusResponse(
    val gup_lsid: String? = null,
    val subscription_details: SubscriptionDetailsResponse? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class SubscriptionDetailsResponse(val status: SubscriptionStatus? = null)

/**
 * A purchase validation: the HTTP status code and, with it, the platform's answer.
 */
data class GupValidationResult(val status: Int, val response: GupStatusResponse?) {
    val subscription_details: SubscriptionDetailsResponse? get() = response?.subscription_details
}

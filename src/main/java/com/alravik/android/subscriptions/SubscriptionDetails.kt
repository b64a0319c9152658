package com.alravik.android.subscriptions

import com.android.billingclient.api.SkuDetails
import java.time.Period

/**
 * A subscription SKU's store details, with the intro period in milliseconds (P7D is 604800000;
 * a month counts 30 days; no intro period is 0).
 */
class SubscriptionDetails(val sku: String, val skuDetails: SkuDetails) {
    val introPeriodInMillis: Long = skuDetails.introductoryPricePeriod.takeIf { it.isNotEmpty() }?.let {
        val period = Period.parse(it)
        (period.toTotalMonths() * 30 + period.days) * 86_400_000L
    } ?: 0L
}

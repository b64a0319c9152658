package com.alravik.android.news.utils

import android.content.Context
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration

/**
 * Reads the subscription screen's offer off the atoms config: a product per enabled
 * digital-access module, with the SKU and texts of its expression for the entry point, or of its
 * default expression.
 */
class SubscriptionMessagingHelper(private val context: Context) {

    companion object {
        const val DEFAULT_ENTRY_POINT = "default"

        fun resolveEntryPoint(entryPoint: String?): String = entryPoint ?: DEFAULT_ENTRY_POINT
    }

    // An upsell offers only the ad-free modules.
    fun getOffer(entryPoint: String, isUpsell: Boolean, isMultiPrepurchase: Boolean): SubscriptionOffer {
        val products = AtomsConfiguration.getAtomsConfig(context).values
            .filter { it.enabled && it.digitalAccess == true && (!isUpsell || it.adFree == true) }
            .mapNotNull { it.expressions[entryPoint] ?: it.expressions[DEFAULT_ENTRY_POINT] }
            .map { SubscriptionProduct(it.sku, it.positiveButton, it.body) }
        return SubscriptionOffer(entryPoint, products)
    }
}

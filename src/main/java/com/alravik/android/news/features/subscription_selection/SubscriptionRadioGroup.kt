package com.alravik.android.news.features.subscription_selection

import android.widget.RadioButton

/**
 * Keeps one of the product radio buttons checked at a time and tells the checked one's SKU: the
 * button at index i stands for the offer's product i.
 */
class SubscriptionRadioGroup(private val buttons: List<RadioButton>, private val viewModel: SubscriptionSelectionViewmodel) {

    class CheckedButton(val sku: String?)

    init {
        buttons.forEach { button ->
            button.setOnCheckedChangeListener { checked, isChecked ->
                if (isChecked) {
                    buttons.filter { it !== checked }.forEach { it.isChecked = false }
                }
            }
        }
    }

    val checkedButton: CheckedButton?
        get() {
            val index = buttons.indexOfFirst { it.isChecked }
            if (index < 0) return null
            return CheckedButton(viewModel.offer.value?.products?.getOrNull(index)?.subscriptionProductId)
        }
}

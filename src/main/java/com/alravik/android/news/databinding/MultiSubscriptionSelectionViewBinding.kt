/*
 * Looks up the four plan radio buttons and the terms text once, at construction. Setting viewModel
 * or lifecycleOwner calls bind(), which does nothing until both are set; it then wires the
 * subscribe, sign-in and close buttons and observes the offer. Each offer update fills the buttons
 * in order from the offer's products. Setting either property again once both are set runs bind()
 * again and registers one more offer observer.
 */
package com.alravik.android.news.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.alravik.android.news.R
import com.alravik.android.news.features.subscription_selection.SubscriptionSelectionViewmodel

/**
 * Binding of layout multi_subscription_selection_view, written by hand in the shape of a generated
 * one: a radio button per product of the offer (up to four, in the offer's order) and one
 * subscribe button for the checked one.
 */
class MultiSubscriptionSelectionViewBinding private constructor(val root: View) {

    val subsSelectTos: TextView = root.findViewById(R.id.subs_select_tos)
    val premiumMonthly: RadioButton = root.findViewById(R.id.premium_monthly)
    val premiumAnnual: RadioButton = root.findViewById(R.id.premium_annual)
    val premiumPlusMonthly: RadioButton = root.findViewById(R.id.premium_plus_monthly)
    val premiumPlusAnnual: RadioButton = root.findViewById(R.id.premium_plus_annual)

    /**
     * Assigning viewModel and lifecycleOwner in either order works, because bind() only proceeds
     * once the second one is set.
     */
    var viewModel: SubscriptionSelectionViewmodel? = null
        set(value) {
            field = value
            bind()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    private fun bind() {
        val viewModel = viewModel ?: return
        val owner = lifecycleOwner ?: return
        // The subscribe button passes no product; multiSubscribe is called with no argument.
        root.findViewById<View>(R.id.subscribe).setOnClickListener { viewModel.multiSubscribe() }
        root.findViewById<View>(R.id.sign_in).setOnClickListener { viewModel.signIn() }
        root.findViewById<View>(R.id.close).setOnClickListener { viewModel.cancel() }
        // For example, an offer with two products shows premiumMonthly and premiumAnnual with
        // those products' texts and hides both plus buttons; a fifth product is never shown.
        viewModel.offer.observe(owner) { offer ->
            listOf(premiumMonthly, premiumAnnual, premiumPlusMonthly, premiumPlusAnnual).forEachIndexed { i, button ->
                val product = offer.products.getOrNull(i)
                button.visibility = if (product == null) View.GONE else View.VISIBLE
                button.text = product?.buttonText
            }
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MultiSubscriptionSelectionViewBinding =
            MultiSubscriptionSelectionViewBinding(inflater.inflate(R.layout.multi_subscription_selection_view, null, false))
    }
}

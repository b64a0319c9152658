/*
 * Looks up the two product slots at construction. bind() waits until both viewModel and
 * lifecycleOwner are set, then wires sign-in and close and observes both the offer and
 * hideSecondaryBullets. A change to either one re-renders the whole view from the current values
 * of both. render fills product 0 into the primary slot and product 1 into the secondary one, then
 * applies the bullets flag.
 */
package com.alravik.android.news.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.alravik.android.news.R
import com.alravik.android.news.features.subscription_selection.SubscriptionSelectionViewmodel
import com.alravik.android.news.utils.SubscriptionProduct

/**
 * Binding of layout subscription_selection_view, written by hand in the shape of a generated one:
 * the offer's first two products, each with its text and a button that subscribes to its SKU.
 */
class SubscriptionSelectionViewBinding private constructor(val root: View) {

    val subsSelectTos: TextView = root.findViewById(R.id.subs_select_tos)
    private val primaryBody: TextView = root.findViewById(R.id.primary_body)
    private val primaryProduct: Button = root.findViewById(R.id.primary_product)
    private val secondaryBody: TextView = root.findViewById(R.id.secondary_body)
    private val secondaryProduct: Button = root.findViewById(R.id.secondary_product)

    /**
     * Either setter can come first; bind() only proceeds once the second one has been set.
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
        root.findViewById<View>(R.id.sign_in).setOnClickListener { viewModel.signIn() }
        root.findViewById<View>(R.id.close).setOnClickListener { viewModel.cancel() }
        // Both observers call the same render, and render reads both LiveData values itself, so
        // the screen reflects the latest of each whichever one fires.
        viewModel.offer.observe(owner) { render(viewModel) }
        viewModel.hideSecondaryBullets.observe(owner) { render(viewModel) }
    }

    private fun render(viewModel: SubscriptionSelectionViewmodel) {
        // With no offer yet, the list is empty and both slots are hidden.
        val products = viewModel.offer.value?.products.orEmpty()
        show(products.getOrNull(0), primaryBody, primaryProduct, viewModel)
        show(products.getOrNull(1), secondaryBody, secondaryProduct, viewModel)
        // Runs after show, so it overrides the VISIBLE that show set. Only the secondary body text
        // is hidden and its button stays: with two products and the flag true, both buttons and
        // only the primary body show.
        if (viewModel.hideSecondaryBullets.value == true) secondaryBody.visibility = View.GONE
    }

    private fun show(product: SubscriptionProduct?, body: TextView, button: Button, viewModel: SubscriptionSelectionViewmodel) {
        val visibility = if (product == null) View.GONE else View.VISIBLE
        body.visibility = visibility
        button.visibility = visibility
        body.text = product?.body
        button.text = product?.buttonText
        // The listener is replaced on each render and captures that render's product; when the
        // product is null the button is gone and a click does nothing.
        button.setOnClickListener { product?.let { viewModel.subscribe(it.subscriptionProductId) } }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SubscriptionSelectionViewBinding =
            SubscriptionSelectionViewBinding(inflater.inflate(R.layout.subscription_selection_view, null, false))
    }
}

/*
 * Builds the cart-abandonment prompt from the "abandon-dialog" atoms module, using its "default"
 * expression for the title, message and button labels. getCadence gives the configured cadence,
 * and showAbandonDialog shows a dialog that only its two buttons can close. The positive button
 * calls back into the caller's handler, and each outcome is logged as an analytics event.
 */
package com.alravik.android.news.features.subscription_selection

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.alravik.android.news.R
import com.alravik.android.news.features.base.analytics.AnalyticsUtility
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.subscriptions.SubscriptionManager

/**
 * Utility class to show the cart abandonment dialog
 */
class CartAbandonmentHelper {

    companion object {
        fun getCadence(context: Context): Int {
            // Falls back to the resource value when the "abandon-dialog" module or its cadenceDay
            // is absent.
            val module = AtomsConfiguration.getAtomsConfig(context)["abandon-dialog"]
            return module?.cadenceDay ?: context.resources.getInteger(R.integer.cart_abandonment_cadence)
        }

        fun showAbandonDialog(context: Context, handler: CartAbandonmentHandler) {
            // Requires the module and its "default" expression; the !! operators throw a
            // NullPointerException if either is missing.
            val module = AtomsConfiguration.getAtomsConfig(context)["abandon-dialog"]!!
            val expression = module.expressions["default"]!!
            val header = expression.header
            val body = expression.body
            val positiveButton = expression.positiveButton
            val negativeButton = expression.negativeButton

            val dialog = AlertDialog.Builder(context)
                .setTitle(header)
                .setMessage(body)
                .setPositiveButton(positiveButton) { di, _ ->
                    handler.onSubscribeFromAbandonment()
                    AnalyticsUtility.trackGenericEvent("abandonmessage|start", context)
                    di.dismiss()
                }
                .setNegativeButton(negativeButton) { di, _ ->
                    AnalyticsUtility.trackGenericEvent("abandonmessage|nothanks", context)
                    di.dismiss()
                }
                .setCancelable(false)
                .create()

            dialog.show()
            AnalyticsUtility.trackGenericEvent("abandonmessage|display", context)
            // The positive button's text is sent as the promotion label for this impression.
            AnalyticsUtility.gaPromotionImpression(context, SubscriptionManager.getCurrentSku(context), positiveButton, "abandonmessage")
        }
    }

    /**
     * Implemented by the caller so the positive button can start its subscribe flow.
     */
    interface CartAbandonmentHandler {
        fun onSubscribeFromAbandonment()
    }


}

/*
 * Shows the subscription purchase screen and starts a purchase for the product the user picks.
 * Callers launch it through showPreview, which stores the feature, entry point, upsell and blocker
 * flags as Intent extras. onCreate reads those extras into the view model, loads an offer and logs
 * one analytics impression with a Bundle per product. It then inflates either the four-option
 * layout, where a subscribe event buys the checked radio button's sku, or the single layout, where
 * the event carries the sku itself. Access, sign-in and cancel observers close the screen or open
 * login, and the legal text is split at "|" into terms and privacy links.
 */
package com.alravik.android.news.features.subscription_selection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.alravik.android.news.R
import com.alravik.android.news.databinding.MultiSubscriptionSelectionViewBinding
import com.alravik.android.news.databinding.SubscriptionSelectionViewBinding
import com.alravik.android.news.features.base.analytics.AnalyticsUtility
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.configuration.RemoteConfig
import com.alravik.android.news.settings.ActivityLawyerese
import com.alravik.android.news.utils.SubscriptionMessagingHelper
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.android.subscriptions.SubscriptionPreviewHandler
import com.google.firebase.analytics.FirebaseAnalytics

class ActivitySubscriptionSelection: AppCompatActivity() {

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances and outlives the activity;
         * onCreate sets it only for entry points starting with "deeplink_" (for example
         * "deeplink_abc" gives "abc") and never clears it.
         */
        var deeplinkPartner: String? = null

        @JvmStatic
        @JvmOverloads
        fun showPreview(activity: Activity, featureName: String?, isUpsell: Boolean, entryPoint: String, isBlocker: Boolean = false) {
            PreviewHandler.showPreview(activity, featureName, isUpsell, entryPoint, isBlocker)
        }
    }

    private var radioGroup: SubscriptionRadioGroup? = null

    private val viewModel: SubscriptionSelectionViewmodel by viewModels()

    object PreviewHandler : SubscriptionPreviewHandler {
        // This interface version never writes BLOCKER_TAG, so onCreate reads false for screens
        // opened through it.
        override fun showPreview(activity: Activity, featureName: String?, isUpsell: Boolean, entryPoint: String) {
            val intent = Intent(activity, ActivitySubscriptionSelection::class.java)
            if (featureName != null) {
                intent.putExtra("FEATURE_TAG", featureName)
            }
            intent.putExtra("ENTRY_POINT", entryPoint)
            intent.putExtra("UPSELL_TAG", isUpsell)
            activity.startActivity(intent)
        }

        fun showPreview(activity: Activity, featureName: String?, isUpsell: Boolean, entryPoint: String, isBlocker: Boolean = false) {
            val intent = Intent(activity, ActivitySubscriptionSelection::class.java)
            if (featureName != null) {
                intent.putExtra("FEATURE_TAG", featureName)
            }
            intent.putExtra("ENTRY_POINT", entryPoint)
            intent.putExtra("UPSELL_TAG", isUpsell)
            intent.putExtra("BLOCKER_TAG", isBlocker)
            activity.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The resolved value, not the raw extra, drives the deeplink prefix check, the winback
        // flags and the offer lookup below.
        val entryPoint = SubscriptionMessagingHelper.resolveEntryPoint(intent.getStringExtra("ENTRY_POINT"))
        if(entryPoint.startsWith("deeplink_")){
            deeplinkPartner = entryPoint.removePrefix("deeplink_")
        }
        val isUpsell = intent.getBooleanExtra("UPSELL_TAG", false)
        viewModel.setUpsell(isUpsell)
        viewModel.setWinback(entryPoint == "winback")
        viewModel.setBlocker(intent.getBooleanExtra("BLOCKER_TAG", false))

        val isMultiPrepurchase = RemoteConfig.showMultiPrepurchaseScreen
        val helper = SubscriptionMessagingHelper(this)
        val offer = helper.getOffer(entryPoint, isUpsell, isMultiPrepurchase)
        viewModel.setupOffer(offer)

        val showMultiPrepurchaseScreen = viewModel.hasSecondary && !isUpsell
        // Sets how many analytics Bundles are built: an upsell or an offer without a secondary
        // product gives 1; otherwise winback, the remote multi-prepurchase flag or a non-isUsat
        // build gives 2, else 4 (for example entry "home", flag off, isUsat true gives 4).
        val productCount = when {
            !showMultiPrepurchaseScreen -> 1
            entryPoint == "winback" || isMultiPrepurchase || !(resources.getBoolean(R.bool.isUsat)) -> 2
            else -> 4
        }
        val prodlist = ArrayList<Bundle>()
        for(i in 0 until productCount) {
            // getOrNull keeps this in bounds when the offer has fewer products than productCount;
            // the Bundle is still added, with null ids and an item variant of "null" from the
            // nullable toString().
            val productDetails = SubscriptionManager.getSkuDetails(offer.products.getOrNull(i)?.subscriptionProductId)
            val prod: Bundle = Bundle()
            productDetails?.run {
                prod.putString(FirebaseAnalytics.Param.ITEM_NAME, title)
                prod.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "digital")
                prod.putString(FirebaseAnalytics.Param.ITEM_CATEGORY3, subscriptionPeriod)
                // Micros are divided by one million, so 4,990,000 becomes 4.99.
                prod.putDouble(FirebaseAnalytics.Param.PRICE, priceAmountMicros.toDouble() / 1000000)
                prod.putString(FirebaseAnalytics.Param.CURRENCY, priceCurrencyCode)
            }
            prod.putString(FirebaseAnalytics.Param.ITEM_ID, offer.products.getOrNull(i)?.subscriptionProductId)
            prod.putString(FirebaseAnalytics.Param.ITEM_BRAND, ApplicationConfiguration.getAppConfig(applicationContext).publicationName)
            prod.putString(FirebaseAnalytics.Param.ITEM_VARIANT, offer.products.getOrNull(i)?.buttonText.toString())
            prod.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, offer.products.getOrNull(i)?.subscriptionProductId)
            prodlist.add(prod)
        }
        // Every product Bundle goes through gaParamMaxLengthCheck before being spread into the
        // vararg call.
        AnalyticsUtility.gaSubscriptionImpression(applicationContext, SubscriptionManager.getCurrentSku(applicationContext), "subscribelink", ApplicationConfiguration.getAppConfig(applicationContext).publicationName, offer.entryPoint, *prodlist.map { param -> AnalyticsUtility.gaParamMaxLengthCheck(param) }.toTypedArray())
        // Unlike productCount, this also sends winback entries to the single layout even when a
        // secondary product exists.
        if ((resources.getBoolean(R.bool.isUsat) || isMultiPrepurchase) && viewModel.hasSecondary && !isUpsell && entryPoint != "winback") {
            val binding = MultiSubscriptionSelectionViewBinding.inflate(layoutInflater)
            binding.viewModel = viewModel
            binding.lifecycleOwner = this

            setContentView(binding.root)
            setPrivacyTermsSpans(binding.subsSelectTos)

            // The four buttons are listed in this order, and the same view model is shared with
            // the binding.
            radioGroup = SubscriptionRadioGroup(
                listOf(
                    binding.premiumMonthly,
                    binding.premiumAnnual,
                    binding.premiumPlusMonthly,
                    binding.premiumPlusAnnual),
                viewModel)

            // The event payload is ignored; the sku comes from the checked radio button. A checked
            // button whose sku is null does nothing, with no toast.
            viewModel.multiSubscribeAction.observe(this) { event ->
                event.getContentIfNotHandled()?.let {
                    val checkedButton = radioGroup?.checkedButton
                    if (checkedButton != null) {
                        val sku = checkedButton.sku
                        if (sku != null) {
                            AnalyticsUtility.gaSubscriptionClick(applicationContext, sku, "subscribelink", ApplicationConfiguration.getAppConfig(applicationContext).publicationName)
                            SubscriptionManager.subscribeSingle(this, sku)
                        }
                    } else {
                        Toast.makeText(applicationContext, "Please select a product", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        } else {
            // This only applies to the single layout; the multi layout path never sets it.
            if (RemoteConfig.hidePrepurchaseScreenAnnualBullets) {
                viewModel.setHideSecondaryBullets(true)
            }

            val binding = SubscriptionSelectionViewBinding.inflate(layoutInflater)
            binding.viewModel = viewModel
            binding.lifecycleOwner = this

            setContentView(binding.root)
            setPrivacyTermsSpans(binding.subsSelectTos)

            // Here the event content is the sku to log and purchase.
            viewModel.subscribeAction.observe(this) { event ->
                event.getContentIfNotHandled()?.let {

                    AnalyticsUtility.gaSubscriptionClick(applicationContext, it, "subscribelink", ApplicationConfiguration.getAppConfig(applicationContext).publicationName)
                    SubscriptionManager.subscribeSingle(this, it)
                }
            }
        }

        // Runs after either layout is set up, so both paths log the same view event.
        AnalyticsUtility.trackAdjustEvent(this, R.string.adjustPrepurchaseScreenView)
        viewModel.signInAction.observe(this) { event ->
            event.getContentIfNotHandled()?.let {
                SubscriptionManager.launchLogin(this)
            }
        }
        viewModel.cancelAction.observe(this) { event ->
            event.getContentIfNotHandled()?.let {
                finish()
            }
        }
        // if ad-free upsell
        if (isUpsell) {
            SubscriptionManager.getFeatureAccessLiveData("ad_free")?.observe(this, { isActive ->
                if (isActive) {
                    finish()
                }
            })
        } else {
            // Other entries close as soon as any access is reported.
            SubscriptionManager.hasAccessLiveData.observe(this) { hasAccess ->
                if (hasAccess) {
                    finish()
                }
            }
        }
    }

    /**
     * A back press calls onClose here and, once the activity is destroyed, again in onDestroy.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.onClose()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onClose()
    }

    /**
     * Text before the first "|" becomes the terms link, and the "|" through the end becomes the
     * privacy link; for "Terms | Privacy" the index is 6, giving spans 0–6 and 6–15. Without a
     * "|", no spans are added, but the movement method is still set.
     */
    private fun setPrivacyTermsSpans(textView: TextView) {
        val appConfig = ApplicationConfiguration.getAppConfig(this)
        val text = textView.text
        val startPrivacyIndex = text.indexOf("|")

        val spannableString = SpannableString(text)
        val legalPageIntent = Intent(this, ActivityLawyerese::class.java)
        // Both spans share this one Intent, and each click overwrites the URL and title extras
        // before starting it.
        legalPageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (startPrivacyIndex > -1) {
            spannableString.setSpan(
                TermsSpan(legalPageIntent, appConfig, this),
                0, startPrivacyIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                PrivacySpan(legalPageIntent, appConfig, this), startPrivacyIndex, text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        textView.text = spannableString
        // LinkMovementMethod is what routes taps on the text to the spans' onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}

private class TermsSpan(val intent: Intent, val appConfig: ApplicationConfiguration,val context: ActivitySubscriptionSelection) : ClickableSpan(){
    override fun onClick(widget: View) {
        intent.putExtra(WebViewActivity.DEFAULT_URL, appConfig.getStringResourceByName("termsURLString"))
        intent.putExtra(WebViewActivity.PAGE_TITLE, context.applicationContext.resources.getString(R.string.terms_and_conditions_heading))
        context.startActivity(intent)
    }

    /**
     * Underlines the link and sets its link color to white.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.linkColor = context.resources.getColor(R.color.white)
        ds.isUnderlineText = true
    }
}

private class PrivacySpan(val intent: Intent, val appConfig: ApplicationConfiguration, val context: ActivitySubscriptionSelection) : ClickableSpan(){
    override fun onClick(widget: View) {
        intent.putExtra(WebViewActivity.DEFAULT_URL, appConfig.getStringResourceByName("privacyURLString"))
        intent.putExtra(WebViewActivity.PAGE_TITLE, context.applicationContext.resources.getString(R.string.privacy_policy_heading))
        context.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.linkColor = context.resources.getColor(R.color.white)
        ds.isUnderlineText = true
    }
}

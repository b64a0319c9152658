/*
 * Drives the subscription selection screen with atoms modules set directly, opening it through the
 * calls the app makes. It checks the single and multi layouts, purchase clicks, sign-in, the legal
 * links, impression analytics and closing once access is saved. Each test builds a host Activity,
 * lets subscribe or showPreview start the screen from it, and replays that intent. A purchase
 * click is checked through the failed-subscribe calls recorded in heard, after idle lets the
 * attempt finish. The base class's initialize runs before every test with the screen's
 * PreviewHandler.
 */
package com.alravik.android.news.features.subscription_selection

import android.app.Application
import android.app.Activity
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.alravik.android.configuration.impl.AtomsExpression
import com.alravik.android.configuration.impl.AtomsModule
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.news.R
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.news.settings.ActivityLawyerese
import com.alravik.android.subscriptions.SubscriptionManager
import com.alravik.android.subscriptions.SubscriptionStore
import com.alravik.android.subscriptions.SubscriptionTestSupport
import com.alravik.android.news.features.base.analytics.ShadowFirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// A plain Application: the app's start would load its own atoms config and subscriptions set-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivitySubscriptionSelectionTest : SubscriptionTestSupport() {

    /**
     * The four SKUs of the multi layout; offer gives the two starting with ad_free a different
     * third module argument from the premium ones.
     */
    private val four = arrayOf("premium_monthly", "premium_annual", "ad_free_monthly", "ad_free_annual")

    @Before
    fun setUp() = initialize(ActivitySubscriptionSelection.PreviewHandler)

    private fun offer(vararg skus: String) {
        // Each SKU becomes its own module key, with a default expression whose positive button
        // reads Buy and the SKU; the tests read those labels back from the buttons.
        AtomsConfiguration.modules = skus.associateWith {
            AtomsModule(true, true, it.startsWith("ad_free"), mapOf("default" to AtomsExpression(it, body = "About $it", positiveButton = "Buy $it")))
        }
        // Marked as remotely loaded so these modules, not the backup, are read.
        AtomsConfiguration.remoteConfigLoaded = true
    }

    // Opens the screen as the app does: SubscriptionManager.subscribe, or showPreview for an upsell.
    private fun open(entryPoint: String = "paywall", upsell: Boolean = false): Activity {
        // A started host is needed because subscribe and showPreview start the screen from it;
        // nextStartedActivity then returns that intent.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (upsell) ActivitySubscriptionSelection.showPreview(host, "ad_free", true, entryPoint) else SubscriptionManager.subscribe(host, entryPoint)
        return Robolectric.buildActivity(ActivitySubscriptionSelection::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun termsSpans(activity: Activity): List<Pair<Int, ClickableSpan>> {
        val text = activity.findViewById<TextView>(R.id.subs_select_tos).text as Spanned
        // Spans are paired with their end offsets and sorted, so the first is the one ending
        // earliest, the terms link.
        return text.getSpans(0, text.length, ClickableSpan::class.java).map { text.getSpanEnd(it) to it }.sortedBy { it.first }
    }

    @Test
    fun singleLayoutBuysSignsInAndLinksTheTerms() {
        offer("premium_monthly")
        val activity = open()
        activity.findViewById<TextView>(R.id.primary_product).apply { assertEquals("Buy premium_monthly", text) }.performClick()
        idle()
        // heard is printed if the check fails; the click reached a purchase attempt that ended in
        // failure.
        assertTrue(heard.toString(), "subscribeFailed" in heard)
        // The latest analytics event names the clicked SKU as its item id.
        assertEquals("premium_monthly", ShadowFirebaseAnalytics.events.last().second.getString(FirebaseAnalytics.Param.ITEM_ID))

        activity.findViewById<View>(R.id.sign_in).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("/news/login?"))

        termsSpans(activity).first().second.onClick(activity.findViewById(R.id.subs_select_tos))
        val legal = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityLawyerese::class.java.name, legal.component?.className)
        assertEquals("https://www.alravik.test/terms", legal.getStringExtra(WebViewActivity.DEFAULT_URL))
        assertEquals("Terms and Conditions", legal.getStringExtra(WebViewActivity.PAGE_TITLE))
    }

    @Test
    fun multiLayoutAsksForAProductThenBuysTheCheckedOne() {
        offer(*four)
        val activity = open()
        // No product is checked yet, so subscribe only shows a toast.
        activity.findViewById<View>(R.id.subscribe).performClick()
        assertEquals("Please select a product", ShadowToast.getTextOfLatestToast())

        val monthly = activity.findViewById<RadioButton>(R.id.premium_monthly).apply { isChecked = true }
        val plusMonthly = activity.findViewById<RadioButton>(R.id.premium_plus_monthly).apply { isChecked = true }
        // Checking the plus monthly button unchecks monthly, so the buttons act as one choice.
        assertFalse(monthly.isChecked)
        assertEquals("Buy ad_free_monthly", plusMonthly.text)
        activity.findViewById<View>(R.id.subscribe).performClick()
        idle()
        // The checked button carries ad_free_monthly, so the failure is heard with the ad_free
        // feature attached.
        assertTrue(heard.toString(), "subscribeFailed:ad_free" in heard)
    }

    @Test
    fun closesWhenAccessTurnsTrue() {
        offer(*four)
        val screen = open()
        val upsell = open(upsell = true)
        // Saving through a SubscriptionStore on the same context is enough for both open screens
        // to react.
        val store = SubscriptionStore(context, emptySet(), null)
        // Access saved without a feature name closes the plain screen only.
        store.saveUserData(GupUser(guid = "g", marketAccess = true), "{}")
        idle()
        assertTrue(screen.isFinishing)
        // An upsell closes on ad-free access only.
        assertFalse(upsell.isFinishing)
        // The same user saved under ad_free closes the upsell as well.
        store.saveUserData(GupUser(guid = "g", marketAccess = true), "{}", "ad_free")
        idle()
        assertTrue(upsell.isFinishing)
    }

    @Test
    fun productCountLayoutPartnerAndTermsSplitFollowTheOffer() {
        // Item count of the latest view-item-list event, that is how many products the last opened
        // screen offered.
        fun impressionCount() = ShadowFirebaseAnalytics.events.last { it.first == FirebaseAnalytics.Event.VIEW_ITEM_LIST }
            .second.getParcelableArrayList<Bundle>(FirebaseAnalytics.Param.ITEMS)!!.size
        // Only the multi layout has a premium_monthly view.
        fun isMulti(activity: Activity) = activity.findViewById<View>(R.id.premium_monthly) != null

        offer("premium_monthly")
        assertFalse(isMulti(open()))
        assertEquals(1, impressionCount())
        offer(*four)
        // With four offers, the deeplink_partner entry shows the multi layout with all four;
        // winback and the upsell then show the single layout with two and one.
        assertTrue(isMulti(open("deeplink_partner")))
        assertEquals(4, impressionCount())
        assertFalse(isMulti(open("winback")))
        assertEquals(2, impressionCount())
        assertFalse(isMulti(open(upsell = true)))
        assertEquals(1, impressionCount())
        // The partner of the last deeplink entry is kept.
        assertEquals("partner", ActivitySubscriptionSelection.deeplinkPartner)

        // The terms link ends at the "|", the privacy link at the end.
        val text = context.getString(R.string.subscription_terms)
        // indexOf gives the divider's offset: one span ends there and the other at the text's
        // length.
        assertEquals(listOf(text.indexOf("|"), text.length), termsSpans(open()).map { it.first })
    }
}

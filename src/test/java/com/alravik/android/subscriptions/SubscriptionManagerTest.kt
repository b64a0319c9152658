/*
 * Exercises the SubscriptionManager object under Robolectric. Every test starts from
 * SubscriptionTestSupport.initialize(), then drives the manager through billing callbacks,
 * BillingService.onPurchasesUpdated, the login pages that UserPlatformServer serves, and direct
 * queries. Each test checks access flags, LiveData values and the strings the listener and tracker
 * left in heard. Server replies come back on other threads, so tests use waitUntil and idle() to
 * let the results reach the main looper before asserting.
 */
package com.alravik.android.subscriptions

import android.app.Activity
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.GupStatusResponse
import com.alravik.android.content.gup.impl.SubscriptionDetailsResponse
import com.alravik.android.content.gup.impl.SubscriptionStatus
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.subscriptions.data.GupUserLegacyLocalDataSource
import com.alravik.android.subscriptions.domain.Feature
import com.alravik.stubs.UserPlatformServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest : SubscriptionTestSupport() {

    /**
     * One ACTIVE status, passed once for each purchase in billingReturnsPurchases so the status
     * list matches the two-element purchase list.
     */
    private val active = GupStatusResponse(subscription_details = SubscriptionDetailsResponse(SubscriptionStatus.ACTIVE))

    /**
     * Runs before every test. It registers the server handlers again but does not clear
     * UserPlatformServer's maps, so purchase tokens such as new1, new2 and new3 must stay distinct
     * across tests.
     */
    @Before
    fun setUp() = initialize()

    @Test
    fun setUpWithUnavailableBillingReportsAnIabFailure() {
        // With only setUp run, the manager reports an IAB failure yet counts initialization as
        // done. It neither fails open nor grants access.
        assertEquals(true, SubscriptionManager.getIabFailureLiveData().value)
        assertEquals(true, SubscriptionManager.initializationLiveData.value)
        assertTrue("initializationFailed" in heard)
        assertFalse(SubscriptionManager.isFailOpen())
        assertFalse(SubscriptionManager.hasSubscriptionAccess(context))
        assertFalse(SubscriptionManager.hasAccess(context))

        // Purchases delivered after the failure still grant every kind of access.
        billingReturnsPurchases()
        assertAccess(true)
        initialize() // the next start: billing is unavailable again, the purchases are kept
        assertEquals(true, SubscriptionManager.getIabFailureLiveData().value)
        // After the restart every check reads false until billing delivers the purchases again.
        assertAccess(false)
        billingReturnsPurchases()
        assertAccess(true)
    }

    @Test
    fun transientFailureFailsClosedWithoutFlaggingIab() {
        billingReturnsPurchases()
        // Cold-starting the store after purchases have arrived is expected to make the manager
        // fail open. The general and feature checks grant access, but the native check does not.
        SubscriptionStore.coldStart()
        assertTrue(SubscriptionManager.isFailOpen())
        assertTrue(SubscriptionManager.hasAccess(context) && SubscriptionManager.hasFeatureAccess(context, "ad_free"))
        assertFalse(SubscriptionManager.hasNativeSubscriptionAccess(context))
        // A transient failure must end fail-open and close all access. It must post false, not
        // leave null, on the IAB failure flag. idle() delivers the posted values first.
        SubscriptionManager.getInstance()!!.onTransientFailure()
        idle()
        assertFalse(SubscriptionManager.isFailOpen())
        assertEquals(false, SubscriptionManager.getIabFailureLiveData().value)
        assertEquals(true, SubscriptionManager.initializationLiveData.value)
        assertAccess(false)
        billingReturnsPurchases()
        assertAccess(true)
    }

    /** Billing returns an access and a feature purchase, both active. */
    private fun billingReturnsPurchases() {
        // premium_monthly is the access SKU and ad_free_monthly is the ad_free feature's SKU, both
        // from the sets built in SubscriptionTestSupport.
        SubscriptionManager.getInstance()!!.onPurchasesInitialized(
            listOf(purchase("premium_monthly", "a1"), purchase("ad_free_monthly", "f1")), listOf(active, active))
        // Delivers the LiveData values that were posted, so assertAccess reads current values.
        idle()
    }

    /**
     * Checks every access query together with its LiveData, so a gap between the synchronous and
     * the posted answers fails the test. Callers must idle() first.
     */
    private fun assertAccess(expected: Boolean) {
        assertEquals(expected, SubscriptionManager.hasNativeSubscriptionAccess(context))
        assertEquals(expected, SubscriptionManager.hasSubscriptionAccess(context))
        assertEquals(expected, SubscriptionManager.hasAccess(context))
        assertEquals(expected, SubscriptionManager.hasAccessLiveData.value)
        assertEquals(expected, SubscriptionManager.hasFeatureAccess(context, "ad_free"))
        assertEquals(expected, SubscriptionManager.getFeatureAccessLiveData("ad_free").value)
    }

    @Test
    fun initializedPurchasesGiveAccess() {
        billingReturnsPurchases()
        assertTrue(SubscriptionManager.hasSubscriptionAccess(context))
        assertTrue(SubscriptionManager.hasKnownAccess(context))
        assertTrue(SubscriptionManager.hasAccess(context))
        assertEquals(true, SubscriptionManager.hasAccessLiveData.value)
        assertTrue(SubscriptionManager.hasFeatureAccess(context, "ad_free"))
        assertEquals(true, SubscriptionManager.getFeatureAccessLiveData("ad_free").value)
        // puzzle maps to null in featureSkus, so neither purchase covers it.
        assertFalse(SubscriptionManager.hasFeatureAccess(context, "puzzle"))
        assertEquals(SubscriptionStatus.ACTIVE, SubscriptionManager.getSubscriptionStatus())
        // initialized:2 is written by onPurchasesInitialized in SubscriptionTestSupport and counts
        // the two purchases.
        assertTrue("initialized:2" in heard)
    }

    @Test
    fun inactivePurchasesAreRecheckedBeforeInitialization() {
        // Each token maps to the HTTP code and status that UserPlatformServer's /validate answers
        // with. The test expects 200 ACTIVE (valid) and 404 ACTIVE (other) to keep their
        // purchases, and 200 INVALID (invalid) and 500 (error) to drop theirs.
        val outcomes = mapOf("valid" to (200 to "ACTIVE"), "invalid" to (200 to "INVALID"), "error" to (500 to "ACTIVE"), "other" to (404 to "ACTIVE"))
        outcomes.forEach { (token, answer) -> UserPlatformServer.validations[token] = answer }
        val manager = SubscriptionManager.getInstance()!!
        // The statuses are null, so none of the four purchases is confirmed here.
        manager.onPurchasesInitialized(outcomes.keys.map { purchase("premium_$it", it) }, null)

        // After this empty delivery, the four purchases from the first call are expected to be
        // validated against the server.
        manager.onPurchasesInitialized(emptyList(), null)
        // Waits until all four tokens reached the server's validated list and the last expected
        // effect, dropping premium_error, is visible.
        waitUntil { UserPlatformServer.validated.containsAll(outcomes.keys) && !SubscriptionManager.hasPurchase("premium_error") }
        Thread.sleep(200)
        idle()
        assertTrue(SubscriptionManager.hasPurchase("premium_valid"))
        assertFalse(SubscriptionManager.hasPurchase("premium_invalid"))
        assertFalse(SubscriptionManager.hasPurchase("premium_error"))
        assertTrue(SubscriptionManager.hasPurchase("premium_other"))
    }

    @Test
    fun purchaseWithoutSessionIsValidatedAndOffersCreateAccount() {
        // For an ACTIVE answer, UserPlatformServer also creates a user with market access and
        // returns its gup_lsid.
        UserPlatformServer.validations["new1"] = 200 to "ACTIVE"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SubscriptionManager.subscribeSingle(activity, "premium_monthly")
        val validations = mutableListOf<Boolean>()
        // Billing's purchase-update callback is driven directly with an OK result.
        BillingService.getInstance().onPurchasesUpdated(ok(), mutableListOf(purchase("premium_monthly", "new1")))
        SubscriptionManager.hasNativeSubscriptionAccess(context, null, object : SubscriptionManager.PurchaseValidationListener {
            override fun onPurchaseValid(isValid: Boolean) { validations += isValid }
        })
        // No answer is expected synchronously; it arrives only after the server replies.
        assertTrue(validations.isEmpty())

        waitUntil { validations.isNotEmpty() }
        assertEquals(listOf(true), validations)
        assertTrue(SubscriptionManager.hasSubscriptionAccess(context))
        // A purchase with no session must also set the local subscription flag.
        assertTrue(PreferencesManager.getLocalSubscription(context))
        assertTrue("subscribe:premium_monthly" in heard)
        val createAccount = shadowOf(activity).nextStartedActivity.data.toString()
        // With no session, the manager must open the register page on the login host. The redirect
        // points back to the alravik scheme given in initialize.
        assertTrue(createAccount, createAccount.startsWith("https://login.alravik.test:8443/news/register?redirect_uri=alravik"))
    }

    @Test
    fun purchaseWithSessionIsSyncedAndTheUserRefreshed() {
        val user = UserPlatformServer.addUser("reader@alravik.test", "secret")
        // Gives the manager a session, so the purchase goes to the sync path instead.
        logIn(user.email, user.password)
        UserPlatformServer.validations["new2"] = 200 to "ACTIVE"
        BillingService.getInstance().onPurchasesUpdated(ok(), mutableListOf(purchase("premium_monthly", "new2")))

        waitUntil { SubscriptionManager.getGupUser(context)?.hasMarketAccess() == true }
        // The sync handler needs a known llsid and an ACTIVE status. It then records the orderId,
        // which purchase() builds as order-<token>, and sets marketAccess, which hasMarketAccess
        // then reports.
        assertEquals(listOf("order-new2"), UserPlatformServer.syncedOrders[user.guid])
        assertTrue(SubscriptionManager.hasSubscriptionAccess(context))
        assertTrue("subscribe:premium_monthly" in heard)
    }

    @Test
    fun purchaseWithSessionKeyButNoLongLivedKeyIsReportedValid() {
        val manager = SubscriptionManager.getInstance()!!
        // Only a session key and a saved user exist, with no long-lived key. The listener must
        // still report the purchase valid.
        manager.subscriptionStore.saveUserLoginData("lsid-only", null, false)
        manager.saveUserData(GupUser(guid = "g1"), "{}")
        UserPlatformServer.validations["new3"] = 200 to "ACTIVE"
        val validations = mutableListOf<Boolean>()
        BillingService.getInstance().onPurchasesUpdated(ok(), mutableListOf(purchase("premium_monthly", "new3")))
        SubscriptionManager.hasNativeSubscriptionAccess(context, null, object : SubscriptionManager.PurchaseValidationListener {
            override fun onPurchaseValid(isValid: Boolean) { validations += isValid }
        })

        waitUntil { validations.isNotEmpty() }
        assertEquals(listOf(true), validations)
    }

    @Test
    fun loginSavesTheUserAndLogoutRemovesIt() {
        // With marketAccess set, the /user answer carries the license mobile_subscriber. The test
        // expects this as LicenseType.MOBILE_SUBSCRIBER and the ad value mobile.
        val user = UserPlatformServer.addUser("login@alravik.test", "secret", marketAccess = true)
        val saved = mutableListOf<String?>()
        SubscriptionManager.addListener(object : LegacySubscriptionDataSource.UserListener {
            override fun onUserSaved(user: GupUser, featureName: String?) { saved += user.guid }
        })
        logIn(user.email, user.password)

        assertTrue(SubscriptionManager.isLoggedIn(context))
        assertEquals(user.guid, SubscriptionManager.gupUserLiveData.value?.guid)
        // distinct() lets the listener hear the same user more than once.
        assertEquals(listOf(user.guid), saved.distinct())
        assertTrue("user:${user.guid}" in heard)
        assertTrue(SubscriptionManager.hasKnownAccess(context))
        assertEquals(LicenseType.MOBILE_SUBSCRIBER.value, SubscriptionManager.getLicenseType(context))
        assertEquals("mobile", SubscriptionManager.getLicenseDFP(context))

        // Logout must clear the login and send signOut to the tracker. It must also flag the known
        // user as logged out until disableStatusChangedSignInPrompt clears that flag.
        SubscriptionManager.logout()
        idle()
        assertFalse(SubscriptionManager.isLoggedIn(context))
        assertTrue("signOut" in heard)
        assertTrue(SubscriptionManager.knownUserLoggedOut(context))
        SubscriptionManager.disableStatusChangedSignInPrompt()
        assertFalse(SubscriptionManager.knownUserLoggedOut(context))
    }

    @Test
    fun createAccountAndActivateAccessOpenTheirPagesAndTakeTheCallback() {
        SubscriptionManager.launchCreateAccount(context)
        // launchCreateAccount is given the application context, so the started activity is read
        // from the Application's shadow.
        val register = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.data.toString()
        // The register page creates a new user without market access, so after its callback the
        // user is logged in but has no GUP access.
        assertTrue(SubscriptionManager.handleCustomTabsPath(submitLoginPage(register, "new@alravik.test", "pw")))
        waitUntil { SubscriptionManager.isLoggedIn(context) }
        assertFalse(SubscriptionManager.hasGupAccess(context))

        SubscriptionManager.launchActivateAccess(context)
        val activate = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.data.toString()
        assertTrue(activate.contains("/news/activate?"))
        // The activate page sets marketAccess for the matching email, and GUP access follows its
        // callback.
        SubscriptionManager.handleCustomTabsPath(submitLoginPage(activate, "new@alravik.test", "pw"))
        waitUntil { SubscriptionManager.hasGupAccess(context) }
        // A callback link that arrives while no flow is open must be rejected.
        assertFalse(SubscriptionManager.handleCustomTabsPath("alravik://gup?lsid=no-flow-open"))
    }

    @Test
    fun subscribeShowsThePreviewOrLaunchesBilling() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SubscriptionManager.subscribe(activity, "paywall")
        idle()
        // The recorded events are the failure message. With no preview handler, subscribe must
        // report subscribeFailed.
        assertTrue(heard.toString(), "subscribeFailed" in heard)

        val shown = mutableListOf<String>()
        initialize(object : SubscriptionPreviewHandler {
            override fun showPreview(activity: Activity, featureName: String?, isUpsell: Boolean, entryPoint: String) { shown += entryPoint }
        })
        SubscriptionManager.subscribe(activity, "paywall")
        // With a preview handler given to initialize, subscribe must show the preview for the
        // entry point.
        assertEquals(listOf("paywall"), shown)
    }

    @Test
    fun queriesFollowTheStoredState() {
        // premium_monthly comes from the access list of accessSkus. Once the local subscription
        // flag is set, the user is eligible for retargeting and the retarget list's
        // premium_monthly_retarget is used instead.
        assertEquals("premium_monthly", SubscriptionManager.getCurrentSku(context))
        PreferencesManager.setLocalSubscription(context, true)
        assertTrue(SubscriptionManager.isEligibleForRetarget(context))
        assertEquals("premium_monthly_retarget", SubscriptionManager.getCurrentSku(context))
        PreferencesManager.setReTargetLocalSubscription(context, true)
        assertFalse(SubscriptionManager.isEligibleForRetarget(context))
        // Setting the retarget flag ends eligibility, and a null context is never eligible.
        assertFalse(SubscriptionManager.isEligibleForRetarget(null))

        // A feature mapped to null is expected to count as active but not purchasable. ad_free has
        // its own SKUs, so it is purchasable.
        assertTrue(SubscriptionManager.isFeatureActive("puzzle"))
        assertFalse(SubscriptionManager.isFeaturePurchaseable("puzzle"))
        assertTrue(SubscriptionManager.isFeaturePurchaseable("ad_free"))
        assertEquals(LicenseType.NONE.value, SubscriptionManager.getLicenseType(context))

        SubscriptionManager.saveAtyponid("aty-1")
        SubscriptionManager.saveCamEid("cam-1")
        assertEquals("aty-1", SubscriptionManager.getAtyponid(context))
        assertEquals("cam-1", SubscriptionManager.getCamEid(context))
        // Saved ids alone do not make a known user.
        assertFalse(SubscriptionManager.isKnownUser())
    }

    @Test
    fun paidTrialEndsAfterTheIntroPeriod() {
        // 86,400,000 ms is one day (24 × 60 × 60 × 1000).
        val day = 86_400_000L
        // P7D is the ISO-8601 form of a 7-day introductory period.
        SubscriptionManager.subscriptionDetails["premium_monthly"] = SubscriptionDetails("premium_monthly", skuDetails("premium_monthly", "P7D"))
        val manager = SubscriptionManager.getInstance()!!
        var ended = 0
        manager.onPurchasesInitialized(listOf(purchase("premium_monthly", "t6", 6 * day)), null)
        SubscriptionManager.validatePaidTrialSubscriptionEnd("premium_monthly") { ended++ }
        // A purchase 6 days old is inside the 7-day period, so the callback does not run.
        assertEquals(0, ended)
        manager.onPurchasesInitialized(listOf(purchase("premium_monthly", "t8", 8 * day)), null)
        SubscriptionManager.validatePaidTrialSubscriptionEnd("premium_monthly") { ended++ }
        // A purchase 8 days old is past the period, so the callback runs once.
        assertEquals(1, ended)
        // subscriptionDetails belongs to the SubscriptionManager object, so it is cleared to keep
        // the entry out of later tests.
        SubscriptionManager.subscriptionDetails.clear()
    }

    @Test
    fun featureIsMatchedByTheFirstKeyWithOrWithoutUnderscores() {
        SubscriptionManager.getInstance()!!.onPurchasesInitialized(listOf(purchase("news_adfree_annual", "m1")), listOf(active))
        // The test expects the key ad_free with its underscore removed to match adfree in the SKU.
        assertEquals(SubscriptionStatus.ACTIVE, SubscriptionManager.getSubscriptionStatus("ad_free"))
        // No access SKU was bought, so the status without a feature is null.
        assertNull(SubscriptionManager.getSubscriptionStatus())
    }

    @Test
    fun legacyDataSourceReadsTheSavedUsers() = runBlocking {
        val manager = SubscriptionManager.getInstance()!!
        manager.saveUserData(GupUser(guid = "main"), "{}")
        manager.saveUserData(GupUser(guid = "puzzler"), "{}", Feature.Puzzle.id)
        manager.saveUserData(GupUser(guid = "local"), "{}", "site1")
        val source = GupUserLegacyLocalDataSource(context)
        assertEquals("main", source.getMainUser()?.guid)
        assertEquals("puzzler", source.getUser(Feature.Puzzle)?.guid)
        assertEquals("local", source.getUser("site1")?.guid)
        // A lookup by the string puzzle must find the user saved under Feature.Puzzle.id.
        assertEquals("puzzler", source.getUser("puzzle")?.guid)
    }

    /**
     * Opens the login page through the manager, posts the credentials to it as a browser would,
     * feeds the redirect back to the manager, and waits for the user to be fetched.
     */
    private fun logIn(email: String, password: String) {
        SubscriptionManager.launchLogin(context)
        val page = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.data.toString()
        assertTrue(page, page.startsWith("https://login.alravik.test:8443/news/login?"))
        assertTrue(SubscriptionManager.handleCustomTabsPath(submitLoginPage(page, email, password)))
        waitUntil { SubscriptionManager.isLoggedIn(context) }
    }

    /**
     * An OK billing result for onPurchasesUpdated.
     */
    private fun ok() = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
}

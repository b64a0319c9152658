/*
 * Keeps one process-wide subscription manager that connects a billing service, a subscription
 * store and the Alravik User Platform (Gup). The companion object holds the current instance,
 * which initialize replaces or clears. Most static queries read SubscriptionStore and return a
 * fallback (false, null, "" or empty) when no instance exists. Billing events arrive through the
 * BillingService.BillingListener overrides. These record purchases and statuses in the store, sync
 * them with Gup, and notify validation listeners, trackers and initializationLiveData. A
 * validation listener list is opened for a SKU when its validation starts and is removed when
 * notifyValidationListeners reports a result for that SKU.
 */
package com.alravik.android.subscriptions

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.GupStatusResponse
import com.alravik.android.content.gup.impl.SubscriptionStatus
import com.alravik.android.content.utils.prefs.PreferencesManager
import com.alravik.android.core_networking.ContentRetriever
import com.alravik.android.alravik_user_platform.GupContentKt
import com.alravik.android.alravik_user_platform.GupService
import com.alravik.android.utils.ActionLiveData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * Singleton responsible for subscription management.
 */
class SubscriptionManager(val applicationContext: Context,
                          val customTabsEnabled: Boolean,
                          val useAndroidAppUrls: Boolean,
                          val loginBaseUrl: String?,
                          val userBaseUrl: String?,
                          val defaultUAID: String?,
                          val uaidFeature: Map<String, String>? = null,
                          val customScheme: String?,
                          accessSkus: SubscriptionSet?,
                          featureSkus: Map<String, SubscriptionSet?>?,
                          localPublications: List<String>? = null,
                          val previewHandler: SubscriptionPreviewHandler? = null,
                          val tracker: SubscriptionTracker? = null,
                          private val listener: PurchaseInitializationListener?
): BillingService.BillingListener {

    // set once the Alravik User Platform has been initialized
    private var registrationActive = false

    @Suppress("unused")
    interface LoginRequestListener {
        fun onLoginRequested()
    }

    /**
     * launchLoginFlow calls onComplete just before it launches the login flow, whether the login
     * URL request succeeded, failed or was skipped.
     */
    @Suppress("unused")
    interface LoginStatusCheckListener {
        fun onComplete()
    }

    // notified with the result of validating a purchase
    @Suppress("unused")
    interface PurchaseValidationListener {
        /**
         * Called with false or true straight away by hasNativeSubscriptionAccess, or later by
         * notifyValidationListeners when the purchase for the awaited SKU is reported.
         */
        fun onPurchaseValid(isValid: Boolean)
    }

    /**
     * PurchaseInitializationListener
     *
     * This interface is used to detect events when the billing library establishes initialization
     */
    @Suppress("unused")
    interface PurchaseInitializationListener {
        /**
         * onPurchasesInitialized receives the billing purchases after the manager has stored them.
         * onInitializationFailed is called by both onTransientFailure and onPermanentFailure.
         */
        fun onPurchasesInitialized(purchases: List<Purchase>)
        fun onInitializationFailed()
    }

    /**
     * Static entry points. Every initialize call replaces currentInstance, and most queries read
     * it, so they return their fallback until initialize has run with enabled set to true.
     */
    companion object: LegacySubscriptionDataSource {

        private var currentInstance: SubscriptionManager? = null
        /**
         * Guards initializationLiveData so true is posted once per cycle. reinitialize clears it.
         */
        private var initialized = false
        var isAdFreedomEnabled = false

        /**
         * Milliseconds: 60000 ms is one minute. onPurchaseAdded ignores purchases whose
         * purchaseTime is further back than this.
         */
        const val ONE_MIN = 60000

        const val PUZZLE = "puzzle"
        const val AD_FREE = "ad_free"

        /**
         * Set by initialize only when uaid is non-null, and never cleared by a later initialize
         * call. The "profile" host gains a "-stage" suffix when isTest is true.
         */
        var profileUrl: String = ""

        /**
         * Receives true from onInitialization after billing initialization ends (success or
         * failure), and false from coldStart through reinitialize.
         */
        @JvmStatic
        var initializationLiveData = MutableLiveData<Boolean>()


        /**
         * Only the first call after a reset posts true, so repeated failure or completion
         * callbacks do not post true again. postValue can be called off the main thread.
         */
        private fun onInitialization() {
            if (!initialized) {
                initialized = true
                initializationLiveData.postValue(true)
            }
        }

        /**
         * Clears the flag so the next onInitialization posts true again.
         */
        private fun reinitialize() {
            initialized = false
            initializationLiveData.postValue(false)
        }

        /**
         * Notified in insertion order by onSaveUserData whenever saveUserData stores a user.
         */
        private val userListeners = mutableListOf<LegacySubscriptionDataSource.UserListener>()

        /**
         * Returns an empty string when there is no instance or it was built without a uaid.
         */
        fun getUAID(): String {
            return currentInstance?.defaultUAID ?: ""
        }

        @JvmStatic
        fun initializeSharedPreferences(context: Context) {
            SubscriptionStore.initSharedPreferences(context)
        }

        /**
         * Resets the store and posts false first. Then the current instance, if any, refreshes
         * purchases and re-runs initializeGup, so a later billing callback can post true again.
         */
        @JvmStatic
        fun coldStart() {
            SubscriptionStore.coldStart()
            reinitialize()
            currentInstance?.let {
                it.billingService.refreshPurchases()
                it.initializeGup()
            }
        }

        /**
         * Cache of SubscriptionDetails keyed by SKU, filled by getSubscriptionDetails. initialize
         * does not clear it.
         */
        @JvmStatic
        val subscriptionDetails = mutableMapOf<String, SubscriptionDetails>()

        @JvmStatic
        fun setDeviceTargetingId(deviceTargetingId: String?) {
            Gup.setDeviceTargetingId(deviceTargetingId)
        }

        /**
         * Initializes the singleton - creates a billing client and initializes the Alravik User Platform.
         */
        @JvmStatic
        @JvmOverloads
        fun initialize(context: Context,
                       isTest: Boolean,
                       enabled: Boolean,
                       customTabsEnabled: Boolean,
                       useAndroidAppUrls: Boolean,
                       hostname: String? = null,
                       uaid: String? = null,
                       uaidFeature: Map<String, String>? = null,
                       customScheme: String?,
                       singleAccessSku: String? = null,
                       singleFeatureName: String? = null,
                       singleFeatureSku: String? = null,
                       accessSkus: SubscriptionSet? = null,
                       featureSkus: Map<String, SubscriptionSet?>? = null,
                       localPublications: List<String>? = null,
                       previewHandler: SubscriptionPreviewHandler? = null,
                       tracker: SubscriptionTracker? = null,
                       listener: PurchaseInitializationListener? = null,
                       isAdFreedomEnabled: Boolean = false
        ) {
            // Disconnects the previous instance's billing service before it is dropped, so a
            // replaced manager keeps no billing connection.
            currentInstance?.dispose()
            currentInstance = null

            // Stored even when enabled is false, so hasFeatureAccess still grants AD_FREE without
            // an instance.
            this.isAdFreedomEnabled = isAdFreedomEnabled

            // With enabled false no instance exists, and every static query falls back to its
            // default.
            if (enabled) {
                // With isTest true, the login, user and profile hosts become "login-stage",
                // "user-stage" and "profile-stage" under hostname.
                val stage = if (isTest) "-stage" else ""
                val loginBase = if (uaid != null) "https://login${stage}.${hostname}/$uaid/" else null
                val userBase = if (uaid != null) "https://user${stage}.${hostname}/" else null
                if (uaid != null) {
                    profileUrl = "https://profile${stage}.${hostname}/newsletters/manage/"
                }

                //handle the consumer using single sku parameters instead of SubscriptionSet(s)
                val account = accessSkus ?: singleAccessSku?.let { SubscriptionSet( listOf(it) ) }
                // Both hostname and uaid must be non-blank. Otherwise the access SKUs are dropped,
                // so isAccessControlActive returns false and billing gets no access SKUs.
                val isValidConfiguration = !hostname.isNullOrBlank() && !uaid.isNullOrBlank()

                val accessSubscription = if (isValidConfiguration) {
                    account
                } else {
                    null
                }

                // An explicit featureSkus map takes precedence. The single feature pair is used
                // only when both singleFeatureName and singleFeatureSku are given.
                val subscriptions = featureSkus ?: if ( singleFeatureName != null && singleFeatureSku != null) {
                    mapOf( singleFeatureName to SubscriptionSet( listOf(singleFeatureSku) ))
                } else {
                    null
                }

                // Building the instance connects billing and, when the URLs and uaid are present,
                // initializes Gup from the constructor's init block.
                currentInstance = SubscriptionManager(
                    context.applicationContext,
                    customTabsEnabled,
                    useAndroidAppUrls,
                    loginBase,
                    userBase,
                    uaid,
                    uaidFeature,
                    customScheme,
                    accessSubscription,
                    subscriptions,
                    localPublications,
                    previewHandler,
                    tracker,
                    listener
                )
            } else {
                currentInstance = null
            }
        }

        @JvmStatic
        fun getInstance(): SubscriptionManager? {
            return currentInstance
        }

        /**
         * Inverse of uaidFeature, mapping feature name to uaid. It is empty without an instance or
         * without a uaidFeature map.
         */
        override val featureUaidMap: Map<String, String> get () = currentInstance?.featureUaid ?: emptyMap()

        @JvmStatic
        fun isInitialized(): Boolean
        {
            return initialized
        }

        @JvmStatic
        override val loggedInLiveData: LiveData<Boolean>
            get() = SubscriptionStore.getLoggedInLiveData()

        @JvmStatic
        fun getLoggedInOrFailOpenLiveData(): LiveData<Boolean> {
            return SubscriptionStore.getLoggedInOrFailOpenLiveData()
        }

        @JvmStatic
        override val hasAccessLiveData: LiveData<Boolean>
            get() = SubscriptionStore.getHasAccessLiveData()

        override val gupUserLiveData: LiveData<GupUser?>
            get() = SubscriptionStore.getGupUserLiveData()


        /**
         * No duplicate check is made: a listener added twice is notified twice per saved user.
         */
        override fun addListener(userListener: LegacySubscriptionDataSource.UserListener) {
            userListeners.add(userListener)
        }

        override fun removeListener(userListener: LegacySubscriptionDataSource.UserListener) {
            userListeners.remove(userListener)
        }

        /**
         * Forwards each saved user, with the feature it was saved for (null for the default user),
         * to every registered listener.
         */
        private fun onSaveUserData(user: GupUser, featureName: String?) {
            userListeners.forEach {
                it.onUserSaved(user, featureName)
            }
        }

        @JvmStatic
        fun getHasSubscriptionAccessLiveData(): LiveData<Boolean> {
            return SubscriptionStore.getHasSubscriptionAccessLiveData()
        }

        @JvmStatic
        fun getHasGupAccessLiveData(): LiveData<Boolean> {
            return SubscriptionStore.getGupAccessLiveData()
        }

        @JvmStatic
        fun getHasGupUserLiveData(): LiveData<Boolean> {
            return SubscriptionStore.getGupUserRetrievedLiveData()
        }

        @JvmStatic
        fun getFeatureAccessLiveData(featureName: String): LiveData<Boolean> {
            return SubscriptionStore.getSubscriptionLiveData(featureName)
        }

        @JvmStatic
        fun getIabFailureLiveData(): LiveData<Boolean> {
            return SubscriptionStore.getIabFailureLiveData()
        }

        @JvmStatic
        override val longLivedSessionKeyLiveData: LiveData<String?>
            get() = SubscriptionStore.getLongLivedSessionKeyLiveData()

        @JvmStatic
        fun getUserCanceledLiveData(): ActionLiveData<Boolean> {
            return SubscriptionStore.getUserCanceledLiveData()
        }

        /**
         * Returns whether the user has logged in to Alravik
         */
        @JvmStatic
        fun isLoggedIn(context: Context): Boolean {
            // Counts as logged in only when an instance exists and the stored default user has a
            // guid.
            return getInstance()?.let {
                val user = SubscriptionStore.getUserData(context)
                user?.guid != null
            } ?: false
        }

        /**
         * True for a user with store subscription access who is not logged in. launchLoginFlow
         * omits session keys for such users, and billing callbacks call
         * handleAccessForInAppOnlySub for them.
         */
        @JvmStatic
        fun isInAppSubscriberOnly(context: Context): Boolean {
            return !isLoggedIn(context) && SubscriptionStore.hasSubscriptionAccess(context)
        }

        @JvmStatic
        fun isLoggedInOrFailOpen(context: Context): Boolean {
            // Also true while the store reports Gup fail-open, even with no user guid stored.
            return isLoggedIn(context) || SubscriptionStore.getGupFailOpen()
        }

        /**
         * Returns the Alravik user's long lived session key
         */
        @JvmStatic
        fun getLongLivedSessionKey(context: Context): String? {
            return SubscriptionStore.loadLongLivedSessionKey(context)
        }

        @JvmStatic
        fun getAnonymousId(context: Context): String? {
            return SubscriptionStore.getAnonymousId(context)
        }

        /**
         * Returns the same result as hasKnownAccess.
         */
        @JvmStatic
        fun hasSubscriptionAccess(context: Context): Boolean {
            return getInstance()?.let {
                SubscriptionStore.hasKnownAccess(context)
            } ?: false
        }

        /**
         * Returns true if registration is active
         */
        @JvmStatic
        fun isRegistrationActive(): Boolean {
            return getInstance()?.let {
                it.registrationActive
            } ?: false
        }

        /**
         * Whether access SKUs are configured for this instance.
         */
        @JvmStatic
        fun isAccessControlActive(): Boolean {
            return getInstance()?.let {
                it.accessSkus != null
            } ?: false
        }

        /**
         * Whether the subscription store is in fail-open mode.
         */
        @JvmStatic
        fun isFailOpen(): Boolean {
            return SubscriptionStore.isFailOpen()
        }

        /**
         * Returns true if there is no instance, otherwise whether the subscription store reports any access.
         */
        @JvmStatic
        fun hasAccess(context: Context): Boolean {
            // Unlike the other access checks, a missing instance yields true here.
            return getInstance()?.let {
                SubscriptionStore.hasAnyAccess(context)
            } ?: true
        }

        /**
         * Returns whether the subscription store reports access through the Alravik User Platform.
         */
        @JvmStatic
        fun hasGupAccess(context: Context): Boolean {
            return SubscriptionStore.hasGupAccess(context)
        }

        @JvmStatic
        fun hasNativeSubscriptionAccess(context: Context): Boolean {
            // Checks only the store's subscription access, with false when there is no instance.
            return getInstance()?.let {
                SubscriptionStore.hasSubscriptionAccess(context)
            } ?: false
        }

        /**
         * Reports via [validationListener] whether the user has a subscription for the feature of [uaid], or the access subscription if it has no feature. Without access, if a purchase for that feature is being validated the listener waits for the validation result.
         */
        @JvmStatic
        fun hasNativeSubscriptionAccess(context: Context, uaid: String? = null, validationListener: PurchaseValidationListener) {
	        Log.d("SubscriptionManager", "hasNativeSubscriptionAccess")
	        val instance = getInstance()
            if (instance != null) {
                var hasAccess = false
				// The uaid is mapped to a feature through uaidFeature. A null uaid, or one missing
				// from the map, gives a null feature, so the access subscription is checked
				// instead.
				val feature = instance.uaidFeature?.get(uaid)
                if (feature != null) {
                    hasAccess = SubscriptionStore.hasFeatureSubscriptionAccess(context, feature)
                } else {
                    hasAccess = SubscriptionStore.hasSubscriptionAccess(context)
                }
	            if (!hasAccess) {
		            var callbackSku: String? = null

                    // Looks for a SKU whose validation is in progress and whose identified feature
                    // equals this one. When feature is null, this matches a SKU that
                    // identifyFeature maps to no feature. The first match in map order is used.
                    for (key in instance.validationListeners.keys) {
                        if (instance.identifyFeature( key ) == feature) {
                            callbackSku = key
                            break
                        }
                    }
		            if (callbackSku != null) {
			            Log.d("SubscriptionManager", "hasNativeSubscriptionAccess add callback")
                        // The key was just found in validationListeners, so the listener is
                        // stored. It is called when notifyValidationListeners runs for that SKU.
                        instance.addValidationListener(callbackSku, validationListener)
                        return
                    } else {
			            Log.d("SubscriptionManager", "hasNativeSubscriptionAccess immediate false")
                        validationListener.onPurchaseValid( false )
                        return
                    }
                } else {
		            Log.d("SubscriptionManager", "hasNativeSubscriptionAccess immediate true")
		            validationListener.onPurchaseValid( true )
                    return
                }
            } else {
		        Log.d("SubscriptionManager", "hasNativeSubscriptionAccess immediate false")
                validationListener.onPurchaseValid(false)
            }
        }
        /**
         * Returns whether the subscription store reports known access.
         */
        @JvmStatic
        fun hasKnownAccess(context: Context): Boolean {
            return getInstance()?.let {
                SubscriptionStore.hasKnownAccess(context)
            } ?: false
        }

        /**
         * Returns whether feature SKUs are configured for [featureName]
         */
        @JvmStatic
        fun isFeatureActive(featureName: String): Boolean {
            // A feature counts as active when its name is a key in featureSkus, even if the key
            // maps to a null set.
            return getInstance()?.let { instance ->
                instance.featureSkus?.let {
                    it.containsKey(featureName)
                } ?: false
            } ?: false
        }

        @JvmStatic
        fun isFeaturePurchaseable(featureName: String): Boolean {
            // Also requires a non-null set. For example, featureSkus of "puzzle" to null gives
            // isFeatureActive true and isFeaturePurchaseable false.
            return isFeatureActive(featureName) && getInstance()?.featureSkus?.get(featureName) != null
        }

        /**
         * Determines if the user has access to the feature associated with the feature name
         *
         * Ad-free access is always granted while ad freedom is enabled; otherwise [hasSubscriptionFeatureAccess] is returned
         */
        @JvmStatic
        fun hasFeatureAccess(context: Context?, featureName: String): Boolean {
            // While ad freedom is enabled, AD_FREE access skips the store and instance checks
            // entirely.
            if (featureName == SubscriptionManager.AD_FREE && isAdFreedomEnabled) {
                return true
            }
            return hasSubscriptionFeatureAccess(context, featureName)
        }

        @JvmStatic
        fun hasSubscriptionFeatureAccess(context: Context?, featureName: String): Boolean {
            // Goes through the store's combined feature access check, not the subscription-only
            // one used by hasKnownFeatureAccess.
            return getInstance()?.let {
                SubscriptionStore.hasAnyFeatureAccess(context, featureName)
            } ?: false
        }

        @JvmStatic
        fun hasKnownFeatureAccess(context: Context, featureName: String): Boolean {
            return getInstance()?.let {
                SubscriptionStore.hasFeatureSubscriptionAccess(context, featureName)
            } ?: false
        }

        @JvmStatic
        fun hasPurchase(sku: String): Boolean {
            // True only when an instance exists and its store holds a purchase for this exact SKU.
            return getInstance()?.subscriptionStore?.loadPurchase(sku) != null
        }

        /**
         * Gets user data specific to this [uaid] (Alravik site) for a user who has logged in to Alravik
         */
        @JvmStatic
        @JvmOverloads
        fun getGupUser(context: Context, uaid: String? = null): GupUser? {
            // With no uaid, or a uaid missing from uaidFeature, feature stays null and the default
            // user data is read.
            val feature = getInstance()?.let {
                if ( uaid != null ) {
                    it.uaidFeature?.get(uaid)
                } else {
                    null
                }
            }

            return getInstance()?.let {
                SubscriptionStore.getUserData( context, feature )
            }
        }

        @JvmStatic
        fun getLocalGupUser(context: Context, siteCode: String): GupUser? {
            // The site code is passed straight to the store as the feature key, so this works
            // without an instance.
            return SubscriptionStore.getUserData( context, siteCode )
        }

        @JvmStatic
        fun hasLocalAccess(context: Context, siteCode: String): Boolean {
            val user = getLocalGupUser(context, siteCode)
            // Requires stored user data for the site whose hasMarketAccess reports true.
            return user != null && user.hasMarketAccess()
        }

        /**
        Get the user's license type, falling back to the subscription access state.
         */
        @JvmStatic
        fun getLicenseType(context: Context): String {
            // A stored type of NONE becomes MOBILE_SUBSCRIBER when the user has subscription
            // access. Any other stored type is returned unchanged. With no user or no type, the
            // result is MOBILE_SUBSCRIBER with access and NONE without it.
            val gupUser = getGupUser(context)
            return gupUser?.userLicenseType?.let {
                if (it == LicenseType.NONE.value && hasSubscriptionAccess(context)) {
                    LicenseType.MOBILE_SUBSCRIBER.value
                } else {
                    it
                }
            } ?: if (hasSubscriptionAccess(context)) {
                LicenseType.MOBILE_SUBSCRIBER.value
            } else {
                LicenseType.NONE.value
            }
        }

        @JvmStatic
        fun getLicenseDFP(context: Context): String {
            // Maps the license type string from getLicenseType to its LicenseType entry and
            // returns that entry's dfp value.
            return LicenseType.getLicenseType(getLicenseType(context)).dfp
        }

        /**
        Get the user's license type
         */
        @JvmStatic
        fun getCurrentUserLicenseType(context: Context?): String {
            // Returns "unauthenticated" when context is null or there is no stored user or license
            // type.
            return context?.let {
                getGupUser(it)?.userLicenseType
            } ?: "unauthenticated"
        }

        @JvmStatic
        fun getCurrentUserPianoToken(context: Context?): String? {
            return context?.let {
                getGupUser(it)?.pianoToken
            }
        }

        @JvmStatic
        @JvmOverloads
        fun getSubscriptionStatus(featureName: String? = null): SubscriptionStatus? {
            // Null without an instance. A null featureName asks the store for the access
            // subscription status.
            return currentInstance?.let {
                it.subscriptionStore.getSubscriptionStatus(featureName)
            }
        }

        /**
         * Get the SKU to use depending on whether user is eligible for retarget
         */
        @JvmStatic
        @JvmOverloads
        fun getCurrentSku(context: Context?, featureName: String? = null): String? {
            // Either branch can return null when the matching SKU list is missing or empty.
            return if (isEligibleForRetarget(context, featureName)) {
                getRetargetSku(featureName)
            } else {
                getGeneralSku(featureName)
            }
        }

        /**
         * Get the normal subscription SKU
         */
        @JvmStatic
        @JvmOverloads
        fun getGeneralSku(featureName: String? = null): String? {
            // Uses the first SKU in the feature's general list. A feature that is missing or
            // mapped to a null set gives null.
            return if (featureName != null) {
                getInstance()?.let {
                    it.featureSkus?.let { set ->
                        set[featureName]?.general?.firstOrNull()
                    }
                }
            } else {
                getInstance()?.accessSkus?.general?.firstOrNull()
            }
        }

        /**
         * Get the re-target eligible subscription SKU
         */
        @JvmStatic
        @JvmOverloads
        fun getRetargetSku(featureName: String? = null): String? {
            // Same lookup as getGeneralSku, but over the retarget lists.
            return if (featureName != null) {
                getInstance()?.let {
                    it.featureSkus?.let { set ->
                        set[featureName]?.retarget?.firstOrNull()
                    }
                }
            } else {
                getInstance()?.accessSkus?.retarget?.firstOrNull()
            }
        }

        /**
         *  Check if a re-target subscription SKU is configured
         */
        @JvmStatic
        @JvmOverloads
        fun isReTargetSkuAvailable(featureName: String? = null): Boolean {
            return getRetargetSku( featureName ) != null
        }

        /**
         *  Check if user is eligible for the re-target subscription SKU
         */
        @JvmStatic
        @JvmOverloads
        fun isEligibleForRetarget(context: Context?, featureName: String? = null): Boolean {
            // Requires a context, the local subscription preference set by setSubscribedPreference
            // for a general SKU, no current access, a configured retarget SKU, and no retarget
            // subscription recorded yet. The feature branch uses hasFeatureAccess, so AD_FREE with
            // ad freedom enabled is never eligible.
            return context != null && if ( featureName == null ) {
                PreferencesManager.getLocalSubscription(context)
                        && !hasAccess(context)
                        && isReTargetSkuAvailable()
                        && !PreferencesManager.getReTargetLocalSubscription(context)
            } else {
                PreferencesManager.getFeatureSubscription(context, featureName)
                        && !hasFeatureAccess(context, featureName)
                        && isReTargetSkuAvailable(featureName)
                        && !PreferencesManager.getReTargetFeatureSubscription(context, featureName)
            }
        }

        /**
         * Launches the Alravik login flow.
         *
         * @param context   the context used to launch the flow
         * @param qsps   passed through to the login flow
         * @param listener Callback that is triggered when login status is checked
         */
        @JvmStatic
        @JvmOverloads
        fun launchLogin(context: Context, qsps: String? = null, listener: LoginStatusCheckListener? = null) {
            // Does nothing without an instance. The uaid is passed as null, so the login uses no
            // feature name.
            getInstance()?.let {
                it.launchLoginFlow(context, qsps, listener, null)
            }
        }

        /**
         * Launches the Alravik create account flow.
         *
         * @param context   the context used to launch the flow
         * @param qsps   passed through to the create account flow
         */
        @JvmStatic
        @JvmOverloads
        fun launchCreateAccount(context: Context, qsps: String? = null) {
            getInstance()?.let {
                it.launchCreateAccountFlow(context, qsps, null)
            }
        }

        /**
         * Launches the Alravik activate access flow.
         *
         * @param context   the context used to launch the flow
         * @param qsps   passed through to the activate access flow
         */
        @JvmStatic
        @JvmOverloads
        fun launchActivateAccess(context: Context, qsps: String? = null) {
            getInstance()?.let {
                it.launchActivateAccessFlow(context, qsps, null)
            }
        }

        /**
         * Lets the Alravik User Platform handle the current custom tabs path.
         *
         * @param path the current path of the uri
         * @return the result reported by the Alravik User Platform
         */
        @JvmStatic
        fun handleCustomTabsPath(path: String): Boolean {
            // Delegates directly to Gup, without checking for an instance.
            return Gup.handleCustomTabsPath(path)
        }

        @JvmStatic
        fun logout() {
            // Does nothing without an instance. Otherwise it clears stored login data, logs out of
            // Gup and tells trackers.
            getInstance()?.let {
                it.logoutAsync()
            }
        }

        /**
         * Shows the subscription preview if a preview handler is set, otherwise launches the default subscribe flow
         */
        @JvmStatic
        fun subscribe(activity: Activity, entryPoint: String) {
	        // Does nothing without an instance. Without a preview handler, the default access SKU
	        // is purchased directly.
	        getInstance()?.let { instance ->
		        if (instance.previewHandler != null) {
			        instance.previewHandler.showPreview(activity, entryPoint = entryPoint)
		        } else {
			        subscribeSingle(activity)
		        }
	        }
        }

        /**
         * Launches the billing flow for [sku], or for the default access SKU if [sku] is `null`
         */
        @JvmStatic
        @JvmOverloads
        fun subscribeSingle(activity: Activity, sku: String? = null) {
            // A null sku reaches launchSubscribeFlow, which then uses the default access SKU or
            // returns without acting.
            getInstance()?.let {
                it.launchSubscribeFlow(activity, sku)
            }
        }

        /**
         * Gets the [SkuDetails] for [sku] from the billing service, or `null` if there is no instance or no details
         */
        fun getSkuDetails(sku: String?): SkuDetails? {
            // A null sku returns null without touching the billing service.
            return sku?.let {
                getInstance()?.billingService?.getSkuDetails(sku)
            }
        }

        fun getSubscriptionDetails(sku: String?): SubscriptionDetails? {
            return sku?.let {
                // Cached details are returned first. When billing has no details, nothing is
                // cached, so a later call tries billing again.
                subscriptionDetails[sku] ?: getInstance()?.billingService?.getSkuDetails(sku)?.let {
                    val details = SubscriptionDetails(sku, it)
                    subscriptionDetails[sku] = details
                    details
                }
            }
        }

        /**
         * Invokes [paidTrialSubmit] if the purchase for [sku] is older than the intro period of its subscription
         */
        @JvmStatic
        fun validatePaidTrialSubscriptionEnd(sku: String, paidTrialSubmit: () -> Unit) {
            // Example: a purchased SKU bought eight days ago whose intro period is seven days
            // triggers paidTrialSubmit; one bought three days ago does not. Nothing happens with
            // no instance, no stored purchase, a non-PURCHASED state or no details.
            getInstance()?.let { instance ->
                instance.subscriptionStore.loadPurchase(sku)?.let {
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val currentTime = Calendar.getInstance().timeInMillis
                        val timeSincePurchase = currentTime - it.purchaseTime
                        getSubscriptionDetails(sku)?.let { details ->
                            if (timeSincePurchase > details.introPeriodInMillis) {
                                paidTrialSubmit()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Add an additional subscription tracker
         */
        @JvmStatic
        fun addTracker(tracker: SubscriptionTracker) {
            // Added trackers follow the constructor's tracker and receive the same subscribe,
            // sign-out and failure events. Without an instance the call does nothing.
            currentInstance?.trackers?.add(tracker)
        }

        @JvmStatic
        fun removeTracker(tracker: SubscriptionTracker) {
            currentInstance?.trackers?.remove(tracker)
        }

        fun saveAtyponid(value: String) {
            currentInstance?.subscriptionStore?.saveAtyponid(value)
        }

        fun saveCamEid(value: String) {
            currentInstance?.subscriptionStore?.saveCamEid(value)
        }

        @JvmStatic
        fun getCamEid(context: Context): String? {
            return currentInstance?.subscriptionStore?.getCamEid(context)
        }

        @JvmStatic
        fun getAtyponid(context: Context): String? {
            return currentInstance?.subscriptionStore?.getAtyponid(context)
        }

        @JvmStatic
        fun isKnownUser(): Boolean {
            return currentInstance?.let {
                it.subscriptionStore.getIsKnownUser()
            } ?: false
        }

        @JvmStatic
        fun knownUserLoggedOut(context: Context): Boolean {
            // True when the user is logged out, the store marks the user as known, and the
            // status-changed sign-in prompt is still enabled.
            return !isLoggedIn(context) && currentInstance?.subscriptionStore?.getIsKnownUser() == true &&
                currentInstance?.subscriptionStore?.showStatusChangedSignInPrompt() == true
        }

        @JvmStatic
        fun disableStatusChangedSignInPrompt() {
            // Turns off the status-changed sign-in prompt, so knownUserLoggedOut returns false
            // from then on. Does nothing without an instance.
            currentInstance?.subscriptionStore?.disableStatusChangedSignInPrompt()
        }
    }

    /**
     * Weak so the purchasing activity is not kept alive. launchSubscribeFlow sets it,
     * onPurchaseAdded reads it to offer account creation and then clears it.
     */
    private var activityContextRef: WeakReference<Context>? = null
    /**
     * The first general access SKU, or null when no access set or general list exists. It is the
     * default SKU for launchSubscribeFlow.
     */
    private val defaultAccessSku = accessSkus?.general?.firstOrNull()
    /**
     * associate keeps the last pair per key, so if two uaids map to one feature, the later one in
     * iteration order wins.
     */
    val featureUaid = uaidFeature?.entries?.associate{(k, v) -> v to k}
    /**
     * Holds every SKU of the access set. onPurchaseAdded uses it to recognize access purchases
     * that match no feature.
     */
    private val accessSkuSet = mutableSetOf<String>()
    private val trackers = ArrayList<SubscriptionTracker>()
    private val localPublications: List<String> = localPublications ?: listOf()
    private var accessSkus: SubscriptionSet? = accessSkus
    private var featureSkus: Map<String, SubscriptionSet?>? = featureSkus

    internal val subscriptionStore: SubscriptionStore
    private val billingService: BillingService

    /**
     * A SKU's entry exists from onPurchaseValidating until notifyValidationListeners removes it.
     * hasNativeSubscriptionAccess reads its keys to find validations in progress.
     */
    val validationListeners = mutableMapOf<String, MutableList<PurchaseValidationListener>>()


    init {
        // A null access set leaves accessSkuSet empty.
        this.accessSkus?.let {
            accessSkuSet.addAll(it.skuSet)
        }

        // set up subscription skus based on provided sku sets
        val skus = ArrayList<String>()
        // Features mapped to a null set add no SKUs.
        this.featureSkus?.let { map ->
            for (entry in map) {
                entry.value?.apply {
                    skus.addAll(skuSet)
                }
            }
        }

        // add access subscriptions after feature subscriptions
        skus.addAll(accessSkuSet)

        // set up a subscription store to hold subscription details, user data, etc
        subscriptionStore = SubscriptionStore(
                applicationContext,
                accessSkuSet,
                this.featureSkus)

        // set up a billing service to interact with the billing library and make purchases and such
        billingService = BillingService
                .init(applicationContext, this, skus, this.accessSkus)

        // Runs after subscriptionStore is assigned, because initializeGup reads the session key
        // and anonymous id from it.
        initializeGup()

        // The constructor's tracker is first in the list. addTracker appends after it.
        this.tracker?.let {
            trackers.add(it)
        }
    }

    fun dispose() {
        // Only the billing connection is released. The store and Gup state stay as they are.
        billingService.disconnect()
    }

    internal fun initializeGup() {
        // All three values are non-null only when initialize received a uaid. registrationActive
        // is never reset once it is true.
        if (loginBaseUrl != null && userBaseUrl != null && defaultUAID != null) {
            registrationActive = true
            val gupSessionKey = subscriptionStore.loadLongLivedSessionKey()
            val anonymousId = subscriptionStore.anonymousId
            // A new service and content repository are built from ContentRetriever's Retrofit
            // instance on each call, including calls from coldStart.
            val gupService = ContentRetriever.getRetrofit().create(GupService::class.java)
            val contentRepo = GupContentKt(gupService)
            // saveUserData is passed as the callback, so user data delivered by Gup is stored and
            // forwarded to the tracker and user listeners.
            Gup.initialize(
                    applicationContext,
                    customTabsEnabled,
                    useAndroidAppUrls,
                    loginBaseUrl,
                    userBaseUrl,
                    defaultUAID,
                    uaidFeature,
                    localPublications,
                    customScheme,
                    gupSessionKey,
                    anonymousId,
                    contentRepo,
                    this::saveUserData
            )
        }
    }

    /**
     * The SubscriptionGupListener carries the feature mapped from uaid. The given listener is told
     * the check is complete before Gup.launchLogin runs.
     */
    fun launchLoginFlow(context: Context, qsps: String? = null, listener: LoginStatusCheckListener?= null, uaid: String? = null) {
        val gupListener = SubscriptionGupListener(
                this,
                trackers,
                SubscriptionGupListener.ActionType.LOGIN,
                getFeatureName(uaid)
        )

        // In-app-only subscribers start login with no long-lived key, session key or anonymous id.
        // Everyone else passes all three from the store, with the anonymous id in the guid slot.
        val (llsid, lsid, guid) = if (isInAppSubscriberOnly(context)) {
            Triple(null, null, null)
        } else {
            Triple(subscriptionStore.loadLongLivedSessionKey(), subscriptionStore.loadSessionKey(), subscriptionStore.anonymousId)
        }

        // With no login URL from Gup, login is launched immediately. Otherwise that URL is
        // requested first, and login is launched after the request succeeds or fails.
        val loginUrl = Gup.getLoginUrl(llsid, guid, uaid)
        if (loginUrl == null) {
            listener?.onComplete()
            Gup.launchLogin(context, llsid, lsid, guid, gupListener, qsps)
            return
        } else {
            val request = Request.Builder().url(loginUrl).build()

            ContentRetriever.okHttpClient?.let {
                val call = it.newCall(request)

                // the login flow is launched once the login url request finishes
                call?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        listener?.onComplete()
                        Gup.launchLogin(context, llsid, lsid, guid, gupListener, qsps)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The response body is not used, so it is closed at once to release the
                        // connection. Both callbacks run on an OkHttp worker thread, so onComplete
                        // and the launch happen there.
                        response.close()
                        listener?.onComplete()
                        Gup.launchLogin(context, llsid, lsid, guid, gupListener, qsps)
                    }
                })
            }
        }
    }

    fun launchCreateAccountFlow(context: Context, qsps: String? = null, uaid: String? = null) {
        // Create-account results go through the same SubscriptionGupListener type, tagged
        // CREATE_ACCOUNT and carrying the feature mapped from uaid.
        val gupListener = SubscriptionGupListener(
                this,
                trackers,
                SubscriptionGupListener.ActionType.CREATE_ACCOUNT,
                getFeatureName(uaid)
        )
        Gup.launchCreateAccount(context, gupListener, subscriptionStore.anonymousId, qsps)
    }

    fun launchActivateAccessFlow(context: Context, qsps: String? = null, uaid: String? = null) {
        // Tagged ACTIVATE_ACCESS. The store's anonymous id is passed with the optional query
        // parameters.
        val gupListener = SubscriptionGupListener(
                this,
                trackers,
                SubscriptionGupListener.ActionType.ACTIVATE_ACCESS,
                getFeatureName(uaid)
        )
        Gup.launchActivateAccess(context, gupListener, subscriptionStore.anonymousId, qsps)
    }

    fun getFeatureName(uaid: String? = null): String? {
        // Null when uaid is null, when there is no uaidFeature map, or when the uaid is not in it.
        return if (uaid != null) uaidFeature?.let{it[uaid]} else null
    }

    fun logoutAsync() {
        // Local login data is deleted before the Gup logout, and trackers hear onSignOut last.
        deleteUserLoginData()
        Gup.gupLogout()
        trackers.forEach {
            it.onSignOut(applicationContext)
        }
    }

    fun deleteUserLoginData() {
        // Every feature that has a uaid, plus AD_FREE. Without a uaid map the list is null when
        // passed to the store.
        val featureNames = featureUaid?.keys?.let{ it + SubscriptionManager.AD_FREE }
        subscriptionStore.deleteUserLoginData(featureNames)
    }

    @JvmOverloads
    fun launchSubscribeFlow(activity: Activity, skuParam: String? = defaultAccessSku) {

        // A null skuParam with no default access SKU returns without launching billing or telling
        // trackers.
        val skuToUse = if ( skuParam == null ) {
            defaultAccessSku ?: return
        } else {
            skuParam
        }

        activityContextRef = WeakReference(activity)
        // The most recent purchase for the SKU's feature (the access purchase when the feature is
        // null) is passed with the launch. When the launch reports false, each tracker gets
        // onSubscribeFailed, with the feature name when the SKU maps to one.
        if (!billingService.launchBillingFlow(
                activity,
                skuToUse,
                subscriptionStore.getMostRecentPurchase(identifyFeature(skuToUse))
            )
        ) {
            trackers.forEach {
                identifyFeature(skuToUse)?.apply {
                    it.onSubscribeFailed(this, applicationContext)
                }?: it.onSubscribeFailed( applicationContext )
            }
        }
    }

    fun syncAccessSubscription(user: GupUser, purchase: Purchase, listener: GupListener) {
        Log.d("SubscriptionStore", "syncAccessSubscription")
        val llsid = subscriptionStore.loadLongLivedSessionKey()
        // Only the first SKU of the purchase is used to find its feature.
        val skuName = purchase.skus[0]
        val feature = identifyFeature(skuName)
        // Without a long-lived session key nothing is sent, and the given listener is told the
        // sync was cancelled.
        llsid?.let {
            // The uaid for the feature is looked up in featureUaid. A null feature or missing map
            // sends a null uaid.
            Gup.updateSubscription(
                    it,
                    purchase.orderId,
                    purchase.originalJson,
                    featureUaid?.let{k -> k[feature] },
                    SubscriptionSyncListener(
                            this,
                            it,
                            user.anonymousId,
                            listener,
                            feature
                    )
            )
        } ?: listener.onCancel()
    }

    /**
     * Stores first, then notifies the constructor's tracker only (not the added trackers), then
     * the companion's user listeners.
     */
    fun saveUserData(user: GupUser, jsonUserData: String, featureName: String? = null) {
        Log.i("179", "saveUserData(featureName = ${featureName})")
        subscriptionStore.saveUserData(user, jsonUserData, featureName)
        tracker?.onUserDataRetrieved(applicationContext, user, featureName)
        onSaveUserData(user, featureName)
    }

    override fun onTransientFailure() {
        // The store fails closed, and initialization is still marked complete so observers waiting
        // on initializationLiveData receive true.
        subscriptionStore.failClosed()
        listener?.onInitializationFailed()
        onInitialization()
    }

    override fun onPermanentFailure() {
        // Raises the store's IAB failure flag instead of failing closed. Initialization is then
        // marked complete, as for a transient failure.
        SubscriptionStore.iabFailure()
        listener?.onInitializationFailed()
        onInitialization()
    }

    override fun onUserCanceled() {
        // Only the store's user-canceled signal is raised. Validation listeners and trackers are
        // not told.
        SubscriptionStore.userCanceled()
    }

    fun addValidationListener( sku: String, listener: PurchaseValidationListener ) {
        // A listener for a SKU with no open list is not stored and is never called.
        validationListeners[sku]?.add(listener)
    }

    fun notifyValidationListeners( sku: String, isValid: Boolean ) {
        // Each listener hears the result once. Removing the key afterwards means later adds for
        // this SKU are dropped until onPurchaseValidating opens a new list.
        validationListeners[sku]?.let {
            for (listener in it) {
                listener.onPurchaseValid(isValid)
            }
        }
        validationListeners.remove(sku)
    }

    private fun handleAccessForInAppOnlySub(status: GupStatusResponse?) {
        // A null status passes a null session key. On success the user data is saved and all
        // WebView cookies are removed and flushed. The other callbacks do nothing.
        subscriptionStore.saveUserLoginData(status?.gup_lsid, null, true)
        Gup.requestUserData(status?.gup_lsid, null, null, object :GupListener {
            override fun onAuthenticated(llsid: String?, lsid: String?) {
            }
            override fun onSuccess(
                    user: GupUser,
                    jsonUserData: String,
                    featureName: String?
            ) {
                saveUserData(user, jsonUserData, featureName)
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }

            override fun onCancel() {
            }

            override fun onError(failure: Boolean, networkError: Boolean) {
            }
        })
    }

    override fun onPurchasesInitialized(purchases: List<Purchase>, states: List<GupStatusResponse?>?) {
        // Purchases are stored before any status is saved, so saveSubscriptionStatus sees the
        // current purchases.
        subscriptionStore.initializePurchases( purchases )
        var inAppOnlyStatus: GupStatusResponse? = null

        states?.let {
            // Purchases and statuses are paired by position, and extra elements in the longer list
            // are skipped. With three purchases and two statuses, the third purchase gets no saved
            // status.
            val purchaseIterator = purchases.iterator()
            val statusIterator = it.iterator()

            // purchases and statuses are paired by their position in the two lists
            while(purchaseIterator.hasNext() && statusIterator.hasNext()) {
                val purchase = purchaseIterator.next()
                val status = statusIterator.next()
                // For an in-app-only subscriber, the status of the last purchase that maps to no
                // feature is kept for handleAccessForInAppOnlySub below.
                if(isInAppSubscriberOnly(applicationContext) && identifyFeature(purchase.skus[0])==null) {
                    inAppOnlyStatus = status
                }

                subscriptionStore.saveSubscriptionStatus(status?.subscription_details?.status, identifyFeature(purchase.skus[0]))
            }
        }

        // Inactive purchases are validated again. onInitialization runs once all checks report
        // back, or immediately when there are none.
        updateInactivePurchaseStatuses(subscriptionStore.getInactives()) {
            onInitialization()
        }

        listener?.onPurchasesInitialized(purchases)

        // The in-app-only handling runs after the listener has received the purchases.
        inAppOnlyStatus?.let {
            handleAccessForInAppOnlySub(it)
        }
    }

    override fun onPurchaseValidating( purchase: Purchase ) {
        // Opens an empty list for the purchase's first SKU, replacing any earlier list, whose
        // listeners are then never notified.
        validationListeners[purchase.skus[0]] = ArrayList()
    }

    override fun onValidationFailed(purchase: Purchase) {
        // Reports false to listeners waiting on the first SKU and closes their list.
        notifyValidationListeners( purchase.skus[0], false )
    }

    override fun onPurchaseAdded(purchase: Purchase, state: GupStatusResponse?) {
        Log.d("SubscriptionManager", "onPurchaseAdded")

        // Example: a purchase made 30 s ago (30000 ms, at most 60000) is processed. One made 90 s
        // ago is ignored entirely, with no store update, tracking or listener call.
        if (System.currentTimeMillis() - purchase.purchaseTime <= ONE_MIN) {
            // Store updates happen in order: add the purchase, drop it from the inactives, save
            // its status, then recompute access before preferences and trackers are updated.
            subscriptionStore.addPurchase(purchase)

            subscriptionStore.removeInactive(purchase.skus[0])
            subscriptionStore.saveSubscriptionStatus(state?.subscription_details?.status, identifyFeature(purchase.skus[0]))
            subscriptionStore.updateSubscriptionAccess()

            setSubscribedPreference(purchase)

            val feature = identifyFeature( purchase.skus[0] )

            // The SKU must map to a feature or belong to the access set. Any other SKU is reported
            // invalid to its listeners.
            if (feature != null || accessSkuSet.contains(purchase.skus[0])) {
                PreferencesManager.setGoogleSubscriptionToken(
                    applicationContext,
                    purchase.purchaseToken
                )
                // The user data is read per feature, with a null feature giving the default user,
                // to decide between account creation and sync.
                val user = subscriptionStore.getUserData( feature )
                // With no session keys or no user guid, the purchase is reported valid straight
                // away and account creation is offered. Otherwise the purchase is synced with the
                // Alravik User Platform, and validation listeners are not notified here.
                if ((subscriptionStore.loadLongLivedSessionKey() == null && subscriptionStore.loadSessionKey() == null) ||
                    user?.guid == null
                ) {
                    notifyValidationListeners( purchase.skus[0], true )
                    activityContextRef?.get()?.let { context ->
                        launchCreateAccount(
                            context
                        )
                    }
                } else {
                    user?.let {
                        syncAccessSubscription(
                            it,
                            purchase,
                            GupUserUpdateListener(this, purchase, feature)
                        )
                    }
                }
            } else {
                notifyValidationListeners( purchase.skus[0], false )
            }
            // Cleared so a later purchase cannot open create-account on this activity.
            activityContextRef = null
            // For in-app-only subscribers, an access purchase also triggers user data retrieval
            // with this purchase's status.
            if (isInAppSubscriberOnly(applicationContext) && identifyFeature(purchase.skus[0])==null) {
                handleAccessForInAppOnlySub(state)
            }
        }
    }

    /**
     * onComplete runs when count reaches exactly zero. Further decrements make count negative and
     * do not run it again.
     */
    private class CountDown(var count: Int, val onComplete: ()->Unit) {
        fun decrement() {
            count--
            if (count == 0) {
                onComplete()
            }
        }
    }

    /**
     * Status 200 with details that are not INVALID saves that status. Status 200 with null or
     * INVALID details, and status 500, remove the inactive SKU and clear its status. Other codes
     * leave the entry. The failure callback only counts down.
     */
    private fun updateInactivePurchaseStatuses(purchases: List<Purchase>?, onComplete: ()->Unit) {
        purchases?.takeIf { it.isNotEmpty() }?.let {
            val countDown = CountDown(it.size, onComplete)
            it.forEach {
                Gup.validatePurchaseCoroutine(it, { status ->
                    val feature = identifyFeature(it.skus[0])
                    when (status.status) {
                        200 -> {
                            val details = status.subscription_details
                            if (details != null && details.status != SubscriptionStatus.INVALID) {
                                subscriptionStore.saveSubscriptionStatus(details.status, feature)
                            } else {
                                subscriptionStore.removeInactive(it.skus[0])
                                subscriptionStore.saveSubscriptionStatus(null, feature)
                            }
                        }
                        500 -> {
                            subscriptionStore.removeInactive(it.skus[0])
                            subscriptionStore.saveSubscriptionStatus(null, feature)
                        }
                        else -> {}
                    }
                    countDown.decrement()
                }, {
                    countDown.decrement()
                })
            }
            // the count down reports completion once every purchase has been checked
            return
        }
        // A null or empty list completes at once.
        onComplete()
    }

    private fun setSubscribedPreference(purchase: Purchase) {
        var hasSubscribed = false
        // The access set is checked first. General SKUs set the local subscription preference and
        // retarget SKUs set the retarget preference. Trackers get onSubscribe in either case.
        if (accessSkus?.general?.contains( purchase.skus[0] ) == true) {
            PreferencesManager.setLocalSubscription(applicationContext, true)

            trackers.forEach {
                it.onSubscribe(
                    applicationContext,
                    purchase.skus[0],
                    purchase.orderId,
                    getSkuDetails(purchase.skus[0])
                )
            }
            hasSubscribed = true
        } else if (accessSkus?.retarget?.contains( purchase.skus[0] ) == true ) {

            PreferencesManager.setReTargetLocalSubscription(applicationContext, true)

            trackers.forEach {
                it.onSubscribe(
                    applicationContext,
                    purchase.skus[0],
                    purchase.orderId,
                    getSkuDetails(purchase.skus[0])
                )
            }
            hasSubscribed = true
        }

        // A preference is set for every feature whose lists contain the SKU. Trackers get the
        // feature onSubscribe only for the first match, and only if the access set did not match.
        featureSkus?.takeIf{ it.isNotEmpty() }?.let {
            it.forEach {
                if (it.value?.general?.contains( purchase.skus[0] ) == true ) {
                    PreferencesManager.setFeatureSubscription(applicationContext, it.key, true)
	                if (!hasSubscribed) {
		                trackers.forEach { tracker ->
			                tracker.onSubscribe(it.key, applicationContext, purchase.skus[0], purchase.orderId, getSkuDetails(purchase.skus[0]))
		                }
		                hasSubscribed = true
	                }
                } else if (it.value?.retarget?.contains( purchase.skus[0] ) == true ) {
                    PreferencesManager.setReTargetFeatureSubscription(applicationContext, it.key, true)
	                if (!hasSubscribed) {
		                trackers.forEach { tracker ->
			                tracker.onSubscribe(it.key, applicationContext, purchase.skus[0], purchase.orderId, getSkuDetails(purchase.skus[0]))
		                }
		                hasSubscribed = true
	                }
                }
            }
        }

        // The subscribe event is posted only when the SKU matched some set, and only if the
        // default user has a guid.
        if (hasSubscribed) {
            subscriptionStore.getUserData()?.guid?.let {
                Gup.postSubscribeEvent(it)
            }
        }
    }

    /**
     * Returns the first key in map order whose text, as is or without underscores, appears inside
     * the SKU. For example, key "ad_free" matches a SKU containing "adfree". Any SKU that contains
     * a key counts as that feature, including SKUs from the access set.
     */
    private fun identifyFeature(sku: String): String? {
        featureSkus?.let {
            it.keys.forEach {key ->
                if (sku.contains(key) || sku.contains(key.replace("_", ""))) {
                    return key
                }
            }
        }
        return null
    }
}

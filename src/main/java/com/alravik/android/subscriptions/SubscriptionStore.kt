package com.alravik.android.subscriptions

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.SubscriptionStatus
import com.alravik.android.core_networking.ContentRetriever
import com.alravik.android.utils.ActionLiveData
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import java.util.UUID

/**
 * The persistent subscription state: purchases, their platform statuses, the access they give,
 * the platform users and session keys, kept in SharedPreferences and mirrored in LiveData.
 *
 * Access known this session comes from the store's purchases (native) or from the platform user.
 * Until billing answers after a start, the store fails open: the access of the last session still
 * counts for [hasAnyAccess]. A billing failure ends that: transient failures fail closed, a
 * permanent one is flagged as an IAB failure.
 */
class SubscriptionStore(
    private val context: Context,
    private val accessSkuSet: Set<String>,
    private val featureSkus: Map<String, SubscriptionSet?>?
) {

    companion object {
        private const val PREFS_NAME = "subscription_store"
        private const val PURCHASES = "purchases"
        private const val INACTIVES = "inactive_skus"
        private const val STATUS = "status_"
        private const val ACCESS = "access"
        private const val FEATURE_ACCESS = "feature_access_"
        private const val USER = "user_"
        private const val MAIN_USER = "main"
        private const val LSID = "lsid"
        private const val LLSID = "llsid"
        private const val ANONYMOUS_ID = "anonymous_id"
        private const val KNOWN_USER = "known_user"
        private const val STATUS_CHANGED_PROMPT = "status_changed_sign_in_prompt"
        private const val ATYPONID = "atyponid"
        private const val CAM_EID = "cam_eid"

        private lateinit var prefs: SharedPreferences
        private var failOpen = true
        private var gupUserRetrieved = false
        // The SKUs that billing returned or added this session, and the access keys they give.
        private val sessionSkus = mutableSetOf<String>()
        private val sessionAccess = mutableSetOf<String>()

        private val loggedInLiveData = MutableLiveData<Boolean>()
        private val loggedInOrFailOpenLiveData = MutableLiveData<Boolean>()
        private val hasAccessLiveData = MutableLiveData<Boolean>()
        private val gupUserLiveData = MutableLiveData<GupUser?>()
        private val hasSubscriptionAccessLiveData = MutableLiveData<Boolean>()
        private val gupAccessLiveData = MutableLiveData<Boolean>()
        private val gupUserRetrievedLiveData = MutableLiveData<Boolean>()
        private val subscriptionLiveData = mutableMapOf<String, MutableLiveData<Boolean>>()
        private val iabFailureLiveData = MutableLiveData<Boolean>()
        private val longLivedSessionKeyLiveData = MutableLiveData<String?>()
        private val userCanceledLiveData = ActionLiveData<Boolean>()

        /** The process's start opens the preferences; nothing of a session is known yet. */
        @JvmStatic
        fun initSharedPreferences(context: Context) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            coldStart()
        }

        /**
         * A new session: access from billing is unknown again, so the store fails open.
         */
        @JvmStatic
        fun coldStart() {
            failOpen = true
            gupUserRetrieved = false
            sessionSkus.clear()
            sessionAccess.clear()
            iabFailureLiveData.update(false)
            refresh()
        }

        fun getLoggedInLiveData(): LiveData<Boolean> = loggedInLiveData
        fun getLoggedInOrFailOpenLiveData(): LiveData<Boolean> = loggedInOrFailOpenLiveData
        fun getHasAccessLiveData(): LiveData<Boolean> = hasAccessLiveData
        fun getGupUserLiveData(): LiveData<GupUser?> = gupUserLiveData
        fun getHasSubscriptionAccessLiveData(): LiveData<Boolean> = hasSubscriptionAccessLiveData
        fun getGupAccessLiveData(): LiveData<Boolean> = gupAccessLiveData
        fun getGupUserRetrievedLiveData(): LiveData<Boolean> = gupUserRetrievedLiveData
        fun getIabFailureLiveData(): LiveData<Boolean> = iabFailureLiveData
        fun getLongLivedSessionKeyLiveData(): LiveData<String?> = longLivedSessionKeyLiveData
        fun getUserCanceledLiveData(): ActionLiveData<Boolean> = userCanceledLiveData

        fun getSubscriptionLiveData(feature: String): LiveData<Boolean> =
            subscriptionLiveData.getOrPut(feature) { MutableLiveData(hasAnyFeatureAccess(null, feature)) }

        /**
         * A null key reads the main user; feature ids and site codes share the other keys.
         */
        @JvmStatic
        fun getUserData(context: Context, key: String? = null): GupUser? = readUser(key)

        private fun readUser(key: String?): GupUser? =
            prefs.getString(USER + (key ?: MAIN_USER), null)?.let {
                runCatching { ContentRetriever.kMapper.readValue(it, GupUser::class.java) }.getOrNull()
            }

        /**
         * Native access, as billing reported it this session.
         */
        fun hasSubscriptionAccess(context: Context): Boolean = nativeAccess()

        private fun nativeAccess(): Boolean = !failOpen && ACCESS in sessionAccess

        fun hasGupAccess(context: Context): Boolean = getUserData(context)?.hasMarketAccess() == true

        fun hasKnownAccess(context: Context): Boolean = hasSubscriptionAccess(context) || hasGupAccess(context)

        /**
         * Known access, or, while the store fails open, the access of the last session.
         */
        fun hasAnyAccess(context: Context): Boolean = anyAccess(readUser(null))

        private fun anyAccess(user: GupUser?): Boolean =
            nativeAccess() || user?.hasMarketAccess() == true || (failOpen && prefs.getBoolean(ACCESS, false))

        fun hasFeatureSubscriptionAccess(context: Context, feature: String): Boolean =
            !failOpen && FEATURE_ACCESS + feature in sessionAccess

        /**
         * Native feature access (of this session, or of the last one while failing open), or the
         * feature user's access.
         */
        fun hasAnyFeatureAccess(context: Context?, feature: String): Boolean =
            (if (failOpen) prefs.getBoolean(FEATURE_ACCESS + feature, false) else FEATURE_ACCESS + feature in sessionAccess) ||
                readUser(feature)?.hasMarketAccess() == true

        fun loadLongLivedSessionKey(context: Context): String? = prefs.getString(LLSID, null)

        fun getAnonymousId(context: Context): String? = prefs.getString(ANONYMOUS_ID, null)

        /**
         * A stored long-lived session counts as logged in while the store fails open.
         */
        fun getGupFailOpen(): Boolean = failOpen && prefs.getString(LLSID, null) != null

        fun isFailOpen(): Boolean = failOpen

        /**
         * Billing can't be used on this device: no native access, and the failure is flagged.
         */
        fun iabFailure() {
            failOpen = false
            iabFailureLiveData.update(true)
            refresh()
        }

        fun userCanceled() {
            userCanceledLiveData.postValue(true)
        }

        /**
         * Observers on the main thread see the change at once; other threads post it.
         */
        private fun <T> MutableLiveData<T>.update(value: T) =
            if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)

        private fun refresh() {
            val user = readUser(null)
            val loggedIn = user?.guid != null
            loggedInLiveData.update(loggedIn)
            loggedInOrFailOpenLiveData.update(loggedIn || getGupFailOpen())
            gupUserLiveData.update(user)
            gupAccessLiveData.update(user?.hasMarketAccess() == true)
            hasSubscriptionAccessLiveData.update(nativeAccess())
            hasAccessLiveData.update(anyAccess(user))
            gupUserRetrievedLiveData.update(gupUserRetrieved)
            longLivedSessionKeyLiveData.update(prefs.getString(LLSID, null))
            subscriptionLiveData.forEach { (feature, liveData) -> liveData.update(hasAnyFeatureAccess(null, feature)) }
        }
    }

    private val purchases = mutableMapOf<String, Purchase>()
    private val inactives = mutableSetOf<String>()

    init {
        prefs.getString(PURCHASES, null)?.let { stored ->
            val json = JSONObject(stored)
            json.keys().forEach { sku ->
                val purchase = json.getJSONObject(sku)
                purchases[sku] = Purchase(purchase.getString("json"), purchase.getString("signature"))
            }
        }
        inactives.addAll(prefs.getStringSet(INACTIVES, emptySet())!!)
    }

    /**
     * The store's purchases replace those kept; a kept purchase that the store no longer returns
     * stays, as inactive, until the platform has rechecked it.
     */
    fun initializePurchases(purchases: List<Purchase>) {
        val returned = purchases.flatMap { it.skus }.toSet()
        sessionSkus.addAll(returned)
        inactives.addAll(this.purchases.keys - returned)
        inactives.removeAll(returned)
        purchases.forEach { purchase -> purchase.skus.forEach { this.purchases[it] = purchase } }
        failOpen = false
        savePurchases()
    }

    fun addPurchase(purchase: Purchase) {
        purchase.skus.forEach {
            purchases[it] = purchase
            inactives.remove(it)
            sessionSkus.add(it)
        }
        savePurchases()
    }

    fun loadPurchase(sku: String): Purchase? = purchases[sku]

    /**
     * The latest kept purchase of the feature's SKUs, or of the access SKUs without a feature.
     */
    fun getMostRecentPurchase(feature: String? = null): Purchase? {
        val skus = if (feature == null) accessSkuSet else featureSkus?.get(feature)?.skuSet.orEmpty()
        return purchases.filterKeys { it in skus }.values.maxByOrNull { it.purchaseTime }
    }

    fun getInactives(): List<Purchase> = inactives.mapNotNull { purchases[it] }

    fun removeInactive(sku: String) {
        if (inactives.remove(sku)) {
            purchases.remove(sku)
            savePurchases()
        }
    }

    fun saveSubscriptionStatus(status: SubscriptionStatus?, feature: String? = null) {
        prefs.edit().putString(STATUS + (feature ?: ACCESS), status?.name).apply()
        updateSubscriptionAccess()
    }

    fun getSubscriptionStatus(feature: String? = null): SubscriptionStatus? =
        prefs.getString(STATUS + (feature ?: ACCESS), null)?.let { SubscriptionStatus.valueOf(it) }

    /**
     * A kept purchase of a set's SKUs gives its access unless the platform called it invalid; this
     * session's native access counts only the purchases that billing returned or added.
     */
    fun updateSubscriptionAccess() {
        val editor = prefs.edit()
        editor.putAccess(ACCESS, accessSkuSet, null)
        featureSkus?.forEach { (feature, set) ->
            editor.putAccess(FEATURE_ACCESS + feature, set?.skuSet.orEmpty(), feature)
        }
        editor.apply()
        refresh()
    }

    private fun SharedPreferences.Editor.putAccess(key: String, skus: Set<String>, feature: String?) {
        putBoolean(key, hasPurchase(skus, feature))
        if (hasPurchase(skus intersect sessionSkus, feature)) sessionAccess.add(key) else sessionAccess.remove(key)
    }

    private fun hasPurchase(skus: Set<String>, feature: String?): Boolean =
        purchases.keys.any { it in skus } && getSubscriptionStatus(feature) != SubscriptionStatus.INVALID

    fun saveUserData(user: GupUser, json: String, feature: String? = null) {
        prefs.edit().putString(USER + (feature ?: MAIN_USER), ContentRetriever.kMapper.writeValueAsString(user)).apply()
        gupUserRetrieved = true
        refresh()
    }

    fun getUserData(feature: String? = null): GupUser? = getUserData(context, feature)

    /**
     * A session from a sign-in makes the user known; one from an in-app purchase alone does not.
     */
    fun saveUserLoginData(lsid: String?, llsid: String?, inAppOnly: Boolean) {
        val editor = prefs.edit().putString(LSID, lsid)
        llsid?.let { editor.putString(LLSID, it) }
        if (!inAppOnly) {
            editor.putBoolean(KNOWN_USER, true).putBoolean(STATUS_CHANGED_PROMPT, true)
        }
        editor.apply()
        refresh()
    }

    fun deleteUserLoginData(featureNames: Collection<String>?) {
        val editor = prefs.edit().remove(LSID).remove(LLSID).remove(USER + MAIN_USER)
        featureNames?.forEach { editor.remove(USER + it) }
        editor.apply()
        refresh()
    }

    fun loadSessionKey(): String? = prefs.getString(LSID, null)

    fun loadLongLivedSessionKey(): String? = prefs.getString(LLSID, null)

    /**
     * Made once per install, then kept.
     */
    val anonymousId: String
        get() = prefs.getString(ANONYMOUS_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(ANONYMOUS_ID, it).apply()
        }

    /**
     * Billing could not answer now: no access is granted from the last session.
     */
    fun failClosed() {
        failOpen = false
        refresh()
    }

    fun saveAtyponid(value: String) = prefs.edit().putString(ATYPONID, value).apply()

    fun getAtyponid(context: Context): String? = prefs.getString(ATYPONID, null)

    fun saveCamEid(value: String) = prefs.edit().putString(CAM_EID, value).apply()

    fun getCamEid(context: Context): String? = prefs.getString(CAM_EID, null)

    fun getIsKnownUser(): Boolean = prefs.getBoolean(KNOWN_USER, false)

    fun showStatusChangedSignInPrompt(): Boolean = prefs.getBoolean(STATUS_CHANGED_PROMPT, false)

    fun disableStatusChangedSignInPrompt() = prefs.edit().putBoolean(STATUS_CHANGED_PROMPT, false).apply()

    private fun savePurchases() {
        val json = JSONObject()
        purchases.forEach { (sku, purchase) ->
            json.put(sku, JSONObject().put("json", purchase.originalJson).put("signature", purchase.signature))
        }
        prefs.edit().putString(PURCHASES, json.toString()).putStringSet(INACTIVES, inactives.toSet()).apply()
        updateSubscriptionAccess()
    }
}

/*
 * A singleton that holds the platform configuration set by initialize, which must run before any
 * request: until then, call hands each request's onError an IllegalStateException. Opening a
 * login, register or activate page stores one pending listener, and handleCustomTabsPath consumes
 * it when the redirect arrives, so a page opened while another is pending replaces the earlier
 * listener. Every network step goes through call, which runs the suspend request on the IO
 * dispatcher and posts the outcome back. The long-lived session key also lives here: a redirect
 * can replace it and logout clears it.
 */
package com.alravik.android.subscriptions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import com.alravik.android.alravik_user_platform.GupContentKt
import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.GupValidationResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * The Alravik User Platform client: its login pages (opened in custom tabs or the browser, with
 * the result coming back on the app's custom scheme), the user data, and purchase validation.
 * Requests run in the background; their callbacks run on the main thread.
 */
object Gup {

    /**
     * Set by initialize; openPage reads it together with useAndroidAppUrls to choose between
     * custom tabs and a VIEW intent.
     */
    private var customTabsEnabled = false
    private var useAndroidAppUrls = false
    /**
     * The login pages are built on this base. While it is null, openPage opens nothing and
     * getLoginUrl returns null.
     */
    private var loginBaseUrl: String? = null
    /**
     * The uaid segment that loginBase looks for in the base URL; it is also sent with each
     * purchase validation.
     */
    private var defaultUaid: String? = null
    /**
     * Maps a uaid to the feature name that fetchUser reports when no site code is given.
     */
    private var uaidFeature: Map<String, String>? = null
    /**
     * While it is null, handleCustomTabsPath declines every link.
     */
    private var customScheme: String? = null
    /**
     * The long-lived key that gupLogout sends and clears; a redirect carrying llsid replaces it.
     */
    private var sessionKey: String? = null
    /**
     * Null until initialize; while it is null, call reports an error instead of running the
     * request.
     */
    private var contentRepo: GupContentKt? = null
    private var deviceTargetingId: String? = null
    /**
     * The listener of the page opened last; handleCustomTabsPath clears it before calling it, so
     * each redirect is handled once.
     */
    private var pendingListener: GupListener? = null

    fun setDeviceTargetingId(deviceTargetingId: String?) {
        this.deviceTargetingId = deviceTargetingId
    }

    /**
     * With a long-lived session, the main user and each local publication's user are refreshed
     * and handed to [onUserData].
     */
    fun initialize(
        context: Context,
        customTabsEnabled: Boolean,
        useAndroidAppUrls: Boolean,
        loginBaseUrl: String,
        userBaseUrl: String,
        uaid: String,
        uaidFeature: Map<String, String>?,
        localPublications: List<String>,
        customScheme: String?,
        gupSessionKey: String?,
        anonymousId: String?,
        contentRepo: GupContentKt,
        onUserData: (GupUser, String, String?) -> Unit
    ) {
        // The fields are set before any request is launched, because fetchUser reads uaidFeature
        // and call reads contentRepo.
        this.customTabsEnabled = customTabsEnabled
        this.useAndroidAppUrls = useAndroidAppUrls
        this.loginBaseUrl = loginBaseUrl
        this.defaultUaid = uaid
        this.uaidFeature = uaidFeature
        this.customScheme = customScheme
        this.sessionKey = gupSessionKey
        // The user base URL goes onto the repo here, so every user request uses the configured
        // base.
        this.contentRepo = contentRepo.apply { this.userBaseUrl = userBaseUrl }

        // Without a stored session key, nothing is fetched at start.
        gupSessionKey?.let { llsid ->
            val listener = object : GupListener {
                // Only onSuccess forwards; authentication, cancel and error results of these
                // background refreshes are dropped.
                override fun onAuthenticated(llsid: String?, lsid: String?) {}
                override fun onSuccess(user: GupUser, jsonUserData: String, featureName: String?) =
                    onUserData(user, jsonUserData, featureName)
                override fun onCancel() {}
                override fun onError(failure: Boolean, networkError: Boolean) {}
            }
            // With no site code and a null uaid, the main user's feature name is null; each local
            // publication's user gets the publication code as its feature name.
            fetchUser(null, llsid, null, null, listener)
            // Each request runs in its own coroutine, so the onUserData calls can arrive in any
            // order.
            localPublications.forEach { fetchUser(null, llsid, null, it, listener) }
        }
    }

    fun validatePurchaseCoroutine(purchase: Purchase, onSuccess: (GupValidationResult) -> Unit, onFailure: (Throwable) -> Unit) {
        // Any exception thrown by the request reaches onFailure on the main thread.
        call({ it.validatePurchase(purchase, defaultUaid) }, onSuccess, onFailure)
    }

    /**
     * The page that refreshes the platform's session before login, or null without a session.
     */
    fun getLoginUrl(llsid: String?, guid: String?, uaid: String?): String? =
        llsid?.let { loginBase(uaid)?.let { base -> "${base}session?llsid=$llsid" } }

    fun launchLogin(context: Context, llsid: String?, lsid: String?, guid: String?, listener: GupListener, qsps: String?) {
        // llsid and lsid are unused here; guid is sent as the anonymous_id parameter, and the
        // listener replaces any pending one.
        openPage(context, "login", guid, qsps, listener)
    }

    fun launchCreateAccount(context: Context, listener: GupListener, anonymousId: String?, qsps: String?) {
        // The result of the register page comes back through handleCustomTabsPath, like the login
        // page.
        openPage(context, "register", anonymousId, qsps, listener)
    }

    fun launchActivateAccess(context: Context, listener: GupListener, anonymousId: String?, qsps: String?) {
        openPage(context, "activate", anonymousId, qsps, listener)
    }

    /**
     * Takes the login pages' callback on the custom scheme: with session keys the user data is
     * requested for the flow that opened the page, without them the flow was canceled. Any other
     * link, or no open flow, is not handled.
     */
    fun handleCustomTabsPath(path: String): Boolean {
        val uri = Uri.parse(path)
        // Links on other schemes return false so that the caller can route them elsewhere.
        if (customScheme == null || uri.scheme != customScheme) return false
        // A redirect that arrives with no page open is not consumed.
        val listener = pendingListener ?: return false
        // The listener is cleared before any callback, so a repeated redirect finds no listener
        // and returns false.
        pendingListener = null
        // A redirect without lsid is reported as a cancel, and the link still counts as handled.
        val lsid = uri.getQueryParameter("lsid") ?: run {
            listener.onCancel()
            return true
        }
        val llsid = uri.getQueryParameter("llsid")
        // An llsid in the redirect replaces the stored key; without one, the old key stays.
        sessionKey = llsid ?: sessionKey
        // The keys are reported before the user request, so SubscriptionGupListener has saved them
        // before onSuccess runs.
        listener.onAuthenticated(llsid, lsid)
        // No uaid or site code is passed, so onSuccess receives a null feature name.
        requestUserData(lsid, llsid, null, listener)
        return true
    }

    fun requestUserData(lsid: String?, llsid: String?, uaid: String?, listener: GupListener) {
        // With no site code, the feature name comes from uaidFeature: uaid u1 mapped to f1 gives
        // f1, and an unmapped or null uaid gives null.
        fetchUser(lsid, llsid, uaid, null, listener)
    }

    /**
     * Links the purchase to the user's account; the refreshed user data follows.
     */
    fun updateSubscription(llsid: String, orderId: String, originalJson: String, uaid: String?, listener: GupListener) {
        // The status carries a new lsid, which is reported with the passed llsid and then used to
        // refetch the user. A failed link step skips the refetch and goes to onError.
        call({ it.updateSubscription(llsid, orderId, originalJson, uaid) }, { status ->
            listener.onAuthenticated(llsid, status.gup_lsid)
            requestUserData(status.gup_lsid, llsid, uaid, listener)
        }, { onError(listener, it) })
    }

    fun postSubscribeEvent(guid: String) {
        // Fire and forget: the result and any error are dropped.
        call({ it.postSubscribeEvent(guid, deviceTargetingId) }, {}, {})
    }

    fun gupLogout() {
        // The lambda captures this key, so clearing the field right after does not change the
        // request.
        sessionKey?.let { llsid -> call({ it.logout(llsid) }, {}, {}) }
        // The key is cleared whether or not one existed and whatever the request returns.
        sessionKey = null
    }

    private fun fetchUser(lsid: String?, llsid: String?, uaid: String?, siteCode: String?, listener: GupListener) {
        // A site code wins over the uaid mapping: siteCode abc gives feature abc, whatever the
        // uaid.
        val featureName = siteCode ?: uaid?.let { uaidFeature?.get(it) }
        call({ it.getUser(lsid, llsid, uaid, siteCode) }, { (user, json) ->
            listener.onSuccess(user, json, featureName)
        }, { onError(listener, it) })
    }

    private fun onError(listener: GupListener, error: Throwable) {
        // An HttpException sets failure and an IOException sets networkError. Any other throwable,
        // including the not-initialized error, sets neither, which GupUserUpdateListener then
        // treats as valid.
        listener.onError(error is HttpException, error is IOException)
    }

    /**
     * Every /defaultUaid/ segment is swapped: a base ending in /abc/, with defaultUaid abc and
     * uaid def, ends in /def/. A null uaid keeps the base unchanged.
     */
    private fun loginBase(uaid: String?): String? =
        loginBaseUrl?.let { base -> uaid?.let { base.replace("/$defaultUaid/", "/$it/") } ?: base }

    private fun openPage(context: Context, page: String, anonymousId: String?, qsps: String?, listener: GupListener) {
        // Returning here leaves any pending listener in place.
        val base = loginBase(null) ?: return
        pendingListener = listener
        // The query holds the encoded redirect_uri, then anonymous_id if one is given, then qsps
        // appended unencoded. For example, scheme app and id 7 give
        // redirect_uri=app%3A%2F%2Fgup&anonymous_id=7.
        val query = listOfNotNull(
            "redirect_uri=" + Uri.encode("$customScheme://gup"),
            anonymousId?.let { "anonymous_id=" + Uri.encode(it) },
            qsps
        ).joinToString("&")
        // The page name is appended straight to the base, with no separator added.
        val uri = Uri.parse("$base$page?$query")
        // useAndroidAppUrls forces the plain VIEW intent even when custom tabs are enabled.
        if (customTabsEnabled && !useAndroidAppUrls) {
            CustomTabsIntent.Builder().build().apply {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
                // the browser branch applies the same rule.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.launchUrl(context, uri)
        } else {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    private fun <T> call(request: suspend (GupContentKt) -> T, onResult: (T) -> Unit, onError: (Throwable) -> Unit) {
        // When uninitialized, onError runs at once on the calling thread and is not posted to the
        // main thread.
        val repo = contentRepo ?: return onError(IllegalStateException("The user platform is not initialized"))
        // Callbacks are posted to the main looper, whichever thread started the call.
        val main = Handler(Looper.getMainLooper())
        // GlobalScope ties the request to no lifecycle, so callbacks still run after the caller
        // has gone.
        GlobalScope.launch(Dispatchers.IO) {
            // runCatching catches every throwable, cancellation included, and routes it to
            // onError.
            val result = runCatching { request(repo) }
            main.post { result.fold(onResult, onError) }
        }
    }
}

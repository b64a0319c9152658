package com.alravik.android.subscriptions

import com.alravik.android.content.gup.entities.GupUser

/**
 * Told how a request to the Alravik User Platform ended.
 */
interface GupListener {
    fun onAuthenticated(llsid: String?, lsid: String?)
    fun onSuccess(user: GupUser, jsonUserData: String, featureName: String?)
    fun onCancel()
    fun onError(failure: Boolean, networkError: Boolean)
}

/**
 * Login, create account and activate access: the session keys are saved once the platform calls
 * back, then the user data; a purchase made before the account existed is then synced to it.
 */
class SubscriptionGupListener(
    private val manager: SubscriptionManager,
    private val trackers: List<SubscriptionTracker>,
    val actionType: ActionType,
    private val featureName: String?
) : GupListener {

    enum class ActionType { LOGIN, CREATE_ACCOUNT, ACTIVATE_ACCESS }

    override fun onAuthenticated(llsid: String?, lsid: String?) {
        manager.subscriptionStore.saveUserLoginData(lsid, llsid, false)
    }

    override fun onSuccess(user: GupUser, jsonUserData: String, featureName: String?) {
        manager.saveUserData(user, jsonUserData, featureName ?: this.featureName)
        trackers.filter { it != manager.tracker }.forEach {
            it.onUserDataRetrieved(manager.applicationContext, user, featureName ?: this.featureName)
        }
        manager.subscriptionStore.getMostRecentPurchase(this.featureName)?.let {
            manager.syncAccessSubscription(user, it, GupUserUpdateListener(manager, it, this.featureName))
        }
    }

    override fun onCancel() {
    }

    override fun onError(failure: Boolean, networkError: Boolean) {
    }
}

/**
 * A purchase synced to the user's account: the refreshed user data is saved and passed on.
 */
class SubscriptionSyncListener(
    private val manager: SubscriptionManager,
    private val llsid: String,
    private val anonymousId: String?,
    private val listener: GupListener,
    private val feature: String?
) : GupListener {

    override fun onAuthenticated(llsid: String?, lsid: String?) {
        manager.subscriptionStore.saveUserLoginData(lsid, llsid ?: this.llsid, false)
        listener.onAuthenticated(llsid, lsid)
    }

    override fun onSuccess(user: GupUser, jsonUserData: String, featureName: String?) {
        val synced = user.copy(anonymousId = user.anonymousId ?: anonymousId)
        manager.saveUserData(synced, jsonUserData, feature)
        listener.onSuccess(synced, jsonUserData, feature)
    }

    override fun onCancel() = listener.onCancel()

    override fun onError(failure: Boolean, networkError: Boolean) = listener.onError(failure, networkError)
}

/**
 * Tells the purchase's validation listeners how the sync ended: valid unless the platform
 * refused it.
 */
class GupUserUpdateListener(
    private val manager: SubscriptionManager,
    private val purchase: com.android.billingclient.api.Purchase,
    private val feature: String?
) : GupListener {

    override fun onAuthenticated(llsid: String?, lsid: String?) {
    }

    override fun onSuccess(user: GupUser, jsonUserData: String, featureName: String?) {
        manager.notifyValidationListeners(purchase.skus[0], true)
    }

    override fun onCancel() {
        manager.notifyValidationListeners(purchase.skus[0], true)
    }

    override fun onError(failure: Boolean, networkError: Boolean) {
        manager.notifyValidationListeners(purchase.skus[0], !failure)
    }
}

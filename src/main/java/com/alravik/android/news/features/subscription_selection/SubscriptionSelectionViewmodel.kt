package com.alravik.android.news.features.subscription_selection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alravik.android.news.utils.SubscriptionOffer

/**
 * Holds the subscription screen's offer and flags, and turns its clicks into one-shot events.
 */
class SubscriptionSelectionViewmodel : ViewModel() {

    val offer = MutableLiveData<SubscriptionOffer>()
    val hideSecondaryBullets = MutableLiveData(false)

    val subscribeAction = MutableLiveData<Event<String>>()
    val multiSubscribeAction = MutableLiveData<Event<Unit>>()
    val signInAction = MutableLiveData<Event<Unit>>()
    val cancelAction = MutableLiveData<Event<Unit>>()

    private var upsell = false
    private var winback = false
    private var blocker = false

    val hasSecondary: Boolean
        get() = (offer.value?.products?.size ?: 0) > 1

    fun setUpsell(isUpsell: Boolean) {
        upsell = isUpsell
    }

    fun setWinback(isWinback: Boolean) {
        winback = isWinback
    }

    fun setBlocker(isBlocker: Boolean) {
        blocker = isBlocker
    }

    fun setupOffer(offer: SubscriptionOffer) {
        this.offer.value = offer
    }

    fun setHideSecondaryBullets(hide: Boolean) {
        hideSecondaryBullets.value = hide
    }

    fun subscribe(sku: String) {
        subscribeAction.value = Event(sku)
    }

    fun multiSubscribe() {
        multiSubscribeAction.value = Event(Unit)
    }

    fun signIn() {
        signInAction.value = Event(Unit)
    }

    fun cancel() {
        cancelAction.value = Event(Unit)
    }

    // Marks any event still pending as handled, so nothing queued fires once the screen has
    // closed. Running it again finds nothing left to drop.
    fun onClose() {
        listOf(subscribeAction, multiSubscribeAction, signInAction, cancelAction).forEach {
            it.value?.getContentIfNotHandled()
        }
    }
}

/**
 * An event that hands its content out once: later reads get null.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}

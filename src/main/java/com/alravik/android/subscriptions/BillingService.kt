/*
 * Wraps the Play Billing client to connect, load the user's subscriptions, check each one through
 * Gup.validatePurchaseCoroutine, acknowledge the valid ones and report every outcome to a
 * BillingListener. It also caches SKU details and starts purchase or replacement flows. Control
 * runs from init to connectToPlayBillingService, then to onBillingSetupFinished, then to
 * initializePurchases, which starts queryPurchasesAsync and querySkuDetailsAsync. Purchases pass
 * through processPurchases and validation to handlePurchaseResult. When validPurchases is
 * non-null, handlePurchaseResult collects results as one batch for the initial load; when it is
 * null, it reports each purchase on its own, which is the mode onPurchasesUpdated selects.
 */
package com.alravik.android.subscriptions

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.alravik.android.content.gup.impl.GupStatusResponse

/**
 * Can be built only through the companion, which supplies the context, listener and SKU list
 * stored by init.
 */
class BillingService private constructor(
    private val applicationContext: Context,
    private val listener: BillingListener?,
    private val skuList: List<String>? = null
) : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val LOG_TAG = "BillingService"
        private var listener: BillingListener? = null
        private var skuList: List<String>? = null
        private lateinit var applicationContext: Context
        private var accessSkus: List<String>? = null

        /**
         * Must run before getInstance, because applicationContext is lateinit and reading it
         * earlier throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        fun init(
            context: Context,
            listener: BillingListener?,
            skuList: List<String>?,
            accessSkus: SubscriptionSet?
        ): BillingService {
            // Stores the application context rather than the caller's context, so the static field
            // does not keep an Activity alive.
            this.applicationContext = context.applicationContext
            this.listener = listener
            this.skuList = skuList
            this.accessSkus = accessSkus?.skuSet?.toList()
            return getInstance()
        }

        @JvmStatic
        fun getInstance() = BillingService(applicationContext, listener, skuList).apply {
            init()
        }
    }

    /**
     * onPurchaseValidating fires before each PURCHASED item is checked. onPurchasesInitialized
     * fires once per full query, while onPurchaseAdded or onValidationFailed fire per purchase for
     * updates. Transient failures come from ERROR setup results and failed purchase queries, and
     * permanent failures come from the other setup errors and from missing subscription support.
     */
    interface BillingListener {
        fun onPurchasesInitialized(
            validPurchases: List<Purchase>,
            purchaseStates: List<GupStatusResponse?>?
        )

        fun onPurchaseAdded(purchase: Purchase, purchaseState: GupStatusResponse?)
        fun onTransientFailure()
        fun onPermanentFailure()
        fun onUserCanceled()
        fun onValidationFailed(purchase: Purchase)
        fun onPurchaseValidating(purchase: Purchase)
    }

    /**
     * Built in instantiateAndConnectToPlayBillingService, so every other method depends on init
     * having run first.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Filled by querySkuDetailsAsync and by the uncached path of launchBillingFlow, keyed by SKU
     * string.
     */
    private val skuDetails: MutableMap<String, SkuDetails> = mutableMapOf()
    /**
     * Counts validations still outstanding in the current batch; set by queryPurchasesAsync and
     * decremented in handlePurchaseResult.
     */
    private var validityCount = 0
    /**
     * A non-null value marks batch mode, meaning results belong to the initial query rather than
     * to onPurchasesUpdated.
     */
    private var validPurchases: MutableList<Purchase>? = null
    private var purchaseStates: MutableList<GupStatusResponse?>? = null

    // If set to true, will behave as if IAB is unavailable (to check behavior in failure scenarios)
    private var simulatedIABFailure = false

    fun init() {
        instantiateAndConnectToPlayBillingService()
    }

    /**
     * Returns null until the details query has answered, or for any SKU it did not return.
     */
    fun getSkuDetails(sku: String): SkuDetails? {
        return skuDetails[sku]
    }

    private fun instantiateAndConnectToPlayBillingService() {
        playStoreBillingClient = BillingClient.newBuilder(applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        connectToPlayBillingService()
    }

    fun disconnect() {
        playStoreBillingClient.endConnection()
    }

    /**
     * Returns true only when it started a new connection, and false if the client was already
     * ready; the result arrives later in onBillingSetupFinished.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Both branches end in initializePurchases, because a successful connection result calls it
     * from onBillingSetupFinished.
     */
    fun refreshPurchases() {
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
        } else {
            initializePurchases()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                initializePurchases()
            }
            BillingClient.BillingResponseCode.ERROR -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                listener?.onTransientFailure()
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                val msg = billingResult.debugMessage
                // A second connection attempt made while one is in progress is ignored, since the
                // first attempt will still deliver its own result here.
                if (msg.contains("Client is already in the process of connecting to billing service")) {
                    // We'll get the OK from this call we already have a pending request to connect, do nothing
                } else {
                    Log.d(LOG_TAG, billingResult.debugMessage)
                    listener?.onPermanentFailure()
                }
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                listener?.onPermanentFailure()
            }
            else -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                listener?.onPermanentFailure()
            }
        }
    }

    private fun initializePurchases() {
        // Reports a permanent failure and skips both queries whenever the simulated-failure flag
        // is set or subscriptions are not supported.
        if (simulatedIABFailure || !isSubscriptionSupported()) {
            listener?.onPermanentFailure()
        } else {
            // Query all the active subscriptions from Google Play
            // and validate each subscription with GUP
            queryPurchasesAsync()

            // Get the details of the configured SKUs
            skuList?.let { skuList ->
                querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnect on the main thread.
        Handler(Looper.getMainLooper()).post { connectToPlayBillingService() }
    }

    /**
     * Worked example: two PURCHASED subscriptions set validityCount to 2. One valid and one
     * invalid result follow, each decrementing it. When it reaches 0, only the valid one is
     * acknowledged and passed with its state to onPurchasesInitialized.
     */
    private fun handlePurchaseResult(
        purchase: Purchase, valid: Boolean, subscriptionState: GupStatusResponse?
    ) {
        // Once we have processed the SUBS query, the following will be non-null
        // If this exists, we're inspecting the purchases from initializePurchases()
        // If null, onPurchasesUpdated
        val purchases = validPurchases
        val states = purchaseStates

        if (purchases != null) {
            if (valid) {
                purchases.add(purchase)
                states?.add(subscriptionState)
            }
            // Decremented for valid and invalid results alike, so the count tracks finished
            // validations, not valid ones.
            validityCount--
            if (validityCount == 0) {
                acknowledgePurchasesAsync(purchases)
                // Cleared before notifying, so any later result takes the single-purchase branch.
                validPurchases = null
                purchaseStates = null
                listener?.onPurchasesInitialized(purchases, states)
            }
        } else {
            if (valid) {
                acknowledgePurchasesAsync(listOf(purchase))
                listener?.onPurchaseAdded(purchase, subscriptionState)
            } else {
                listener?.onValidationFailed(purchase)
            }
        }
    }

    private fun queryPurchasesAsync() {
        // Reset before the query so that the results coming back land in batch mode with empty
        // collections.
        validPurchases = mutableListOf()
        purchaseStates = mutableListOf()
        Log.d(LOG_TAG, "queryPurchasesAsync called")

        playStoreBillingClient.queryPurchasesAsync(
            BillingClient.SkuType.SUBS
        ) { billingResult: BillingResult, listPurchases: MutableList<Purchase> ->
            val purchases = mutableListOf<Purchase>()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.addAll(listPurchases)
                Log.d(LOG_TAG, "queryPurchasesAsync SUBS results: ${listPurchases.size}")
                // Counts every returned purchase, including those that processPurchases does not
                // validate.
                validityCount = purchases.size
                if (purchases.isEmpty()) {
                    listener?.let {
                        // The empty case is posted to the main looper, while the non-empty case
                        // reaches the listener from the validation callbacks.
                        Handler(Looper.getMainLooper()).post {
                            it.onPurchasesInitialized(purchases, null)
                        }
                    }
                } else {
                    processPurchases(purchases)
                }
            } else {
                listener?.onTransientFailure()
            }
        }
    }

    private fun processPurchases(purchases: MutableList<Purchase>) {
        Log.d(LOG_TAG, "processPurchases called")
        Log.d(LOG_TAG, "processPurchases newBatch content $purchases")
        for (purchase in purchases) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    listener?.onPurchaseValidating(purchase)
                    // The success callback receives an object carrying a status and a response;
                    // the failure callback takes no argument.
                    Gup.validatePurchaseCoroutine(purchase,
                        {
                            // onSuccess
                            // A 500 status marks the purchase as invalid
                            val valid = it.status != 500
                            handlePurchaseResult(purchase, valid, it.response)
                        },
                        {
                            // onFailure
                            // Treat the purchase as valid, without a validated state
                            handlePurchaseResult(purchase, true, null)
                        }
                    )
                }
                Purchase.PurchaseState.PENDING -> {
                    // Pending purchases are only logged; they are neither validated nor
                    // acknowledged here, and the update is expected to arrive later through
                    // onPurchasesUpdated.
                    val skuID = purchase.skus[0]
                    Log.d(LOG_TAG, "Received a pending purchase of SKU: $skuID")
                }
                else -> {
                }
            }
        }
    }

    fun consumePurchaseAsync(purchase: Purchase) {
        consumePurchaseAsync(purchase.purchaseToken)
    }

    /**
     * The outcome is only logged, and no listener callback is made.
     */
    fun consumePurchaseAsync(purchaseToken: String) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        playStoreBillingClient.consumeAsync(consumeParams) { billingResult, _ ->
            Log.w(LOG_TAG, "consumePurchaseAsync: status=${billingResult.responseCode}")
        }
    }

    private fun acknowledgePurchasesAsync(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // Purchases that are already acknowledged are skipped; acknowledgment results are only
            // logged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(LOG_TAG, "acknowledgePurchasesAsync response is OK")
                    } else {
                        Log.d(
                            LOG_TAG,
                            "acknowledgePurchasesAsync response is " + billingResult.debugMessage
                        )
                    }
                }
            }
        }
    }

    private fun isSubscriptionSupported(): Boolean {
        val billingResult =
            playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

        var succeeded = false
        when (billingResult.responseCode) {
            // A disconnected service triggers a reconnect and returns false, so
            // initializePurchases reports a permanent failure for this attempt.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingClient.BillingResponseCode.OK -> succeeded = true
            else -> Log.w(
                LOG_TAG,
                "isSubscriptionSupported() error: ${billingResult.debugMessage}"
            )
        }
        return succeeded
    }

    private fun querySkuDetailsAsync(@BillingClient.SkuType skuType: String, skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
            .build()

        Log.d(LOG_TAG, "querySkuDetailsAsync for $skuType")
        playStoreBillingClient.querySkuDetailsAsync(
            params
        ) { billingResult, skuDetailsList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    skuDetailsList?.forEach {
                        // Later queries overwrite entries for the same SKU; on an error the
                        // existing cache is left unchanged.
                        skuDetails[it.sku] = it
                    }
                }
                else -> {
                    Log.e(LOG_TAG, billingResult.debugMessage)
                }
            }
        }
    }

    fun launchBillingFlow(
        activity: Activity,
        sku: String,
        previousPurchase: Purchase?
    ): Boolean {
        var ok = true

        // A cached SKU launches straight away, and the return value reflects that launch.
        skuDetails[sku]?.let {
            ok = launchBillingFlow(activity, it, previousPurchase)
        } ?: run {
            // An uncached SKU is queried alone as a subscription, and the flow is launched from
            // the callback once the details arrive.
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(BillingClient.SkuType.SUBS)
                .build()
            playStoreBillingClient.querySkuDetailsAsync(
                params
            ) { billingResult, skuDetailsList ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        if (skuDetailsList?.isNotEmpty() == true) {
                            // Each returned detail is cached before launching, so a later call for
                            // the same SKU takes the cached path.
                            skuDetailsList.forEach { skuDetails ->
                                this.skuDetails[skuDetails.sku] = skuDetails
                                ok = launchBillingFlow(activity, skuDetails, previousPurchase)
                            }
                        } else {
                            Log.e(LOG_TAG, "No SKU details")
                        }
                    }
                    else -> {
                        Log.e(LOG_TAG, billingResult.debugMessage)
                        ok = false
                    }
                }
            }
        }
        return ok
    }

    fun launchBillingFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        previousPurchase: Purchase?
    ): Boolean {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)

        // Subscription modification is available only for subscriptions.
        previousPurchase?.let {
            // The old purchase token ties the new subscription to the one it replaces;
            // IMMEDIATE_WITH_TIME_PRORATION switches the plan at once and credits the remaining
            // time.
            val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldSkuPurchaseToken(it.purchaseToken)
                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                .build()
            flowParams.setSubscriptionUpdateParams(subscriptionUpdateParams)
        }

        val responseCode = playStoreBillingClient.launchBillingFlow(
            activity, flowParams.build()
        ).responseCode

        // Only an OK response from starting the flow counts as success; the purchase result itself
        // arrives later in onPurchasesUpdated.
        return when (responseCode) {
            BillingClient.BillingResponseCode.OK -> true
            else -> false
        }
    }

    private fun isUpgrade(sku: String, otherSkus: Set<String>?): String? {
        if (otherSkus != null) {
            (otherSkus as MutableCollection<String>).remove(sku)
        }
        return when (otherSkus) {
            null -> null
            else -> otherSkus.firstOrNull()
        }
    }

    // Fired from Play Services. Do NOT perform here any long-term operation.
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.d(LOG_TAG, "onPurchasesUpdated")
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    // Clearing the batch state makes handlePurchaseResult report each purchase on
                    // its own, through onPurchaseAdded or onValidationFailed.
                    validPurchases = null
                    purchaseStates = null
                    processPurchases(it)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                listener?.onUserCanceled()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Only starts a reconnect; the update that failed is not retried here.
                connectToPlayBillingService()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(LOG_TAG, billingResult.debugMessage)
                // Reruns the full subscription query, which resets batch mode and reports through
                // onPurchasesInitialized.
                queryPurchasesAsync()
            }
            // Handle any other error codes.
            else -> {
                Log.i(LOG_TAG, billingResult.debugMessage)
            }
        }
    }
}

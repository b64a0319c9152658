/*
 * Builds each platform request by appending a path to userBaseUrl and passing the full URL to the
 * matching GupService call, then turns the Retrofit Response into a result. userBaseUrl must be
 * set before any call, or reading it throws UninitializedPropertyAccessException. Validation keeps
 * the status code even when the platform refuses, the user and subscription calls throw
 * HttpException when no body came back, and the event and logout calls only close whatever body
 * arrived.
 */
package com.alravik.android.alravik_user_platform

import com.alravik.android.content.gup.entities.GupUser
import com.alravik.android.content.gup.impl.GupStatusResponse
import com.alravik.android.content.gup.impl.GupValidationResult
import com.alravik.android.core_networking.ContentRetriever
import com.android.billingclient.api.Purchase
import retrofit2.HttpException

/**
 * The platform's content, read through [GupService] on the user host at [userBaseUrl]. Calls
 * throw IOException on a network failure and HttpException when the platform refuses.
 */
class GupContentKt(private val gupService: GupService) {

    lateinit var userBaseUrl: String

    suspend fun validatePurchase(purchase: Purchase, uaid: String?): GupValidationResult {
        val response = gupService.validatePurchase(
            userBaseUrl + "subscriptions/validate", uaid, purchase.originalJson, purchase.signature
        )
        // Doesn't throw on a refusal: body() is null for a non-2xx answer, so the result carries,
        // say, 400 with a null response.
        return GupValidationResult(response.code(), response.body())
    }

    /**
     * The user and the JSON it was read from.
     */
    suspend fun getUser(lsid: String?, llsid: String?, uaid: String?, siteCode: String?): Pair<GupUser, String> {
        val response = gupService.getUser(userBaseUrl + "user", uaid, lsid, llsid, siteCode)
        // Reads the body once as text so the same string can be both parsed and returned; no body,
        // as on any non-2xx answer, becomes an HttpException.
        val json = response.body()?.string() ?: throw HttpException(response)
        return ContentRetriever.kMapper.readValue(json, GupUser::class.java) to json
    }

    suspend fun updateSubscription(llsid: String, orderId: String, receipt: String, uaid: String?): GupStatusResponse {
        val response = gupService.updateSubscription(userBaseUrl + "subscriptions", llsid, orderId, receipt, uaid)
        return response.body() ?: throw HttpException(response)
    }

    suspend fun postSubscribeEvent(guid: String, deviceTargetingId: String?) {
        // Closing the body releases the connection; the answer is not read, and a refused call is
        // not reported.
        gupService.postEvent(userBaseUrl + "events/subscribe", guid, deviceTargetingId).body()?.close()
    }

    suspend fun logout(llsid: String) {
        gupService.logout(userBaseUrl + "logout", llsid).body()?.close()
    }
}

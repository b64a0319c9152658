/*
 * Declares the Retrofit calls that GupContentKt makes; each has an @Url parameter, so the Retrofit
 * base URL is never used. POST calls send form fields, and Retrofit leaves out a nullable field or
 * query value when it is null. Typed answers are parsed by the Jackson converter; ResponseBody
 * answers come back raw and must be closed by the caller.
 */
package com.alravik.android.alravik_user_platform

import com.alravik.android.content.gup.impl.GupStatusResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The Alravik User Platform's HTTP calls; each takes its full URL on the user host.
 */
interface GupService {

    /**
     * GupContentKt passes the purchase's original JSON as the receipt field, together with its
     * signature.
     */
    @FormUrlEncoded
    @POST
    suspend fun validatePurchase(
        @Url url: String,
        @Field("uaid") uaid: String?,
        @Field("receipt") receipt: String,
        @Field("signature") signature: String
    ): Response<GupStatusResponse>

    /**
     * Returns the raw body so that GupContentKt can keep the JSON text next to the parsed user.
     */
    @GET
    suspend fun getUser(
        @Url url: String,
        @Query("uaid") uaid: String?,
        @Query("lsid") lsid: String?,
        @Query("llsid") llsid: String?,
        @Query("site") siteCode: String?
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST
    suspend fun updateSubscription(
        @Url url: String,
        @Field("llsid") llsid: String,
        @Field("orderId") orderId: String,
        @Field("receipt") receipt: String,
        @Field("uaid") uaid: String?
    ): Response<GupStatusResponse>

    @FormUrlEncoded
    @POST
    suspend fun postEvent(
        @Url url: String,
        @Field("guid") guid: String,
        @Field("deviceTargetingId") deviceTargetingId: String?
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST
    suspend fun logout(@Url url: String, @Field("llsid") llsid: String): Response<ResponseBody>
}

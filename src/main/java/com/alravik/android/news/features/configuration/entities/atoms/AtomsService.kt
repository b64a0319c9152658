/*
 * Fetches the atoms config from a full URL, parsed by Retrofit's converter.
 */
package com.alravik.android.news.features.configuration.entities.atoms

import retrofit2.http.GET
import retrofit2.http.Url

interface AtomsService {

    @GET
    suspend fun atomsRequest(@Url url: String): AtomsConfiguration
}

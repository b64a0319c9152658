package com.alravik.android.core_networking

import android.content.Context
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import java.io.File

/**
 * Callback for content fetched in the background.
 */
fun interface ContentRetrievalListener<T> {
    fun onResponse(response: T)
}

/**
 * The app's HTTP client, Retrofit instances and JSON mapper, and the cached config files.
 */
object ContentRetriever {

    val kMapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Only what can be read back is written: a getter without a setter (or constructor
        // parameter), such as AtomsConfiguration's internal mutex, is left out.
        .configure(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS, true)

    var okHttpClient: OkHttpClient? = OkHttpClient()

    // Every service call names its full URL (@Url), so the base URL is never requested.
    private const val BASE_URL = "https://localhost/"

    fun getRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient ?: OkHttpClient())
        .addConverterFactory(JacksonConverterFactory.create(kMapper))
        .build()

    val atomsRetrofit: Retrofit by lazy { getRetrofit() }

    /**
     * Null when the file is missing or can't be read as [T].
     */
    inline fun <reified T> readConfig(file: File): T? =
        runCatching { kMapper.readValue(file, T::class.java) }.getOrNull()

    fun writeConfig(context: Context, fileName: String, value: Any) {
        kMapper.writeValue(File(context.filesDir, fileName), value)
    }
}

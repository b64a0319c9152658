/*
 * Loads the atoms module configuration into shared state and derives purchasable SKU lists from
 * it. loadAtomsConfig fetches the remote config in the background and, on success, stores the
 * modules and writes them to a local file. On failure it falls back to loadAtomsConfigBackup,
 * which reads that cached file first and then the bundled raw resource. getAtomsConfig
 * synchronously runs the same fallback when no remote config has arrived. Each load ends in
 * initSkus, which rebuilds accessSkus and featureSkus from the current modules.
 */
package com.alravik.android.news.features.configuration.entities.atoms

import android.content.Context
import android.util.Log
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.alravik.android.configuration.entities.IabSku
import com.alravik.android.configuration.impl.AtomsModule
import com.alravik.android.configuration.impl.IabSkuImpl
import com.alravik.android.core_networking.ContentRetrievalListener
import com.alravik.android.core_networking.ContentRetriever
import com.alravik.android.news.R
import com.alravik.android.news.features.base.utils.UrlProducer
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton wrapper around the data read from the atoms config.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
object AtomsConfiguration {

    /**
     * Serializes the remote-success update with getAtomsConfig's fallback load, so one does not
     * interleave with the other.
     */
    internal val mutex = Mutex()

    /**
     * The same name is the relative path under filesDir when reading and the name passed to
     * writeConfig when caching.
     */
    const val fileName = "/atoms_config.js"

    var modules: Map<String, AtomsModule> = mapOf()

    var accessSkus = listOf<IabSku>()

    var featureSkus = mapOf<String, List<IabSku>>()

    @get:JsonIgnore
    var remoteConfigLoaded :Boolean = false

    @JvmOverloads
    fun loadAtomsConfig(context: Context, listener: ContentRetrievalListener<Map<String, AtomsModule>>? = null, responseDispatcher: CoroutineDispatcher = Dispatchers.Main) {
        val atomService = ContentRetriever.atomsRetrofit.create(AtomsService::class.java)
        val url = UrlProducer.produceAtomsConfigUrl(context)
        GlobalScope.launch {
            val result = runCatching {
                makeAtomsRequest(atomService, url)
            }
            result.onSuccess {
                mutex.withLock {
                    modules = it.modules
                    remoteConfigLoaded = true
                    ContentRetriever.writeConfig(context, fileName, it)
                    Log.d("loadAtomsConfig success", it.modules.toString())
                    initSkus()
                }
                listener?.let {
                    withContext(responseDispatcher) {
                        it.onResponse(modules)
                    }
                }
            }
            result.onFailure {
                Log.d("loadAtomsConfig fail", it.message ?: "Network fail")
                loadAtomsConfigBackup(context)
                listener?.let {
                    withContext(responseDispatcher) {
                        it.onResponse(modules)
                    }
                }
            }
        }
    }

    fun getAtomsConfig(context: Context): Map<String, AtomsModule> {
        // Checks once without the lock and again inside it, so callers that are already loaded
        // skip blocking and queued callers skip a repeated backup load.
        if (!remoteConfigLoaded || modules.isEmpty()) {
            // Blocks the calling thread until the lock is acquired and the backup read finishes.
            runBlocking {
                mutex.withLock {
                    Log.d("getAtomsConfig", "remoteConfigLoaded: $remoteConfigLoaded")
                    if (!remoteConfigLoaded || modules.isEmpty()) {
                        loadAtomsConfigBackup(context)
                    }
                }
            }
        }
        return modules
    }

    /**
     * Runs the service call on the IO dispatcher; any exception propagates to the runCatching in
     * loadAtomsConfig.
     */
    internal suspend fun makeAtomsRequest(atomService: AtomsService, url: String): AtomsConfiguration =  withContext(Dispatchers.IO) {
        atomService.atomsRequest(url)
    }

    internal suspend fun loadAtomsConfigBackup(context: Context) {
        val atomsFile = File(context.filesDir, fileName)
        // Opened before the cache check, so the early-return path must close it itself.
        val rawFile = context.resources.openRawResource(R.raw.atoms_config)
        val cached = ContentRetriever.readConfig<AtomsConfiguration>(atomsFile)

        // A previously cached remote config takes precedence over the bundled resource.
        if (cached?.modules != null) {
            modules = cached.modules
            initSkus()
            rawFile.close()
            return
        }

        val response =  withContext(Dispatchers.IO) { runCatching {
            ContentRetriever.kMapper.readValue(rawFile, AtomsConfiguration::class.java)
        } }

        response.onFailure {
            Log.d("atoms readConfig", it.message ?: "Raw readConfig fail")
        }

        // If parsing fails, modules and SKUs keep their previous values.
        response.getOrNull()?.let {
            modules = it.modules
            initSkus()
        }
    }

    internal fun initSkus() {
        accessSkus = populateSkus(false)
        // The "puzzle" entry is always an empty list.
        featureSkus = mapOf("ad_free" to populateSkus(true), "puzzle" to listOf())
    }

    private fun populateSkus(onlyAdFree: Boolean): List<IabSku> {
        val enabledModules = modules.values.mapNotNull {
            // digitalAccess is nullable, and only an explicit true passes.
            if (it.digitalAccess == true && it.enabled) it else null
        }.toMutableList()
        if (onlyAdFree) {
            enabledModules.retainAll { it.adFree == true }
        }
        val skuDefs = enabledModules.map{
            it.expressions.values
        }.flatten().map { it.sku }
        // Duplicate SKU strings collapse to one entry. For example, two expressions both with sku
        // "x" yield a single IabSkuImpl.
        return skuDefs.toSet().map {
            IabSkuImpl().apply {
                purchaseable = true
                sku = it
            }
        }
    }
}

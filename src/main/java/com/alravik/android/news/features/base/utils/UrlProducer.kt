package com.alravik.android.news.features.base.utils

import android.content.Context
import com.alravik.android.news.R

/**
 * The URLs the app fetches, read from its settings.
 */
object UrlProducer {

    fun produceAtomsConfigUrl(context: Context): String = context.getString(R.string.atoms_config_url)
}

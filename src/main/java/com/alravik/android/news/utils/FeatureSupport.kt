package com.alravik.android.news.utils

/**
 * What this device and user support ("notAdFree", "Device capable of subscribing to Ad-Free"),
 * kept for the app's lifetime.
 */
val featureSupport = mutableSetOf<String>()

fun addFeatureSupport(feature: String) {
    featureSupport.add(feature)
}

fun removeFeatureSupport(feature: String) {
    featureSupport.remove(feature)
}

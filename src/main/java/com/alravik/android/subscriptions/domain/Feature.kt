/*
 * Defines subscription features with string ids and finds a feature by its id.
 */
package com.alravik.android.subscriptions.domain

enum class Feature(val id: String) {
    Puzzle("puzzle"),
    AdFree("ad_free");

    companion object {
        @JvmStatic
        fun byName(name: String): Feature?{
            for (feature in values()) {
                if(feature.id == name) {
                    return feature
                }
            }
            return null

        }
    }
}

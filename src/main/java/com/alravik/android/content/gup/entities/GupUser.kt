package com.alravik.android.content.gup.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A user of the Alravik User Platform, as its user endpoint answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GupUser(
    val guid: String? = null,
    val anonymousId: String? = null,
    val userLicenseType: String? = null,
    val pianoToken: String? = null,
    val marketAccess: Boolean = false
) {
    fun hasMarketAccess(): Boolean = marketAccess
}

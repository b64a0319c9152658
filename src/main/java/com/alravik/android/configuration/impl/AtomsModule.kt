package com.alravik.android.configuration.impl

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A module of the atoms config: digital-access modules offer SKUs through their expressions; the
 * "abandon-dialog" module holds the cart-abandonment dialog's text and cadence.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AtomsModule(
    val enabled: Boolean = false,
    val digitalAccess: Boolean? = null,
    val adFree: Boolean? = null,
    val expressions: Map<String, AtomsExpression> = emptyMap(),
    val cadenceDay: Int? = null
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class AtomsExpression(
    val sku: String = "",
    val header: String? = null,
    val body: String? = null,
    val positiveButton: String? = null,
    val negativeButton: String? = null
)

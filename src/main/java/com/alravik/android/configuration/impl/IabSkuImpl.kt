package com.alravik.android.configuration.impl

import com.alravik.android.configuration.entities.IabSku

enum class IabCategory { GENERAL, RETARGET }

/**
 * An SKU made from the atoms config's expressions: general unless said otherwise.
 */
class IabSkuImpl : IabSku {
    override var sku: String = ""
    override var category: IabCategory = IabCategory.GENERAL
    override var purchaseable: Boolean = false
}

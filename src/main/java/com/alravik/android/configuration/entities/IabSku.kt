package com.alravik.android.configuration.entities

import com.alravik.android.configuration.impl.IabCategory
import com.alravik.android.configuration.impl.IabSkuImpl
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * A store SKU offered by the atoms config.
 */
@JsonDeserialize(`as` = IabSkuImpl::class)
interface IabSku {
    var sku: String
    var category: IabCategory
    var purchaseable: Boolean
}

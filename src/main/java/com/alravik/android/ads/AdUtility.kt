package com.alravik.android.ads

import android.content.Context

object AdUtility {

    private const val DEVICE_TARGETING_ID = "device_targeting_id"

    /**
     * The device's ad targeting id as last stored, null when none was.
     */
    fun getStoredDeviceTargetingId(context: Context): String? =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(DEVICE_TARGETING_ID, null)
}

package com.alravik.android.subscriptions

/**
 * A user's license as the platform names it ([value]) and as ad targeting names it ([dfp]).
 */
enum class LicenseType(val value: String, val dfp: String) {
    NONE("none", "none"),
    MOBILE_SUBSCRIBER("mobile_subscriber", "mobile");

    companion object {
        /**
         * An unknown value is NONE.
         */
        @JvmStatic
        fun getLicenseType(value: String): LicenseType = values().firstOrNull { it.value == value } ?: NONE
    }
}

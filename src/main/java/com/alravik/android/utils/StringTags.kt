/*
 * Shared string key, passed as WorkManager input data by the worker tests.
 */
package com.alravik.android.utils

object StringTags {
    const val ALERT_ID = "ALERT_ID"
}

/*
 * Gives each call the next id from one process-wide counter, starting at 1.
 */
package com.alravik.android.news.staticvalues

import java.util.concurrent.atomic.AtomicInteger

private val notificationId = AtomicInteger()

fun nextNotificationId(): Int = notificationId.incrementAndGet()

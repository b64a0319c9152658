/*
 * Posts a local reminder notification from a WorkManager job when the alert named by the ALERT_ID
 * input is enabled in preferences and today's weekday appears in that alert's configured weekdays.
 * The alert tag comes from the app configuration, and its local behavior supplies the title, body
 * and deep-link URL.
 */
package com.alravik.android.news.features.base.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alravik.android.news.R
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.deeplinks.ActivityDeepLink
import com.alravik.android.news.features.local_storage.PreferencesManager
import com.alravik.android.news.staticvalues.nextNotificationId
import com.alravik.android.utils.StringTags
import java.util.Calendar
import java.util.Locale

class LocalNotificationWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
	override fun doWork(): Result {
		val alertId = inputData.getString(StringTags.ALERT_ID)
		val alertTag = ApplicationConfiguration.getAppConfig().alertTags[alertId]
		val currentWeekDayName = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
		// The weekday check turns the whole weekdays value into text and searches it for the
		// lower-cased local day name, such as "monday".
		if (PreferencesManager.getAlertPref(context, alertTag?.prefKey)
			&& alertTag?.localBehavior?.weekdays.toString().contains(currentWeekDayName.toLowerCase())) {
			// Notification data
			val name: CharSequence = "eNewspaper"
			val description = "Get caught up on today's top stories in your eNewspaper"
			val importance = NotificationManager.IMPORTANCE_DEFAULT

			// Create the channel
			val channel = NotificationChannel("eNewspaper", name, importance)
			channel.description = description
			val notificationManager: NotificationManager =
			context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

			// Intent for ActivityDeepLink, opened when the user taps the notification
			val deepLinkIntent = Intent(context, ActivityDeepLink::class.java)
			deepLinkIntent.data = Uri.parse(alertTag?.localBehavior?.url)
			// The parent stack means Back from ActivityDeepLink goes to its parent activities;
			// with request code 0 and FLAG_UPDATE_CURRENT, later runs update this same pending
			// intent with the new URL.
			val deepLinkPendingIntent: PendingIntent = TaskStackBuilder.create(context).run {
				addNextIntentWithParentStack(deepLinkIntent)
				getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
			}
			// Configure the notification
			val notification: Notification = Notification.Builder(context, "eNewspaper")
				.setContentTitle(alertTag?.localBehavior?.title)
				.setContentText(alertTag?.localBehavior?.body)
				.setContentIntent(deepLinkPendingIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setChannelId("eNewspaper")
				.build()

			// The channel must exist before notify; creating an existing channel ID again is
			// allowed.
			notificationManager.createNotificationChannel(channel)
			with(notification) {
				// Auto-cancel removes the notification once tapped.
				flags = flags or Notification.FLAG_AUTO_CANCEL
			}
			// A fresh ID keeps earlier notifications from being replaced.
			notificationManager.notify(null, nextNotificationId(), notification)
			return Result.success()
		}
		// Failure ends this work without a retry.
		return Result.failure()
	}
}

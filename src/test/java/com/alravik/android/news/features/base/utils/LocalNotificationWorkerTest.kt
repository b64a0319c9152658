/*
 * Runs LocalNotificationWorker directly for the enewspaper alert and checks both outcomes. With
 * the alert preference on and a US default locale, the worker succeeds and posts one notification
 * whose tap opens ActivityDeepLink with the eNewspaper link. With the preference off, or a locale
 * whose day names are not English, it reports failure. A plain Application keeps the app's own
 * start out of the way, so setUp does the config read the worker relies on.
 */
package com.alravik.android.news.features.base.utils

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.*
import androidx.work.ListenableWorker.Result
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.alravik.android.news.features.configuration.ApplicationConfiguration
import com.alravik.android.news.features.deeplinks.ActivityDeepLink
import com.alravik.android.utils.StringTags
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalNotificationWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // With a plain Application nothing at start reads the app config, so the test reads it
        // before any worker runs.
        ApplicationConfiguration.getAppConfig(context)
        // English weekday names only match under this locale; the failure test switches it and
        // puts it back.
        Locale.setDefault(Locale.US)
    }

    // With the parameters WorkManager would hand it, without its database.
    private fun run(): Result {
        // A same-thread executor keeps any task handed to the worker on the test thread.
        val executor = Executor { it.run() }
        // The input data holds only the alert id; the two trailing lambdas are progress and
        // foreground updaters returning futures that are never completed.
        return LocalNotificationWorker(context, WorkerParameters(UUID.randomUUID(),
            Data.Builder().putString(StringTags.ALERT_ID, "enewspaper").build(), emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })).doWork()
    }

    /**
     * The key is alert_ followed by the alert id; commit writes at once, before run is called.
     */
    private fun setAlert(on: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alert_enewspaper", on).commit()

    @Test
    fun alertOnTodayPostsNotificationOpeningTheDeepLink() {
        setAlert(true)
        assertEquals(Result.success(), run())
        // single fails unless exactly one notification was posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Today's eNewspaper", shadowOf(notification).contentTitle)
        // The content intent is a PendingIntent; its shadow's last saved intent is the one a tap
        // would send.
        val intent = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(ActivityDeepLink::class.java.name, intent.component?.className)
        assertEquals("https://www.alravik.test/enewspaper", intent.dataString)
    }

    @Test
    fun alertOffOrWeekdayNotListedFails() {
        setAlert(false)
        // With the alert turned off the run fails whatever the day.
        assertEquals(Result.failure(), run())
        setAlert(true)
        // The weekdays are written in English: a French day name is not among them.
        Locale.setDefault(Locale.FRANCE)
        assertEquals(Result.failure(), run())
        // Put back so later code in the same JVM does not keep the French default.
        Locale.setDefault(Locale.US)
    }
}

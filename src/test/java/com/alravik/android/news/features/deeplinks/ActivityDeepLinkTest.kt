/*
 * Opens ActivityDeepLink with VIEW intents under the app's start. After a login launch, a login
 * callback link stores its long-lived session key; the callback and the app's own-scheme links
 * then finish without starting anything. A web article link finishes and starts an activity
 * viewing the same URL.
 */
package com.alravik.android.news.features.deeplinks

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.news.AppStartRun
import com.alravik.android.subscriptions.SubscriptionManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityDeepLinkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun open(link: String) = Robolectric.buildActivity(ActivityDeepLink::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()

    @Test
    fun loginCallbackGoesToTheLibraryOtherLinksAreViewed() {
        AppStartRun.await()
        // The login launch comes before the callback; the activity it started is popped so later
        // checks see only what each deep link starts.
        SubscriptionManager.launchLogin(app)
        shadowOf(app).nextStartedActivity

        val callback = open("alravik-news://gup?lsid=L1&llsid=LL1")
        assertTrue(callback.isFinishing)
        assertNull(shadowOf(callback).nextStartedActivity)
        // The llsid query value is kept as the long-lived session key.
        assertEquals("LL1", SubscriptionManager.getLongLivedSessionKey(app))

        // After the login, the same callback link and a sections link both close without starting
        // an activity.
        for (ownLink in listOf("alravik-news://sections/tides", "alravik-news://gup?lsid=L1&llsid=LL1")) {
            val own = open(ownLink)
            assertTrue(own.isFinishing)
            assertNull(shadowOf(own).nextStartedActivity)
        }

        val article = open("https://www.alravik.test/news/1")
        assertTrue(article.isFinishing)
        assertEquals("https://www.alravik.test/news/1", shadowOf(article).nextStartedActivity.dataString)
    }
}

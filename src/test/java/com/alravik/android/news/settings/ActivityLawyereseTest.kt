/*
 * Builds ActivityLawyerese through Robolectric with an intent that carries a page URL and a title
 * under WebViewActivity's extra keys. It then checks that the action bar shows that title and that
 * the WebView loaded that URL.
 */
package com.alravik.android.news.settings

import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.alravik.android.news.features.subscription_selection.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityLawyereseTest {

    @Test
    fun showsTheTitleAndLoadsTheUrl() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ActivityLawyerese::class.java)
            .putExtra(WebViewActivity.DEFAULT_URL, "https://www.alravik.test/terms")
            .putExtra(WebViewActivity.PAGE_TITLE, "Terms and Conditions")
        // setup() takes the activity through create, start and resume, so the title and the
        // WebView exist before the asserts run.
        val activity = Robolectric.buildActivity(ActivityLawyerese::class.java, intent).setup().get()

        assertEquals("Terms and Conditions", activity.supportActionBar?.title)
        // The WebView must be the first child of the content frame, or the cast fails.
        // Robolectric's shadow records the last URL given to loadUrl.
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://www.alravik.test/terms", shadowOf(webView).lastLoadedUrl)
    }
}

package com.alravik.android.news.features.subscription_selection

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the web page named by the DEFAULT_URL extra, under the PAGE_TITLE extra as its title.
 */
open class WebViewActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_URL = "DEFAULT_URL"
        const val PAGE_TITLE = "PAGE_TITLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(PAGE_TITLE)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra(DEFAULT_URL)?.let { webView.loadUrl(it) }
    }
}

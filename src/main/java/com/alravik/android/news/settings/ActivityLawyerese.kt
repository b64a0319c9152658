package com.alravik.android.news.settings

import com.alravik.android.news.features.subscription_selection.WebViewActivity

/**
 * The legal pages (terms, privacy) that the subscription screen links to.
 */
class ActivityLawyerese : WebViewActivity()

package com.alravik.android.news.features.settings.test_options

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alravik.android.news.R

/**
 * The Your Sections QA screen of the test options.
 */
@Composable
fun YourSectionsQa() {
    Text(text = stringResource(R.string.your_sections_qa_heading))
}

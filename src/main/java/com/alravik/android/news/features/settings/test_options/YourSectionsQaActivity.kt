/*
 * Shows the YourSectionsQa composable as the whole screen of an activity that keeps no state of
 * its own.
 */
package com.alravik.android.news.features.settings.test_options

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

class YourSectionsQaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate so the activity is set up before Compose attaches its content
        // view.
        setContent {
            YourSectionsQa()
        }
    }
}

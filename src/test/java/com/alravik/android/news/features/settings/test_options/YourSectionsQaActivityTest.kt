/*
 * Starts the QA activity and reads its Compose semantics tree to check that the only text among
 * the root's children is the screen heading.
 */
package com.alravik.android.news.features.settings.test_options

import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YourSectionsQaActivityTest {

    @Test
    fun showsItsHeading() {
        val activity = Robolectric.buildActivity(YourSectionsQaActivity::class.java).setup().get()

        // The content view's first child is the ComposeView; its own first child implements
        // ViewRootForTest and owns the semantics.
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val root = (composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        // Nodes without a Text property give an empty list, so texts holds every text of the
        // root's direct children.
        val texts = root.children.flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        assertEquals(listOf("Your Sections QA"), texts.map { it.text })
    }
}

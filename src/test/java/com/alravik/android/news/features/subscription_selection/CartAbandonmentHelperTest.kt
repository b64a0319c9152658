/*
 * Shows the cart abandonment dialog twice from an abandon-dialog module set directly, pressing
 * positive and then negative, and checks that only positive reaches the handler and which
 * analytics events each showing and button log. It then checks where the cadence comes from: a
 * module without cadenceDay gives the resource's 7, one with cadenceDay 3 gives 3. The analytics
 * list is shared and never cleared, so events are read from the count taken before the first
 * showing.
 */
package com.alravik.android.news.features.subscription_selection

import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alravik.android.configuration.impl.AtomsExpression
import com.alravik.android.configuration.impl.AtomsModule
import com.alravik.android.news.features.configuration.entities.atoms.AtomsConfiguration
import com.alravik.android.news.features.base.analytics.ShadowFirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

// A plain Application: the app's start would load its own atoms config and subscriptions set-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CartAbandonmentHelperTest {

    @Test
    fun dialogButtonsCallTheHandlerOrJustDismiss() {
        val expression = AtomsExpression(header = "Before you go", body = "Stay", positiveButton = "Subscribe", negativeButton = "No thanks")
        // The module sets no cadenceDay, which the cadence check at the end relies on.
        AtomsConfiguration.modules = mapOf("abandon-dialog" to AtomsModule(true, expressions = mapOf("default" to expression)))
        // Marked as remotely loaded so the helper reads these modules and not the backup.
        AtomsConfiguration.remoteConfigLoaded = true
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var subscribed = 0
        val handler = object : CartAbandonmentHelper.CartAbandonmentHandler {
            override fun onSubscribeFromAbandonment() { subscribed++ }
        }
        val start = ShadowFirebaseAnalytics.events.size

        // Positive first, then negative, each on a freshly shown dialog.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            CartAbandonmentHelper.showAbandonDialog(activity, handler)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(button).performClick()
            // Idling runs anything the click posted to the main looper before the dialog is
            // checked.
            ShadowLooper.idleMainLooper()
            assertFalse(dialog.isShowing)
        }
        // Only the positive button called the handler.
        assertEquals(1, subscribed)
        // Events with an event_name parameter are read by it, others by their Firebase name, so
        // both kinds compare in one list.
        val names = ShadowFirebaseAnalytics.events.drop(start).map { it.second.getString("event_name") ?: it.first }
        // Each showing logs display and view_promotion; the button then logs start or nothanks.
        assertEquals(listOf("abandonmessage|display", "view_promotion", "abandonmessage|start",
            "abandonmessage|display", "view_promotion", "abandonmessage|nothanks"), names)

        // The cadence is the module's, else the resource's.
        assertEquals(7, CartAbandonmentHelper.getCadence(activity))
        // cadenceDay on abandon-dialog wins over the resource; the module under x leaves the
        // result unchanged.
        AtomsConfiguration.modules = mapOf("abandon-dialog" to AtomsModule(true, cadenceDay = 3), "x" to AtomsModule())
        assertEquals(3, CartAbandonmentHelper.getCadence(activity))
    }
}

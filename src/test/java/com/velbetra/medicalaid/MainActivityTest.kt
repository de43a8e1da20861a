/*
 * Checks that launching MainActivity puts the native bridge's channel handlers on its engine and
 * that destroying the activity removes them again.
 */
package com.velbetra.medicalaid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersNativeBridgeAndDestroyDetachesIt() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("data", "x")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()

        // One data intent at launch gives exactly one call toward Dart on input_data.
        assertEquals(1, activity.inputDataSent().size)
        assertEquals(true, activity.callFromDart("provider_bridge", "saveUserForProvider").value)
        for (channel in listOf("apps_communication", "legacy_migration", "cross_app_user", "provider_bridge")) {
            // Each of the four channels has a handler, and each answers notImplemented for a
            // method it doesn't know.
            assertTrue(channel, activity.callFromDart(channel, "unknownMethod").notImplemented)
        }

        // Destroy detaches the plugin from the engine, so the channel has no handler left and the
        // call answers notImplemented.
        controller.destroy()
        assertTrue(activity.callFromDart("provider_bridge", "saveUserForProvider").notImplemented)
    }
}

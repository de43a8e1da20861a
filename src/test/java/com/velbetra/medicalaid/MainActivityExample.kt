/*
 * Walks one launch of MainActivity under Robolectric and prints each result instead of asserting.
 * It prints the input data sent to Dart, the answers of four channel methods, and the activity
 * that runPddExamApp started.
 */
package com.velbetra.medicalaid

import com.velbetra.native_bridge.app
import com.velbetra.native_bridge.exportedUser
import com.velbetra.native_bridge.installExamApp
import com.velbetra.native_bridge.signThisApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: Android launches MainActivity, then this plays the Dart side of its channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityExample {
    @Test
    fun start() {
        // The host's part: this app signed, and the exam app installed with a launcher activity.
        signThisApp()
        installExamApp()

        // The data extra is padded and mixed-case; the plugin tests expect such data to reach Dart
        // trimmed and lower-cased.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("data", " Bleeding ").putExtra("locale", "uk")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        println("inputData to Dart: ${activity.inputDataSent()}")
        // This comes before getUserFromOtherApps, which can then find this user through this app's
        // own provider, since signThisApp gave the app a signer.
        println("saveUserForProvider: ${activity.callFromDart("provider_bridge", "saveUserForProvider", exportedUser)}")
        println("getUserFromOtherApps: ${activity.callFromDart("cross_app_user", "getUserFromOtherApps")}")
        println("getLegacyUserData: ${activity.callFromDart("legacy_migration", "getLegacyUserData")}")
        val examArguments = mapOf("action" to "exam", "sectionId" to 3, "locale" to "uk")
        println("runPddExamApp: ${activity.callFromDart("apps_communication", "runPddExamApp", examArguments)}")
        // Pops the oldest activity started by this activity, which should be the exam app's
        // launcher.
        println("started: ${shadowOf(activity).nextStartedActivity}")
    }
}

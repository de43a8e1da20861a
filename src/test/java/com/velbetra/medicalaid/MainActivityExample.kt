package com.velbetra.medicalaid

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: Android launches MainActivity, then this plays the Dart side of its channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        // The host's part: this app signed, and the exam app installed with a launcher activity.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a"))
        val exam = ComponentName("com.velbetra.pddexamua", "com.velbetra.pddexamua.MainActivity")
        packages.addActivityIfNotPresent(exam)
        packages.addIntentFilterForActivity(exam, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("data", " Bleeding ").putExtra("locale", "uk")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        println("inputData to Dart: ${activity.inputDataSent()}")
        val user = mapOf("userId" to 7, "email" to "medic@example.com", "password" to "secret",
            "deviceId" to "device-1", "isFromSocial" to false)
        println("saveUserForProvider: ${activity.callFromDart("provider_bridge", "saveUserForProvider", user)}")
        println("getUserFromOtherApps: ${activity.callFromDart("cross_app_user", "getUserFromOtherApps")}")
        println("getLegacyUserData: ${activity.callFromDart("legacy_migration", "getLegacyUserData")}")
        val examArguments = mapOf("action" to "exam", "sectionId" to 3, "locale" to "uk")
        println("runPddExamApp: ${activity.callFromDart("apps_communication", "runPddExamApp", examArguments)}")
        println("started: ${shadowOf(activity).nextStartedActivity}")
    }
}

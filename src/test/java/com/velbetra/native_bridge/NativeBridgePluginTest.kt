/*
 * Drives the native bridge through MainActivity's channels as Dart would and checks what reaches
 * Android: activities started, encrypted prefs written and read, sibling providers queried,
 * intents forwarded to Dart and the display mode picked. TestApps helpers change the package
 * manager and prefs before launch(), so the plugin sees them from its first call.
 */
package com.velbetra.native_bridge

import android.content.Intent
import android.os.Bundle
import android.view.Display
import com.velbetra.medicalaid.MainActivity
import com.velbetra.medicalaid.callFromDart
import com.velbetra.medicalaid.inputDataSent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class NativeBridgePluginTest {
    /**
     * setup() takes the activity to resumed, so the plugin is attached to the engine and the
     * activity before any call.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun runPddExamAppOpensTheExamAppWithItsExtras() {
        installExamApp()
        val activity = launch().get()
        val arguments = mapOf("action" to "exam", "sectionId" to 3, "locale" to "en")

        // The call answers true and opens the exam package. Its extras carry the three arguments
        // unchanged, and FLAG_ACTIVITY_CLEAR_TOP is set.
        assertEquals(true, activity.callFromDart("apps_communication", "runPddExamApp", arguments).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.velbetra.pddexamua", started.component!!.packageName)
        assertEquals(listOf("exam", 3, "en"), listOf("action", "sectionId", "locale").map { started.extras!!.get(it) })
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun runPddExamAppDefaultsMissingArgumentsAndAnswersFalseWithoutTheApp() {
        val activity = launch().get()
        // Without the exam app installed the same call answers false.
        assertEquals(false, activity.callFromDart("apps_communication", "runPddExamApp").value)

        installExamApp()
        assertEquals(true, activity.callFromDart("apps_communication", "runPddExamApp").value)
        val started = shadowOf(activity).nextStartedActivity
        // With no arguments given, action defaults to "", sectionId to 0 and locale to uk.
        assertEquals(listOf("", 0, "uk"), listOf("action", "sectionId", "locale").map { started.extras!!.get(it) })
    }

    @Test
    fun getLegacyUserDataReadsTheLegacyUser() {
        // The legacy file holds a string and a string set; the answer gives the set back as a
        // list.
        securePrefs("com.velbetra.pddua.data.UserDataProvider").edit()
            .putString("email", "old@example.com").putStringSet("tags", setOf("pro")).commit()

        val answer = launch().get().callFromDart("legacy_migration", "getLegacyUserData").value
        assertEquals(mapOf("email" to "old@example.com", "tags" to listOf("pro")), answer)
    }

    @Test
    fun getLegacyUserDataFallsThroughToTheManifestPrefsBeforeTheFallback() {
        // The fallback file and the manifest-named file both hold an email, so the answer shows
        // which one was read.
        securePrefs("com.velbetra.pddua.data.UserDataProvider").edit().putString("email", "fallback").commit()
        securePrefs("manifest_prefs").edit().putString("email", "manifest").commit()
        // The app's native_bridge_legacy_prefs meta-data names manifest_prefs.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("native_bridge_legacy_prefs", "manifest_prefs") }

        val activity = launch().get()
        // A fileName with slashes and one naming an empty file both end on manifest_prefs and
        // never reach the fallback.
        for (fileName in listOf("not/a/name", "missing_prefs")) {
            val answer = activity.callFromDart("legacy_migration", "getLegacyUserData", mapOf("fileName" to fileName))
            assertEquals(mapOf("email" to "manifest"), answer.value)
        }
    }

    @Test
    fun saveUserForProviderStoresTheUserInExportUser() {
        val activity = launch().get()
        assertEquals(true, activity.callFromDart("provider_bridge", "saveUserForProvider", exportedUser).value)
        // The map is stored as given, except that Boolean true becomes isFromSocial 1.
        assertEquals(exportedUser + ("isFromSocial" to 1), securePrefs("EXPORT_USER").all)

        // The string "true" is not a Boolean, so isFromSocial is stored as 0.
        activity.callFromDart("provider_bridge", "saveUserForProvider", exportedUser + ("isFromSocial" to "true"))
        assertEquals(0, securePrefs("EXPORT_USER").getInt("isFromSocial", -1))
    }

    @Test
    fun getUserFromOtherAppsFindsTheUserThisAppExported() {
        // signThisApp gives this app the signer 0a to match against.
        signThisApp()
        val activity = launch().get()
        activity.callFromDart("provider_bridge", "saveUserForProvider", exportedUser)

        // The answer is the exported user with userId renamed to id and the URI of the provider it
        // came from added.
        assertEquals(exportedUser - "userId" + mapOf("id" to 7, "provider" to "content://medicalaid.provider.example"),
            activity.callFromDart("cross_app_user", "getUserFromOtherApps").value)
    }

    @Test
    fun getUserFromOtherAppsTakesTheFirstOfHighestPriorityAmongThisSigner() {
        // other.provider is complete, but its package is signed 0b, unlike this app's 0a.
        // device.provider has only a device id, and empty.provider has a blank password.
        installApp("com.example.other", "0b")
        installSiblingProvider("other.provider", "com.example.other", "a@b.c", "pw", "device")
        installSiblingProvider("device.provider", app.packageName, null, null, "device")
        installSiblingProvider("first.provider", app.packageName, "a@b.c", "pw", null)
        installSiblingProvider("second.provider", app.packageName, "d@e.f", "pw", " ")
        installSiblingProvider("empty.provider", app.packageName, "a@b.c", " ", null)
        signThisApp()
        val activity = launch().get()
        // Passes the authorities as content URIs in the providers argument and returns the answer
        // map, or null.
        fun best(vararg authorities: String) = activity.callFromDart("cross_app_user", "getUserFromOtherApps",
            mapOf("providers" to authorities.map { "content://$it" })).value as Map<*, *>?

        assertEquals("content://first.provider",
            best("other.provider", "device.provider", "first.provider", "second.provider")!!["provider"])
        // Only the foreign provider and the blank-password one are offered, so nothing qualifies
        // and the answer is null.
        assertNull(best("other.provider", "empty.provider"))
    }

    @Test
    fun inputDataSendsEachDataIntentToDartOnce() {
        // Extras are trimmed and lower-cased, except type, which keeps its case. A new intent with
        // data is sent with its missing extras as null. One without data is not sent at all, so
        // two calls reach Dart.
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("data", " First AID ")
            .putExtra("term", " Burns ").putExtra("locale", "uk").putExtra("type", "Topic"))
        controller.newIntent(Intent().putExtra("data", "CPR"))
        controller.newIntent(Intent().putExtra("term", "no data"))

        assertEquals(listOf(mapOf("data" to "first aid", "locale" to "uk", "term" to "burns", "type" to "Topic"),
            mapOf("data" to "cpr", "locale" to null, "term" to null, "type" to null)),
            controller.get().inputDataSent())
    }

    @Test
    fun attachAsksForTheExact60HzModeOnly() {
        // 60 Hz is mode 2, and it is picked although the 90 Hz mode comes first.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, 1080, 1920, 90f), Display.Mode(2, 1080, 1920, 60f))
        assertEquals(2, launch().get().window.attributes.preferredDisplayModeId)

        // With 59.94 and 120 Hz only, no mode is exactly 60 Hz, so the preferred mode id stays 0,
        // which asks for no particular mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, 1080, 1920, 59.94f), Display.Mode(2, 1080, 1920, 120f))
        assertEquals(0, launch().get().window.attributes.preferredDisplayModeId)
    }
}

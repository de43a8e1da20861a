/*
 * Shared fixtures for the plugin and provider tests. They write into Robolectric's package manager
 * and content resolver and open prefs by name, so what a test sets here is what MainActivity's
 * plugin finds once launched. Everything lands in the one Robolectric environment of the running
 * test.
 */
package com.velbetra.native_bridge

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

// What the tests install in Robolectric's package manager: signers, other apps and their providers.

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * The map Dart sends to saveUserForProvider, and the one that stored and returned users are
 * compared against. isFromSocial is a Boolean that the plugin stores as 1.
 */
val exportedUser = mapOf("userId" to 7, "email" to "medic@example.com", "password" to "secret",
    "deviceId" to "device-1", "isFromSocial" to true)

/**
 * Gives this app signer 0a, the same as any app installed with "0a".
 */
fun signThisApp() {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a"))
}

/**
 * A MAIN and LAUNCHER filter lets the exam package's activity be found as its launcher activity.
 */
fun installExamApp() {
    val exam = ComponentName("com.velbetra.pddexamua", "com.velbetra.pddexamua.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(exam)
    shadowOf(app.packageManager).addIntentFilterForActivity(exam,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/**
 * uid defaults to 0; tests that set a calling uid give each app its own uid.
 */
fun installApp(packageName: String, signer: String, uid: Int = 0) = shadowOf(app.packageManager).installPackage(
    PackageInfo().apply {
        this.packageName = packageName
        signatures = arrayOf(Signature(signer))
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid }
    })

/**
 * Opens the named prefs file with the same schemes, to seed data before launch or read what a call
 * saved.
 */
fun securePrefs(name: String) = EncryptedSharedPreferences.create(
    name, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), app,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

/** Installs a sibling app's provider that answers one user row. */
fun installSiblingProvider(authority: String, packageName: String, email: String?, password: String?, deviceId: String?) {
    // Lists the authority under the given package, so a search can check that package's signer.
    shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
        this.authority = authority
        this.packageName = packageName
        name = authority
    })
    // The row follows SiblingProvider's columns: userId 1, then email, password and deviceId,
    // which may be null, then isFromSocial 0.
    ShadowContentResolver.registerProviderInternal(authority, SiblingProvider(arrayOf(1, email, password, deviceId, 0)))
}

/**
 * Answers every query with the same single row, whatever the URI or selection; writes change
 * nothing.
 */
private class SiblingProvider(private val row: Array<Any?>) : ContentProvider() {
    override fun onCreate() = true

    /**
     * The projection is ignored, so all five columns always come back.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("userId", "email", "password", "deviceId", "isFromSocial")).apply { addRow(row) }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

/*
 * Serves one stored user record to callers as a single-row cursor. The record is read from
 * encrypted shared preferences, and callers must be this app or a same-signed package under the
 * allowed root. query checks the caller first, then picks the columns, opens the preferences file
 * and fills the row by column name. Write operations do nothing: insert returns null, and delete
 * and update report zero rows. The reported MIME type always names a directory of user rows.
 */
package com.velbetra.native_bridge

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class PublicContentProvider : ContentProvider() {
    /**
     * Package prefix that a caller from another uid must carry, in addition to a matching
     * signature.
     */
    private val allowedPackageRoot = "com.velbetra"
    /**
     * Name of the encrypted preferences file that query reads the user fields from.
     */
    private val EXPORT_FILE = "EXPORT_USER"

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {

        // Without a context no preferences can be opened, so the query returns no cursor instead
        // of throwing.
        val ctx = context ?: return null

        // Runs before any preferences are read, so a rejected caller gets a SecurityException and
        // receives no data.
        enforceAllowedCaller()

        // A null or empty projection falls back to all six contract columns; for example, a
        // projection of just email yields a one-column cursor.
        val columns = projection.takeUnless { it.isNullOrEmpty() } ?: arrayOf(
            UserContract.UserEntry._ID,
            UserContract.UserEntry.USER_ID,
            UserContract.UserEntry.EMAIL,
            UserContract.UserEntry.PASSWORD,
            UserContract.UserEntry.DEVICE_ID,
            UserContract.UserEntry.IS_FROM_SOCIAL,
        )

        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val preferences = EncryptedSharedPreferences.create(
            EXPORT_FILE,
            masterKey,
            ctx.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // Missing keys give defaults: userId and isFromSocial become 0, and the three string
        // fields become null.
        val userId = preferences.getInt("userId", 0)
        val nullableEmail = preferences.getString("email", null)
        val nullablePassword = preferences.getString("password", null)
        val nullableDeviceId = preferences.getString("deviceId", null)
        val isFromSocial = preferences.getInt("isFromSocial", 0)

        val cursor = MatrixCursor(columns, 1)

        val row = arrayOfNulls<Any>(columns.size)

        // Column names outside the contract match no branch and stay null in the row; _id is fixed
        // at 1 because the cursor only ever holds one row.
        for (i in columns.indices) {
            when (columns[i]) {
                UserContract.UserEntry._ID -> row[i] = 1
                UserContract.UserEntry.USER_ID -> row[i] = userId
                UserContract.UserEntry.EMAIL -> row[i] = nullableEmail
                UserContract.UserEntry.PASSWORD -> row[i] = nullablePassword
                UserContract.UserEntry.DEVICE_ID -> row[i] = nullableDeviceId
                UserContract.UserEntry.IS_FROM_SOCIAL -> row[i] = isFromSocial
            }
        }
        cursor.addRow(row)
        return cursor
    }

    private fun enforceAllowedCaller() {
        val ctx = context ?: throw SecurityException("Context is null")

        val uid = Binder.getCallingUid()

        // Calls from this app's own uid, including calls made inside its own process, skip the
        // package and signature checks.
        if (uid == android.os.Process.myUid()) return

        val pm = ctx.packageManager
        // One uid can map to several shared packages; an unknown uid gives an empty list, which
        // fails the check below.
        val pkgs = pm.getPackagesForUid(uid)?.toList() ?: emptyList()

        // Both conditions must hold, so a package under the root that is signed with a different
        // key is still refused.
        val sameSigner = pm.checkSignatures(android.os.Process.myUid(), uid) ==
            PackageManager.SIGNATURE_MATCH

        // Matches the exact root or a dot-separated child, so "com.velbetra.x" passes but
        // "com.velbetrax" does not.
        val allowed = sameSigner && pkgs.any { pkg ->
            pkg == allowedPackageRoot || pkg.startsWith("$allowedPackageRoot.")
        }

        if (!allowed) {
            throw SecurityException("Unauthorized provider caller. uid=$uid packages=$pkgs")
        }
    }

    /**
     * Returns the directory type for every uri, since the uri is never inspected.
     */
    override fun getType(uri: Uri): String = UserContract.DIR_MIME

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}

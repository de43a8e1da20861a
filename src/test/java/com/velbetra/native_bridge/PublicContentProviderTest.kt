/*
 * Tests the content provider that publishes the user saved by saveUserForProvider. It answers one
 * row for this app. Another uid may read it only when that uid's package shares this app's signer
 * and lies under com.velbetra. Writes change nothing.
 */
package com.velbetra.native_bridge

import android.app.ApplicationPackageManager
import android.content.ContentValues
import android.net.Uri
import com.velbetra.medicalaid.MainActivity
import com.velbetra.medicalaid.callFromDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBinder

/** Robolectric matches the signers of any two uids; this compares their packages' signatures, as Android does. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SignersByUidPackageManager : ShadowApplicationPackageManager() {
    /**
     * Each uid must have at least one package; the signatures of its first package decide the
     * match.
     */
    @Implementation
    override fun checkSignatures(uid1: Int, uid2: Int) =
        checkSignatures(getPackagesForUid(uid1)!![0], getPackagesForUid(uid2)!![0])
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignersByUidPackageManager::class])
class PublicContentProviderTest {
    private val uri = Uri.parse("content://medicalaid.provider.example")

    /**
     * Saves exportedUser through a launched MainActivity, so each test starts with that user in
     * EXPORT_USER.
     */
    @Before
    fun exportUser() {
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .callFromDart("provider_bridge", "saveUserForProvider", exportedUser)
    }

    /**
     * Checks the cursor has exactly one row and returns it as column name to string value; a null
     * projection gives every column.
     */
    private fun query(projection: Array<String>? = null) = app.contentResolver.query(uri, projection, null, null, null)!!.use {
        it.moveToFirst()
        assertEquals(1, it.count)
        it.columnNames.associateWith { name -> it.getString(it.getColumnIndex(name)) }
    }

    @Test
    fun queryAnswersOneRowOfTheExportedUser() {
        // Numbers come back as strings, isFromSocial as "1", and the row gets _id 1.
        assertEquals(mapOf("_id" to "1", "userId" to "7", "email" to "medic@example.com", "password" to "secret",
            "deviceId" to "device-1", "isFromSocial" to "1"), query())
        assertEquals(mapOf("deviceId" to "device-1", "userId" to "7"), query(arrayOf("deviceId", "userId")))
    }

    @Test
    fun anotherUidNeedsThisSignerAndAVelbetraPackage() {
        signThisApp()
        installApp("com.velbetra.pddua", "0a", uid = 10101)
        installApp("com.velbetra.lawyer", "0b", uid = 10102)
        installApp("com.example.reader", "0a", uid = 10103)

        // 10101 is under com.velbetra and signed 0a like this app. 10102 is under com.velbetra but
        // signed 0b. 10103 is signed 0a but lies outside com.velbetra.
        ShadowBinder.setCallingUid(10101)
        assertEquals("medic@example.com", query(arrayOf("email"))["email"])
        for (uid in listOf(10102, 10103)) {
            ShadowBinder.setCallingUid(uid)
            assertThrows(SecurityException::class.java) { query() }
        }
    }

    @Test
    fun getTypeIsTheDirectoryTypeAndWritesChangeNothing() {
        // getType gives UserContract.DIR_MIME. Insert returns null, update and delete return 0,
        // and the stored email is unchanged afterwards.
        assertEquals(UserContract.DIR_MIME, app.contentResolver.getType(uri))
        val values = ContentValues().apply { put("email", "other@example.com") }
        assertNull(app.contentResolver.insert(uri, values))
        assertEquals(0, app.contentResolver.update(uri, values, null, null))
        assertEquals(0, app.contentResolver.delete(uri, null, null))
        assertEquals("medic@example.com", query()["email"])
    }
}

/*
 * Holds the MIME types and column names used by the user provider; the column names are the same
 * strings as the preference keys it reads.
 */
package com.velbetra.native_bridge

object UserContract {
    const val DIR_MIME  = "vnd.android.cursor.dir/vnd.velbetra.user"
    const val ITEM_MIME = "vnd.android.cursor.item/vnd.velbetra.user"

    object UserEntry {
        const val _ID          = "_id"
        const val USER_ID       = "userId"
        const val EMAIL        = "email"
        const val PASSWORD     = "password"
        const val DEVICE_ID    = "deviceId"
        const val IS_FROM_SOCIAL = "isFromSocial"
    }
}

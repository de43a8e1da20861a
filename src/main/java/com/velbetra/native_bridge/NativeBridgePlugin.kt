/*
 * Bridges a Flutter app to Android over five method channels: one launches another installed app
 * with exam arguments, one reads an encrypted legacy preferences file, one collects a user record
 * from other apps' content providers, one writes a user record into an encrypted export file, and
 * one carries intent extras out to Dart. The channels and their handlers are set up when the
 * engine attaches. The activity arrives later through the ActivityAware callbacks and is cleared
 * on detach, so code needing a Context falls back to the application context. Launch and new
 * intents that carry a "data" extra become a payload sent to Dart, and the extra is then removed.
 * The cross-app lookup queries each provider in turn, skips those not signed like this app, and
 * keeps the highest-scoring record.
 */
package com.velbetra.native_bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Registered with the Flutter engine as a plugin, and with the host activity as a listener for
 * intents delivered after launch.
 */
class NativeBridgePlugin : FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener {

    companion object {
        /**
         * Each name must equal the channel name used on the Dart side, or calls on that channel
         * never arrive.
         */
        private const val COMM_CHANNEL = "apps_communication"
        private const val LEGACY_MIGRATION_CHANNEL = "legacy_migration"
        private const val CROSS_APP_USER_CHANNEL = "cross_app_user"
        private const val PROVIDER_BRIDGE_CHANNEL = "provider_bridge"
        private const val INPUT_DATA_CHANNEL = "input_data"

        /**
         * Encrypted preferences file that saveUserForProvider overwrites field by field.
         */
        private const val EXPORT_FILE = "EXPORT_USER"

        // Manifest override (optional)
        private const val META_LEGACY_PREFS = "native_bridge_legacy_prefs"

        // Final fallback
        private const val FALLBACK_LEGACY_PREFS = "com.velbetra.pddua.data.UserDataProvider"
    }

    /**
     * Set in onAttachedToEngine before any handler is registered, so handlers can use it without a
     * check.
     */
    private lateinit var appContext: Context

    /**
     * Null between detach and reattach; runPddExamApp then launches from appContext instead.
     */
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null

    private lateinit var appsComm: MethodChannel
    private lateinit var legacy: MethodChannel
    private lateinit var crossUser: MethodChannel
    private lateinit var providerBridge: MethodChannel
    private lateinit var inputData: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext

        appsComm = MethodChannel(binding.binaryMessenger, COMM_CHANNEL)
        legacy = MethodChannel(binding.binaryMessenger, LEGACY_MIGRATION_CHANNEL)
        crossUser = MethodChannel(binding.binaryMessenger, CROSS_APP_USER_CHANNEL)
        providerBridge = MethodChannel(binding.binaryMessenger, PROVIDER_BRIDGE_CHANNEL)
        inputData = MethodChannel(binding.binaryMessenger, INPUT_DATA_CHANNEL)

        appsComm.setMethodCallHandler { call, result ->
            when (call.method) {
                "runPddExamApp" -> {
                    // Missing arguments fall back to an empty action, section 0 and locale "uk".
                    val action = call.argument<String>("action") ?: ""
                    val sectionId = call.argument<Int>("sectionId") ?: 0
                    val locale = call.argument<String>("locale") ?: "uk"
                    result.success(runPddExamApp(action, sectionId, locale))
                }
                else -> result.notImplemented()
            }
        }

        legacy.setMethodCallHandler { call, result ->
            when (call.method) {
                "getLegacyUserData" -> handleGetLegacyUserData(call, result)
                else -> result.notImplemented()
            }
        }

        crossUser.setMethodCallHandler { call, result ->
            when (call.method) {
                "getUserFromOtherApps" -> handleGetUserFromOtherApps(call, result)
                else -> result.notImplemented()
            }
        }

        providerBridge.setMethodCallHandler { call, result ->
            when (call.method) {
                "saveUserForProvider" -> handleSaveUserForProvider(call, result)
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appsComm.setMethodCallHandler(null)
        legacy.setMethodCallHandler(null)
        crossUser.setMethodCallHandler(null)
        providerBridge.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity

        // Without this listener, intents sent to the already running activity would never reach
        // handleIntent.
        binding.addOnNewIntentListener(this)

        force60HzIfPossible(activity)

        // Also runs on reattach after a configuration change; the "data" extra removed on the
        // first pass makes that second call return early.
        handleIntent(activity?.intent)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Removing the listener here keeps onReattachedToActivityForConfigChanges, which calls
        // onAttachedToActivity again, from registering it twice.
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        activity = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        handleIntent(intent)
        // False reports the intent as not consumed, so other new-intent listeners still receive
        // it.
        return false
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (!intent.hasExtra("data")) return

        // Only data and term are normalised, e.g. " Foo " becomes "foo"; locale and type are
        // passed as sent, and any of the four may be null.
        val data = intent.getStringExtra("data")?.trim()?.lowercase()
        val term = intent.getStringExtra("term")?.trim()?.lowercase()

        val payload = hashMapOf<String, String?>(
            "data" to data,
            "locale" to intent.getStringExtra("locale"),
            "term" to term,
            "type" to intent.getStringExtra("type")
        )

        // Dropping the extra means the same intent object, if handled again, fails the hasExtra
        // check and is not forwarded twice.
        intent.removeExtra("data")

        // Fire-and-forget: no result callback is given, so a Dart-side failure is not seen here.
        inputData.invokeMethod("inputData", payload)
    }

    private fun runPddExamApp(action: String, sectionId: Int, locale: String): Boolean {
        // A non-activity context can only start an activity in a new task, which is why
        // FLAG_ACTIVITY_NEW_TASK is added below when no activity is attached.
        val ctx: Context = activity ?: appContext
        val packageName = "com.velbetra.pddexamua"

        // No launch intent, for instance when the package is absent or has no launcher entry,
        // gives false and nothing is started.
        val launch = ctx.packageManager.getLaunchIntentForPackage(packageName) ?: return false

        launch.putExtra("action", action)
        launch.putExtra("sectionId", sectionId)
        launch.putExtra("locale", locale)

        // If the target activity is already on its task's stack, the activities above it are
        // finished and it receives these extras.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        if (ctx !is Activity) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        ctx.startActivity(launch)
        return true
    }

    private fun force60HzIfPossible(activity: Activity?) {
        if (activity == null) return

        // Activity.getDisplay exists only from API 30, so older devices keep the default refresh
        // rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = activity.display ?: return
            val modes = display.supportedModes ?: return

            // Exact float match: a display offering only, say, 59.94 Hz and 120 Hz has no match
            // and is left unchanged.
            val mode60 = modes.firstOrNull { it.refreshRate == 60f } ?: return

            val window = activity.window
            val attrs = window.attributes
            attrs.preferredDisplayModeId = mode60.modeId
            // Reassigning the attributes is what makes the window apply the changed mode
            // preference.
            window.attributes = attrs
        }
    }

    // ---------- Legacy migration ----------

    private fun handleGetLegacyUserData(call: MethodCall, result: MethodChannel.Result) {
        val primary = call.argument<String>("fileName")
        val manifestPrefs = legacyPrefsFromManifest()

        // Order is caller's name, then manifest meta-data, then the fixed fallback; nulls are
        // dropped and repeats keep their first position, so a caller passing the fallback name
        // with no meta-data yields one candidate.
        val candidates = listOfNotNull(primary, manifestPrefs, FALLBACK_LEGACY_PREFS).distinct()

        var map: Map<String, Any?>? = null
        var lastErr: String? = null
        var keyRef: String? = null

        // Fetched once up front; a failure is swallowed and each loop pass retries it, so the
        // error lands in lastErr.
        try {
            keyRef = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        } catch (e: Exception) {
        }

        for (name in candidates) {
            try {
                val key = keyRef ?: MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                // Opening needs the same key and schemes the file was written with; otherwise
                // decryption throws and the loop moves to the next name.
                val prefs = EncryptedSharedPreferences.create(
                    name,
                    key,
                    appContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                val all = prefs.all
                val out = HashMap<String, Any?>(all.size)
                for ((k, v) in all) {
                    // String sets become lists, a type the Flutter standard message codec can
                    // send; non-String elements are dropped.
                    out[k] = when (v) {
                        is Set<*> -> v.filterIsInstance<String>()
                        else -> v
                    }
                }
                map = out
                // The first candidate that holds entries wins; an empty one (a name that opens as a
                // new, empty file) falls through, and the answer is an empty map only when all are.
                if (out.isNotEmpty()) break
            } catch (e: Exception) {
                lastErr = e.message
            }
        }

        // Null only when every candidate threw, since an opened file assigns map even when empty.
        if (map == null) {
            result.error(
                "LEGACY_READ_ERROR",
                "Failed to open EncryptedSharedPreferences. Checked: $candidates. Last error: $lastErr",
                null
            )
        } else {
            result.success(map)
        }
    }

    // ---------- Provider export ----------

    private fun handleSaveUserForProvider(call: MethodCall, result: MethodChannel.Result) {
        // A non-map argument yields an empty map, so every field takes its default below.
        val args = call.arguments as? Map<String, Any?> ?: emptyMap()

        // Anything that is not an Int, missing or a Long for values beyond 32 bits, is stored as
        // 0.
        val userId = (args["userId"] as? Int) ?: 0
        val email = args["email"] as? String
        val password = args["password"] as? String
        val deviceId = args["deviceId"] as? String
        // Only a Boolean true gives 1; a string "true" or a missing value gives 0.
        val isFromSocial = if (args["isFromSocial"] == true) 1 else 0

        try {
            val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            val prefs = EncryptedSharedPreferences.create(
                EXPORT_FILE,
                key,
                appContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            // apply() updates memory at once and writes to disk in the background, so success is
            // returned before the write is durable.
            prefs.edit()
                .putInt("userId", userId)
                .putString("email", email)
                .putString("password", password)
                .putString("deviceId", deviceId)
                .putInt("isFromSocial", isFromSocial)
                .apply()

            result.success(true)
        } catch (e: Exception) {
            result.error("SAVE_ERROR", e.message, null)
        }
    }

    // ---------- Cross-app user (content://) ----------

    private fun handleGetUserFromOtherApps(call: MethodCall, result: MethodChannel.Result) {
        // Order matters only for ties: an earlier provider keeps its place against a later one of
        // equal priority.
        val providers = call.argument<List<String>>("providers")
            ?: listOf(
                "content://ppdukraineexam.provider.example",
                "content://pddua.provider.example",
                "content://cardriving.provider.example",
                "content://carstructure.provider.example",
                "content://medicalaid.provider.example",
                "content://lawyer.provider.example"
            )

        // Keys are the field names used in the returned map; values are the column names read from
        // each provider's cursor.
        val cols = call.argument<Map<String, String>>("columns")
            ?: mapOf(
                "id" to "userId",
                "email" to "email",
                "password" to "password",
                "deviceId" to "deviceId",
                "isFromSocial" to "isFromSocial"
            )

        // Sends null when no provider gives a record with priority above 0.
        result.success(getUserFromOtherAppsInternal(providers, cols))
    }

    private fun getUserFromOtherAppsInternal(
        providers: List<String>,
        cols: Map<String, String>
    ): HashMap<String, Any?>? {
        var best: HashMap<String, Any?>? = null
        var bestPriority = 0 // 0 = nothing found, 1..3 = found with score

        for (uriStr in providers) {
            val u = getUserFromSingleApp(uriStr, cols) ?: continue

            val priority = getUserPriority(u)

            Log.d("cross_app_user", "Provider: $uriStr, priority=$priority")

            // Choose highest priority
            if (priority > bestPriority) {
                best = u
                bestPriority = priority
            }
        }

        return if (bestPriority > 0) best else null
    }

    /**
     * Priority rules (no fallback override if higher priority exists):
     * 3 = has email+password AND has deviceId
     * 2 = has email+password
     * 1 = has deviceId (no email/password)
     * 0 = nothing useful
     */
    private fun getUserPriority(u: HashMap<String, Any?>): Int {
        // Values are trimmed, so whitespace-only counts as missing: email "a@b", password " " and
        // deviceId "x" score 1.
        val email = (u["email"] as? String)?.trim().orEmpty()
        val password = (u["password"] as? String)?.trim().orEmpty()
        val deviceId = (u["deviceId"] as? String)?.trim().orEmpty()

        val hasEmailPass = email.isNotBlank() && password.isNotBlank()
        val hasDevice = deviceId.isNotBlank()

        return when {
            hasEmailPass && hasDevice -> 3
            hasEmailPass -> 2
            hasDevice -> 1
            else -> 0
        }
    }

    private fun hasUsefulData(u: HashMap<String, Any?>): Boolean {
        val userId = (u["id"] as? Int) ?: 0
        val email = (u["email"] as? String).orEmpty()
        val pass = (u["password"] as? String).orEmpty()
        val device = (u["deviceId"] as? String).orEmpty()

        return device.isNotBlank() || (userId > 0 && email.isNotBlank() && pass.isNotBlank())
    }

    private fun getUserFromSingleApp(
        providerUrl: String,
        cols: Map<String, String>
    ): HashMap<String, Any?>? {
        return try {
            val uri = Uri.parse(providerUrl)
            // Checked before querying, so no data is read from a provider whose package fails the
            // signature check.
            if (!isProviderSignedLikeThisApp(uri)) {
                Log.w("cross_app_user", "Provider signature mismatch: $providerUrl")
                return null
            }
            // All columns are requested; a null cursor means no provider could be resolved for the
            // URI.
            val cursor = appContext.contentResolver.query(uri, null, null, null, null) ?: return null

            cursor.use { c ->
                if (c.moveToFirst()) {
                    val id = readInt(c, cols["id"])
                    val email = readString(c, cols["email"])
                    val password = readString(c, cols["password"])
                    val deviceId = readString(c, cols["deviceId"])
                    // True only when the column holds exactly 1; a missing column reads as 0 and
                    // so false.
                    val isFromSocial = (readInt(c, cols["isFromSocial"]) == 1)

                    // Returning inside use still closes the cursor, since use closes it in a
                    // finally block.
                    return hashMapOf(
                        "id" to id,
                        "email" to email,
                        "password" to password,
                        "deviceId" to deviceId,
                        "isFromSocial" to isFromSocial,
                        "provider" to providerUrl
                    )
                }
            }

            null
        } catch (e: Exception) {
            // Any exception, such as a permission refusal by the provider, is logged and that
            // provider is skipped.
            Log.e("cross_app_user", "Failed query provider: $providerUrl", e)
            null
        }
    }

    private fun isProviderSignedLikeThisApp(uri: Uri): Boolean {
        val authority = uri.authority ?: return false
        val pm = appContext.packageManager
        val info = pm.resolveContentProvider(authority, 0) ?: return false
        // Only SIGNATURE_MATCH passes; a mismatch or an unknown package gives false.
        return pm.checkSignatures(appContext.packageName, info.packageName) == PackageManager.SIGNATURE_MATCH
    }

    private fun readString(c: Cursor, name: String?): String? {
        // A blank name, missing column or SQL NULL all give null, so they cannot be told apart.
        if (name.isNullOrBlank()) return null
        val idx = c.getColumnIndex(name)
        if (idx < 0 || c.isNull(idx)) return null
        return c.getString(idx)
    }

    private fun readInt(c: Cursor, name: String?): Int {
        // A missing column or NULL reads as 0, the same as a stored 0.
        if (name.isNullOrBlank()) return 0
        val idx = c.getColumnIndex(name)
        if (idx < 0 || c.isNull(idx)) return 0
        return c.getInt(idx)
    }

    private fun legacyPrefsFromManifest(): String? {
        return try {
            val pm = appContext.packageManager
            val app = pm.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            val meta = app.metaData ?: return null
            // Returns null when the meta-data key is absent or blank, or when the lookup throws.
            meta.getString(META_LEGACY_PREFS)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * Holds the app's settings as one process-wide object and persists them in the default
 * SharedPreferences. The first getInstance call builds it; the init block reads a JSON object of
 * user settings and a JSON array that is turned into the local device tree. Callers change the
 * public fields and then call save() or saveDevices() to write them back. loadFromRawConfig
 * overlays values from a JSON configuration string. The remaining methods derive answers from the
 * stored values: a grid layout for a channel count, whether a prompt's waiting period has passed,
 * and an account's role or root ID.
 */
package com.zenlero.cloudmanager.utils

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.devicetree.serializeLocalTree
import com.zenlero.cloudmanager.utils.dbimporter.SplitterForm
import com.tuya.smart.home.sdk.bean.HomeBean
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ApplySharedPref")
class AppSettings private constructor(ctx: Context) {
    private val TAG = AppSettings::class.qualifiedName
    var preferHighQuality = false
    var respectRatio = true
    var cloudEnabled = false
    /**
     * Written into every save() under import_date_old_db and compared against that stored value on
     * load.
     */
    val currentImportDate = 190622
    /**
     * Set only in init, and true only when the stored import_date_old_db equals currentImportDate.
     * Because save() always writes currentImportDate, any instance built after a save() reads true
     * here.
     */
    var isImportred = false
    /**
     * Caps the channel count in getBiggestSplitter unless ignoreMax is set. The value 9 also
     * selects the 3x3 grid for exactly 8 channels.
     */
    var camerasPerScreen = 4
    var firstRun = true
    var localDeviceEnabled = true
    var skypeContact = ""
    var emailContact = ""
    var webContact = ""
    var currentContactsHTML = ""
    var currentHome : HomeBean? = null
    /**
     * A millisecond time that needUpdateContacts compares with the current time. 0 makes the
     * elapsed time huge, so an update is due as soon as a partner ID is set.
     */
    var contactsTimestamp = 0L
    /**
     * An empty value turns off contact updates in needUpdateContacts. loadFromRawConfig replaces
     * it only with a different non-empty ID.
     */
    var contactsPartnerID = ""
    /**
     * Persisted as a Gson JSON string nested inside the settings object. The role checks and
     * getRootId search it by login and use the first match.
     */
    var accounts : ArrayList<AccountSettingsItem> = arrayListOf()
    var savedAccounts : ArrayList<String> = arrayListOf()
    var currentAccount = ""
    var tuyaEnabled = false
    var showChooseCamerasForRecordingHint = true
    var showTuyaPushDisablingHint = true
    var signedAccount = ""
    var cloudName = ""
    var cloudPromoCode = ""
    var cloudRegistrationEnabled = false
    var cloudServerURL = ""
    var cloudServerNewURL = ""
    var cloudApiKey = ""
    var demoLogin = ""
    var demoPassword = ""
    var skipViewManual = false
    var fastWirelessWizard = false

    /**
     * Kept in a separate "secure_store" preferences file instead of the JSON blob. Each get and
     * set goes to that file, so save() never touches it. While ctx is null the getter returns
     * false and the setter does nothing.
     */
    var isBiometricEnabled: Boolean
        get() = ctx?.getSharedPreferences("secure_store", Context.MODE_PRIVATE)?.getBoolean("biometric", false) ?: false
        set(value) {
            ctx?.getSharedPreferences("secure_store", Context.MODE_PRIVATE)?.edit()?.putBoolean("biometric", value)?.apply()
        }

    /**
     * Same storage rules as isBiometricEnabled: it is read from "secure_store" on each access and
     * returns "" while ctx is null. The setter's apply() writes to disk in the background.
     */
    var pinCode: String
        get() = ctx?.getSharedPreferences("secure_store", Context.MODE_PRIVATE)?.getString("edocnip", "") ?: ""
        set(value) {
            ctx?.getSharedPreferences("secure_store", Context.MODE_PRIVATE)?.edit()?.putString("edocnip", value)?.apply()
        }

    var newsEnabled = true
    var ptzManualIsShowed = false
    var newsServerUrl = ""
    var contactsServerURL = ""
    var firmwareServerURL = ""
    /**
     * A string-to-string map persisted as a nested JSON object under last_snapshot_map_settings.
     */
    var snapshots : HashMap<String, String> = hashMapOf()
    var termOfUse = ""
    var privacyPolicy = ""
    var affiliate = ""
    var firmwareVendorName = ""
    var brandName = ""
    /**
     * Millisecond time of the last rating prompt. The default 0 lets canAskRate return true.
     */
    var lastRateRequestDate = 0L
    var isRated = false
    var ptzSimpleMode = false
    var ptzReverse = false
    var fisheyeMode = false

    var monitoringService = false
    var externalDevice = false

    /**
     * After construction this is never null, because init falls back to an empty root.
     * reloadDevices has no such fallback.
     */
    var deviceTree: TreeItem? = null

    /**
     * These three are millisecond times checked by the canSuggest methods with a 14-day gap. 0
     * means no suggestion has been made yet, so the check passes.
     */
    var lastFirmwareUpgradeSuggest = 0L
    var lastMacConnectionSuggest = 0L
    var lastOldMacUpgradeSuggest = 0L
    // Time of the last contact with the service, shown in MainActivity's title; 0 = none recorded.
    var lastServiceCommunication = 0L


    companion object {
        @Volatile
        private var instance: AppSettings? = null;

        /**
         * Only the first caller's Context is kept. Later calls get the existing instance and
         * ignore their argument.
         */
        fun getInstance(ctx: Context): AppSettings {
            return instance ?: synchronized(this) {
                instance ?: AppSettings(ctx).also { instance = it }
            }
        }
    }

    /**
     * This declaration must stay above the init block. Property initializers and init blocks run
     * in source order, so the null assigned here is later replaced by the assignment in init
     * rather than overwriting it.
     */
    @SuppressLint("CommitPrefEdits")
    private var ctx : Context? = null

    /**
     * Inside init, ctx means the constructor parameter, which shadows the property. Keys missing
     * from the stored JSON leave the field defaults in place. Unparsable JSON, or a value that
     * cannot be coerced to the requested type, throws and aborts construction.
     */
    init {
        // The "{}" default makes a first run parse to an empty object, so every field keeps its
        // default value.
        var settings =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("app_preference", "{}")
        var json = JSONObject(settings);

        if (json.has("prefer_high_quality")) {
            preferHighQuality = json.getBoolean("prefer_high_quality")
        }
        if (json.has("respect_ratio")) {
            respectRatio = json.getBoolean("respect_ratio")
        }
        if (json.has("fast_wireless_wizard")) {
            fastWirelessWizard = json.getBoolean("fast_wireless_wizard")
        }
        if (json.has("ptz_manual_is_showed")) {
            ptzManualIsShowed = json.getBoolean("ptz_manual_is_showed")
        }
        if (json.has("import_date_old_db")) {
            // Example: a stored 190622 gives true, and any other stored number gives false.
            isImportred = json.getInt("import_date_old_db") == currentImportDate
        }
        if (json.has("cameras_per_screen")) {
            camerasPerScreen  = json.getInt("cameras_per_screen")
        }
        if (json.has("contacts_html_settings")) {
            currentContactsHTML = json.getString("contacts_html_settings")
        }
        if (json.has("contacts_timestamp_settings")) {
            contactsTimestamp = json.getLong("contacts_timestamp_settings")
        }
        if (json.has("contacts_partner_id_settings")) {
            contactsPartnerID = json.getString("contacts_partner_id_settings")
        }
        if (json.has("last_rate_request_settings")) {
            lastRateRequestDate = json.getLong("last_rate_request_settings")
        }
        if (json.has("rate_request_rated_settings")) {
            isRated = json.getBoolean("rate_request_rated_settings")
        }
        if (json.has("ptz_mode_settings")) {
            ptzSimpleMode = json.getBoolean("ptz_mode_settings")
        }
        if (json.has("ptz_reverse_settings")) {
            ptzReverse = json.getBoolean("ptz_reverse_settings")
        }
        if (json.has("fish_eye_mode_enabled_settings")) {
            fisheyeMode = json.getBoolean("fish_eye_mode_enabled_settings")
        }

        if (json.has("accounts_settings")) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // AccountSettingsItem objects and not plain maps.
            val listType = object : TypeToken<ArrayList<AccountSettingsItem>>() {}.type
            accounts = Gson().fromJson(json.getString("accounts_settings"), listType)
        }
        if (json.has("current_account_settings")) {
            currentAccount = json.getString("current_account_settings")
        }

        if (json.has("skip_view_manual_settings")) {
            skipViewManual = json.getBoolean("skip_view_manual_settings")
        }

        if (json.has("saved_accounts_settings")) {
            val listTypeString = object : TypeToken<ArrayList<String>>() {}.type
            // If the stored string is the JSON null literal, Gson returns null here.
            savedAccounts = Gson().fromJson(json.getString("saved_accounts_settings"), listTypeString)
        }
        if (json.has("show_choose_cameras_for_recording_hint")) {
            showChooseCamerasForRecordingHint = json.getBoolean("show_choose_cameras_for_recording_hint")
        }
        if (json.has("show_tuya_push_disabling_hint")) {
            showTuyaPushDisablingHint = json.getBoolean("show_tuya_push_disabling_hint")
        }
        if (json.has("last_firmware_upgrade_suggest_settings")) {
            lastFirmwareUpgradeSuggest = json.getLong("last_firmware_upgrade_suggest_settings")
        }
        if (json.has("last_mac_connection_suggest_settings")) {
            lastMacConnectionSuggest = json.getLong("last_mac_connection_suggest_settings")
        }
        if (json.has("last_old_mac_upgrade_suggest_settings")) {
            lastOldMacUpgradeSuggest = json.getLong("last_old_mac_upgrade_suggest_settings")
        }
        // The map is rebuilt from the stored object alone. Without that key it stays empty.
        snapshots.clear()
        if (json.has("last_snapshot_map_settings")) {
            var snapshotMap = json.getJSONObject("last_snapshot_map_settings")
            for (k in snapshotMap.keys()) {
                // getString on JSONObject coerces non-string values, such as numbers, to their
                // text form.
                snapshots[k] = snapshotMap.getString(k)
            }
        }

        // Stored only after the settings are read, so that save(), saveDevices() and the
        // secure-store accessors can reach preferences later.
        this.ctx = ctx
        // The "[]" default gives buildLocalTree an empty array on first run. Below, a null result
        // is replaced by an empty root.
        val deviceSettings = PreferenceManager.getDefaultSharedPreferences(ctx).getString("local_device_tree", "[]")

        val deviceJson = JSONArray(deviceSettings)
        Log.e(TAG, deviceSettings ?: "{}")
        deviceTree = buildLocalTree(deviceJson)
        if (deviceTree == null) {
            val deviceTree = TreeItem()
            // The fallback root has no parent and an empty name, so code that walks the tree
            // always has a node to start from.
            deviceTree.parent = null
            deviceTree.name = ""
            this.deviceTree = deviceTree
        }
    }

    /**
     * Rebuilds the whole settings object from the current fields and overwrites app_preference, so
     * any key not written here is lost from storage. The keys must match those read in init.
     * Values loaded by loadFromRawConfig, such as the server URLs, are not among them and live
     * only in memory.
     */
    fun save() {
        var json = JSONObject()
        json.put("prefer_high_quality", preferHighQuality)
        json.put("respect_ratio", respectRatio)
        json.put("fast_wireless_wizard", fastWirelessWizard)
        json.put("ptz_manual_is_showed", ptzManualIsShowed)
        // Always writes the constant, so the next construction sets isImportred to true.
        json.put("import_date_old_db", currentImportDate)
        json.put("cameras_per_screen", camerasPerScreen)
        json.put("contacts_html_settings", currentContactsHTML)
        json.put("contacts_timestamp_settings", contactsTimestamp)
        json.put("contacts_partner_id_settings", contactsPartnerID)
        json.put("last_rate_request_settings", lastRateRequestDate)
        json.put("rate_request_rated_settings", isRated)
        json.put("ptz_mode_settings", ptzSimpleMode)
        json.put("ptz_reverse_settings", ptzReverse)
        json.put("fish_eye_mode_enabled_settings", fisheyeMode)
        // Stored as a string and not as a nested array, which matches init reading it with
        // getString and parsing it with Gson.
        json.put("accounts_settings", Gson().toJson(accounts))
        json.put("saved_accounts_settings", Gson().toJson(savedAccounts))
        json.put("current_account_settings", currentAccount)
        json.put("skip_view_manual_settings", skipViewManual)
        // toMap() copies the map before JSONObject wraps it.
        json.put("last_snapshot_map_settings", JSONObject(snapshots.toMap()))
        json.put("show_choose_cameras_for_recording_hint", showChooseCamerasForRecordingHint)
        json.put("show_tuya_push_disabling_hint", showTuyaPushDisablingHint)
        json.put("last_old_mac_upgrade_suggest_settings", lastOldMacUpgradeSuggest)
        json.put("last_mac_connection_suggest_settings", lastMacConnectionSuggest)
        json.put("last_firmware_upgrade_suggest_settings", lastFirmwareUpgradeSuggest)
        // apply() queues the disk write and returns at once.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("app_preference", json.toString()).apply()
    }

    /**
     * Writes the tree in the array form that buildLocalTree reads back, in init and in
     * reloadDevices.
     */
    fun saveDevices() {
        Log.e("TAG", "Tree -> " + serializeLocalTree(deviceTree))
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("local_device_tree", serializeLocalTree(deviceTree)).apply()
    }

    /**
     * Replaces deviceTree with whatever was last stored. It throws JSONException if the stored
     * text is not a JSON array. Unlike init, it does not swap a null result for an empty root.
     */
    @Throws(JSONException::class)
    fun reloadDevices() {
        val deviceSettings = PreferenceManager.getDefaultSharedPreferences(ctx).getString("local_device_tree", "[]")
        val json = JSONArray(deviceSettings)
        deviceTree = buildLocalTree(json)
    }

    /**
     * Resets only the display, rating and suggestion fields. Accounts, contacts, snapshots and the
     * remaining fields are untouched, and the result is written at once.
     */
    fun setDefaultValuesDEV() {
        preferHighQuality = false
        respectRatio = true
        fastWirelessWizard = false
        lastRateRequestDate = 0
        ptzManualIsShowed = false
        lastOldMacUpgradeSuggest = 0
        lastMacConnectionSuggest = 0
        lastFirmwareUpgradeSuggest = 0
        isRated = false
        save()
    }

    /**
     * Clears only the stored tree. The in-memory deviceTree is unchanged until reloadDevices or a
     * new instance parses the "[]" default.
     */
    fun resetDevicesDEV() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("local_device_tree").apply()
    }

    /**
     * Making both values zero lets canAskRate return true on the next check.
     */
    fun resetRatedDEV() {
        lastRateRequestDate = 0
        isRated = false
        save()
    }

    /**
     * A zero timestamp with an unchanged partner ID makes needUpdateContacts return true on the
     * next call, provided the ID is not empty.
     */
    fun resetContactsDEV() {
        currentContactsHTML = ""
        contactsTimestamp = 0
        contactsPartnerID = ""
        save()
    }

    /**
     * Stores the given text as is, without validating it. It takes effect on the next
     * reloadDevices or construction, which throw if it is not a JSON array.
     */
    fun restoreTreeDEV(tree: String) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("local_device_tree", tree).apply()
    }

    /**
     * Chooses the smallest listed grid with enough cells for the capped channel count and returns
     * it as a SplitterForm. Each layout is a JSON string of rows, cols and a set of 1x1 cells.
     * Counts that match no branch, including zero, negatives and anything above 25, get the 6x6
     * grid.
     */
    fun getBiggestSplitter(channels: Int, ignoreMax: Boolean = false): SplitterForm {
        // Example: with channels=10 and camerasPerScreen=4 the count becomes 4, so the 2x2 grid is
        // chosen. With ignoreMax=true it stays 10 and gets the 4x3 grid.
        val channelCount = if (ignoreMax) channels else Math.min(channels, camerasPerScreen)
        val splitterString = if (channelCount == 1) {
            """{"rows":1, "cols":1, "set":[{"x":0, "y":0, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount == 2) {
            """{"rows":2, "cols":1, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount in 3..4) {
            """{"rows":2, "cols":2, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}] }
        """.trimIndent() + "\n"
        } else if (channelCount in 5..6) {
            """{"rows":3, "cols":2, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount == 7) {
            """{"rows":4, "cols":2, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount == 8) {
            // With exactly 8 channels, a camerasPerScreen of 9 selects the 3x3 grid (one cell
            // spare). Otherwise it selects the 4x2 grid also used for 7 channels.
            if (camerasPerScreen == 9) {
                """{"rows":3, "cols":3, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}] }
        """.trimIndent() + "\n"
            } else {
                """{"rows":4, "cols":2, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}]}
        """.trimIndent() + "\n"
            }
        } else if (channelCount == 9) {
            """{"rows":3, "cols":3, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}] }
        """.trimIndent() + "\n"
        } else if (channelCount in 10..12) {
            """{"rows":4, "cols":3, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1},{"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1},{"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount in 13..15) {
            """{"rows":5, "cols":3, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}, {"x":0, "y":4, "w":1, "h":1}, {"x":1, "y":4, "w":1, "h":1}, {"x":2, "y":4, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount == 16) {
            """{"rows":4, "cols":4, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":3, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":3, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}, {"x":3, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}, {"x":3, "y":3, "w":1, "h":1}] }
        """.trimIndent() + "\n"
        } else if (channelCount in 17..18) {
            """{"rows":6, "cols":3, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}, {"x":0, "y":4, "w":1, "h":1}, {"x":1, "y":4, "w":1, "h":1}, {"x":2, "y":4, "w":1, "h":1},  {"x":0, "y":5, "w":1, "h":1}, {"x":1, "y":5, "w":1, "h":1}, {"x":2, "y":5, "w":1, "h":1}]}
        """.trimIndent() + "\n"
        } else if (channelCount in 19..24) {
            """{"rows":6, "cols":4, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":3, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":3, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}, {"x":3, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}, {"x":3, "y":3, "w":1, "h":1}, {"x":0, "y":4, "w":1, "h":1}, {"x":1, "y":4, "w":1, "h":1}, {"x":2, "y":4, "w":1, "h":1}, {"x":3, "y":4, "w":1, "h":1}, {"x":0, "y":5, "w":1, "h":1}, {"x":1, "y":5, "w":1, "h":1}, {"x":2, "y":5, "w":1, "h":1}, {"x":3, "y":5, "w":1, "h":1} ]}
        """.trimIndent() + "\n"
        } else if (channelCount == 25) {
            """{"rows":5, "cols":5, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":3, "y":0, "w":1, "h":1}, {"x":4, "y":0, "w":1, "h":1}, {"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":3, "y":1, "w":1, "h":1}, {"x":4, "y":1, "w":1, "h":1}, {"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}, {"x":3, "y":2, "w":1, "h":1}, {"x":4, "y":2, "w":1, "h":1}, {"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}, {"x":3, "y":3, "w":1, "h":1}, {"x":4, "y":3, "w":1, "h":1}, {"x":0, "y":4, "w":1, "h":1}, {"x":1, "y":4, "w":1, "h":1}, {"x":2, "y":4, "w":1, "h":1}, {"x":3, "y":4, "w":1, "h":1}, {"x":4, "y":4, "w":1, "h":1}] }
        """.trimIndent() + "\n"
        } else {
            """{"rows":6, "cols":6, "set":[{"x":0, "y":0, "w":1, "h":1}, {"x":1, "y":0, "w":1, "h":1}, {"x":2, "y":0, "w":1, "h":1}, {"x":3, "y":0, "w":1, "h":1}, {"x":4, "y":0, "w":1, "h":1}, {"x":5, "y":0, "w":1, "h":1},{"x":0, "y":1, "w":1, "h":1}, {"x":1, "y":1, "w":1, "h":1}, {"x":2, "y":1, "w":1, "h":1}, {"x":3, "y":1, "w":1, "h":1}, {"x":4, "y":1, "w":1, "h":1}, {"x":5, "y":1, "w":1, "h":1},{"x":0, "y":2, "w":1, "h":1}, {"x":1, "y":2, "w":1, "h":1}, {"x":2, "y":2, "w":1, "h":1}, {"x":3, "y":2, "w":1, "h":1}, {"x":4, "y":2, "w":1, "h":1}, {"x":5, "y":2, "w":1, "h":1},{"x":0, "y":3, "w":1, "h":1}, {"x":1, "y":3, "w":1, "h":1}, {"x":2, "y":3, "w":1, "h":1}, {"x":3, "y":3, "w":1, "h":1}, {"x":4, "y":3, "w":1, "h":1}, {"x":5, "y":3, "w":1, "h":1},{"x":0, "y":4, "w":1, "h":1}, {"x":1, "y":4, "w":1, "h":1}, {"x":2, "y":4, "w":1, "h":1}, {"x":3, "y":4, "w":1, "h":1}, {"x":4, "y":4, "w":1, "h":1}, {"x":5, "y":4, "w":1, "h":1},{"x":0, "y":5, "w":1, "h":1}, {"x":1, "y":5, "w":1, "h":1}, {"x":2, "y":5, "w":1, "h":1}, {"x":3, "y":5, "w":1, "h":1}, {"x":4, "y":5, "w":1, "h":1}, {"x":5, "y":5, "w":1, "h":1}] }"""
        }
        // The layout string is passed to SplitterForm unchanged.
        return SplitterForm(splitterString)
    }

    /**
     * Integer division gives whole elapsed days, so the result is true only from day 91. Example:
     * 90 days and 23 hours floors to 90, which is not greater than 90, so the result is false.
     * 86,400,000 ms per day fits in an Int, and the Long difference keeps the division in Long.
     */
    fun canAskRate() : Boolean {
        return (Calendar.getInstance().timeInMillis - lastRateRequestDate) / (1000 * 60 * 60 * 24) > 90
    }

    /**
     * Same whole-day arithmetic as canAskRate with a 14-day gap: a suggestion 15 days ago gives
     * true, and one 14 days and 20 hours ago gives false. The next two methods work the same way
     * on their own timestamps.
     */
    fun canSuggestOldMacUpgrade() : Boolean {
        return (Calendar.getInstance().timeInMillis - lastOldMacUpgradeSuggest) / (1000 * 60 * 60 * 24) > 14
    }

    fun canSuggestFirmwareUpgrade() : Boolean {
        return (Calendar.getInstance().timeInMillis - lastFirmwareUpgradeSuggest) / (1000 * 60 * 60 * 24) > 14
    }

    fun canSuggestMacConnection() : Boolean {
        return (Calendar.getInstance().timeInMillis - lastMacConnectionSuggest) / (1000 * 60 * 60 * 24) > 14
    }

    /**
     * Without a partner ID no update is ever due. Otherwise an update is due once at least 7 whole
     * days have passed since contactsTimestamp.
     */
    fun needUpdateContacts() : Boolean
    {
        Log.e(TAG, "Updated contacts pp " + contactsPartnerID + " ")
        if (contactsPartnerID.length > 0) {
            // Example: a timestamp from 6 days and 23 hours ago floors to 6, which gives false. A
            // timestamp of 0 gives a very large number, which gives true.
            val diff = (Calendar.getInstance().timeInMillis - contactsTimestamp) / (1000 * 60 * 60 * 24)
            Log.e(TAG, "Updated contacts days " + diff + " " + contactsTimestamp)
            return diff >= 7
        }
        return false
    }

    /**
     * Overlays fields from a configuration JSON string: only keys present change a field, and
     * absent keys keep the current value. Malformed input throws from the JSONObject constructor
     * before any field changes. It writes to storage only when the contacts partner changes.
     */
    fun loadFromRawConfig(config: String) {
        var json = JSONObject(config)
        // Set only by a partner ID change, so a config that merely changes URLs or flags causes no
        // disk write.
        var needSave = false

        if (json.has("CloudEnabled")) {
            cloudEnabled = json.getBoolean("CloudEnabled")
        }
        if (json.has("CloudName")) {
            cloudName = json.getString("CloudName")
        }
        if (json.has("CloudPromoCode")) {
            cloudPromoCode = json.getString("CloudPromoCode")
        }
        if (json.has("CloudRegistrationEnabled")) {
            cloudRegistrationEnabled = json.getBoolean("CloudRegistrationEnabled")
        }
        if (json.has("CloudServerURL")) {
            cloudServerURL = json.getString("CloudServerURL")
        }
        if (json.has("CloudServerNewURL")) {
            cloudServerNewURL = json.getString("CloudServerNewURL")
        }
        if (json.has("TuyaEnabled")) {
            tuyaEnabled = json.getBoolean("TuyaEnabled")
        }
        if (json.has("NewsEnabled")) {
            newsEnabled = json.getBoolean("NewsEnabled")
        }
        if (json.has("NewsServerURL")) {
            newsServerUrl = json.getString("NewsServerURL")
        }
        if (json.has("ContactsServerURL")) {
            contactsServerURL = json.getString("ContactsServerURL")
        }
        if (json.has("FirmwareServerURL")) {
            firmwareServerURL = json.getString("FirmwareServerURL")
        }
        Log.e(TAG, "LOADPARTNER " + json.has("ContactsPartnerID"))
        if (json.has("ContactsPartnerID")) {
            val id = json.getString("ContactsPartnerID")
            Log.e(TAG, "LOADPARTNER " + id + " " + contactsPartnerID)
            // An empty ID or the current ID is ignored. A new ID clears the cached contacts HTML
            // and zeroes the timestamp, which makes needUpdateContacts return true on its next
            // call.
            if (id.length > 0 && id != contactsPartnerID) {
                contactsPartnerID = id
                Log.e(TAG, "LOADPARTNER " + contactsPartnerID)
                currentContactsHTML = ""
                contactsTimestamp = 0L

                needSave = true
            }
        }
        if (json.has("CloudApiKey")) {
            cloudApiKey = json.getString("CloudApiKey")
        }
        if (json.has("legal.terms_of_use")) {
            termOfUse = json.getString("legal.terms_of_use")
        }
        if (json.has("legal.privacy_policy")) {
            privacyPolicy = json.getString("legal.privacy_policy")
        }
        if (json.has("legal.affiliate_agreement")) {
            affiliate = json.getString("legal.affiliate_agreement")
        }
        if (json.has("LocalDevicesEnabled")) {
            localDeviceEnabled = json.getBoolean("LocalDevicesEnabled")
        }
        if (json.has("support.contacts.skype")) {
            skypeContact = json.getString("support.contacts.skype")
        }
        if (json.has("support.contacts.email")) {
            emailContact = json.getString("support.contacts.email")
        }
        if (json.has("support.contacts.http")) {
            webContact = json.getString("support.contacts.http")
        }
        if (json.has("demo.login")) {
            demoLogin = json.getString("demo.login")
        }
        if (json.has("demo.password")) {
            demoPassword = json.getString("demo.password")
        }
        if (json.has("firmware.vendorname")) {
            firmwareVendorName = json.getString("firmware.vendorname")
        }
        if (json.has("MonitoringService")) {
            monitoringService = json.getBoolean("MonitoringService")
        }
        if (json.has("ExternalDevice")) {
            externalDevice = json.getBoolean("ExternalDevice")
        }
        if (json.has("BrandName")) {
            brandName = json.getString("BrandName")
        }
        // save() persists the new partner ID and the cleared contacts data. The other fields set
        // above are not among the keys save() writes.
        if (needSave) {
            save()
        }
    }

    /**
     * The default argument reads signedAccount at call time. A null login, or one with no account
     * in the list, gives a null role, and a null role never matches, so the result is false.
     */
    fun isDemoAccount(login: String? = signedAccount) : Boolean
    {
        val demoRoles = arrayOf("ROLE_DEMO", "ROLE_DEMO_CORPORATE")
        // If two accounts share a login, only the first one's role counts.
        val role = accounts.firstOrNull { it.login == login}?.role
        return demoRoles.contains(role)
    }

    /**
     * Returns true for any of the seven listed roles. The null-role cases return false, as in
     * isDemoAccount.
     */
    fun isIndividualUserAccount(login: String? = signedAccount) : Boolean
    {
        val demoRoles = arrayOf("ROLE_USER_INDIVIDUAL", "ROLE_SUPPORT", "ROLE_ADMIN", "ROLE_PARTNER", "ROLE_OWNER", "ROLE_BOOKKEEPER", "ROLE_AGENT")
        val role = accounts.firstOrNull { it.login == login}?.role
        return demoRoles.contains(role)
    }

    /**
     * Returns true only for the single corporate role. A missing account gives false.
     */
    fun isCorporateUserAccount(login: String? = signedAccount) : Boolean
    {
        val demoRoles = arrayOf("ROLE_USER_CORPORATE")
        val role = accounts.firstOrNull { it.login == login}?.role
        return demoRoles.contains(role)
    }

    /**
     * Defaults to currentAccount, not signedAccount as the role checks do. Returns null when no
     * account has that login, or when the matching account's rootID is null.
     */
    fun getRootId(account: String = currentAccount) : Long?
    {
        return accounts.firstOrNull { it.login == account }?.rootID
    }

}

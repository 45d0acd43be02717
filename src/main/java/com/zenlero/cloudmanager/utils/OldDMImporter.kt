/*
 * Copies devices and groups from an older on-device database into the app's device tree.
 * checkOldDb tests for the old config file, and import merges the old entries into the current
 * tree, stores the serialized result and marks the import as done.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import android.preference.PreferenceManager
import com.zenlero.cloudmanager.devicetree.createTreeItemFromOldDb
import com.zenlero.cloudmanager.devicetree.mergeTrees
import com.zenlero.cloudmanager.devicetree.serializeLocalTree
import com.zenlero.cloudmanager.utils.dbimporter.DataBase.DatabaseManager
import org.json.JSONException
import java.io.File
import java.sql.SQLException

class OldDMImporter(var ctx: Context) {

    companion object {
        const val DB_PATH = "/data/data/com.zenlero.pro/data.db"
        const val DB_CONFIG_PATH = "/data/data/com.zenlero.pro/db.config"
    }

    fun checkOldDb(): Boolean {
        val file = File(DB_CONFIG_PATH)
        return file.exists()
    }

    /**
     * SQLException from the DAO queries and JSONException from tree handling reach the caller; the
     * imported flag is not set then, because it is set only after the tree is stored.
     */
    @Throws(SQLException::class, JSONException::class)
    fun import() {
        val dbManager = DatabaseManager.getInstance(ctx)

        val devicesDAO = dbManager.devicesDAO

        val devices = devicesDAO.queryForAll()
        val groupsDAO = dbManager.groupsDAO

        val groups = groupsDAO.queryForAll()

        // The tree built from the old records is merged with the tree AppSettings already holds,
        // so existing entries are combined with the old ones rather than replaced.
        val tree = mergeTrees(
            createTreeItemFromOldDb(devices, groups),
            AppSettings.getInstance(ctx).deviceTree
        )

        val serializedLocalTree = serializeLocalTree(tree)

        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // apply() writes to disk asynchronously.
        preferences.edit().putString("local_device_tree", serializedLocalTree).apply()

        AppSettings.getInstance(ctx).isImportred = true
        AppSettings.getInstance(ctx).save()
        AppSettings.getInstance(ctx).reloadDevices()
    }

    private fun deleteOldDb() {
    }
}

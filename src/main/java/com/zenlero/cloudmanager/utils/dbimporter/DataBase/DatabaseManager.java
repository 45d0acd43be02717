/*
 * Keeps one shared database helper and decides at startup whether the local database file must be
 * replaced by the bundled asset. The constructor compares the version in a JSON config file beside
 * the database with DB_VERSION. When the stored one is lower or missing, it reads out groups and
 * devices, lets SQLiteHelper swap in the asset, and writes those rows back. The instance getters
 * forward to the helper's cached DAOs, and close() releases the helper and drops the instance so
 * that the next getInstance repeats the check.
 */
package com.zenlero.cloudmanager.utils.dbimporter.DataBase;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.ConnectionType;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Group;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Model;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Type;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {

    private static final String TAG = "DatabaseManager";

    //Database location
    private static final String DB_PATH = "/data/data/com.zenlero.pro/";

    //Database name
    private static final String DB_NAME = "data.db";

    //Database version
    private static final int DB_VERSION = 4;


    /**
     * JSON file beside the database that records the version last copied in, e.g. {"version":4}.
     */
    private static final String DB_CONFIG = "db.config";

    private static DatabaseManager instance;

    private static DatabaseHelper databaseHelper;

    /**
     * The context of the first call is the one used to build the instance; contexts passed in
     * later calls are ignored.
     */
    public static DatabaseManager getInstance(Context context) {
        if (null == instance) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        // Gives -1 when the config is missing or unreadable, which is below DB_VERSION, so a first
        // run also takes the replacement branch.
        int oldDbVersion = SQLiteHelper.getDBConfigVersion(DB_PATH, DB_CONFIG);
        final DatabaseHelper databaseHelper = new DatabaseHelper(DB_PATH, DB_NAME, DB_VERSION, DB_CONFIG, context);
        DatabaseManager.databaseHelper = databaseHelper;
        // This helper is built so the asset gets copied if the file is missing, then closed at
        // once so the file can be moved later.
        databaseHelper.close();
        // On a fresh install the asset was just copied and the config gives -1 < 4, so the copied
        // rows are read, the file is replaced by the same asset, 4 is written, and every re-insert
        // finds its row already there.
        if (oldDbVersion < DB_VERSION) {
            // Save user data, replace the database with the bundled one and restore the data afterwards
            SQLiteHelper.ExportData exportData = SQLiteHelper.prepareDataBase(new DatabaseHelper(DB_PATH, DB_NAME, DB_VERSION, DB_CONFIG, context), DB_PATH, DB_NAME, DB_CONFIG, DB_VERSION, context);
            // A new helper is needed because prepareDataBase closed the one it was given and
            // swapped the file under it.
            DatabaseManager.databaseHelper = new DatabaseHelper(DB_PATH, DB_NAME, DB_VERSION, DB_CONFIG, context);
            if (exportData != null) {
                List<Group> groups = exportData.getGroups();
                List<Device> devices = exportData.getDevices();
                if (groups != null) {
                    Dao<Group, Integer> groupsDao = DatabaseManager.databaseHelper.getGroupsDao();
                    for (Group group : groups) {
                        try {
                            // A row whose id already exists in the new file is left as it is; a
                            // failing row is only logged, so the rest still load.
                            groupsDao.createIfNotExists(group);
                        } catch (SQLException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
                if (devices != null) {
                    Dao<Device, Integer> devicesDao = DatabaseManager.databaseHelper.getDevicesDao();
                    for (Device device : devices) {
                        try {
                            devicesDao.createIfNotExists(device);
                        } catch (SQLException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
            }
        }else {
            DatabaseManager.databaseHelper = new DatabaseHelper(DB_PATH, DB_NAME, DB_VERSION, DB_CONFIG, context);
        }
    }

    /**
     * The static helper field keeps its closed object; only a later getInstance replaces it.
     */
    public static void close() {
        if (null != databaseHelper) {
            databaseHelper.close();
        }
        instance = null;
    }

    public Dao<Type, Integer> getTypesDAO() {
        return (null != databaseHelper) ? databaseHelper.getTypesDao() : null;
    }

    public Dao<Model, Integer> getModelsDAO() {
        return (null != databaseHelper) ? databaseHelper.getModelsDao() : null;
    }

    public Dao<ConnectionType, Integer> getConnectionTypesDAO() {
        return (null != databaseHelper) ? databaseHelper.getConnectionTypesDao() : null;
    }

    public Dao<Group, Integer> getGroupsDAO() {
        return (null != databaseHelper) ? databaseHelper.getGroupsDao() : null;
    }

    public Dao<Device, Integer> getDevicesDAO() {
        return (null != databaseHelper) ? databaseHelper.getDevicesDao() : null;
    }

    public static void export() {
        // Uses the same file name at the root of external storage, overwriting any file already
        // there.
        String outFileName = Environment.getExternalStorageDirectory() + "/" + DatabaseManager.DB_NAME;
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = new FileInputStream(new File(DatabaseManager.DB_PATH + DatabaseManager.DB_NAME));
            myOutput = new FileOutputStream(new File(outFileName));

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Also reached after an exception, so the streams are released even when the copy
            // stops part way.
            closeQuietly(myOutput);
            closeQuietly(myInput);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }
}

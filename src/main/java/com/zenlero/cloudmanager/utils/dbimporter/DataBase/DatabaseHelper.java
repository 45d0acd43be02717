/*
 * Gives OrmLite access to an SQLite file that ships as an app asset. The constructor makes sure
 * that file exists before OrmLite opens it, and five getters each fetch a data access object on
 * first use and cache it. The schema comes from the bundled file, so the create and upgrade hooks
 * do nothing, and DatabaseManager handles version changes by replacing the whole file. close()
 * shuts the connection and clears every cached object, so the next getter call fetches a fresh
 * one.
 */
package com.zenlero.cloudmanager.utils.dbimporter.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.ConnectionType;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Group;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Model;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Type;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * Cached per entity: null until the matching getter first succeeds, and null again after
     * close() or a failed lookup.
     */
    private Dao<Type, Integer> typesDao = null;
    private Dao<Model, Integer> modelsDao = null;
    private Dao<ConnectionType, Integer> connectionTypesDao = null;
    private Dao<Group, Integer> groupsDao = null;
    private Dao<Device, Integer> devicesDao = null;

    public DatabaseHelper(String dbPath, String dbName, int dbVersion, String configName, Context context) {
        // The path is plain concatenation, so dbPath must end with a separator, e.g.
        // "/data/data/com.zenlero.pro/" + "data.db".
        super(context, dbPath + dbName, null, dbVersion);
        // Copies the bundled database from assets if it is not present yet
        new SQLiteHelper(dbPath, dbName, dbVersion, context).close();
    }

    /**
     * Empty because the tables already exist in the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    }

    /**
     * Empty because an upgrade is done by swapping the whole file, not by migrating tables here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when OrmLite throws, after logging the trace, so callers must handle null. The
     * field stays null, so the next call tries again, and the other four getters follow the same
     * pattern.
     */
    public Dao<Type, Integer> getTypesDao() {
        if (null == typesDao) {
            try {
                typesDao = getDao(Type.class);
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                typesDao = null;
            }
        }
        return typesDao;
    }

    public Dao<Model, Integer> getModelsDao() {
        if (null == modelsDao) {
            try {
                modelsDao = getDao(Model.class);
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                modelsDao = null;
            }
        }
        return modelsDao;
    }

    public Dao<ConnectionType, Integer> getConnectionTypesDao() {
        if (null == connectionTypesDao) {
            try {
                connectionTypesDao = getDao(ConnectionType.class);
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                connectionTypesDao = null;
            }
        }
        return connectionTypesDao;
    }


    public Dao<Group, Integer> getGroupsDao() {
        if (null == groupsDao) {
            try {
                groupsDao = getDao(Group.class);
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                groupsDao = null;
            }
        }
        return groupsDao;
    }

    public Dao<Device, Integer> getDevicesDao() {
        if (null == devicesDao) {
            try {
                devicesDao = getDao(Device.class);
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                devicesDao = null;
            }
        }
        return devicesDao;
    }

    @Override
    public void close() {
        super.close();
        // Cleared so that a later getter call fetches new objects rather than returning ones
        // obtained before the close.
        typesDao = null;
        modelsDao = null;
        connectionTypesDao = null;
        groupsDao = null;
        devicesDao = null;
    }

}

/*
 * Copies the database file shipped in the app assets to its on-device path and manages the version
 * marker stored next to it. Constructing the helper copies the asset only when no file exists at
 * the path. prepareDataBase instead forces the replacement of an existing file, first reading
 * groups and devices into an ExportData so the caller can write them back. createDBConfig and
 * getDBConfigVersion write and read the JSON marker whose version DatabaseManager uses to decide
 * whether that replacement runs.
 */
package com.zenlero.cloudmanager.utils.dbimporter.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Group;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

    private final String dbName;
    private final String dbPath;
    private final Context context;
    private final SQLiteDatabase database = null;

    /**
     * Holds the rows read from the old file in memory while the file on disk is swapped; both
     * lists come straight from queryForAll.
     */
    public static class ExportData {
        private List<Group> groups;
        private List<Device> devices;

        public ExportData(List<Group> groups, List<Device> devices) {
            this.groups = groups;
            this.devices = devices;
        }

        public List<Device> getDevices() {
            return devices;
        }

        public void setDevices(List<Device> devices) {
            this.devices = devices;
        }

        public List<Group> getGroups() {
            return groups;
        }

        public void setGroups(List<Group> groups) {
            this.groups = groups;
        }
    }

    public SQLiteHelper(String dbPath, String dbName, int dbVersion, Context context) {
        // Only the file name goes to the parent; the existence check and the copy use dbPath plus
        // dbName.
        super(context, dbName, null, dbVersion);
        this.dbPath = dbPath;
        this.dbName = dbName;
        this.context = context;
        createDataBase();
    }

    /**
     * Checks only that a file exists at the exact target path, so a file left from an earlier copy
     * counts whether or not it is complete.
     */
    private boolean isDataBaseExists() {
        File dbFile = new File(dbPath + dbName);
        return dbFile.exists();
    }

    private void createDataBase() {
        boolean dbExists = isDataBaseExists();
        if (!dbExists) {
            this.getReadableDatabase();
            // A failed copy is only logged, so the constructor returns normally with whatever file
            // is at the path.
            try {
                copyDataBase(dbPath, dbName, context);
            } catch (IOException e) {
                Log.e("APP", "Can't init database");
            }
        }
    }

    /**
     * The asset must have the same name as the target file, and an existing target is overwritten
     * from its first byte.
     */
    private static void copyDataBase(String dbPath, String dbName, Context context) throws IOException {
        String outFileName = dbPath + dbName;
        try (InputStream myInput = context.getAssets().open(dbName);
             OutputStream myOutput = new FileOutputStream(outFileName)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop; each chunk of up to
            // 1024 bytes is written with its real length.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
    }

    /**
     * The order matters. Rows are read into memory, the helper is closed, the database is moved
     * aside and the config deleted, the asset is copied, and the config is written last. If the
     * copy fails, the old database is put back and no
     * config is left, so the next start reads -1 and tries again. Any failure returns null, and a
     * null helper also gives null.
     */
    public static ExportData prepareDataBase(DatabaseHelper helper, String dbPath, String dbName, String configName, int dbVersion, Context context) {
        ExportData exportData = null;
        if (helper != null) {
            try {
                Dao<Group, Integer> groupsDAO = helper.getGroupsDao();
                Dao<Device, Integer> devicesDAO = helper.getDevicesDao();
                // Both queries run before any file is touched, so an SQLException here returns
                // null with the old file still in place.
                List<Group> groups = groupsDAO.queryForAll();
                List<Device> devices = devicesDAO.queryForAll();
                exportData = new ExportData(groups, devices);
                // The file is closed before it is moved aside and rewritten.
                helper.close();
                File file = new File(dbPath + dbName);
                File backupFile = new File(dbPath + dbName + ".bak");
                // Removes any .bak left by an earlier run, so the rename has a free name to take.
                backupFile.delete();
                file.renameTo(backupFile);
                File configFile = new File(dbPath + configName);
                // Deleted before the copy, so if the process stops mid-copy the next start reads
                // -1 and replaces the file again.
                configFile.delete();
                try {
                    copyDataBase(dbPath, dbName, context);
                } catch (IOException e) {
                    // Drops the partly written copy and puts the saved file back, then rethrows so
                    // that the outer catch returns null.
                    file.delete();
                    backupFile.renameTo(file);
                    throw e;
                }
                backupFile.delete();
                createDBConfig(dbPath, configName, dbVersion);

            } catch (SQLException | IOException e) {
                Log.e("APP", "Can't update database");
                return null;
            }
        }
        return exportData;
    }

    private static void createDBConfig(String dbPath, String configName, int dbVersion) {
        // For version 4 this gives the text {"version":4}, which getDBConfigVersion parses back.
        String config = "{" +
                "\"version\":" + dbVersion + "" +
                "}";
        try {
            String filePath = dbPath + configName;
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream this way truncates any earlier content, so the file holds only
            // the latest version.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8);
            writer.write(config);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e("APP", "Can't create db config" + e.toString());
        }
    }

    /**
     * Lines are joined without separators before parsing. Returns -1 when the file is missing,
     * when the text is not a JSON object, or when anything throws, for example on a missing or
     * non-numeric "version" key.
     */
    public static int getDBConfigVersion(String dbPath, String configName) {
        try {
            String filePath = dbPath + configName;
            File file = new File(filePath);
            if (file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(reader);
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String json = builder.toString();
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(json);
                if (jsonElement.isJsonObject()) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    return jsonObject.get("version").getAsInt();
                }

            }
        } catch (Exception e) {
            Log.e("APP", "Can't read db config" + e.toString());
        }
        return -1;
    }

    public SQLiteDatabase openDataBase() throws android.database.SQLException {
        String path = dbPath + dbName;
        // Opens the file read-write at its full path directly, not through this helper's own open
        // and close handling.
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (this.database != null)
            this.database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

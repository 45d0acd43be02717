package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.dbimporter.DataBase.DatabaseManager;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.ConnectionType;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Group;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** An old install's database (config version below 4) is brought up to the bundled asset and its devices join the local tree. */
public class OldDbImportTest extends JobTestBase {
    private static final File OLD = new File("/data/data/com.zenlero.pro");

    @Before
    public void oldInstall() throws Exception {
        DatabaseManager.close();
        OLD.mkdirs();
        Files.write(new File(OLD, "db.config").toPath(), "{\"version\":3}".getBytes());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(OLD, "data.db"), null);
        ConnectionSource cs = new AndroidConnectionSource(db);
        TableUtils.createTable(cs, Group.class);
        TableUtils.createTable(cs, Device.class);
        Group office = new Group("Office", Group.ROOT_ID);
        DaoManager.createDao(cs, Group.class).create(office);
        Device hall = new Device();
        hall.setName("Hall camera");
        hall.setIp("hall-camera.lan");
        hall.setPort(8000);
        hall.setLogin("admin");
        hall.setPassword("secret");
        hall.setConnectionType(ConnectionType.IP_ADDRESS);
        hall.setGroupId(office.getId());
        DaoManager.createDao(cs, Device.class).create(hall);
        DaoManager.clearCache();
        db.close();
    }

    @After
    public void removeOldInstall() {
        DatabaseManager.close();
        for (File f : OLD.listFiles()) f.delete();
        OLD.delete();
    }

    private TreeItem office() {
        return settings.getDeviceTree().getChildren().stream()
                .filter(t -> t instanceof FolderItem && t.getName().equals("Office")).findFirst().orElse(null);
    }

    @Test
    public void oldDevicesJoinTheLocalTree() throws Exception {
        launch();
        waitFor(() -> office() != null);
        DeviceItem hall = (DeviceItem) office().getChildren().get(0);
        assertEquals("Hall camera", hall.getName());
        assertEquals("hall-camera.lan", hall.getAddressIP());
        assertEquals(8000, hall.getMediaPort());
        assertEquals("{\"version\":4}", new String(Files.readAllBytes(new File(OLD, "db.config").toPath())));
    }

    /** The merge knows a device by its ID (old type 4, type 3 in the tree): one the tree already holds is not added again. */
    @Test
    public void aDeviceTheTreeHoldsIsNotAddedAgain() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(OLD, "data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ConnectionSource cs = new AndroidConnectionSource(db);
        Device door = new Device();
        door.setName("Door camera");
        door.setZenleroId("ZX1");
        door.setLogin("admin");
        door.setPassword("secret");
        door.setConnectionType(ConnectionType.ZENLERO_ID);
        door.setGroupId(DaoManager.createDao(cs, Group.class).queryForAll().get(0).getId());
        DaoManager.createDao(cs, Device.class).create(door);
        DaoManager.clearCache();
        db.close();
        FolderItem folder = new FolderItem();
        folder.setName("Office");
        folder.setParent(settings.getDeviceTree());
        settings.getDeviceTree().getChildren().add(folder);
        DeviceItem known = new DeviceItem();
        known.setName("Door camera");
        known.setConnectionType(3);
        known.setAddressID("ZX1");
        known.setParent(folder);
        folder.getChildren().add(known);
        settings.saveDevices();

        launch();
        waitFor(() -> office() != null && office().getChildren().stream().anyMatch(t -> t.getName().equals("Hall camera")));
        assertEquals(1, office().getChildren().stream().filter(t -> t.getName().equals("Door camera")).count());
    }
}

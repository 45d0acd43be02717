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

/** Job 10: an old install's database (config version below 4) is brought up to the bundled asset and its devices join the local tree. */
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
}

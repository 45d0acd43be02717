/*
 * Maps a row of the models table for ORMLite: a name, type and connection type ids, a channel
 * limit, and two integer flags exposed as booleans. The integer constants fix model values by
 * name, three of them marked as access control. The column-name constants are the strings the
 * field annotations bind to.
 */
package com.zenlero.cloudmanager.utils.dbimporter.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "models")
public class Model {

    /**
     * The annotations below read these constants directly, so changing a constant's string renames
     * the column the field maps to.
     */
    public final static String ID_FIELD_NAME = "_id";
    public final static String NAME_FIELD_NAME = "name";
    public final static String TYPE_FIELD_NAME = "type_id";
    public final static String CONNECTION_TYPE_ID_FIELD_NAME = "connection_type_id";
    public final static String MAX_CHANNELS_FIELD_NAME = "max_channels";
    public final static String IS_ACTIVE_FIELD_NAME = "is_active";
    /**
     * The column is named is_mac_enabled even though the constant says ZENLERO_MAC. Build queries
     * from this constant so they stay in step with the field.
     */
    public final static String IS_ZENLERO_MAC_FIELD_NAME = "is_mac_enabled";

    public final static int GENERAL_ZENLERO_DVR_NVR = 1;
    public final static int GENERAL_ZENLERO_IPC = 2;
    public final static int ZENLERO_RTSP_CAMERA = 3;
    public final static int AC_PAC12 = 5; //access control
    public final static int AC_PAC21_22 = 6; //access control
    public final static int AC_PAC41_42 = 7; //access control
    public final static int ZENLERO_IPB_2MP = 8;
    public final static int ZENLERO_IPS_220X = 9;
    public final static int CUSTOM_RTSP_CAMERA = 10;

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = true)
    private String name;
    /**
     * type_id, connection_type_id and max_channels are non-null ints that stay 0 until their
     * setters run, and a saved row then stores 0.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false)
    private int type_id;
    @DatabaseField(columnName = CONNECTION_TYPE_ID_FIELD_NAME, canBeNull = false)
    private int connection_type_id;
    @DatabaseField(columnName = MAX_CHANNELS_FIELD_NAME, canBeNull = false)
    private int max_channels;
    @DatabaseField(columnName = IS_ACTIVE_FIELD_NAME, canBeNull = false)
    private int is_active;
    @DatabaseField(columnName = IS_ZENLERO_MAC_FIELD_NAME, canBeNull = false)
    private int is_mac_enabled;

    public void setId(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return type_id;
    }

    public void setTypeId(int aTypeId) {
        type_id = aTypeId;
    }

    public int getConnectionTypeID() {
        return connection_type_id;
    }

    public void setConnectionTypeID(int aConnectionTypeID) {
        connection_type_id = aConnectionTypeID;
    }

    public int getMaxChannels() {
        return max_channels;
    }

    public void setMaxChannels(int aMaxChannels) {
        max_channels = aMaxChannels;
    }

    /**
     * Only a stored 1 reads as true, and setActive writes only 1 or 0.
     */
    public boolean isActive(){
        return (is_active == 1) ? true : false ;
    }

    public void setActive(boolean isActive){
        is_active= (isActive) ? 1 : 0 ;
    }

    /**
     * if the MAC is a Zenlero MAC address format
     */
    public boolean isMACEnabled() {
        // Reads the is_mac_enabled column. Any value other than 1, including the default 0, gives
        // false.
        return (is_mac_enabled == 1) ? true : false;
    }

    /**
     * if the MAC is a Zenlero MAC address format
     */
    public void setMACEnabled(boolean isMAC) {
        this.is_mac_enabled = (isMAC) ? 1 : 0;
    }

}

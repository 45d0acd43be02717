/*
 * Maps a row of the types table for ORMLite, with an id, a name, and an integer is_active flag
 * exposed as a boolean.
 */
package com.zenlero.cloudmanager.utils.dbimporter.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "types")
public class Type {

    public final static String ID_FIELD_NAME = "_id";
    public final static String NAME_FIELD_NAME = "name";
    public final static String IS_ACTIVE_FIELD_NAME = "is_active";

    /**
     * Device.getCheatSn compares a device's connection_type with IP_CAMERA and DVR_NVR, so
     * changing 1 or 2 here changes which devices return ip:port.
     */
    public final static int IP_CAMERA = 1;
    public final static int DVR_NVR = 2;
    public final static int ACCESS_CONTROLLER = 3;

    @DatabaseField(generatedId = true)
    int _id;
    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = true)
    private String name;
    @DatabaseField(columnName = IS_ACTIVE_FIELD_NAME, canBeNull = false)
    private int is_active;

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

    /**
     * Only a stored 1 reads as true, and any other value reads as false.
     */
    public boolean isActive(){
        return (is_active == 1) ? true : false ;
    }

    public void setActive(boolean isActive){
        is_active= (isActive) ? 1 : 0 ;
    }

}

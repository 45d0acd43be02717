/*
 * Maps rows of the connection_types table to objects through ORMLite annotations: an id, a name,
 * and two integer flags that the accessors read and write as booleans. The column-name constants
 * are the same strings the annotations use, so queries built from them match the stored columns.
 */
package com.zenlero.cloudmanager.utils.dbimporter.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Lookup table of connection types. The integer constants below are the ids Device.getCheatSn
 * checks, as ZENLERO_ID, to return the stored Zenlero id.
 */
@DatabaseTable(tableName = "connection_types")
public class ConnectionType {
    public final static String ID_FIELD_NAME = "_id";
    public final static String NAME_FIELD_NAME = "name";
    public final static String IS_ACTIVE_FIELD_NAME = "is_active";
    public final static String IS_VISIBLE_FIELD_NAME = "is_visible";

    /**
     * These values are compared with Device's connection_type. ZENLERO_ID is 4, distinct from the
     * 1 and 2 that getCheatSn turns into ip:port.
     */
    public final static int IP_ADDRESS = 1;
    public final static int MAC_ADDRESS = 2;
    public final static int RTSP_LINK = 3;
    public final static int ZENLERO_ID = 4;

    @DatabaseField(generatedId = true)
    int _id;
    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = true)
    private String name;
    /**
     * Both flags are non-null ints that start at 0, so an object saved without setActive or
     * setVisible is stored inactive and hidden.
     */
    @DatabaseField(columnName = IS_ACTIVE_FIELD_NAME, canBeNull = false)
    private int is_active;
    @DatabaseField(columnName = IS_VISIBLE_FIELD_NAME, canBeNull = false)
    private int is_visible;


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
     * Only a stored 1 reads as true. A 0 or any other value reads as false, and the setters write
     * only 1 or 0.
     */
    public boolean isActive(){
        return (is_active == 1) ? true : false ;
    }
    public void setActive(boolean isActive){
        is_active= (isActive) ? 1 : 0 ;
    }

    public boolean isVisible(){
        return (is_visible== 1) ? true : false ;
    }

    public void setVisible(boolean isVisible){
        is_visible= (isVisible) ? 1 : 0 ;
    }

}

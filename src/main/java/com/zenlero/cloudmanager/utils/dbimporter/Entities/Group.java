/*
 * Maps a row of the groups table for ORMLite, linking each Serializable group to its parent
 * through the non-null parent_id column.
 */
package com.zenlero.cloudmanager.utils.dbimporter.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "groups")
public class Group implements Serializable {
    /**
     * Changing this value stops previously serialized groups from deserializing.
     */
    private static final long serialVersionUID = 7L;

    // Database tables and fields names
    public final static String ID_FIELD_NAME = "_id";
    public final static String NAME_FIELD_NAME = "name";
    public final static String PARENT_FIELD_NAME = "parent_id";

    /**
     * Marks a group with no parent. The no-argument and name-only constructors leave parent_id at
     * 0, not this value.
     */
    public final static int ROOT_ID = -1;

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = true)
    private String name;
    @DatabaseField(columnName = PARENT_FIELD_NAME, canBeNull = false)
    private int parent_id;

    public Group() {
    }

    public Group(String name) {
        this.name = name;
    }

    public Group(String name, int parId){
        this.name = name;
        this.parent_id = parId;
    }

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

    public int getParentId() {
        return parent_id;
    }

    public void setParentId(int parId) {
        parent_id = parId;
    }

}

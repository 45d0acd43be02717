/*
 * Holds one row of the devices table for ORMLite, plus two FunSDK fields, a connection id and a
 * login flag, that have no column and live only in memory or in Java serialization. Most accessors
 * map straight to one column each. getZenleroId and setZenleroId share the rtsp_url_sub column
 * with the sub-stream URL, and getCheatSn chooses between ip:port and that id by connection_type.
 * The static helpers move a MAC between the stored long and colon-separated hex text. Equality and
 * hashing are built from toString, so they follow exactly the printed fields.
 */
package com.zenlero.cloudmanager.utils.dbimporter.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "devices")
public class Device implements Serializable {
    /**
     * Changing this value makes previously serialized Device objects fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5L;
    // Database tables and fields names
    public final static String ID_FIELD_NAME = "_id";
    public final static String NAME_FIELD_NAME = "name";
    public final static String MAC_ADDRESS_FIELD_NAME = "mac_address";
    public final static String IP_FIELD_NAME = "ip";
    public final static String PORT_FIELD_NAME = "port";
    public final static String CHANNEL_FIELD_NAME = "channel";
    public final static String LOGIN_FIELD_NAME = "login";
    public final static String PASSWORD_FIELD_NAME = "password";
    public final static String RTSP_URL_MAINSTREAM_FIELD_NAME = "rtsp_url_main";
    public final static String RTSP_URL_SUBSTREAM_FIELD_NAME = "rtsp_url_sub";
    public final static String TYPE_FIELD_NAME = "type_id";
    public final static String MODEL_FIELD_NAME = "model_id";
    public final static String CONNECTION_TYPE_FIELD_NAME = "connection_type";
    public final static String GROUP_FIELD_NAME = "group_id";
    public final static String PREVIEW_FIELD_NAME = "preview";
    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(canBeNull = true, columnName = NAME_FIELD_NAME)
    private String name;
    /**
     * Kept as a long and defaults to 0 when never set. convertMACToHexString and
     * convertMACFromHexToLong turn it into text and back.
     */
    @DatabaseField(canBeNull = true, columnName = MAC_ADDRESS_FIELD_NAME)
    private long mac_address;
    @DatabaseField(canBeNull = true, columnName = IP_FIELD_NAME)
    private String ip;
    @DatabaseField(canBeNull = true, columnName = PORT_FIELD_NAME)
    private int port;
    @DatabaseField(canBeNull = true, columnName = CHANNEL_FIELD_NAME)
    private int channel;
    @DatabaseField(canBeNull = true, columnName = LOGIN_FIELD_NAME)
    private String login;
    @DatabaseField(canBeNull = true, columnName = PASSWORD_FIELD_NAME)
    private String password;
    @DatabaseField(canBeNull = true, columnName = RTSP_URL_MAINSTREAM_FIELD_NAME)
    private String rtsp_url_main;
    @DatabaseField(canBeNull = true, columnName = RTSP_URL_SUBSTREAM_FIELD_NAME)
    private String rtsp_url_sub;
    @DatabaseField(canBeNull = true, columnName = TYPE_FIELD_NAME)
    private int type_id;
    @DatabaseField(canBeNull = true, columnName = MODEL_FIELD_NAME)
    private int model_id;
    /**
     * getCheatSn compares this value with Type.IP_CAMERA, Type.DVR_NVR and
     * ConnectionType.ZENLERO_ID.
     */
    @DatabaseField(canBeNull = true, columnName = CONNECTION_TYPE_FIELD_NAME)
    private int connection_type;
    @DatabaseField(canBeNull = true, columnName = GROUP_FIELD_NAME)
    private int group_id;
    @DatabaseField(canBeNull = true, columnName = PREVIEW_FIELD_NAME)
    private String preview;

    /**
     * Connection Id for the FunSDK Camera
     */
    private String connectionID;
    /**
     * If the device is already login on FunCamera SDK
     */
    private boolean mIsLoginDeviceOnFunSdk = false;

    /**
     * @return the connectionID
     */
    public String getConnectionID() {
        return connectionID;
    }

    /**
     * @param connectionID the connectionID to set
     */
    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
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

    public long getMacAddress() {
        return mac_address;
    }

    public void setMacAddress(long aMac_address) {
        mac_address = aMac_address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String aIp) {
        ip = aIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int aPort) {
        port = aPort;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int aChannel) {
        channel = aChannel;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String aLogin) {
        login = aLogin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    public String getMainStreamRtspURL() {
        return rtsp_url_main;
    }

    public void setMainStreamRtspURL(String aRtsp_url_main) {
        rtsp_url_main = aRtsp_url_main;
    }

    public String getSubStreamRtspURL() {
        return rtsp_url_sub;
    }

    public void setSubStreamRtspURL(String aRtsp_url_sub) {
        rtsp_url_sub = aRtsp_url_sub;
    }

    public int getTypeId() {
        return type_id;
    }

    public void setTypeId(int aType_id) {
        type_id = aType_id;
    }

    public int getModelId() {
        return model_id;
    }

    public void setModelId(int aModel_id) {
        model_id = aModel_id;
    }

    public int getConnectionType() {
        return connection_type;
    }

    public void setConnectionType(int aConnection_type) {
        connection_type = aConnection_type;
    }

    public int getGroupId() {
        return group_id;
    }

    public void setGroupId(int aGroup_id) {
        group_id = aGroup_id;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String aPreview) {
        preview = aPreview;
    }

    public boolean isLoginDeviceOnFunSdk() {
        return mIsLoginDeviceOnFunSdk;
    }

    public void setDeviceIsLoginOnFunSdk(boolean isLogin) {
        this.mIsLoginDeviceOnFunSdk = isLogin;
    }

    /**
     * The Zenlero id is stored in the sub-stream RTSP URL column.
     */
    public String getZenleroId() {
        // Because the id lives in rtsp_url_sub, setSubStreamRtspURL changes this result, and
        // setZenleroId replaces the sub-stream URL.
        return rtsp_url_sub;
    }
    public void setZenleroId(String id) {
        rtsp_url_sub = id;
    }

    /**
     * Converts a long mac address to the MM:MM:SS:DD:mm:ss string format.
     */
    public static String convertMACToHexString(long macAddress) {
        // Example: 0x1A2B3C4D5E gives "1a2b3c4d5e", which is 10 digits, so the difference is 2 and
        // two zeros are prepended to reach 12. An input of 0 gives "0" and gets 11 zeros.
        String hex = Long.toHexString(macAddress);
        int differenceSign = Math.abs(12 - hex.length()); //if Long-generated mac has less digits than 12 (in hex format, 6 octets in usual format)
        String res = "";
        if (differenceSign > 0) {
            String zeros = "";
            for (int i = 0; i < differenceSign; i++) {
                zeros = zeros + "0";
            }
            hex = zeros + hex;
        }

        // A colon follows each odd index below 11, that is after digits 1, 3, 5, 7 and 9. So
        // "001a2b3c4d5e" becomes "00:1a:2b:3c:4d:5e" with no trailing colon, and toUpperCase
        // returns "00:1A:2B:3C:4D:5E".
        for (int i = 0; i < hex.length(); i++) {
            res += hex.charAt(i);
            if (i < 11 && i % 2 == 1) {
                res += ":";
            }
        }
        return res.toUpperCase();
    }

    /**
     * Strips every colon, prefixes 0x and lets Long.decode parse the rest as hexadecimal, so
     * "00:1A:2B:3C:4D:5E" returns the long that produced it. A null argument throws
     * NullPointerException, and a non-hex character throws NumberFormatException.
     */
    public static Long convertMACFromHexToLong(String mac) {
        String sres = "0x" + mac.replaceAll("\\:", "");
        return Long.decode(sres);
    }

    /**
     * Returns ip:port for IP/MAC address connections, or the Zenlero id for Zenlero id connections.
     */
    public String getCheatSn() {
        // Connection type 1 or 2 yields "ip:port" only when ip is non-null and port is above 0.
        // Type ZENLERO_ID yields the stored id, and any other type returns null.
        String ip = null;
        // Example: connection_type 1, ip "host" and port 554 give "host:554". The same device with
        // port 0 or a null ip returns null.
        if (getConnectionType() == Type.IP_CAMERA || getConnectionType() == Type.DVR_NVR) {
            if (getIp() != null && getPort() > 0) {
                ip = getIp() + ":" + getPort();
            }
        }
        // Because 4 equals neither Type constant, this branch never overrides an ip:port result. A
        // device of this type with no stored id returns null.
        if (getConnectionType() == ConnectionType.ZENLERO_ID) {
            ip = getZenleroId();
        }

        return ip;
    }

    @Override
    public String toString() {
        // zenlero_id repeats rtsp_url_sub because both share one column. Every persisted field is
        // printed here, password included, and equals depends on this text.
        return "Device{" +
                "_id=" + _id +
                ", name='" + name + '\'' +
                ", mac_address=" + mac_address +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", channel=" + channel +
                ", login='" + login + '\'' +
                ", password='" + password + '\'' +
                ", rtsp_url_main='" + rtsp_url_main + '\'' +
                ", rtsp_url_sub='" + rtsp_url_sub + '\'' +
                ", type_id=" + type_id +
                ", model_id=" + model_id +
                ", connection_type=" + connection_type +
                ", group_id=" + group_id +
                ", preview='" + preview + '\'' +
                ", zenlero_id='" + rtsp_url_sub + '\'' +
                '}';
    }

    /**
     * connectionID and the FunSDK login flag are not printed, so two devices that differ only in
     * them compare equal.
     */
    @Override
    public boolean equals(Object o) {
        // Equality needs every printed column to match, password included. A non-Device argument,
        // null included, falls through to Object.equals, which compares identity and so returns
        // false.
        if (o instanceof Device) {
            return toString().equals(o.toString());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, keeping the two consistent. Changing any printed
        // field while a Device sits in a HashSet or is a HashMap key changes its hash, so the
        // lookup may miss it.
        return toString().hashCode();
    }
}

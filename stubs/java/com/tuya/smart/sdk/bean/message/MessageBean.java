// Stand-in for com.tuya.smart.sdk.bean.message.MessageBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean.message;

/** An alarm message of a device (msgSrcId), time in seconds, attachPics the snapshot URLs. */
public class MessageBean {
    public String id;
    public String msgSrcId;
    public String msgContent;
    public String attachPics;
    public long time;
}

// Stand-in for com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean.feedback;

public class FeedbackMsgBean {
    public String content;
    public String contact;
}

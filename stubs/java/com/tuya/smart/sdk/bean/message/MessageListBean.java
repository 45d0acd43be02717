// Stand-in for com.tuya.smart.sdk.bean.message.MessageListBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean.message;

import java.util.ArrayList;
import java.util.List;

public class MessageListBean {
    public List<MessageBean> datas = new ArrayList<>();
}

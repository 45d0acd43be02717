// Stand-in for com.tuya.smart.optimus.lock.api.bean.Record (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.optimus.lock.api.bean;

import java.util.ArrayList;
import java.util.List;

/** A page of lock records. */
public class Record {
    public List<String> datas = new ArrayList<>();
}

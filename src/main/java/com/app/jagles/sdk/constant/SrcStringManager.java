package com.app.jagles.sdk.constant;

import com.app.jagles.R;

/** String resource ids of the SDK's screens. */
public class SrcStringManager {
    public static final int SRC_addDevice = R.string.SRC_addDevice;
    public static final int SRC_adddevice_connecting_patient = R.string.SRC_adddevice_connecting_patient;
    public static final int SRC_adddevice_distance_close_prompt = R.string.SRC_adddevice_distance_close_prompt;
    public static final int SRC_cancel = R.string.cancel;
}

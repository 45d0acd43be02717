package com.sdk.funsdk.funsupport;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * FunSupport's own preferences.
 */
public class SharedParamMng {
	private final SharedPreferences mPrefs;

	public SharedParamMng(Context context) {
		mPrefs = context.getSharedPreferences("funsdk_params", Context.MODE_PRIVATE);
	}

	public boolean getBooleanUserValue(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}
}

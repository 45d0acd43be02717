package com.sdk.funsdk.funsupport;

import android.content.Context;

import java.io.File;

/**
 * Folders the SDK keeps its files in, under the app's files folder.
 */
public class FunPath {
	private static String mDefaultPath = "";

	public static void init(Context context, String packageName) {
		File dir = new File(context.getFilesDir(), "funsdk");
		dir.mkdirs();
		mDefaultPath = dir.getAbsolutePath();
	}

	public static String getDefaultPath() {
		return mDefaultPath;
	}

	public static String getLocalDB() {
		return mDefaultPath + File.separator + "LocalDB.db";
	}
}

package com.sdk.funsdk.funsupport;

import com.basic.G;
import com.sdk.funsdk.funsupport.H264.H264_DVR_FILE_DATA;
import com.sdk.funsdk.funsupport.H264.SDK_SYSTEM_TIME;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One recording found on a device.
 */
public class FunDevRecordFile {
	public final int channel;
	public final String fileName;
	public final long startTimeMillis, endTimeMillis;

	FunDevRecordFile(H264_DVR_FILE_DATA d) {
		channel = d.st_0_ch;
		fileName = G.ToString(d.st_2_sFileName);
		startTimeMillis = millis(d.st_3_beginTime);
		endTimeMillis = millis(d.st_4_endTime);
	}

	private static long millis(SDK_SYSTEM_TIME t) {
		Calendar cal = Calendar.getInstance();
		cal.set(t.st_0_year, t.st_1_month - 1, t.st_2_day, t.st_4_hour, t.st_5_minute, t.st_6_second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** The records of a find-file result, one H264_DVR_FILE_DATA after another. */
	public static List<FunDevRecordFile> parseDevFilesByResult(byte[] data) {
		List<FunDevRecordFile> files = new ArrayList<>();
		if (data == null) return files;
		int size = G.SizeOf(new H264_DVR_FILE_DATA());
		H264_DVR_FILE_DATA[] all = new H264_DVR_FILE_DATA[data.length / size];
		for (int i = 0; i < all.length; i++) all[i] = new H264_DVR_FILE_DATA();
		G.BytesToObj(all, data);
		for (H264_DVR_FILE_DATA d : all) files.add(new FunDevRecordFile(d));
		return files;
	}
}

package com.sdk.funsdk.funsupport;

/**
 * Structs exchanged with FunSDK through G.ObjToBytes/BytesToObj: fields st_<n>_<name> are laid out in order of n.
 */
public class H264 {
	public static class SInitParam {
		public int st_0_nAppType;
	}

	/** Query time: month 1-12. */
	public static class H264_DVR_TIME {
		public int st_0_dwYear, st_1_dwMonth, st_2_dwDay, st_3_dwHour, st_4_dwMinute, st_5_dwSecond;
	}

	/** File time: month 1-12, wday 0 = Sunday. */
	public static class SDK_SYSTEM_TIME {
		public int st_0_year, st_1_month, st_2_day, st_3_wday, st_4_hour, st_5_minute, st_6_second;
	}

	public static class H264_DVR_FINDINFO {
		public int st_0_nChannelN0;
		/** 0 all records, otherwise one record type. */
		public int st_1_nFileType;
		public H264_DVR_TIME st_2_startTime = new H264_DVR_TIME();
		public H264_DVR_TIME st_3_endTime = new H264_DVR_TIME();

		@Override
		public String toString() {
			return "ch " + st_0_nChannelN0 + " type " + st_1_nFileType;
		}
	}

	public static class H264_DVR_FILE_DATA {
		public int st_0_ch, st_1_size;
		public byte[] st_2_sFileName = new byte[108];
		public SDK_SYSTEM_TIME st_3_beginTime = new SDK_SYSTEM_TIME();
		public SDK_SYSTEM_TIME st_4_endTime = new SDK_SYSTEM_TIME();
	}

	public static class SDK_SearchByTime extends H264_DVR_FINDINFO {
	}

	public static class CONFIG_IPAddress {
		public byte[] st_0_ip = new byte[4];

		public String getIp() {
			return (st_0_ip[0] & 0xff) + "." + (st_0_ip[1] & 0xff) + "." + (st_0_ip[2] & 0xff) + "." + (st_0_ip[3] & 0xff);
		}
	}

	public static class SDK_CONFIG_NET_COMMON_V2 {
		public byte[] st_00_HostName = new byte[64];
		public CONFIG_IPAddress st_01_HostIP = new CONFIG_IPAddress();
		public int st_05_TCPPort;
		public byte[] st_13_sMac = new byte[32];
		public byte[] st_14_sSn = new byte[64];
	}
}

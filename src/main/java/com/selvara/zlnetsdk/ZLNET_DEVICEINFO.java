/*
 * Device description handed to the login callback. It carries type strings, counts of alarm, disk,
 * channel and I/O ports, identifiers, language and CPU strings, and nested version info.
 */
package com.selvara.zlnetsdk;

import java.io.Serializable;

/*
 * 设备信息
 */
public class ZLNET_DEVICEINFO  implements Serializable {

	 /**
	  * Two device type strings sit alongside the numeric nDevType below. Every field starts as
	  * null or zero until something assigns it.
	  */
	 public String  szDevType;
	 public String  szDevType2;
     public int      nAlarmInNum;
     public int      nAlarmOutNum;
     public int      nDiskNum;
     public int      nDefaultVideoStandard;
     public int      nChannelNum;
     public int      nNetChannel;
     public int      nLocalChannel;
     public int      nAudioInNum;
     public int      nUsbIONum;
     public int      nNetIONum;
     public int      nComIONum;
     public int      nLPTIONum;
     public int      nDevType;
     public String szUUID;
     public String szSerialNumber;
     public String szLanguage;
     public String szCPU;
     /**
      * Nested software, hardware and web version strings; null unless assigned.
      */
     public ZLNET_VERSION_INFO stVersion;
}

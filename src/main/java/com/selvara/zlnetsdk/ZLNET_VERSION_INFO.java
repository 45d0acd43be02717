/*
 * Version strings for the software, hardware and web components, plus software and web build
 * dates.
 */
package com.selvara.zlnetsdk;

/**
 * 版本信息结构体
 */
public class ZLNET_VERSION_INFO {
	
	public String szSoftVersion;
	public String szHardVersion;
	public String szSoftBuildDate;
	public String szWebVersion;
	public String szWebBuildDate;
}

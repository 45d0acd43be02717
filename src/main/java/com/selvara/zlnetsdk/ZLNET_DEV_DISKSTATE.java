/*
 * Entry for one disk: disk and partition numbers, signal, volume, free space and status.
 */
package com.selvara.zlnetsdk;

public class ZLNET_DEV_DISKSTATE {
	public int bDiskNum;
	public int bSubareaNum;
	public int bSignal;
	public int dwVolume;
	public int dwFreeSpace;
	public int dwStatus;
}

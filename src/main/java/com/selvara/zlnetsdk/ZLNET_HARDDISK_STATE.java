/*
 * Disk status set: a disk count, a per-disk array, and a 256-disk limit constant that this class
 * does not enforce.
 */
package com.selvara.zlnetsdk;

/*
 * 磁盘状态
 * */
public class ZLNET_HARDDISK_STATE {
	public static final int ZLNET_MAX_DISKNUM     = 256;   //最大硬盘数
	public int dwDiskNum;
	public ZLNET_DEV_DISKSTATE[] stDisks;
}

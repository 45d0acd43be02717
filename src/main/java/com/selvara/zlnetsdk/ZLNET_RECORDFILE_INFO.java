package com.selvara.zlnetsdk;

/// 录像文件信息	
public class ZLNET_RECORDFILE_INFO {
	public int   		ch;  			///< 通道号
	public String  		fileid; 			///< 文件名(下载用)
	public int     		size;				///< 文件大小
	public int      	driveno; 			///< 文件所在盘符
	public int      	startcluster; 		///< 开始簇

	public ZLNET_TIME  begintime;          		///< 开始时间
	public ZLNET_TIME  endtime;             	///< 结束时间
  
  	public int    		fileOffset;       	///< 文件在所在簇中的偏移
  	/**
  	 * Java byte is signed, so values above 127 read negative; masking with 0xFF recovers them, for
  	 * example (byte)200 & 0xFF is 200.
  	 */
  	public byte    		nRecordFileType;    ///< 录像类型
  	public byte       	byNetMultID;    
  	public byte   	 	streamType;         ///< 编码码流类型：0-主码流，1-子码流
  	public int    	   	nMediaFlag;      ///< 若为0 - 默认(设备慎重确定，兼容其他方式的主子码流)
  	public byte    		bHint;        		///< 文件是否有关键帧 0 - 无 , 1 - 有。同时，播放从某一段开始的时候需要盘符信息。
  	public byte    		bImportantRecID;    ///< 是否是重要录像 0 - 非重要录像，大于0 是重要录像 , 目前则index
}

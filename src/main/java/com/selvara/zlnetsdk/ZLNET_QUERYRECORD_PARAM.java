/*
 * Record search criteria: a time range, an optional card number, a channel, a file type, a cap on
 * returned files and a stream type.
 */
package com.selvara.zlnetsdk;

public class ZLNET_QUERYRECORD_PARAM {

	    public ZLNET_TIME tmStart;          /**< 开始时间 */
	    public ZLNET_TIME tmEnd;            /**< 结束时间 */
	    public String	szCardid;			/**< 卡号（如果文件名中存在卡号的话）*/
	    public int     nChannel;         /**< 通道号 */
	    public int      nRecordFileType;   /**< 录像文件类型  */
	    public int     nMaxNum;    		/**< 最大的返回文件数 */
	    public int		nStreamType;	/**< 0-主码流，1-辅码流(了解子码流). 2: 为第2或者第三码流 */
}

/*
 * A line stored as a point count and a point array, with a 24-point limit constant.
 */
package com.selvara.zlnetsdk;

class ZLNET_LINE{
    public static final int ZLNET_IVS_MAX_POINT_NUM = 24;	
	public int nPointNum;
	public ZLNET_POINT pointList[];
}

/*
 * Detection area as a point count and a point array with a 24-point limit; alarms hold one as
 * stuDetectRegion.
 */
package com.selvara.zlnetsdk;

class ZLNET_REGION{
	 public static final int ZLNET_IVS_MAX_POINT_NUM = 24;	
	 public int nPointNum;
	 public ZLNET_POINT[] pointList;  // sizeof(pointList) = ZLNET_IVS_MAX_POINT_NUM * sizeof(ZLNET_POINT)
}

/*
 * Integer x/y point. The constructor sets both to zero, the same as Java's defaults.
 */
package com.selvara.zlnetsdk;

class ZLNET_POINT {
	public int x;
	public int y;
	
	public ZLNET_POINT(){
		x = 0;
		y = 0;
	}
}

/*
 * Rectangle stored by its four edges. Its fields are package-private and start at zero.
 */
package com.selvara.zlnetsdk;

class ZLNET_RECT {

	int left;
	int top;
	int right;
	int bottom;
	
	public ZLNET_RECT(){
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
	}
	
}

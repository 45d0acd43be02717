/*
 * Holds channel names and a count; nothing here keeps nChannelNum equal to chName.length.
 */
package com.selvara.zlnetsdk;

public class ZLNET_CHANNEL_NAME_CFG {
	public String[] chName;
	public int nChannelNum;
}

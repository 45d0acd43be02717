/*
 * Holds one alarm object: its confidence, its id, and type and subtype strings.
 */
package com.selvara.zlnetsdk;

class ZLNET_ALARM_OBJECT {
	public int nConfidence;
	public int nId;
	public String szType; // sizeof(szType) = 128
	public String szSubType; // sizeof(szSubType) = 128
}

/*
 * Calendar time with a DST field and milliseconds, plus a formatter for two fixed patterns.
 */
package com.selvara.zlnetsdk;

public class ZLNET_TIME_EX{
	public int    dwYear;
	public int    dwMonth;
	public int    dwDay;
	public int     dwHour;
	public int    dwMinute;
	public int    dwSecond;
	public int    nDST;
	public int    dwMilliSecond;
	
	/**
	 * Both patterns keep a dot before the millisecond digits, the compact one included. nDST never
	 * appears in either output.
	 */
	String format(String szFormat)
	{
		// Milliseconds are zero-padded to three digits, so 5 ms prints as .005.
		if("yyyy-mm-dd hh:mm:ss.xx".equals(szFormat))
			return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",dwYear,dwMonth,dwDay,dwHour,dwMinute,dwSecond,dwMilliSecond);
		else if("yyyymmddhhmmssxx".equals(szFormat))
			return String.format("%04d%02d%02d%02d%02d%02d.%03d",dwYear,dwMonth,dwDay,dwHour,dwMinute,dwSecond,dwMilliSecond);
		// Any other pattern, or null, returns an empty string.
		return "";
	}
}

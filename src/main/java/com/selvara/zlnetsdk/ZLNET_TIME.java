/*
 * Calendar time stored as separate int fields, with a formatter for two fixed pattern strings.
 */
package com.selvara.zlnetsdk;

//时间结构
public class ZLNET_TIME {

	public int  dwYear;
	public int    dwMonth;
	public int    dwDay;
	public int     dwHour;
	public int    dwMinute;
	public int    dwSecond;
	
	String format(String szFormat)
	{
		if("yyyy-mm-dd hh:mm:ss".equals(szFormat))
			return String.format("%04d-%02d-%02d %02d:%02d:%02d",dwYear,dwMonth,dwDay,dwHour,dwMinute,dwSecond);
		else if("yyyymmddhhmmss".equals(szFormat))
			return String.format("%04d%02d%02d%02d%02d%02d",dwYear,dwMonth,dwDay,dwHour,dwMinute,dwSecond);
		// Any other pattern, including null, returns an empty string. Month and day are
		// zero-padded, so 3 prints as 03.
		return "";
	}
}

package com.sdk.funsdk.funsupport.utils;

public class StringUtils {
	public static boolean isStringNULL(String s) {
		return s == null || s.trim().length() == 0;
	}
}

package com.sdk.funsdk.funsupport.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device config that changes the login password.
 */
public class ModifyPassword {
	public String UserName = "admin";
	public String PassWord = "";
	public String NewPassWord = "";

	public String getConfigName() {
		return "ModifyPassword";
	}

	public String getSendMsg() {
		try {
			return new JSONObject().put("UserName", UserName).put("PassWord", PassWord)
					.put("NewPassWord", NewPassWord).put("EncryptType", "NONE").toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}

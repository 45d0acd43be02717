/*
 * Callback that delivers a login result: the handle, error details, device info and the caller's
 * user value. ZLNET_LOGIN_PARAM.fcallback holds this type.
 */
package com.selvara.zlnetsdk;

/*
 * 登陆回调
 * */
public interface ZLLoginCallBack {
	public void onLogin(int lLoginID,ZLNET_LOGIN_ERROR errocode,ZLNET_DEVICEINFO devicedata,int userdata);
}

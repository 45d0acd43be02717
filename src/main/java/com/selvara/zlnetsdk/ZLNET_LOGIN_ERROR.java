package com.selvara.zlnetsdk;

/*
 * 登陆错误
 * */
public class ZLNET_LOGIN_ERROR {
	public int nError; //错误编号
	public String szError; //错误描述  ex: "用户名或密码错误"
	public int nLeftTry;   //剩余尝试次数
	public int nLockSeconds; //用户被锁定时间
	
	/**
	 * The empty constructor leaves the ints at 0 and szError null.
	 */
	public ZLNET_LOGIN_ERROR()
	{
		
	}
}

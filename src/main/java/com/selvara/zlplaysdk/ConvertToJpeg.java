/*
 * Carries the input length, plus the JPEG bytes and length, for ZLPLAY_ConvertYUVToJpeg.
 */
package com.selvara.zlplaysdk;

public class ConvertToJpeg {

    public byte[] byJpeg;      ///<返回Jpeg内容

    public int nInLength;

    public int nOutLength; ///<JPEG编码内容长度
}

/*
 * Serializable holder for a set of device and channel values, each with a plain getter and setter
 * and no checks. The int fields and the long start at 0, and the name array starts at null until
 * it is set.
 */
package com.example.playvideodemo.data;

import java.io.Serializable;

public class DevChnInfoData implements Serializable {
    /**
     * Explicit, so the JVM does not derive a value from the class shape; a serialized stream that
     * carries a different value fails with InvalidClassException. DevStatRptData uses the same
     * number, which is allowed for distinct classes.
     */
    private static final long serialVersionUID = 1234567890L;

    /**
     * The only long field here; every other number is an int.
     */
    private long devType;
    private byte[] curChnName;
    private int curChnState;
    private int recState;
    private int curRecType;
    private int mDState;
    private int iOState;
    private int vLossState;
    private int hddState;
    private int mDSchedule;
    private int alarmSchedule;
    private int channelNum;
    private int protocolType;
    private int abilities;

    public long getDevType() {
        return devType;
    }

    /**
     * Returns the stored array itself, so a caller can change the bytes this object holds.
     */
    public byte[] getCurChnName() {
        return curChnName;
    }

    public int getCurChnState() {
        return curChnState;
    }

    public int getRecState() {
        return recState;
    }

    public int getCurRecType() {
        return curRecType;
    }

    public int getmDState() {
        return mDState;
    }

    public int getiOState() {
        return iOState;
    }

    public int getvLossState() {
        return vLossState;
    }

    public int getHddState() {
        return hddState;
    }

    public int getmDSchedule() {
        return mDSchedule;
    }

    public int getAlarmSchedule() {
        return alarmSchedule;
    }

    public int getChannelNum() {
        return channelNum;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getAbilities() {
        return abilities;
    }

    public void setDevType(long devType) {
        this.devType = devType;
    }

    /**
     * Keeps the caller's array without copying it, so later changes to that array show through
     * here.
     */
    public void setCurChnName(byte[] curChnName) {
        this.curChnName = curChnName;
    }

    public void setCurChnState(int curChnState) {
        this.curChnState = curChnState;
    }

    public void setRecState(int recState) {
        this.recState = recState;
    }

    public void setCurRecType(int curRecType) {
        this.curRecType = curRecType;
    }

    public void setmDState(int mDState) {
        this.mDState = mDState;
    }

    public void setiOState(int iOState) {
        this.iOState = iOState;
    }

    public void setvLossState(int vLossState) {
        this.vLossState = vLossState;
    }

    public void setHddState(int hddState) {
        this.hddState = hddState;
    }

    public void setmDSchedule(int mDSchedule) {
        this.mDSchedule = mDSchedule;
    }

    public void setAlarmSchedule(int alarmSchedule) {
        this.alarmSchedule = alarmSchedule;
    }

    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setAbilities(int abilities) {
        this.abilities = abilities;
    }
}

/*
 * Serializable holder of four int values with plain getters and setters and no checks; each value
 * starts at 0.
 */
package com.example.playvideodemo.data;

import java.io.Serializable;

public class DevStatRptData implements Serializable {
	/**
	 * Same explicit value as DevChnInfoData; a stream carrying another value fails
	 * deserialization.
	 */
	private static final long serialVersionUID = 1234567890L;

	private int channel;
    private int status;
    private int protocolType;
    private int abilities;

    public int getChannel() {
        return channel;
    }

    public int getStatus() {
        return status;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getAbilities() {
        return abilities;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setAbilities(int abilities) {
        this.abilities = abilities;
    }
}

/*
 * Mutable bean of per-channel capability flags plus a separate status flag, all starting false and
 * changed only through their setters. The thirteen ability flags follow the order of the
 * ABILITY_TYPE constants 0 to 12 in Intents, whose ABILITY_SIZE is also 13. DevAbility keeps a
 * list of these objects next to the same flags at device level.
 */
package com.example.playvideodemo.data;

public class ChannelAbility {

	/**
	 * Status sits apart from the thirteen abilities and has no ABILITY_TYPE index.
	 */
	private boolean isStatus = false;
	private boolean isMainStreamAbility = false;
	private boolean isSubStreamAbility = false;
	private boolean isSnapStreamAbility = false;
	private boolean isOSDAbility = false;
	private boolean isColorAbility = false;
	private boolean isTimeAbility = false;
	private boolean isCoverAbility = false;
	private boolean isMotionSetAbility = false;
	private boolean isMotionAreaAbility = false;
	private boolean isIOAbility = false;
	private boolean isPTZAbility = false;
	private boolean isImageAbility = false;
	/**
	 * Last ability flag, matching ABILITY_TYPE_TIIPC = 12.
	 */
	private boolean isTIIPCAbility = false;

	/**
	 * The getters and setters are plain field access with no checks or side effects. Each getter
	 * keeps its field's name, so isXAbility() reads the field isXAbility.
	 */
	public boolean isMainStreamAbility() {
		return isMainStreamAbility;
	}

	public boolean isSubStreamAbility() {
		return isSubStreamAbility;
	}

	public boolean isSnapStreamAbility() {
		return isSnapStreamAbility;
	}

	public boolean isOSDAbility() {
		return isOSDAbility;
	}

	public boolean isColorAbility() {
		return isColorAbility;
	}

	public boolean isTimeAbility() {
		return isTimeAbility;
	}

	public boolean isCoverAbility() {
		return isCoverAbility;
	}

	public boolean isMotionSetAbility() {
		return isMotionSetAbility;
	}

	public boolean isMotionAreaAbility() {
		return isMotionAreaAbility;
	}

	public boolean isIOAbility() {
		return isIOAbility;
	}

	public boolean isPTZAbility() {
		return isPTZAbility;
	}

	public boolean isImageAbility() {
		return isImageAbility;
	}



	public boolean isTIIPCAbility() {
		return isTIIPCAbility;
	}

	public void setMainStreamAbility(boolean isMainStreamAbility) {
		this.isMainStreamAbility = isMainStreamAbility;
	}

	public void setSubStreamAbility(boolean isSubStreamAbility) {
		this.isSubStreamAbility = isSubStreamAbility;
	}

	public void setSnapStreamAbility(boolean isSnapStreamAbility) {
		this.isSnapStreamAbility = isSnapStreamAbility;
	}

	public void setOSDAbility(boolean isOSDAbility) {
		this.isOSDAbility = isOSDAbility;
	}

	public void setColorAbility(boolean isColorAbility) {
		this.isColorAbility = isColorAbility;
	}

	public void setTimeAbility(boolean isTimeAbility) {
		this.isTimeAbility = isTimeAbility;
	}

	public void setCoverAbility(boolean isCoverAbility) {
		this.isCoverAbility = isCoverAbility;
	}

	public void setMotionSetAbility(boolean isMotionSetAbility) {
		this.isMotionSetAbility = isMotionSetAbility;
	}

	public void setMotionAreaAbility(boolean isMotionAreaAbility) {
		this.isMotionAreaAbility = isMotionAreaAbility;
	}

	public void setIOAbility(boolean isIOAbility) {
		this.isIOAbility = isIOAbility;
	}

	public void setPTZAbility(boolean isPTZAbility) {
		this.isPTZAbility = isPTZAbility;
	}

	public void setImageAbility(boolean isImageAbility) {
		this.isImageAbility = isImageAbility;
	}

	public void setTIIPCAbility(boolean isTIIPCAbility) {
		this.isTIIPCAbility = isTIIPCAbility;
	}

	public boolean isStatus() {
		return isStatus;
	}

	public void setStatus(boolean isStatus) {
		this.isStatus = isStatus;
	}

}

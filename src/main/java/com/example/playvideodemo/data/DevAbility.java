/*
 * Device-level counterpart of ChannelAbility: the same thirteen capability flags and a status
 * flag, all false by default, plus a list of ChannelAbility objects. Nothing here fills, sizes or
 * checks that list; callers read and grow it through the reference they get back.
 */
package com.example.playvideodemo.data;

import java.util.ArrayList;
import java.util.List;

public class DevAbility {

	/**
	 * The flags follow the order of ABILITY_TYPE 0 to 12 in Intents.
	 */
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
	private boolean isTIIPCAbility = false;

	/**
	 * Status is separate from the thirteen abilities and has no ABILITY_TYPE index.
	 */
	private boolean isStatus = false;
	/**
	 * Starts empty rather than null, so it can be iterated before any setter call;
	 * setChnAbilityList may still replace it with null.
	 */
	private List<ChannelAbility> chnAbilityList = new ArrayList<ChannelAbility>();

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

	/**
	 * Returns the live list, so changes the caller makes show up in this object.
	 */
	public List<ChannelAbility> getChnAbilityList() {
		return chnAbilityList;
	}

	/**
	 * Stores the given list by reference with no copy; later outside changes to it are seen here.
	 */
	public void setChnAbilityList(List<ChannelAbility> chnAbilityList) {
		this.chnAbilityList = chnAbilityList;
	}

	public boolean isStatus() {
		return isStatus;
	}

	public void setStatus(boolean isStatus) {
		this.isStatus = isStatus;
	}

}

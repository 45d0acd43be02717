// Stand-in for com.tuya.smart.sdk.enums.ActivatorModelEnum (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum { TY_EZ, TY_AP }

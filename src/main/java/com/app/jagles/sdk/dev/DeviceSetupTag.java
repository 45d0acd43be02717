package com.app.jagles.sdk.dev;

/** The steps of adding a device, in the order they run. */
public enum DeviceSetupTag {
    /** Log in to the device. */
    CONNECT_DEVICE,
    /** The login was refused: ask the user for the device's password and log in again. */
    SHOW_PASSWORD_INPUT
}

// Stand-in for the FunSDK native library's fisheye frame of a ceiling-mounted lens (com.lib.sdk.struct.SDK_FishEyeFrameCM).
package com.lib.sdk.struct;

public class SDK_FishEyeFrameCM extends SDK_FishEyeFrame {
}

// Stand-in for the FunSDK native library's fisheye frame description (com.lib.sdk.struct.SDK_FishEyeFrame).
package com.lib.sdk.struct;

public class SDK_FishEyeFrame {
}

package com.app.jagles.video;

/**
 * Command results of a JA device connection: errorNo 0 is success.
 */
public class GLVideoConnect {
    public interface OnCommandResultListener {
        void onCommandResult(int errorNo, int aid, int sid, String errorMsg);
    }
}

// Stand-in for the FunSDK native library's result payload (com.lib.MsgContent).
package com.lib;

public class MsgContent {
    public int sender, seq, arg3;
    public String str;
    public byte[] pData;

    @Override
    public String toString() {
        return "MsgContent{sender=" + sender + ", seq=" + seq + ", str=" + str + ", arg3=" + arg3 + "}";
    }
}

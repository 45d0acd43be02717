// Stand-in for com.tuya.smart.android.user.api.ILoginCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface ILoginCallback {
    void onSuccess(User user);
    void onError(String code, String error);
}

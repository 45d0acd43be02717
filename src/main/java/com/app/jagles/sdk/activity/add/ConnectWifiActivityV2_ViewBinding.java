/*
 * Binds ConnectWifiActivityV2's Wi-Fi form into its fields: the title, four tip texts, a tip
 * image, the SSID and password inputs, the expand and eye icons, and the connect button. Taps on
 * three of these go to the activity's handlers: expanding the scan list, toggling the eye icon,
 * and starting the device connection. The constructor must run before the activity reads these
 * fields. unbind() nulls them and detaches the three listeners, and throws if it is called a
 * second time.
 */
package com.app.jagles.sdk.activity.add;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class ConnectWifiActivityV2_ViewBinding implements Unbinder {
    private ConnectWifiActivityV2 target;

    /**
     * Keeps the three views that got click listeners so unbind() can remove exactly those
     * listeners.
     */
    private View view7f0a0495;
    private View view7f0a0085;
    private View view7f0a0099;

    /**
     * Looks views up from the window's decor view, so the layout must already be set on the
     * activity.
     */
    public ConnectWifiActivityV2_ViewBinding(ConnectWifiActivityV2 target) {
        this(target, target.getWindow().getDecorView());
    }

    public ConnectWifiActivityV2_ViewBinding(final ConnectWifiActivityV2 target, View source) {
        this.target = target;

        target.mCommonTitleTv = Utils.findRequiredViewAsType(source, R.id.common_title_tv, "field 'mCommonTitleTv'", TextView.class);
        target.mTipsTv1 = Utils.findRequiredViewAsType(source, R.id.tips_tv1, "field 'mTipsTv1'", TextView.class);
        target.mTipsTv2 = Utils.findRequiredViewAsType(source, R.id.tips_tv2, "field 'mTipsTv2'", TextView.class);
        target.mTipsTv3 = Utils.findRequiredViewAsType(source, R.id.tips_tv3, "field 'mTipsTv3'", TextView.class);
        target.mSSIDEdt = Utils.findRequiredViewAsType(source, R.id.ssid_edt, "field 'mSSIDEdt'", EditText.class);
        // The expand icon next to the SSID field is both stored and clickable, calling
        // onClickExpand.
        View view = Utils.findRequiredView(source, R.id.wifi_scan_expand_iv, "field 'mWifiScanExpandIv' and method 'onClickExpand'");
        target.mWifiScanExpandIv = Utils.castView(view, R.id.wifi_scan_expand_iv, "field 'mWifiScanExpandIv'", ImageView.class);
        view7f0a0495 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickExpand();
            }
        });

        target.mPasswordEdt = Utils.findRequiredViewAsType(source, R.id.password_edt, "field 'mPasswordEdt'", EditText.class);
        // The eye icon is looked up from R.id.eye_iv and forwards taps to onEyeClicked.
        view = Utils.findRequiredView(source, R.id.eye_iv, "field 'mEyeIv' and method 'onEyeClicked'");
        target.mEyeIv = Utils.castView(view, R.id.eye_iv, "field 'mEyeIv'", ImageView.class);
        view7f0a0085 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEyeClicked();
            }
        });

        target.mTipsIv = Utils.findRequiredViewAsType(source, R.id.tips_iv, "field 'mTipsIv'", ImageView.class);
        target.mTipsTv4 = Utils.findRequiredViewAsType(source, R.id.tips_tv4, "field 'mTipsTv4'", TextView.class);
        // The connect button is the last clickable view; each tap reaches onClickConnectDevice
        // through ButterKnife's debouncing listener.
        view = Utils.findRequiredView(source, R.id.connect_device_btn, "field 'mConnectDeviceBtn' and method 'onClickConnectDevice'");
        target.mConnectDeviceBtn = Utils.castView(view, R.id.connect_device_btn, "field 'mConnectDeviceBtn'", Button.class);
        view7f0a0099 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickConnectDevice();
            }
        });
    }

    @Override
    public void unbind() {
        ConnectWifiActivityV2 target = this.target;
        // A null target shows that unbind() has already run, so a repeated call fails with
        // IllegalStateException instead of touching cleared views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCommonTitleTv = null;
        target.mTipsTv1 = null;
        target.mTipsTv2 = null;
        target.mTipsTv3 = null;
        target.mSSIDEdt = null;
        target.mWifiScanExpandIv = null;
        target.mPasswordEdt = null;
        target.mEyeIv = null;
        target.mTipsIv = null;
        target.mTipsTv4 = null;
        target.mConnectDeviceBtn = null;

        // The listeners are removed after the fields are nulled; these saved view references are
        // the only remaining path to them.
        view7f0a0495.setOnClickListener(null);
        view7f0a0495 = null;
        view7f0a0085.setOnClickListener(null);
        view7f0a0085 = null;
        view7f0a0099.setOnClickListener(null);
        view7f0a0099 = null;
    }
}

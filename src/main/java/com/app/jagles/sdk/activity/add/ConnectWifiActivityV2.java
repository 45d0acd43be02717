package com.app.jagles.sdk.activity.add;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** Asks for the Wi-Fi network the device should join, then goes on to connect the device (ConnectDeviceV2Activity). */
public class ConnectWifiActivityV2 extends AppCompatActivity {
    TextView mCommonTitleTv;
    TextView mTipsTv1;
    TextView mTipsTv2;
    TextView mTipsTv3;
    EditText mSSIDEdt;
    ImageView mWifiScanExpandIv;
    EditText mPasswordEdt;
    ImageView mEyeIv;
    ImageView mTipsIv;
    TextView mTipsTv4;
    Button mConnectDeviceBtn;

    /** Lists the Wi-Fi networks in reach; the one picked fills in the network name. */
    void onClickExpand() {
        List<String> names = new ArrayList<>();
        for (ScanResult result : getApplicationContext().getSystemService(WifiManager.class).getScanResults()) {
            if (!result.SSID.isEmpty() && !names.contains(result.SSID)) names.add(result.SSID);
        }
        new AlertDialog.Builder(this).setItems(names.toArray(new String[0]), (d, which) -> mSSIDEdt.setText(names.get(which))).show();
    }

    /** Shows or hides the password. */
    void onEyeClicked() {
        boolean show = !mEyeIv.isSelected();
        mEyeIv.setSelected(show);
        mPasswordEdt.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        mPasswordEdt.setSelection(mPasswordEdt.length());
    }

    void onClickConnectDevice() {
        startActivity(new Intent(this, ConnectDeviceV2Activity.class).putExtras(getIntent())
                .putExtra("wifi_ssid", mSSIDEdt.getText().toString().trim())
                .putExtra("wifi_password", mPasswordEdt.getText().toString()));
    }
}

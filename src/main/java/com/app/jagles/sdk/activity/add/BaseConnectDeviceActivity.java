package com.app.jagles.sdk.activity.add;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.app.jagles.connect.JAConnector;
import com.app.jagles.sdk.dev.DeviceSetupInfo;
import com.app.jagles.sdk.dev.DeviceSetupTag;
import com.app.jagles.sdk.task.state.TaskExecParam;

/**
 * Adds the device named by the intent ("device_sn", "device_address", "device_user", "device_password", "device_type"):
 * logs in to it, asking for the password again when the device refuses it, and reports the progress (0-100) to
 * handleProgressChanged, then the result to goToSuccessPage or goToFailedPage.
 */
public abstract class BaseConnectDeviceActivity extends AppCompatActivity {
    protected DeviceSetupInfo mSetupInfo;

    protected abstract int getLayoutId();

    protected abstract void initView();

    /** Shows the progress; -1 starts again from 0. */
    protected abstract int handleProgressChanged(int progress);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initView();
        mSetupInfo = new DeviceSetupInfo(getIntent().getStringExtra("device_sn"), getIntent().getStringExtra("device_address"),
                getIntent().getStringExtra("device_user"), getIntent().getStringExtra("device_password"),
                getIntent().getIntExtra("device_type", 0));
        JAConnector.initialize(this);
        connect();
    }

    private void connect() {
        handleProgressChanged(10);
        new Thread(() -> {
            int state = mSetupInfo.login();
            runOnUiThread(() -> onLoginResult(state));
        }).start();
    }

    private void onLoginResult(int state) {
        if (isFinishing()) return;
        if (state == JAConnector.STATE_CONNECTED) {
            handleProgressChanged(100);
            goToSuccessPage();
            return;
        }
        TaskExecParam param = new TaskExecParam();
        getTaskParam(DeviceSetupTag.SHOW_PASSWORD_INPUT, param);
        if (state != JAConnector.STATE_AUTH_FAIL || param.skip) {
            goToFailedPage(state == JAConnector.STATE_AUTH_FAIL ? DeviceSetupTag.SHOW_PASSWORD_INPUT : DeviceSetupTag.CONNECT_DEVICE, false);
            return;
        }
        EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setView(password).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    mSetupInfo.setPassword(password.getText().toString());
                    handleProgressChanged(-1);
                    connect();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> goToFailedPage(DeviceSetupTag.SHOW_PASSWORD_INPUT, false))
                .show();
    }

    /** Lets the screen change how a step runs (e.g. leave it out); by default every step runs. */
    protected void getTaskParam(DeviceSetupTag taskId, TaskExecParam taskParam) {
    }

    protected void goToSuccessPage() {
        setResult(RESULT_OK);
    }

    /** isDualNet: the device was being added over both of its networks. */
    protected void goToFailedPage(DeviceSetupTag failedTaskId, boolean isDualNet) {
        setResult(RESULT_CANCELED, getIntent().putExtra("failed_step", failedTaskId.name()));
    }

    /** Returns to the screen the adding started from. */
    protected void backToFirstActivity(boolean finishSelf) {
        if (finishSelf) finish();
    }
}

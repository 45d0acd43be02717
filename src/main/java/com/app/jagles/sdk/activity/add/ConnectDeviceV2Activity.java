/*
 * Shows the progress of adding a device and reports the outcome. It hooks into the connect flow of
 * BaseConnectDeviceActivity: the base class feeds progress into handleProgressChanged and asks
 * getTaskParam for each setup step. It calls goToSuccessPage or goToFailedPage at the end. Both
 * result paths send a local broadcast with the action "com.app.jagles.action.device_result" that
 * carries the device details. They then return to the first activity. A rotating radar image runs
 * while the screen is visible.
 */
package com.app.jagles.sdk.activity.add;

import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;

import com.app.jagles.R;
import com.app.jagles.sdk.constant.SrcStringManager;
import com.app.jagles.sdk.dev.DeviceSetupTag;
import com.app.jagles.sdk.task.state.TaskExecParam;
import com.app.jagles.sdk.widget.NumberTransferTextView;

public class ConnectDeviceV2Activity extends BaseConnectDeviceActivity {

    private static final String TAG = "MyTaskConnectDevice";

    @BindView(R.id.common_title_tv)
    TextView mCommonTitleTv;
    @BindView(R.id.progress_tv)
    NumberTransferTextView mProgressTv;
    @BindView(R.id.progress_char_tv)
    TextView mProgressCharTv;
    @BindView(R.id.radar_scan_iv)
    ImageView mRadarScanIv;
    @BindView(R.id.prompt1_tv)
    TextView mPrompt1Tv;
    @BindView(R.id.prompt2_tv)
    TextView mPrompt2Tv;

    /**
     * Loaded once in initView and started in onResume, with a linear interpolator so the rotation
     * speed stays even.
     */
    private Animation mRotateAnim;

    @Override
    protected int getLayoutId() {
        return R.layout.device_activity_connect_device_v2;
    }

    @Override
    protected void initView() {
        mCommonTitleTv.setText(SrcStringManager.SRC_addDevice);
        mPrompt1Tv.setText(SrcStringManager.SRC_adddevice_connecting_patient);
        mPrompt2Tv.setText(SrcStringManager.SRC_adddevice_distance_close_prompt);

        mProgressTv.setNumber(0);
        mProgressCharTv.setText("%");

        mRotateAnim = AnimationUtils.loadAnimation(this, R.anim.device_anim_scan_rotate);
        mRotateAnim.setInterpolator(new LinearInterpolator());
        mRadarScanIv.setImageResource(R.mipmap.icon_middle_blue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hasStarted() keeps a later resume from restarting an animation that has already begun,
        // and the null check covers a resume before initView has loaded it.
        if(null != mRotateAnim && !mRotateAnim.hasStarted()) {
            mRadarScanIv.startAnimation(mRotateAnim);
        }
    }

    @Override
    protected int handleProgressChanged(int progress) {
        int result = mProgressTv.getNumber();
        if(progress == -1) {
            mProgressTv.setNumber(0);
            result = -1;
        } else if(progress > result) {
            //只增不减
            mProgressTv.setNumberWithAnim(progress);
            result = -1;
        }
        return result;
    }

    @Override
    protected final void goToSuccessPage() {
        // The receiver gets the device id, channel count, type, test string and the result flag
        // "add_success".
        Intent intent = new Intent("com.app.jagles.action.device_result");
        intent.putExtra("device_sn", mSetupInfo.getDeviceId());
        intent.putExtra("channel_count", mSetupInfo.getChannelCount());
        intent.putExtra("add_result", "add_success");
        intent.putExtra("device_type", mSetupInfo.getDeviceType());
        intent.putExtra("add_device_description", mSetupInfo.getTestStr());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // On success the broadcast goes out before the base class handles its success step, and
        // only after both does the screen return to the first activity.
        super.goToSuccessPage();
        backToFirstActivity(true);
    }

    @Override
    protected final void goToFailedPage(DeviceSetupTag failedTaskId, boolean isDualNet) {
        // Unlike the success path, the base class runs before the broadcast here.
        super.goToFailedPage(failedTaskId, isDualNet);
        Intent intent = new Intent("com.app.jagles.action.device_result");
        intent.putExtra("device_sn", mSetupInfo.getDeviceId());
        intent.putExtra("channel_count", mSetupInfo.getChannelCount());
        intent.putExtra("add_result", "add_failed");
        intent.putExtra("device_type", mSetupInfo.getDeviceType());
        intent.putExtra("add_device_description", mSetupInfo.getTestStr());
        // Only the failure broadcast carries an error code, taken from the setup info.
        intent.putExtra("add_device_error_code", mSetupInfo.getCode());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        backToFirstActivity(true);
    }

    @Override
    protected void getTaskParam(DeviceSetupTag taskId, TaskExecParam taskParam) {
        switch (taskId) {
            case SHOW_PASSWORD_INPUT:
                taskParam.skip = true;
                break;
            default:
                super.getTaskParam(taskId, taskParam);
                break;
        }
    }

}

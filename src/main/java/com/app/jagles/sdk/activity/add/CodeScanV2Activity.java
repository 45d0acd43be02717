package com.app.jagles.sdk.activity.add;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jagles.sdk.zxing.android.CaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

/**
 * Scans a device's QR code; the code can also be read from a picture of the album. Hands the code back to the
 * caller ("qr_code"); when no code can be found the screen offers to add the device by hand.
 */
public class CodeScanV2Activity extends CaptureActivity {
    private static final int REQUEST_ALBUM = 1;

    TextView mCommonTitleTv;
    TextView mCommonTitleRightTv;
    TextView mPromptTv;
    LinearLayout mAlbumLl;
    TextView mAlbumTv;
    ImageView mAlbumIv;
    ImageView mFlashlightIv;
    LinearLayout mFlashlightLl;
    LinearLayout mAddManualLl;
    TextView mAddManualTv;
    TextView mNotFoundTv;
    TextView mLightTv;
    LinearLayout mPromptLl;

    void onAlbumClicked() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM);
    }

    /** The album button dims while pressed. */
    boolean onTouchAlbum(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mAlbumLl.setAlpha(0.5f);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mAlbumLl.setAlpha(1f);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr_code", code));
            finish();
        } catch (Exception e) {
            onQRCodeNotFound();
        }
    }

    /** Turns the flashlight on or off. */
    void onLightClicked() {
        boolean on = !mFlashlightIv.isSelected();
        try {
            CameraManager cameras = getSystemService(CameraManager.class);
            cameras.setTorchMode(cameras.getCameraIdList()[0], on);
            mFlashlightIv.setSelected(on);
        } catch (Exception e) {
            mFlashlightLl.setEnabled(false);
        }
    }

    void onQRCodeNotFound() {
        mAddManualLl.setVisibility(View.VISIBLE);
    }
}

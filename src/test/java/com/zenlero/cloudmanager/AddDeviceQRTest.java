package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Add a camera by QR code: the camera sees a code, the screen returns its login, password and MAC. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceQRTest {
    /** Shows one preview frame holding a QR code of text, then runs the main thread for up to 10 s, until the screen closes. */
    private static void showCode(AddDeviceQRActivity activity, String text) throws Exception {
        Field f = activity.getCameraManager().getClass().getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(activity.getCameraManager());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void scanReturnsCredentials() throws Exception {
        AddDeviceQRActivity activity = Robolectric.buildActivity(AddDeviceQRActivity.class).setup().get();
        activity.surfaceCreated(activity.<SurfaceView>findViewById(R.id.preview_view).getHolder());

        showCode(activity, "no address here");
        assertFalse(activity.isFinishing());

        showCode(activity, "admin;4321;00:11:22:33:44:55");
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("00:11:22:33:44:55", result.getStringExtra("mac_intent_name"));
        assertEquals("admin", result.getStringExtra("login_intent_name"));
        assertEquals("4321", result.getStringExtra("password_intent_name"));
    }
}

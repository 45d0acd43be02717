package com.app.jagles.sdk.zxing.android;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the SDK's QR code scan screens. */
public abstract class CaptureActivity extends AppCompatActivity {
}

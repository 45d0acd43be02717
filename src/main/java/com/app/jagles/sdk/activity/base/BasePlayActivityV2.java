package com.app.jagles.sdk.activity.base;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the SDK's second video screens (CommonDisplayActivityV2). */
public abstract class BasePlayActivityV2 extends AppCompatActivity {
}

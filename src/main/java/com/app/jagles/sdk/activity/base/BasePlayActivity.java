package com.app.jagles.sdk.activity.base;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the SDK's first video screens (BaseDisplayActivity). */
public abstract class BasePlayActivity extends AppCompatActivity {
}

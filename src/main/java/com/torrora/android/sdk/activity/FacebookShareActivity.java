package com.torrora.android.sdk.activity;

import android.support.v4.app.FragmentActivity;

public class FacebookShareActivity extends FragmentActivity {
}

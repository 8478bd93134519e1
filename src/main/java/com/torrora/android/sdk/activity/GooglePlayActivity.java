package com.torrora.android.sdk.activity;

import android.support.v4.app.FragmentActivity;

public class GooglePlayActivity extends FragmentActivity {
}

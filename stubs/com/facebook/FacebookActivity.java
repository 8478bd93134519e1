// Stand-in for Facebook's sign-in screen (a sign-in service that cannot be had here): it offers the Facebook
// account kept on this device (created on first use) and answers Continue with its id and a new access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("facebook_account", MODE_PRIVATE);
        final String userId;
        if (prefs.contains(EXTRA_USER_ID)) {
            userId = prefs.getString(EXTRA_USER_ID, null);
        } else {
            userId = String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 899999999999999L));
            prefs.edit().putString(EXTRA_USER_ID, userId).apply();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Log in to the game with Facebook account " + userId);
        layout.addView(text);
        Button ok = new Button(this);
        ok.setText("Continue");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The access token is a random UUID made on the device at each Continue, whereas
                // Facebook Login obtains its access tokens from Facebook's servers.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId)
                        .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()));
                finish();
            }
        });
        layout.addView(ok);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}

// Stand-in for Facebook's like, share and game-request dialogs (social services that cannot be had here): each opens
// this screen for a result, answered with Like / Share / Send (with the number of friends invited) or Cancel.
package com.facebook.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShareActivity extends Activity implements View.OnClickListener {
    public static final int REQUEST_LIKE = 64210;
    public static final int REQUEST_SHARE = 64211;
    public static final int REQUEST_GAME_REQUEST = 64212;
    public static final String EXTRA_COUNT = "count";

    private EditText friends;

    public static void like(Activity activity, String url) {
        open(activity, REQUEST_LIKE, "Like " + url + " on Facebook?", "Like");
    }

    public static void share(Activity activity, String url) {
        open(activity, REQUEST_SHARE, "Share " + url + " on your timeline?", "Share");
    }

    public static void gameRequest(Activity activity, String message) {
        open(activity, REQUEST_GAME_REQUEST, message + ". How many friends do you invite?", "Send");
    }

    private static void open(Activity activity, int requestCode, String text, String button) {
        activity.startActivityForResult(new Intent(activity, ShareActivity.class).putExtra("text", text)
                .putExtra("button", button), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        layout.addView(text);
        friends = new EditText(this);
        friends.setId(android.R.id.edit);
        friends.setInputType(InputType.TYPE_CLASS_NUMBER);
        friends.setVisibility("Send".equals(getIntent().getStringExtra("button")) ? View.VISIBLE : View.GONE);
        layout.addView(friends);
        for (String label : new String[] {getIntent().getStringExtra("button"), "Cancel"}) {
            Button button = new Button(this);
            button.setText(label);
            button.setOnClickListener(this);
            layout.addView(button);
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        if (!"Cancel".equals(((Button) v).getText().toString())) {
            String count = friends.getText().toString();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_COUNT, count.matches("\\d{1,6}") ? Integer.parseInt(count) : 0));
        }
        finish();
    }
}

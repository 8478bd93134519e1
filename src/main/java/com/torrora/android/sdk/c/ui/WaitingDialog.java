/*
 * Shows an untitled waiting dialog that cannot be cancelled, and whose text is the string passed
 * to show, which also serves as the fragment tag. show stores the message before the dialog is
 * created, and onCreateView writes it into the title view. A back press does not dismiss the
 * dialog; it is forwarded to the host activity as a CancelListener callback.
 */
package com.torrora.android.sdk.c.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrora.android.sdk.resources.ResourceIds;

public class WaitingDialog extends DialogFragment {

    private String message = "";

    private TextView messageView;

    public static WaitingDialog newInstance() {
        return new WaitingDialog();
    }

    public WaitingDialog() {
        Log.d("quickGame", "waitingDialog create");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, ResourceIds.StyleIds.qgTransparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIds.LayoutIds.hwDialogPromptWaiting, container);

        messageView = (TextView) v.findViewById(ResourceIds.ViewIds.tvTitle);
        messageView.setText(message);

        // Back presses and outside touches no longer dismiss the dialog, so the key listener below
        // is the only back handling.
        this.setCancelable(false);

        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Requires the host activity to implement CancelListener, or the cast throws
                // ClassCastException; returning false leaves the event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    ((CancelListener) getActivity()).onCancel();
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void show(FragmentManager manager, String message) {
        // Must be stored before super.show because onCreateView, which runs later, reads it.
        this.message = message;
        super.show(manager, message);
    }

    public interface CancelListener {

        void onCancel();

    }
}

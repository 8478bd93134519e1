/*
 * Shows a text message in an untitled dialog that closes when touched or when its handler gets any
 * message. newInstance stores the text under the "content" argument key, onCreate reads it back,
 * and onActivityCreated writes it into the inflated view and installs the touch listener. Because
 * the text comes from the arguments, it is read again when the framework recreates the fragment.
 */
package com.torrora.android.sdk.facebook.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrora.android.sdk.resources.ResourceIds;

import java.lang.ref.WeakReference;

public class MessageDialog extends DialogFragment {
    private String message;

    private View rootView;
    private TextView messageView;
    private DialogInterface.OnDismissListener dismissListener;


    public static MessageDialog newInstance(String message) {
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putString("content", message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run in onCreate, before the dialog is built, for the untitled style and
        // theme to take effect.
        setStyle(STYLE_NO_TITLE, ResourceIds.StyleIds.qgTransparent);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing argument bundle leaves message null, so the TextView gets null text.
            message = arguments.getString("content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwDialogFragmentInfo, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        messageView = (TextView)rootView.findViewById(ResourceIds.ViewIds.hwDialogFragmentContent);
        messageView.setText(message);
        setupDismissOnTouch();
    }

    public void setupDismissOnTouch() {
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the root view dismisses, and returning true consumes the event.
                dismiss();
                return true;
            }

        });

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after the framework's own dismiss handling, and only when dismissListener is
        // non-null.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }


    /** Dismisses the dialog on any message, holding it only weakly. */
    public static class DismissHandler extends Handler {
        /**
         * Weak, so a pending message does not keep a dismissed dialog in memory; get returns null
         * once it is collected.
         */
        WeakReference<MessageDialog> dialogRef;

        public DismissHandler(MessageDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MessageDialog dialog = dialogRef.get();
            if (dialog != null) {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws when a
                // delayed message arrives after the host saved its state.
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Created with the fragment; posting any message or delayed message to it closes this dialog.
     */
    public final DismissHandler handler = new DismissHandler(this);
}

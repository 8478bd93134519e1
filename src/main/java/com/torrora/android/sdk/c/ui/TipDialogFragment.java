/*
 * Shows a small untitled dialog with one line of text and dismisses it by itself about a second
 * after it is shown. newInstance puts the text into the arguments, onCreate reads it back, and
 * onCreateView writes it into the text view. Each show overload posts a delayed message to a
 * handler that holds the fragment weakly and dismisses it, and dismissal is then forwarded to an
 * optional external listener.
 */
package com.torrora.android.sdk.c.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.torrora.android.sdk.resources.ResourceIds;

import java.lang.ref.WeakReference;

public class TipDialogFragment extends DialogFragment {

    private String info;
    private TextView infoText;

    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, so the
     * fragment must be created on a thread with a Looper, normally the main thread.
     */
    public final DismissHandler handler = new DismissHandler(this);
    private DialogInterface.OnDismissListener dismissListener;

    public static TipDialogFragment newInstance(Integer type, String info) {
        TipDialogFragment result = new TipDialogFragment();
        Bundle args = new Bundle();
        // The Integer is unboxed here, so a null type throws.
        args.putInt("type", type);
        args.putString("info", info);
        result.setArguments(args);
        return result;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, ResourceIds.StyleIds.qgTransparent);
        Bundle args = getArguments();
        if (args != null) {
            info = args.getString("info");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View result = inflater.inflate(ResourceIds.LayoutIds.hwDialogPromptLoginSuccess, container);
        infoText = (TextView) result.findViewById(ResourceIds.ViewIds.tvUserName);
        infoText.setText(info);
        return result;
    }

    @Override public int show(FragmentTransaction transaction, String tag) {
        // Posts message 1 after 1000 ms; the handler ignores the message code, so any message it
        // receives dismisses the dialog.
        handler.sendEmptyMessageDelayed(1, 1000);
        return super.show(transaction, tag);
    }

    @Override public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public static class DismissHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep a closed fragment alive; if the
         * fragment has been collected, the message is ignored.
         */
        WeakReference<TipDialogFragment> fragment;

        public DismissHandler(TipDialogFragment fragment) {
            this.fragment = new WeakReference<TipDialogFragment>(fragment);
        }

        /**
         * dismissAllowingStateLoss is used because the delayed message may arrive after the
         * activity has saved its state, when a plain dismiss would throw.
         */
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TipDialogFragment ref = fragment.get();
            if (ref != null) {
                ref.dismissAllowingStateLoss();
            }
        }
    }

}

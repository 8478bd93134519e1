/*
 * Shows a form whose phone field is read through a PhoneFormHelper, with an exit area and a
 * confirm button, and passes either a cancel or the entered phone value to the Callback. bindViews
 * and setListeners run in onActivityCreated before the helper is assigned, which works because the
 * confirm handler reads the helper only when clicked. The back key, the exit area and the confirm
 * button all call the listener without a null check, so setListener has to be called before the
 * view can take input.
 */
package com.torrora.android.sdk.c.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.c.ui.form.PhoneFormHelper;
import com.torrora.android.sdk.resources.ResourceIds;

public class NicknameInputFragment extends BaseFragment {

    private View rootView = null;
    private FrameLayout container = null;
    private PhoneFormHelper helper = null;
    private TextView confirmButton = null;

    private Callback listener = null;

    public static NicknameInputFragment newInstance() {
        return new NicknameInputFragment();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override protected void initView(View rootView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentResetpasswordSendcode, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setListeners();
        helper = new PhoneFormHelper(getActivity(), rootView);
    }

    private void bindViews() {
        container = (FrameLayout) rootView.findViewById(ResourceIds.ViewIds.flExit);
        confirmButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvSubmit);
    }

    private void setListeners() {
        // Focus on the root lets the back key reach the key listener set below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of back cancels and is consumed; other key events are not
                // handled here.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.onCancel();
                    return true;
                }
                return false;
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = helper.getPhone();
                // With an empty phone value the click does nothing and shows no message.
                if (!"".equals(phone)) {
                    listener.onConfirm(phone);
                }
            }
        });
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public boolean isBackAllowed() {
        return false;
    }

    public interface Callback {
        void onCancel();

        void onConfirm(String phone);
    }

}

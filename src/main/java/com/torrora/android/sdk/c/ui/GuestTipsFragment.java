/*
 * Shows a tip with a continue button, a button that hands off to login, and an optional "don't
 * show again" checkbox, and stores that choice in private shared preferences when the fragment
 * stops. The flag is kept in the "information" file under "guestTipsShow" and is read back by
 * shouldShowGuestTips, which returns true when nothing has been saved. disableCheckBox must be
 * called before onActivityCreated, because bindViews reads the flag only once. The back key is
 * swallowed, so the tip can only be left through its buttons.
 */
package com.torrora.android.sdk.c.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.resources.ResourceIds;

public class GuestTipsFragment extends BaseFragment {

    private View rootView = null;
    private TextView closeButton = null;
    private TextView loginButton = null;
    private String text = "";
    /**
     * When true, continue finishes the host activity instead of notifying the listener.
     */
    private boolean finishOnClose = false;
    private Callback listener = null;
    private CheckBox noTipCheckBox = null;
    /**
     * Set by disableCheckBox and read once in bindViews to hide the checkbox.
     */
    private boolean hideCheckBox = false;

    public static GuestTipsFragment newInstance() {
        return new GuestTipsFragment();
    }

    @Override protected void initView(View rootView) {

    }

    public void disableCheckBox() {
        this.hideCheckBox = true;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentGametips, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setListeners();
    }

    private void bindViews() {
        closeButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvContinue);
        loginButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvRegister);
        noTipCheckBox = (CheckBox) rootView.findViewById(ResourceIds.ViewIds.cbIgnore);
        if (hideCheckBox) {
            noTipCheckBox.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed without any action, so it cannot dismiss the tip.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, with finishOnClose false (its initial value), a continue click
                // calls listener.onClose().
                if (finishOnClose) {
                    getActivity().finish();
                } else {
                    listener.onClose();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLogin();
            }
        });
    }

    @Override public boolean isBackAllowed() {
        return false;
    }

    @Override public void onStop() {
        // Ticked means the user opted out, so false is stored; unticked stores true, which turns
        // the tip back on even if an earlier stop had saved false.
        if (noTipCheckBox.isChecked()) {
            saveGuestTipsShow(false);
        } else {
            saveGuestTipsShow(true);
        }
        super.onStop();
    }

    /**
     * 保存游客提示显示标志
     */
    public void saveGuestTipsShow(boolean isShow) {
        // Needs the fragment to be attached, since getActivity() supplies the preferences; commit
        // writes synchronously before returning.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("information",
                Activity.MODE_PRIVATE).edit();
        editor.putBoolean("guestTipsShow", isShow);
        editor.commit();
    }

    /**
     * 检查游客提示是否需要显示
     */
    public boolean shouldShowGuestTips(Activity activity) {
        // Uses the given activity rather than getActivity(), so it works while this fragment is
        // not attached; it returns true when the key was never written.
        SharedPreferences pref = activity.getSharedPreferences("information", Activity.MODE_PRIVATE);
        return pref.getBoolean("guestTipsShow", true);
    }

    public interface Callback {
        void onLogin();

        void onClose();
    }
}

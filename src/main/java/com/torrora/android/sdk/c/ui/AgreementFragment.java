/*
 * Shows a form with account and password fields, an agreement checkbox, an exit area and a submit
 * button, and reports the user's choice through the Callback. A LoginFormHelper built over the
 * inflated view reads the two fields. onActivityCreated binds the views, installs the listeners
 * and creates the helper, and onStart then has the helper bind its own listeners, so onStart
 * relies on onActivityCreated having run first. setListener must be called before the user can
 * press back, the exit area or submit, because every handler calls the listener without a null
 * check.
 */
package com.torrora.android.sdk.c.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.c.ui.form.LoginFormHelper;
import com.torrora.android.sdk.resources.ResourceIds;

public class AgreementFragment extends BaseFragment {

    private View rootView = null;
    private FrameLayout container = null;
    private LoginFormHelper helper = null;
    private CheckBox agreeCheckBox = null;
    private TextView submitButton = null;

    private Callback listener = null;

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override protected void initView(View rootView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentRegister, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setListeners();
        // Assigned after setListeners, which works because the click handlers read helper only
        // when a click arrives.
        helper = new LoginFormHelper(getActivity(), rootView);
        helper.initViewsFromRoot();
    }

    private void bindViews() {
        container = (FrameLayout) rootView.findViewById(ResourceIds.ViewIds.flExit);
        agreeCheckBox = (CheckBox) rootView.findViewById(ResourceIds.ViewIds.cbAgree);
        submitButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvSignUp);
    }

    private void setListeners() {
        // The root view must be focusable and hold focus so that hardware key events, including
        // back, reach the key listener set below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down half of a back press cancels, and that event is consumed; every
                // other key event is left to normal handling.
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

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Credentials go out only when the box is ticked; when it is unticked, a toast is
                // shown and nothing is sent.
                if (agreeCheckBox.isChecked()) {
                    String password = helper.getPassword();
                    String account = helper.getAccount();

                    // Both fields must be non-empty; if either is "" the click is ignored without
                    // any message.
                    if (!"".equals(password) & !"".equals(account)) {
                        listener.onConfirm(account, password);
                    }
                } else {
                    helper.showToast("*Not agree");
                }
            }
        });
    }

    @Override public void onStart() {
        super.onStart();
        // Runs on every start, so the helper binds its listeners again each time the fragment
        // comes back to the foreground.
        helper.bindListeners();
    }

    @Override public boolean isBackAllowed() {
        return false;
    }

    public interface Callback {
        void onCancel();

        void onConfirm(String account, String password);
    }
}

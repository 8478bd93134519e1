/*
 * Acts as the game side of the SDK. It records each init, login and payment callback as one line
 * of text in events and prints it. It also passes the permission and activity results Android
 * delivers to this Activity on to the SDK singleton. A host reads events or lastEvent to see what
 * the SDK reported most recently.
 */
package com.torrora.android.sdk.example;

import android.app.Activity;
import android.content.Intent;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game: it hands the SDK its callbacks and forwards the results Android gives it.
 */
public class ExampleGame extends Activity implements QuickGameManager.SDKCallback, QuickGameManager.QGPaymentCallback {

    /**
     * Each callback appends here in arrival order, and nothing clears it, so the list covers the
     * whole life of the Activity.
     */
    public final List<String> events = new ArrayList<>();

    public String lastEvent() {
        // Returns null instead of throwing when no callback has arrived yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private void print(String event) {
        events.add(event);
        System.out.println("[game] " + event);
    }

    @Override
    public void onInitFinished(boolean isSuccess) {
        print("onInitFinished " + isSuccess);
    }

    @Override
    public void onLoginFinished(QGUserData userData, QGUserHolder loginState) {
        // A login can report no user, in which case "no user" is printed in place of uid and name;
        // the state code and message are printed in both cases.
        print("onLoginFinished " + (userData == null ? "no user" : userData.getUid() + " " + userData.getUserName())
                + " state " + loginState.getStateCode() + " " + loginState.getMsg());
    }

    @Override
    public void onPaySuccess(String orderId, String extrasParams) {
        print("onPaySuccess " + orderId + " " + extrasParams);
    }

    @Override
    public void onPayFailed(String orderId, String extrasParams) {
        print("onPayFailed " + orderId + " " + extrasParams);
    }

    @Override
    public void onPayCancel(String orderId, String extrasParams) {
        print("onPayCancel " + orderId + " " + extrasParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passed to the SDK singleton unchanged, so results for requests made through this
        // Activity reach the SDK.
        QuickGameSDKImpl.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded to the SDK singleton with the same arguments.
        QuickGameSDKImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Horizontal title bar built in code from four children in fixed order: left image, logo, title
 * and right image, with the title taking all spare width. setLogo downloads and decodes the logo
 * on a background thread and posts the bitmap back to the view's UI thread. The other methods only
 * set text, images, listeners or visibility.
 */
package com.torrora.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.utils.log.QGLog;

import java.io.InputStream;
import java.net.URL;

/**
 * 标题栏：左按钮、logo、标题、右按钮
 */
public class QGTitleBar extends LinearLayout {

    private final ImageView leftButton;
    private final ImageView logoView;
    private final TextView titleView;
    private final ImageView rightButton;

    public QGTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new ImageView(context);
        addView(leftButton);
        logoView = new ImageView(context);
        addView(logoView);
        titleView = new TextView(context);
        // Width 0 with weight 1 lets the title fill the space between the icons and pushes the
        // right button to the end.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightButton = new ImageView(context);
        addView(rightButton);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * The logo view is shown before the download ends; on failure the error is logged and the view
     * keeps its previous image, and a stream that does not decode gives a null bitmap that clears
     * it.
     */
    public void setLogo(final String url) {
        logoView.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap logo = BitmapFactory.decodeStream(in);
                    in.close();
                    // post moves the update to the UI thread, since views must not be touched from
                    // the download thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            logoView.setImageBitmap(logo);
                        }
                    });
                } catch (Exception e) {
                    QGLog.e("qg.titlebar", url + " : " + e);
                }
            }
        }).start();
    }

    public void hideLogo() {
        logoView.setVisibility(GONE);
    }

    public void hideLeftButton() {
        leftButton.setVisibility(GONE);
    }

    public void hideRightButton() {
        rightButton.setVisibility(GONE);
    }

    public void setRightButton(int drawableId, OnClickListener listener) {
        rightButton.setImageResource(drawableId);
        rightButton.setOnClickListener(listener);
        rightButton.setVisibility(VISIBLE);
    }
}

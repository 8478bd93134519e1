/*
 * Shows shareable content either in a WebView or in an ImageView, and can return a Bitmap of what
 * is shown. The useWebView flag chooses the mode: initView, run from onActivityCreated, makes only
 * the chosen view visible, and captureBitmap and loadUrl read the same flag to decide which view
 * to use. The flag therefore has to keep the same value after initView runs.
 */
package com.torrora.android.sdk.facebook.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.resources.ResourceIds;

public class WebViewFragment extends BaseFragment {
    private View rootView;
    private WebView webView;
    private ImageView imageView;
    /**
     * Starts true; initView, captureBitmap and loadUrl all branch on it.
     */
    private boolean useWebView = true;

    public static WebViewFragment newInstance() {
        Bundle args = new Bundle();
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentShareGift, container ,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView comes from onCreateView, which runs before this callback.
        initView(rootView);
    }

    @Override
    protected void initView(View view) {
        if (useWebView) {
            setupWebView(view);
        } else {
            setupImageView(view);
        }
    }

    private void setupWebView(View rootView) {
        webView = (WebView)rootView.findViewById(ResourceIds.ViewIds.hwWebview);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        // Wide viewport plus overview mode lays the page out at its full width and then zooms out
        // to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
    }

    private void setupImageView(View rootView) {
        imageView = (ImageView)rootView.findViewById(ResourceIds.ViewIds.hwShareImage);
        imageView.setVisibility(View.VISIBLE);
    }

    public Bitmap captureBitmap() {
        Bitmap bitmap = null;
        if (useWebView) {
            // The drawing cache must be enabled before getDrawingCache, and it yields a Bitmap
            // only once the WebView has been laid out and drawn.
            webView.setDrawingCacheEnabled(true);
            bitmap = webView.getDrawingCache();
        } else {
            // The cast requires the ImageView to hold a BitmapDrawable; another drawable type
            // throws ClassCastException.
            BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
            bitmap = drawable.getBitmap();
        }

        return bitmap;
    }


    public void loadUrl(String url) {
        // In image mode the URL is ignored.
        if (useWebView) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }
}

/*
 * Intercepts every link the article WebView tries to open, cancelling the load and recording the
 * URL and a flag that callers read and reset.
 */
package com.velrotor.reader.fragments.helper;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ArticleWebViewClient extends WebViewClient {

    private boolean _showWebView = false;
    private String _url = null;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        _showWebView = true;
        _url = url;
        return true;
    }

    public boolean isShowWebView() {
        return _showWebView;
    }

    public void setShowWebView(boolean showWebView) {
        _showWebView = showWebView;
    }

    public String getUrl() {
        return _url;
    }
}

package com.velrotor.reader.fragments.helper;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Catches the image gallery link of the article page. The link in raw/image_gallery calls
 * alert('image_gallery'); instead of showing an alert the request is recorded, and the article's
 * gesture listener opens the gallery on the tap. The caller reads isShowGallery and clears the
 * flag with setShowGallery(false).
 */
public class ArticleWebChromeClient extends WebChromeClient {

    /** The message the gallery link of raw/image_gallery sends. */
    public static final String IMAGE_GALLERY = "image_gallery";

    private boolean showGallery = false;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (IMAGE_GALLERY.equals(message)) {
            showGallery = true;
            result.confirm();
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }

    public boolean isShowGallery() {
        return showGallery;
    }

    public void setShowGallery(boolean showGallery) {
        this.showGallery = showGallery;
    }
}

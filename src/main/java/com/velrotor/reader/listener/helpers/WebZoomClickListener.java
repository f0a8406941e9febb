package com.velrotor.reader.listener.helpers;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import com.velrotor.reader.view.helpers.ResetListener;

/**
 * Zoom in or out button for the text of a WebView. Each click changes the text zoom by one step,
 * and the zoom controls are disabled in the direction where the limit is reached.
 */
public class WebZoomClickListener implements View.OnClickListener {

    private static final int ZOOM_STEP = 10;
    private static final int MIN_ZOOM = 50;
    private static final int MAX_ZOOM = 300;

    private final WebView webView;
    private final ResetListener resetListener;
    private final boolean zoomIn;
    private ZoomControls zoomControls = null;
    private ImageButton zoomInButton = null;
    private ImageButton zoomOutButton = null;

    /**
     * @param resetListener may be null; else it is reset on every click so the controls stay shown.
     */
    public WebZoomClickListener(WebView webView, ResetListener resetListener, ZoomControls zoomControls, boolean zoomIn) {
        this.webView = webView;
        this.resetListener = resetListener;
        this.zoomControls = zoomControls;
        this.zoomIn = zoomIn;
    }

    public WebZoomClickListener(WebView webView, ResetListener resetListener, ImageButton zoomInButton, ImageButton zoomOutButton, boolean zoomIn) {
        this.webView = webView;
        this.resetListener = resetListener;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.zoomIn = zoomIn;
    }

    @Override
    public void onClick(View v) {
        if (resetListener != null) {
            resetListener.reset();
        }

        WebSettings settings = webView.getSettings();
        int zoom = settings.getTextZoom() + (zoomIn ? ZOOM_STEP : -ZOOM_STEP);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        settings.setTextZoom(zoom);

        boolean canZoomIn = zoom < MAX_ZOOM;
        boolean canZoomOut = zoom > MIN_ZOOM;
        if (zoomControls != null) {
            zoomControls.setIsZoomInEnabled(canZoomIn);
            zoomControls.setIsZoomOutEnabled(canZoomOut);
        } else {
            zoomInButton.setEnabled(canZoomIn);
            zoomOutButton.setEnabled(canZoomOut);
        }
    }
}

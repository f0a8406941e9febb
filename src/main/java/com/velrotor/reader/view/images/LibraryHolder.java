package com.velrotor.reader.view.images;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.model.content.CatalogID;

/**
 * The views and download state of one library grid cell, kept as the cell's tag.
 */
public class LibraryHolder {
    public CatalogID catalogID;
    public int position;
    public ImageView imageView;
    public TextView textView;
    public RelativeLayout relativeLayout;
    public ProgressBar progressBar;
    public ProgressBar indeterminate;
    public TextView progress;
    public ImageView deleteSelector;
    public boolean blackedOutDrawn;
    public boolean isDownloaderRunning;
    public int progressInBytes;
    public boolean imageDrawn;
}

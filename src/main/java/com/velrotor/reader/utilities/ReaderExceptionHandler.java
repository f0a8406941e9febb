package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps uncaught exceptions as report files under the local_error path of the cache directory,
 * then hands them on to the handler that was installed before. The reports are sent to the report
 * server (url_reporting) by sendPendingMessages on a later start.
 */
public class ReaderExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ReaderExceptionHandler.class.toString();
    private static final String REPORT_SUFFIX = ".stacktrace";
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final File reportDirectory;
    private final String handle;

    private ReaderExceptionHandler(Thread.UncaughtExceptionHandler previousHandler, File reportDirectory,
            String handle) {
        this.previousHandler = previousHandler;
        this.reportDirectory = reportDirectory;
        this.handle = handle;
    }

    /**
     * Installs the handler as the default uncaught exception handler, once.
     */
    public static void setExceptionHandler(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof ReaderExceptionHandler) {
            return;
        }
        File reportDirectory = new File(context.getCacheDir().getAbsolutePath()
                .concat(context.getString(R.string.local_error)));
        String handle = context.getPackageName() + "." + context.getString(R.string.version);
        Thread.setDefaultUncaughtExceptionHandler(new ReaderExceptionHandler(current, reportDirectory, handle));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            reportDirectory.mkdirs();
            File report = new File(reportDirectory, handle + "-" + System.currentTimeMillis() + REPORT_SUFFIX);
            PrintWriter writer = new PrintWriter(new FileOutputStream(report));
            try {
                writer.println("Thread: " + thread.getName());
                throwable.printStackTrace(writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not store the error report", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Posts every stored report to the report server and deletes the reports it accepted (a 2xx
     * answer). Call off the UI thread.
     * 
     * @param localPath
     *            the report directory (cache directory + local_error)
     * @param url
     *            the report server (url_reporting)
     * @param deviceInformation
     *            the device_information text sent with each report
     * @param handle
     *            the package name and version of the application sending the reports
     */
    public static void sendPendingMessages(String localPath, String url, String deviceInformation, String handle) {
        File[] reports = new File(localPath).listFiles();
        if (reports == null) {
            return;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        for (File report : reports) {
            try {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("handle", handle));
                parameters.add(new BasicNameValuePair("report", report.getName()));
                parameters.add(new BasicNameValuePair("device_information", deviceInformation));
                parameters.add(new BasicNameValuePair("stacktrace",
                        StreamHandling.getContent(new FileInputStream(report))));
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
                HttpResponse response = httpClient.execute(post);
                int status = response.getStatusLine().getStatusCode();
                EntityUtils.consume(response.getEntity());
                if (status >= 200 && status < 300 && !report.delete()) {
                    Log.w(TAG, "Could not delete the sent report " + report);
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not send the error report " + report, e);
            }
        }
        httpClient.getConnectionManager().shutdown();
    }
}

/*
 * Installs ReaderExceptionHandler as the default uncaught-exception handler and gives it an
 * exception; exactly one report file must appear under the local_error path in the cache
 * directory. A local endpoint is then served with the JDK's HttpServer, and sendPendingMessages
 * posts the reports to it. The decoded body must hold the exception and the device_information
 * field, and the file must be deleted afterwards. The handler that was the default before the test
 * is put back after it.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class ReaderExceptionHandlerTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtErrorIsStoredThenPostedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The default is cleared first so that no handler left by another test is in place when
        // this one is installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ReaderExceptionHandler.setExceptionHandler(context);
        ReaderExceptionHandler.setExceptionHandler(context); // installed once only
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken page"));

        // The local_error string is appended directly to the cache path, so it must begin with a
        // path separator.
        File reports = new File(context.getCacheDir().getAbsolutePath().concat(context.getString(R.string.local_error)));
        assertEquals(1, reports.listFiles().length);

        final StringBuilder received = new StringBuilder();
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.append(URLDecoder.decode(StreamHandling.getContent(exchange.getRequestBody()), "UTF-8"));
                // A length of -1 sends the 200 status with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            ReaderExceptionHandler.sendPendingMessages(reports.getAbsolutePath(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/report", "device info", "app.1");
        } finally {
            // Stopping in finally frees the port even when sending throws.
            server.stop(0);
        }

        assertTrue(received.toString(), received.toString().contains("IllegalStateException: broken page"));
        assertTrue(received.toString().contains("device_information=device info"));
        assertEquals(0, reports.listFiles().length);
    }
}

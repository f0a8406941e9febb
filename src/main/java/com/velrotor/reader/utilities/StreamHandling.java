package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copying and reading streams.
 */
public final class StreamHandling {
    private StreamHandling() {
        // It is a helper class
    }

    /**
     * Copies everything from in to out in buffer_size_2k chunks, then closes both streams.
     * 
     * @return the number of bytes written
     */
    public static long writeData(Context context, OutputStream out, InputStream in) throws IOException {
        long written = 0;
        try {
            byte[] buffer = new byte[context.getResources().getInteger(R.integer.buffer_size_2k)];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
        return written;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String getContent(InputStream in) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return content.toString("UTF-8");
    }
}

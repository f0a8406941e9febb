package com.velrotor.reader.model.network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The one way the reader reads a URL: an HTTP GET whose body is handed back as a stream.
 */
public final class URLHelper {

    private URLHelper() {
        // Suppress default constructor
    }

    /**
     * Fetches <code>url</code> and returns its body. The body is read in full before this returns,
     * so the connection is already released when the caller gets the stream.
     *
     * @param url the address to get
     * @return the body of the response
     * @throws IOException if the url is null, the request fails or the server answers with a status
     *         outside 2xx
     */
    public static InputStream getInputStream(String url) throws IOException {
        if (url == null) {
            // No address, as for an issue without front pages
            throw new IOException("No url");
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(new HttpGet(url));
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return new ByteArrayInputStream(body);
        } catch (IllegalArgumentException e) {
            // A url that is no valid URI
            throw new IOException("Can't read " + url, e);
        } catch (IllegalStateException e) {
            // A url without a host
            throw new IOException("Can't read " + url, e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}

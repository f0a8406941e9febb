/*
 * Reads a whole stream as one JSON object when constructed and keeps six optional string fields.
 * Four are URL templates (teaser, backdrop, vector, archive), and two are an error and a message.
 * The URL getters fill a template with a page number, and the plain getters return the stored
 * values.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateParser implements Serializable {

    private static final long serialVersionUID = 2958425402147064999L;

    private static final String TAG = AuthenticateParser.class.toString();

    private static final String TEASER = "teaser";
    private static final String BACKDROP = "backdrop";
    private static final String VECTOR = "vector";
    private static final String ARCHIVE = "archive";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";

    private String teaser = null;
    private String backdrop = null;
    private String vector = null;
    private String archive = null;
    private String error = null;
    private String message = null;




    /**
     * Fields stay null for keys absent from the object; content that is not a JSON object becomes
     * an IOException.
     */
    public AuthenticateParser(InputStream inputStream) throws IOException {
        String jsonContent = null;
        try {
            jsonContent = StreamHandling.getContent(inputStream);
            final JSONObject jsonObject = new JSONObject(jsonContent);
            teaser = jsonObject.optString(TEASER, null);
            backdrop = jsonObject.optString(BACKDROP, null);
            vector = jsonObject.optString(VECTOR, null);
            archive = jsonObject.optString(ARCHIVE, null);

            error = jsonObject.optString(ERROR, null);
            message = jsonObject.optString(MESSAGE, null);
        } catch (JSONException e) {
            // The raw input is put in the message to show what failed to parse; this local name
            // shadows the message field, which is left as it was.
            String message = "Error handling json from input '" + jsonContent + "'";
            throw Compatibility.get().createIOException(message, e);
        }
    }

    public final String getTeaserURL(final int pageNumber) {
        // The template is passed to String.format with the page number as its only argument, so
        // "p%d.jpg" with 7 gives "p7.jpg"; a null template gives null, and a template that does
        // not fit a single int throws an IllegalFormatException.
        return teaser == null ? null : String.format(teaser, pageNumber);
    }

    public final String getBackdropURL(final int pageNumber) {
        return backdrop == null ? null : String.format(backdrop, pageNumber);
    }

    public final String getVectorURL(final int pageNumber) {
        return vector == null ? null : String.format(vector, pageNumber);
    }

    public final String getArchiveURL(final int pageNumber) {
        return archive == null ? null : String.format(archive, pageNumber);
    }

    /**
     * Raw templates, before any page number is filled in.
     */
    public final String getTeaser() {
        return teaser;
    }

    public final String getBackdrop() {
        return backdrop;
    }

    public final String getVector() {
        return vector;
    }

    public final String getArchive() {
        return archive;
    }

    /**
     * Null when the response has no such key.
     */
    public final String getError() {
        return error;
    }

    public final String getMessage() {
        return message;
    }


}

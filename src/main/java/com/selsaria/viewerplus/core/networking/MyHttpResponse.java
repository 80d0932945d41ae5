package com.selsaria.viewerplus.core.networking;

import org.apache.http.Header;
import org.apache.http.StatusLine;

import java.nio.charset.StandardCharsets;

/**
 * Status line, headers and body of an HTTP response read by MyHttpRequest.
 */
public class MyHttpResponse {

    private StatusLine mStatusLine;
    private Header[] mHeaders;
    private byte[] mResponseBody;

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    public void setStatusLine(StatusLine statusLine) {
        mStatusLine = statusLine;
    }

    public void setHeaders(Header[] headers) {
        mHeaders = headers;
    }

    /**
     * The first header with this name (case-insensitive), or null.
     */
    public Header getFirstHeader(String name) {
        if (mHeaders != null) {
            for (Header header : mHeaders) {
                if (header.getName().equalsIgnoreCase(name)) {
                    return header;
                }
            }
        }
        return null;
    }

    public void setResponseBody(byte[] responseBody) {
        mResponseBody = responseBody;
    }

    /**
     * The body as UTF-8 text, null when the response had no body.
     */
    public String getResponseBodyToString() {
        if (mResponseBody == null) {
            return null;
        }
        return new String(mResponseBody, StandardCharsets.UTF_8);
    }
}

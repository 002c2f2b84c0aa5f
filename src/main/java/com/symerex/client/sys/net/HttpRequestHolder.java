package com.symerex.client.sys.net;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Per-request state. sendRequest fills response, headers and entity; consumed means no abort is
 * needed.
 */
final class HttpRequestHolder {
    HttpResponse response;
    boolean consumed;
    HttpEntity entity;
    final HttpUriRequest request;
    Header[] headers;

    public HttpRequestHolder(HttpUriRequest request) {
        this.request = request;
    }
}

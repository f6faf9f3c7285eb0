// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.http.client;

/** Holds the request methods HttpUtils sends. */
public class HttpRequest {

    private HttpRequest() {
    }

    /**
     * Only GET and POST here; xUtils 2's HttpMethod also has PUT, DELETE, HEAD, OPTIONS, TRACE and
     * others.
     */
    public enum HttpMethod {
        GET, POST
    }
}

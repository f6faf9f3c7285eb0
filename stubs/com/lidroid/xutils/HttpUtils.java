// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * Sends HTTP requests over HttpURLConnection on background threads and reports to a RequestCallBack
 * on the main thread. send() delivers the reply body as a String; download() writes it to a file and
 * delivers the File. A reply status of 300 or more is a failure.
 */
public class HttpUtils {

    private int timeout = 15 * 1000;

    public HttpUtils() {
    }

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return HttpHandler.launch(method, url, params, null, timeout, callBack);
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, null, callBack);
    }

    public HttpHandler<File> download(String url, String target, RequestParams params, RequestCallBack<File> callBack) {
        return HttpHandler.launch(HttpRequest.HttpMethod.GET, url, params, new File(target), timeout, callBack);
    }
}

/*
 * Central HTTP path: doRequest builds RequestParams from the map and sends them through one shared
 * HttpUtils. An anonymous RequestCallBack parses the body into the call's TypeToken, then forwards
 * it to the caller's Callback. AdvancedCallback also gets start and progress events,
 * SampleCallback folds every outcome into one onApiResult, and StringCallback skips parsing for
 * raw replies. The HttpUtils instance is created on first use and is shared with FileApi
 * downloads.
 */
package com.brasavel.capsule.http;

import com.brasavel.capsule.bean.ReturnBean;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.Map;

/**
 * Sends the calls of ApiEnum to the app's server and hands the parsed reply to a Callback on the
 * main thread. The parameters go in the query string of a GET and in the form body of a POST (a
 * multipart body when one of them is a File); null values are left out. The reply is read with
 * Gson into the call's TypeToken; a reply that does not parse reaches onSuccess as null.
 */
public class BaseApi {

    /**
     * One Gson instance serves every parse.
     */
    private static final Gson GSON = new Gson();
    /**
     * Created by the first getHttp call, then reused by every request and download.
     */
    private static HttpUtils sHttp;

    /**
     * The result of a call: onSuccess gets the parsed reply (a ReturnBean, or null when it did not
     * parse), onFailure a transport error or an HTTP error status. tag is the caller's own.
     */
    public interface Callback {
        void onSuccess(Object result, ApiEnum api, Object tag);

        void onFailure(HttpException error, ApiEnum api, Object tag);
    }

    /**
     * A Callback that is also told when the call starts and how far its body has come.
     */
    public interface AdvancedCallback extends Callback {
        void onStart(ApiEnum api, Object tag);

        void onLoading(long total, long current, ApiEnum api, Object tag);
    }

    /**
     * Turns every outcome into one onApiResult: success is true only for a reply with code "1";
     * message is the reply's message, or the error's; result is null when no reply was read.
     */
    public static abstract class SampleCallback implements AdvancedCallback {

        @Override
        public void onStart(ApiEnum api, Object tag) {
        }

        @Override
        public void onLoading(long total, long current, ApiEnum api, Object tag) {
        }

        @Override
        public void onSuccess(Object result, ApiEnum api, Object tag) {
            // parse returns null for a body it cannot read, and null is not an instance of
            // ReturnBean, so that case falls to the Json Error branch. Any other result, such as a
            // raw String, takes that branch too.
            if (result instanceof ReturnBean) {
                ReturnBean<?> bean = (ReturnBean<?>) result;
                onApiResult(isSuccessResult(bean), bean.getMessage(), api, bean, tag);
            } else {
                onApiResult(false, "Json Error", api, null, tag);
            }
        }

        @Override
        public void onFailure(HttpException error, ApiEnum api, Object tag) {
            // Throwable.getMessage can be null; it is passed on unchanged as the message.
            onApiResult(false, error.getMessage(), api, null, tag);
        }

        public abstract void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag);
    }

    /**
     * Hands the raw body of a request sent with getHttp() to a Callback, for replies that are not
     * the server's envelope.
     */
    public static class StringCallback extends RequestCallBack<String> {

        private final Callback callback;
        private final ApiEnum api;

        public StringCallback(Callback callback, ApiEnum api) {
            this.callback = callback;
            this.api = api;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            if (callback != null) {
                // The tag is this RequestCallBack's own user tag, so it is null unless setUserTag
                // was called on this callback.
                callback.onSuccess(responseInfo.result, api, getUserTag());
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            if (callback != null) {
                callback.onFailure(error, api, getUserTag());
            }
        }
    }

    /**
     * Synchronized, so two threads using it for the first time cannot each create their own
     * instance.
     */
    public static synchronized HttpUtils getHttp() {
        if (sHttp == null) {
            sHttp = new HttpUtils();
        }
        return sHttp;
    }

    /**
     * True for a reply of the server with code "1".
     */
    public static boolean isSuccessResult(Object result) {
        // null or any other type gives false. The code must be exactly the string "1", so a reply
        // with no code counts as a failure.
        return result instanceof ReturnBean && "1".equals(((ReturnBean<?>) result).getCode());
    }

    /**
     * Sends the request for api and returns the xUtils handler for it. params may be null. A null
     * callback still sends the request, but its result is dropped.
     */
    public static HttpHandler<Object> doRequest(final ApiEnum api, Map<String, Object> params, final Callback callback,
                                                final Object tag) {
        final HttpRequest.HttpMethod method = api.getMethod();
        RequestParams requestParams = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // null values are skipped rather than sent as the text "null", which
                // String.valueOf would produce.
                if (value == null) {
                    continue;
                }
                // Files are checked first, so they go into the body whatever the method.
                if (value instanceof File) {
                    requestParams.addBodyParameter(entry.getKey(), (File) value);
                } else if (method == HttpRequest.HttpMethod.GET) {
                    requestParams.addQueryStringParameter(entry.getKey(), String.valueOf(value));
                } else {
                    requestParams.addBodyParameter(entry.getKey(), String.valueOf(value));
                }
            }
        }
        final String url = api.getUrl();
        LogUtils.d(method + " " + url);
        return getHttp().send(method, url, requestParams, new RequestCallBack<Object>() {
            @Override
            public void onStart() {
                if (callback instanceof AdvancedCallback) {
                    ((AdvancedCallback) callback).onStart(api, tag);
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (callback instanceof AdvancedCallback) {
                    ((AdvancedCallback) callback).onLoading(total, current, api, tag);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                // The body is read as a String. parse turns an unreadable body into null instead
                // of throwing, so the callback always runs.
                Object result = parse(api, (String) responseInfo.result);
                if (callback != null) {
                    callback.onSuccess(result, api, tag);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.e(url + " failed: " + msg);
                if (callback != null) {
                    callback.onFailure(error, api, tag);
                }
            }
        });
    }

    private static Object parse(ApiEnum api, String body) {
        try {
            // getType carries the full generic type, such as ReturnBean of a List of X, so object
            // is built as a list of X rather than of plain maps.
            return GSON.fromJson(body, api.getTypeToken().getType());
        } catch (RuntimeException e) {
            LogUtils.e(api + ": reply not read: " + body);
            return null;
        }
    }
}

// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One request of HttpUtils, run over HttpURLConnection on a background thread; its callback is
 * called on the main thread. cancel() stops it: the connection is closed and the callback gets
 * onCancelled instead of a result.
 */
public class HttpHandler<T> {

    /**
     * Progress is posted after every 64 KB moved, whereas xUtils 2 paces onLoading by time,
     * through the rate in milliseconds that its RequestCallBack carries.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final File target;
    private final int timeout;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private Future<?> future;

    private HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, File target, int timeout,
                RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params != null ? params : new RequestParams();
        this.target = target;
        this.timeout = timeout;
        this.callBack = callBack;
    }

    /**
     * An unbounded cached pool, so every request runs at once, whereas xUtils 2 queues requests on
     * a small fixed pool of three threads by default, which HttpUtils can resize.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    /** Starts a request: the body of the reply goes to target when it is set, else to a String. */
    public static <T> HttpHandler<T> launch(HttpRequest.HttpMethod method, String url, RequestParams params, File target,
                                            int timeout, RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<T>(method, url, params, target, timeout, callBack);
        handler.start();
        return handler;
    }

    private void start() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        if (future != null) {
            future.cancel(true);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onCancelled();
                }
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs r on the main thread unless the request was cancelled first. */
    private void post(final Runnable r) {
        if (callBack == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    r.run();
                }
            }
        });
    }

    private void progress(final long total, final long current, final boolean uploading) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, uploading);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void execute() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(withQuery(url)).openConnection();
            connection = conn;
            if (cancelled) {
                conn.disconnect();
                return;
            }
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method.name());
            for (String[] h : params.headers) {
                conn.addRequestProperty(h[0], h[1]);
            }
            if (method == HttpRequest.HttpMethod.POST) {
                writeBody(conn);
            }
            final int status = conn.getResponseCode();
            final String reason = conn.getResponseMessage();
            if (status >= 300) {
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    err.close();
                }
                final String msg = reason != null ? reason : "HTTP " + status;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(new HttpException(status, msg), msg);
                    }
                });
                return;
            }
            final long length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            final Object result;
            try {
                if (target != null) {
                    File parent = target.getAbsoluteFile().getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out, length, false);
                    } finally {
                        out.close();
                    }
                    result = target;
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out, length, false);
                    result = new String(out.toByteArray(), charset(conn.getContentType()));
                }
            } finally {
                in.close();
            }
            conn.disconnect();
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(new ResponseInfo<T>((T) result, status, length));
                }
            });
        } catch (final Exception e) {
            if (cancelled) {
                return;
            }
            // A failed request is reported at once and never retried, whereas xUtils 2 HttpUtils
            // retries a failing request, three times by default.
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new HttpException(e), e.getMessage());
                }
            });
        }
    }

    private String withQuery(String base) throws UnsupportedEncodingException {
        if (params.queryParams.isEmpty()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base);
        if (base.indexOf('?') < 0) {
            sb.append('?');
        } else if (!base.endsWith("?") && !base.endsWith("&")) {
            sb.append('&');
        }
        appendPairs(sb, params.queryParams);
        return sb.toString();
    }

    private static void appendPairs(StringBuilder sb, List<String[]> pairs) throws UnsupportedEncodingException {
        for (int i = 0; i < pairs.size(); i++) {
            String[] p = pairs.get(i);
            sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
        }
    }

    /** A form body, or multipart/form-data when one body value is a File. */
    private void writeBody(HttpURLConnection conn) throws IOException {
        boolean multipart = false;
        for (Object[] p : params.bodyParams) {
            multipart |= p[1] instanceof File;
        }
        List<Object> pieces = new ArrayList<Object>(); // byte[] or File, sent in order
        if (multipart) {
            String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Object[] p : params.bodyParams) {
                StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
                if (p[1] instanceof File) {
                    File file = (File) p[1];
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                            .append("Content-Type: ").append(type != null ? type : "application/octet-stream")
                            .append("\r\n\r\n");
                    pieces.add(head.toString().getBytes("UTF-8"));
                    pieces.add(file);
                } else {
                    head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
                            .append(p[1] == null ? "" : p[1]);
                    pieces.add(head.toString().getBytes("UTF-8"));
                }
                pieces.add("\r\n".getBytes("UTF-8"));
            }
            pieces.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } else {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            List<String[]> pairs = new ArrayList<String[]>();
            for (Object[] p : params.bodyParams) {
                pairs.add(new String[]{(String) p[0], (String) p[1]});
            }
            StringBuilder sb = new StringBuilder();
            appendPairs(sb, pairs);
            pieces.add(sb.toString().getBytes("UTF-8"));
        }
        long total = 0;
        for (Object piece : pieces) {
            total += piece instanceof File ? ((File) piece).length() : ((byte[]) piece).length;
        }
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(total);
        OutputStream out = conn.getOutputStream();
        try {
            long sent = 0;
            for (Object piece : pieces) {
                if (piece instanceof File) {
                    InputStream in = new FileInputStream((File) piece);
                    try {
                        sent = copyCounting(in, out, total, sent, true);
                    } finally {
                        in.close();
                    }
                } else {
                    out.write((byte[]) piece);
                    sent += ((byte[]) piece).length;
                }
            }
            if (multipart) {
                progress(total, sent, true);
            }
        } finally {
            out.close();
        }
    }

    private void copy(InputStream in, OutputStream out, long total, boolean uploading) throws IOException {
        long done = copyCounting(in, out, total, 0, uploading);
        progress(total, done, uploading);
    }

    private long copyCounting(InputStream in, OutputStream out, long total, long done, boolean uploading)
            throws IOException {
        byte[] buffer = new byte[8192];
        long reported = done;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (cancelled) {
                throw new IOException("cancelled");
            }
            out.write(buffer, 0, n);
            done += n;
            if (done - reported >= PROGRESS_STEP) {
                progress(total, done, uploading);
                reported = done;
            }
        }
        return done;
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        // unknown charset: UTF-8 below
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}

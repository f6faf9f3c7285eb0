/*
 * Serves S3-style requests from one HttpServer context. handle splits the path into a bucket and a
 * key, sends root POSTs to formUpload and bucket-only paths to bucketRequest, and otherwise picks
 * an object action from the method and the query. Object bytes live as files under root, while
 * content types and open multipart uploads live only in the in-memory maps, so a new instance on
 * the same folder starts without them. A multipart upload runs as initiate (POST ?uploads), then
 * part PUTs keyed by uploadId, then complete or abort, and all of these share the parts map. Call
 * start, give getEndpoint to the client, and call stop when done.
 */
package com.brasavel.standin;

/*
 * Stand-in for the S3-style object store (MinIO) behind com.brasavel.minio.client.MinioClientImpl and
 * FileApi. A small HTTP server on 127.0.0.1 that speaks the part of the S3 REST protocol the
 * io.minio 6.0.13 client uses for putObject/bucketExists/makeBucket (path-style addressing, bucket
 * location, plain and aws-chunked PUT bodies, multipart uploads), keeps every object as a file in a
 * folder (<folder>/<bucket>/<key>) and serves it back to anyone by GET at <endpoint>/<bucket>/<key>,
 * the URL that MinioClient.getObjectUrl gives. Request signatures are not checked: any key pair is
 * accepted. A multipart form POST to the root (ApiEnum.UPLOAD_FILE on the file host) is stored under
 * the bucket "upload" and answered with the app's envelope holding the file's URL.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectStoreStandIn {

    private final HttpServer server;
    private final File root;
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    /** uploadId -> "bucket/key", and the parts received for it. */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> parts = new ConcurrentHashMap<>();

    private ObjectStoreStandIn(int port, File folder) throws IOException {
        root = folder.getCanonicalFile();
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "object-store-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the store on 127.0.0.1:port (0 = a free port), keeping objects under folder. */
    public static ObjectStoreStandIn start(int port, File folder, String... buckets) throws IOException {
        ObjectStoreStandIn store = new ObjectStoreStandIn(port, folder);
        for (String bucket : buckets) {
            store.makeBucket(bucket);
        }
        return store;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint to give the MinIO client, e.g. http://127.0.0.1:9000 (no trailing slash). */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getFolder() {
        return root;
    }

    public void makeBucket(String bucket) {
        new File(root, bucket).mkdirs();
    }

    /** The stored bytes of an object, or null when there is none. */
    public byte[] getObject(String bucket, String key) throws IOException {
        File f = file(bucket, key);
        return f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    public void stop() {
        server.stop(0);
    }

    private File file(String bucket, String key) throws IOException {
        File f = new File(new File(root, bucket), key).getCanonicalFile();
        return f.getPath().startsWith(new File(root, bucket).getCanonicalPath() + File.separator) ? f : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String[] split = path.substring(1).split("/", 2);
            String bucket = split[0];
            String key = split.length > 1 ? split[1] : "";
            if (bucket.isEmpty()) {
                if ("POST".equals(method)) {
                    formUpload(ex);
                } else {
                    error(ex, 400, "InvalidRequest", "No bucket given", path);
                }
                return;
            }
            File dir = new File(root, bucket);
            if (key.isEmpty()) {
                bucketRequest(ex, method, bucket, dir, query);
                return;
            }
            if (!dir.isDirectory()) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist", path);
                return;
            }
            File f = file(bucket, key);
            if (f == null) {
                error(ex, 400, "InvalidObjectName", "Object name not allowed", path);
                return;
            }
            if ("PUT".equals(method) && query.containsKey("uploadId")) {
                byte[] body = body(ex);
                Map<Integer, byte[]> p = parts.get(query.get("uploadId"));
                if (p == null) {
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist", path);
                    return;
                }
                // Part sizes are not checked here, unlike S3, which rejects a completed upload
                // when any part other than the last is under 5 MiB.
                p.put(Integer.parseInt(query.get("partNumber")), body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(ex, 200, null, new byte[0]);
            } else if ("PUT".equals(method)) {
                byte[] body = body(ex);
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                // Only Content-Type is kept from the request headers, and x-amz-meta-* headers are
                // dropped, unlike S3, which stores them and returns them on GET and HEAD.
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                contentTypes.put(bucket + "/" + key, type != null ? type : "application/octet-stream");
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(ex, 200, null, new byte[0]);
            } else if ("POST".equals(method) && query.containsKey("uploads")) {
                String id = UUID.randomUUID().toString();
                uploads.put(id, bucket + "/" + key);
                parts.put(id, new TreeMap<>());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                contentTypes.put(bucket + "/" + key, type != null ? type : "application/octet-stream");
                xml(ex, 200, "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>"
                        + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><UploadId>" + id
                        + "</UploadId></InitiateMultipartUploadResult>");
            } else if ("POST".equals(method) && query.containsKey("uploadId")) {
                body(ex);
                // The completion body is read and ignored, and every part received is joined in
                // part-number order from the TreeMap, unlike S3, which builds the object only from
                // the parts and ETags listed in that body and fails when they do not match.
                Map<Integer, byte[]> p = parts.remove(query.get("uploadId"));
                uploads.remove(query.get("uploadId"));
                if (p == null) {
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist", path);
                    return;
                }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] b : p.values()) {
                    all.write(b);
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), all.toByteArray());
                xml(ex, 200, "<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Location>"
                        + esc(getEndpoint() + path) + "</Location><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
                        + "</Key><ETag>\"" + md5(all.toByteArray()) + "-" + p.size() + "\"</ETag></CompleteMultipartUploadResult>");
            } else if ("DELETE".equals(method) && query.containsKey("uploadId")) {
                parts.remove(query.get("uploadId"));
                uploads.remove(query.get("uploadId"));
                send(ex, 204, null, null);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                if (!f.isFile()) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.", path);
                    return;
                }
                // Range headers are ignored, so the whole object is always sent with 200, whereas
                // S3 answers a Range request with 206 and only the requested bytes.
                byte[] data = Files.readAllBytes(f.toPath());
                String type = contentTypes.get(bucket + "/" + key);
                if (type == null) {
                    type = URLConnection.guessContentTypeFromName(f.getName());
                }
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                ex.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
                send(ex, 200, type != null ? type : "application/octet-stream", data);
            } else if ("DELETE".equals(method)) {
                f.delete();
                contentTypes.remove(bucket + "/" + key);
                send(ex, 204, null, null);
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed", path);
            }
        } catch (Exception e) {
            error(ex, 500, "InternalError", String.valueOf(e), ex.getRequestURI().getPath());
        } finally {
            ex.close();
        }
    }

    private void bucketRequest(HttpExchange ex, String method, String bucket, File dir, Map<String, String> query)
            throws IOException {
        body(ex);
        if ("PUT".equals(method)) {
            if (dir.isDirectory()) {
                error(ex, 409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded",
                        "/" + bucket);
                return;
            }
            dir.mkdirs();
            ex.getResponseHeaders().set("Location", "/" + bucket);
            send(ex, 200, null, new byte[0]);
        } else if (!dir.isDirectory()) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist", "/" + bucket);
        } else if ("GET".equals(method) && query.containsKey("location")) {
            xml(ex, 200, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">us-east-1</LocationConstraint>");
        } else if ("HEAD".equals(method)) {
            send(ex, 200, null, null);
        } else {
            // Bucket GETs other than ?location, such as listing objects, and bucket DELETE get 501
            // here, while S3 serves them.
            error(ex, 501, "NotImplemented", "Not served by this stand-in", "/" + bucket);
        }
    }

    /** A multipart form POST to the root: every file part is stored and the last one's URL answered. */
    private void formUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = body(ex);
        String url = null;
        for (Multipart.Part part : Multipart.parse(type, body)) {
            if (part.filename != null) {
                String key = UUID.randomUUID() + "-" + new File(part.filename).getName();
                makeBucket("upload");
                File f = file("upload", key);
                Files.write(f.toPath(), part.data);
                url = getEndpoint() + "/upload/" + key;
            }
        }
        String json = url == null ? "{\"code\":\"9999\",\"message\":\"No file\"}"
                : "{\"code\":\"1\",\"message\":\"\",\"object\":\"" + url + "\"}";
        send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The request body; an aws-chunked (streaming signed) body is unwrapped to its payload. */
    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int pos = 0;
            while (pos < raw.length) {
                int eol = indexOf(raw, pos);
                String head = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
                int size = Integer.parseInt(head.split(";")[0].trim(), 16);
                pos = eol + 2;
                if (size == 0) {
                    break;
                }
                out.write(raw, pos, size);
                pos += size + 2;
            }
            return out.toByteArray();
        }
        return raw;
    }

    private static int indexOf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return b.length;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new TreeMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void error(HttpExchange ex, int status, String code, String message, String resource) throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><Resource>"
                + esc(resource) + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>standin</HostId></Error>");
    }

    private void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "application/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.getResponseHeaders().set("Server", "ObjectStoreStandIn");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head && body != null) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(status, head || body == null || body.length == 0 ? -1 : body.length);
        if (!head && body != null && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }

    /** Splits a multipart/form-data body into its parts (shared with the backend stand-in). */
    static class Multipart {
        static class Part {
            String name;
            String filename;
            byte[] data;
        }

        static java.util.List<Part> parse(String contentType, byte[] body) {
            java.util.List<Part> list = new java.util.ArrayList<>();
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            if (!m.find()) {
                return list;
            }
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = find(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = find(body, delim, start);
                if (next < 0) {
                    break;
                }
                int headEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Part part = new Part();
                Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                part.name = name.find() ? name.group(1) : null;
                part.filename = fn.find() ? fn.group(1) : null;
                int dataEnd = next - 2;
                part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
                list.add(part);
                pos = next;
            }
            return list;
        }

        private static int find(byte[] b, byte[] what, int from) {
            outer:
            for (int i = from; i <= b.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (b[i + j] != what[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}

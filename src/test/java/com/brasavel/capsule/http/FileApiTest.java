package com.brasavel.capsule.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasavel.capsule.base.App;
import com.lidroid.xutils.exception.HttpException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An upload through FileApi and the Minio client (as App sets it up at the file host) gives an
 * object URL that downloads the same bytes. The object store is a minimal in-test S3 endpoint at
 * the file host's address: PUT stores an object, GET returns it (and the bucket's location).
 */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer store;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    @Before
    public void setUp() throws Exception {
        URI host = URI.create(App.REAL_FILE_HOST);
        store = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        store.createContext("/", this::serve);
        store.start();
    }

    @After
    public void tearDown() {
        store.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        if ("PUT".equals(exchange.getRequestMethod())) {
            objects.put(path, readAll(exchange.getRequestBody()));
            exchange.getResponseHeaders().set("ETag", "\"0\"");
            out = new byte[0];
        } else if (exchange.getRequestURI().getQuery() != null && exchange.getRequestURI().getQuery().startsWith("location")) {
            out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                    + "us-east-1</LocationConstraint>").getBytes(StandardCharsets.UTF_8);
        } else if (objects.containsKey(path)) {
            out = objects.get(path);
        } else {
            status = 404;
            out = new byte[0];
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void waitFor(Object[] slot) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (slot[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void uploadedFileDownloadsFromTheReturnedUrl() throws Exception {
        byte[] voice = "#!AMR\n voice note bytes".getBytes(StandardCharsets.UTF_8);
        File file = tmp.newFile("note.amr");
        Files.write(file.toPath(), voice);

        final Object[] uploaded = new Object[1];
        FileApi.uploadFileAsync("im/202401/01/note.amr", file.getPath(), new FileApi.UploadCallback() {
            @Override
            public void onSuccess(String url, Object tag) {
                uploaded[0] = url + "|" + tag;
            }

            @Override
            public void onFailure(Exception e, Object tag) {
                uploaded[0] = e;
            }
        }, "tag");
        waitFor(uploaded);
        assertEquals(App.REAL_FILE_HOST + "capsule/im/202401/01/note.amr|tag", uploaded[0]);
        String url = ((String) uploaded[0]).split("\\|")[0];

        final Object[] downloaded = new Object[1];
        final File target = new File(tmp.getRoot(), "Voice/copy.amr");
        FileApi.downloadFile(new BaseApi.Callback() {
            @Override
            public void onSuccess(Object result, ApiEnum api, Object tag) {
                downloaded[0] = api == ApiEnum.DOWNLOAD_FILE ? result : api;
            }

            @Override
            public void onFailure(HttpException error, ApiEnum api, Object tag) {
                downloaded[0] = error;
            }
        }, url, target.getPath());
        waitFor(downloaded);
        assertTrue(String.valueOf(downloaded[0]), downloaded[0] instanceof File);
        assertArrayEquals(voice, Files.readAllBytes(target.toPath()));
    }
}

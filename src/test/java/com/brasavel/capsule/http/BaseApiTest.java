/*
 * Runs SWHttpApi requests against an in-process HTTP server on the loopback address and checks
 * both what reaches the server and what the callback receives. Each test sets reply before
 * calling. The server handler records the request line and body in received and answers with
 * reply, whatever was asked. setUp points BaseApi at the server through App.REAL_API_HOST, and
 * await pumps the main looper until the callback has run.
 */
package com.brasavel.capsule.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * SWHttpApi calls through BaseApi against a small HTTP server: what is sent, and how a success, a
 * failure code and an unreadable reply reach the screen's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApiTest {

    private HttpServer server;
    /**
     * Both fields are shared between the server's handler thread and the test thread, hence
     * volatile. reply must be set before a request is made, since the handler calls getBytes on
     * it.
     */
    private volatile String reply;
    private volatile String received;

    /** What a screen's SampleCallback is given. */
    private static class Result extends BaseApi.SampleCallback {
        /**
         * done becomes true on the first callback, and await polls it; the other fields hold that
         * call's arguments.
         */
        boolean done;
        boolean success;
        String message;
        ReturnBean<?> bean;

        @Override
        public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
            this.done = true;
            this.success = success;
            this.message = message;
            this.bean = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the host URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the request body until read signals the end of the stream. A GET has an empty
            // body, so received then ends with the space after the URI.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8");
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The exact body length is declared in the headers before the bytes are written.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Every API call made after this goes to the local server, as the recorded requests show.
        App.REAL_API_HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits up to 10 seconds, sleeping 10 ms a turn and then running everything queued on the main
     * looper, since Robolectric's main looper only runs queued work when idled. Fails with "no
     * reply" if the callback never ran.
     */
    private static void await(Result result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply", result.done);
    }

    @Test
    public void successReplyIsParsedIntoTheCallsBean() throws Exception {
        reply = "{\"code\":\"1\",\"message\":\"ok\",\"object\":[{\"holderId\":1001,\"holderName\":\"Kid\",\"deviceType\":\"15\"}]}";
        Result result = new Result();
        SWHttpApi.getHolderList(result, 42);
        await(result);

        // The memberId argument 42 becomes the query parameter, and the empty body leaves a
        // trailing space after the URI.
        assertEquals("GET /holder/list.json?memberId=42 ", received);
        assertTrue(result.success);
        // The "object" array comes back as HolderBean items, so holderId 1001 and holderName "Kid"
        // are typed fields.
        List<?> holders = (List<?>) result.bean.getObject();
        HolderBean holder = (HolderBean) holders.get(0);
        assertEquals(1001, holder.getHolderId());
        assertEquals("Kid", holder.getHolderName());
    }

    @Test
    public void failureCodeReachesTheScreenWithTheServersMessage() throws Exception {
        reply = "{\"code\":\"20001\",\"message\":\"already registered\",\"object\":null}";
        Result result = new Result();
        SWHttpApi.register(result, "a@b.com", "Mum", "555", "pw", "1234");
        await(result);

        // register sends a POST with its arguments in the body; nickName and code are matched by
        // substring, so their order does not matter here.
        assertTrue(received, received.startsWith("POST /member/regist.json "));
        assertTrue(received, received.contains("nickName=Mum") && received.contains("code=1234"));
        assertFalse(result.success);
        // A code other than "1" still yields a parsed bean, and the server's message is passed on
        // as the callback message.
        assertEquals("20001", result.bean.getCode());
        assertEquals("already registered", result.message);
        assertFalse(BaseApi.isSuccessResult(result.bean));
    }

    @Test
    public void brokenReplyGivesNoBean() throws Exception {
        // A non-JSON body with status 200 fails to parse: no bean is given, and the message is the
        // fixed "Json Error".
        reply = "<html>502 Bad Gateway</html>";
        Result result = new Result();
        SWHttpApi.getHolderList(result, 42);
        await(result);

        assertFalse(result.success);
        assertNull(result.bean);
        assertEquals("Json Error", result.message);
    }
}

/*
 * Tests CrashHelper against a local HTTP server: its /ce handler records each request's method and
 * body in puts and answers with the status held in answer. setUp starts the activity, which fixes
 * crash.log in its files dir, and points CrashHelper at the server with a JSON template. A report
 * is written to crash.log and sent as a PUT; the file goes away only on a 200 answer, otherwise
 * the next activity start sends it again.
 */
package games.wn.analytics;

import static org.junit.Assert.*;

import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class CrashHelperTest {
    private final BlockingQueue<String> puts = new LinkedBlockingQueue<>();
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile int answer = 200;
    private HttpServer server;
    private File log;

    @Before
    public void setUp() throws Exception {
        // Port 0 binds any free loopback port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ce", exchange -> {
            puts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        log = new File(Robolectric.buildActivity(AppActivity.class).setup().get().getFilesDir(), "crash.log");
        CrashHelper.setStatSettings(100, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        CrashHelper.setStatMessageTemplate("{\"uid\":7}");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String nextPut() throws Exception {
        // Waits up to 10 seconds because the PUT is sent off the test thread.
        String put = puts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no PUT to /ce", put);
        return put;
    }

    @Test
    public void reportIsPutAndDeletedOn200() throws Exception {
        SystemClock.setCurrentTimeMillis(1765432109876L);
        long before = ShadowSystem.currentTimeMillis();
        // Quote, newline and tab check that msg survives JSON escaping unchanged.
        CrashHelper.saveAndTryToSendCrash("boom \"x\"\n\tat Y");
        long after = ShadowSystem.currentTimeMillis();
        String put = nextPut();
        assertTrue(put.startsWith("PUT "));
        JSONObject body = new JSONObject(put.substring(4));
        assertEquals(7, body.getInt("uid"));
        assertEquals("boom \"x\"\n\tat Y", body.getString("msg"));
        // ts is expected 100000 above the clock at the call: with the clock at 1765432109876, ts
        // is 1765432209876.
        long ts = body.getLong("ts") - 100000;
        assertTrue(before + " <= " + ts + " <= " + after, before <= ts && ts <= after);
        assertFalse(log.exists());
    }

    @Test
    public void otherAnswerKeepsReportForNextInitUntilCleanedUp() throws Exception {
        answer = 500;
        CrashHelper.saveAndTryToSendCrash("boom");
        String first = nextPut();
        assertTrue(log.exists());
        // Starting a new activity is enough to resend the kept report with the same body.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(first, nextPut());
        assertTrue(log.exists());
        CrashHelper.cleanupPendingCrashJSON();
        assertFalse(log.exists());
    }

    @Test
    public void noTemplateSendsEmptyObject() throws Exception {
        // An empty template sends exactly "{}", with no msg or ts added.
        CrashHelper.setStatMessageTemplate("");
        CrashHelper.saveAndTryToSendCrash("boom");
        assertEquals("PUT {}", nextPut());
    }
}

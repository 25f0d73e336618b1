/*
 * Sends requests through ConnectionWrapper, CallbackWrapper and ResponseHandlerWrapper to a JDK
 * HttpServer on a free local port, and collects every NetworkMetrics given to the listener. The
 * server echoes the request body, answers /data with fixed text, sends 201 for /echo and 404 for
 * /missing, and uses chunked encoding for /chunked. The assertions check each report's url,
 * method, status, content type, lengths and failure flag, and exactly when a report appears: after
 * finish, before the response handler runs, and also for a cancelled call.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The three wrappers against a local server: each request reported to the listener once. */
public class NetworkMetricsTest {

    private HttpServer server;
    private String base;
    /**
     * CopyOnWriteArrayList because OkHttp calls back on its dispatcher threads while the test
     * thread reads the list.
     */
    private final List<NetworkMetrics> reports = new CopyOnWriteArrayList<>();
    private final MetricsListener listener = reports::add;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/data")) {
                body = "hello world".getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            int status = path.equals("/echo") ? 201 : path.equals("/missing") ? 404 : 200;
            // HttpServer sends a chunked reply when the length is 0, so /chunked, and any reply to
            // an empty request body, carries no Content-Length.
            exchange.sendResponseHeaders(status, path.equals("/chunked") ? 0 : body.length);
            // An empty request body is answered with "some", so every reply has content.
            exchange.getResponseBody().write(body.length > 0 ? body : "some".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        // The real port is read back after binding, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void connectionWrapperReportsOnceWithStatusAndLengths() throws IOException {
        ConnectionWrapper get = wrap("/data");
        get.connect();
        assertEquals(200, get.getResponseCode());
        assertEquals("hello world", read(get.getInputStream()));
        // The report is made at finish, once the body has been read.
        get.finish();
        assertEquals(1, reports.size());
        // "hello world" is 11 bytes.
        assertReport(0, "/data", "GET", 200, 11);

        ConnectionWrapper post = wrap("/echo");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"a\":1}".getBytes("UTF-8"));
        }
        // Writing the request body alone does not report; the POST is reported only once its
        // response is read and finish is called.
        assertEquals(1, reports.size());
        assertEquals("{\"a\":1}", read(post.getInputStream()));
        post.finish();
        // Both the echoed response and the sent request are 7 bytes, the length of {"a":1}.
        assertReport(1, "/echo", "POST", 201, 7);
        assertEquals(7, reports.get(1).requestLength);
        assertEquals(2, reports.size());
    }

    @Test
    public void connectionWrapperReportsAFailedRequestOnce() throws IOException {
        ConnectionWrapper missing = wrap("/missing");
        try {
            // HttpURLConnection throws FileNotFoundException when the input stream of a 404 is
            // requested.
            missing.getInputStream();
            fail("no body for a 404");
        } catch (FileNotFoundException expected) {
        }
        missing.finish();
        assertEquals(1, reports.size());
        // The failed request is still reported with its status code and method.
        assertTrue(reports.get(0).failed);
        assertEquals(404, reports.get(0).statusCode);
        assertEquals("GET", reports.get(0).method);
    }

    @Test
    public void callbackWrapperReportsResponseAndFailure() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // One-element arrays and latches let the callback, which runs on an OkHttp thread, hand
        // its results to the test thread.
        Response[] seen = new Response[1];
        IOException[] failure = new IOException[1];
        CountDownLatch responded = new CountDownLatch(1);
        CountDownLatch failed = new CountDownLatch(1);
        Callback delegate = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failure[0] = e;
                failed.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                seen[0] = response;
                responded.countDown();
            }
        };
        // The same start time is passed to the wrapper and later expected as requestStartTime in
        // the report.
        Timer timer = new Timer();
        client.newCall(new Request.Builder().url(base + "/data").build())
                .enqueue(new CallbackWrapper(delegate, listener, timer, timer.getStartTime()));
        assertTrue(responded.await(15, TimeUnit.SECONDS));
        assertEquals("hello world", seen[0].body().string());
        Call cancelled = client.newCall(new Request.Builder().url(base + "/echo")
                .post(RequestBody.create(null, "x")).build());
        // Cancelled before enqueue, the call goes straight to onFailure; "anceled" matches either
        // capitalization of the message.
        cancelled.cancel();
        cancelled.enqueue(new CallbackWrapper(delegate, listener, timer, timer.getStartTime()));
        assertTrue(failed.await(15, TimeUnit.SECONDS));
        // Stops OkHttp's dispatcher threads so they do not outlive the test.
        client.dispatcher().executorService().shutdown();

        assertTrue(failure[0].getMessage(), failure[0].getMessage().contains("anceled"));
        assertReport(0, "/data", "GET", 200, 11);
        assertEquals(timer.getStartTime(), reports.get(0).requestStartTime);
        assertEquals(2, reports.size());
        assertTrue(reports.get(1).failed);
        assertEquals(base + "/echo", reports.get(1).url);
        assertEquals("POST", reports.get(1).method);
    }

    @Test
    public void responseHandlerWrapperReportsBeforeTheHandler() throws IOException {
        // Plain http only: android-all's older org.apache.http.conn.ssl classes shadow httpclient's.
        try (CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))) {
            for (String path : new String[]{"/data", "/chunked"}) {
                int before = reports.size();
                // The builder is given url and method up front, since the wrapper only sees the
                // response.
                NetworkMetricsBuilder builder = new NetworkMetricsBuilder();
                builder.setUrl(base + path);
                builder.setMethod("GET");
                String body = client.execute(new HttpGet(base + path), new ResponseHandlerWrapper<String>(
                        response -> {
                            // Inside the handler the report is already present, which proves the
                            // wrapper reports before delegating.
                            assertEquals(before + 1, reports.size());
                            return EntityUtils.toString(response.getEntity());
                        }, new Timer(), builder, listener));
                // The GET to /chunked has an empty body, so the server answers with "some".
                assertEquals(path.equals("/data") ? "hello world" : "some", body);
            }
        }
        assertReport(0, "/data", "GET", 200, 11);
        // No Content-Length on a chunked reply: the length stays unrecorded.
        assertEquals(-1, reports.get(1).contentLength);
        assertEquals("text/plain", reports.get(1).contentType);
        assertEquals(2, reports.size());
    }

    private ConnectionWrapper wrap(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Every connection gets its own Timer and builder, so no state carries over between
        // requests.
        return new ConnectionWrapper(connection, listener, new Timer(), new NetworkMetricsBuilder());
    }

    private void assertReport(int index, String path, String method, int status, long length) {
        NetworkMetrics metrics = reports.get(index);
        assertEquals(base + path, metrics.url);
        assertEquals(method, metrics.method);
        assertEquals(status, metrics.statusCode);
        assertEquals("text/plain", metrics.contentType);
        assertEquals(length, metrics.contentLength);
        assertFalse(metrics.failed);
        assertTrue(metrics.endTime >= 0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A four-byte buffer forces several reads, so the wrapped stream is read across many calls
        // before it is closed.
        byte[] buffer = new byte[4];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

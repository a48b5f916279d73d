/*
 * Tests HttpHelper against an in-process JDK HttpServer, so no outside service is needed. Each
 * request's method, query, selected headers and body come back in the echo and are compared as
 * strings. Other paths force a chosen status, a redirect or a cookie. Together they check error
 * handling, download to file, multipart and raw uploads, connection release and cookies.
 */
package cn.milerix.storage.http;

import static org.junit.Assert.*;

import cn.milerix.storage.GeneApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Runs HttpHelper against a small server of its own. /echo replies
 * "METHOD query|Content-Type|X-Demo|Cookie|body"; /status/N replies N with body "status N";
 * /redirect replies 302 to http://example.invalid/next; /cookie sets a cookie.
 */
public class HttpHelperTest {

    private static HttpServer server;
    private static String base;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", HttpHelperTest::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String p = ex.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        // The whole request body is read before replying, so the echo can include it and the
        // client's upload completes.
        for (int b; (b = in.read()) != -1; ) {
            body.write(b);
        }
        int status = 200;
        String reply;
        if (p.startsWith("/status/")) {
            // "/status/" is eight characters long, so "/status/201" parses as 201 and is answered
            // with the body "status 201".
            status = Integer.parseInt(p.substring(8));
            reply = "status " + status;
        } else if (p.equals("/redirect")) {
            status = 302;
            ex.getResponseHeaders().set("Location", "http://example.invalid/next");
            reply = "";
        } else if (p.equals("/cookie")) {
            ex.getResponseHeaders().set("Set-Cookie", "session=abc; Path=/");
            reply = "set";
        } else {
            reply = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + "|"
                    + ex.getRequestHeaders().getFirst("Content-Type") + "|"
                    + ex.getRequestHeaders().getFirst("X-Demo") + "|"
                    + ex.getRequestHeaders().getFirst("Cookie") + "|"
                    + body.toString("UTF-8");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // For sendResponseHeaders a length of -1 means no body, while 0 would mean a chunked one,
        // so the empty redirect reply uses -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Turns alternating names and values into pairs; an odd count would fail with an index out of
     * bounds on the last name.
     */
    private static List<NameValuePair> params(String... kv) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < kv.length; i += 2) {
            list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        }
        return list;
    }

    @Test
    public void requestsSendTheirParamsAndDefaultHeaders() throws Exception {
        // Two default headers share one name; the echo expects "second", so the later value is the
        // one the server reads.
        HttpHelper http = new HttpHelper(params("X-Demo", "first", "X-Demo", "second"));

        assertEquals(base + "echo?a=1&b=x+y", HttpHelper.buildGetUrl(base + "echo", params("a", "1", "b", "x y")));
        assertEquals("GET null|null|second|null|", http.doGet(base + "echo"));
        assertEquals("GET a=1|null|second|null|", http.doGet(base + "echo", params("a", "1")));
        // A regex is used because the form Content-Type may carry a charset suffix; the params
        // travel in the body and the query is null.
        assertTrue(http.doPost(base + "echo", params("a", "1")).matches("POST null\\|application/x-www-form-urlencoded.*\\|second\\|null\\|a=1"));
        // doPostQuery is the contrast: params go in the query, and no body or Content-Type is
        // sent.
        assertEquals("POST a=1|null|second|null|", http.doPostQuery(base + "echo", params("a", "1")));
        assertTrue(http.doPut(base + "echo", params("a", "2")).startsWith("PUT null|application/x-www-form-urlencoded"));
        assertEquals("DELETE null|null|second|null|", http.doDelete(base + "echo"));
        assertEquals("status 201", http.doGet(base + "status/201"));
    }

    @Test
    public void errorStatusThrowsWithCodeAndBody() throws Exception {
        // A 500 throws with its code and the reply body as the message; a 204 throws too, so of
        // the statuses tried here only 200 and 201 succeed.
        try {
            new HttpHelper().doGet(base + "status/500");
            fail();
        } catch (GeneApiException e) {
            assertEquals(500, e.getCode());
            assertEquals("status 500", e.getMessage());
        }
        try {
            new HttpHelper().doGet(base + "status/204");
            fail();
        } catch (GeneApiException e) {
            assertEquals(204, e.getCode());
        }
    }

    @Test
    public void redirectThrowsWithLocation() throws Exception {
        // The 302 is not followed: the exception carries the status and the Location, and the
        // .invalid host would never resolve anyway.
        try {
            new HttpHelper().doPost(base + "redirect", null);
            fail();
        } catch (HttpHelper.RedirectException e) {
            assertEquals(302, e.statusCode);
            assertEquals("http://example.invalid/next", e.redirectUrl);
        }
    }

    @Test
    public void uploadsSendTheFileOrBytes() throws Exception {
        File file = tmp.newFile("up.txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        HttpHelper http = new HttpHelper();

        // The multipart body holds the file part under the given field name and file name, plus
        // one part per extra param.
        String multipart = http.doUpload(base + "echo", "file", file, params("note", "hello"));
        assertTrue(multipart, multipart.contains("multipart/form-data"));
        assertTrue(multipart, multipart.contains("name=\"file\"; filename=\"up.txt\"") && multipart.contains("file body"));
        assertTrue(multipart, multipart.contains("name=\"note\"") && multipart.contains("hello"));

        String bytes = http.doUpload(base + "echo", "data", "b.bin", "byte body".getBytes(StandardCharsets.UTF_8), null);
        assertTrue(bytes, bytes.contains("name=\"data\"; filename=\"b.bin\"") && bytes.contains("byte body"));

        // The single-file and byte-array forms send the raw bytes as the whole body, with no
        // multipart framing.
        assertTrue(http.doUpload(base + "echo", file).matches("POST null\\|.*\\|file body"));
        assertTrue(http.doPutUpload(base + "echo", file).matches("PUT null\\|.*\\|file body"));
        assertTrue(http.doPutUpload(base + "echo", "raw".getBytes(StandardCharsets.UTF_8)).matches("PUT null\\|.*\\|raw"));
        assertTrue(http.doPostUpload(base + "echo", "raw".getBytes(StandardCharsets.UTF_8)).matches("POST null\\|.*\\|raw"));
    }

    @Test
    public void getToFileWritesOnlyOnSuccess() throws Exception {
        File ok = new File(tmp.getRoot(), "ok.txt");
        new HttpHelper().doGetToFile(base + "echo?x=1", ok.getPath());
        assertEquals("GET x=1|null|null|null|", new String(Files.readAllBytes(ok.toPath()), StandardCharsets.UTF_8));

        File missing = new File(tmp.getRoot(), "missing.txt");
        try {
            new HttpHelper().doGetToFile(base + "status/404", missing.getPath());
            fail();
        } catch (GeneApiException e) {
            assertEquals(404, e.getCode());
        }
        // No file is created when the status is an error, so callers never see an empty download.
        assertFalse(missing.exists());
    }

    @Test
    public void eachCallReleasesItsConnection() throws Exception {
        // The cast works only on Unix-like JVMs; on others this test fails with a
        // ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            new HttpHelper().doGet(base + "echo");
        }
        long opened = os.getOpenFileDescriptorCount() - before;
        // Fifty fresh helpers each make one call; a limit of fewer than 25 new descriptors allows
        // some sockets still closing, but catches one left open per call.
        assertTrue("open: " + opened, opened < 25);
    }

    @Test
    public void cookiesCarryOnlyThroughACookieStore() throws Exception {
        HttpHelper plain = new HttpHelper();
        plain.doGet(base + "cookie");
        // Without a store, the cookie set by /cookie is not sent back, so the Cookie field echoes
        // null.
        assertTrue(plain.doGet(base + "echo").endsWith("|null|"));

        HttpHelper withStore = new HttpHelper();
        // A BasicCookieStore keeps session=abc across later calls of the same helper.
        withStore.setCookieStore(new BasicCookieStore());
        withStore.doGet(base + "cookie");
        assertTrue(withStore.doGet(base + "echo").endsWith("|session=abc|"));
    }
}

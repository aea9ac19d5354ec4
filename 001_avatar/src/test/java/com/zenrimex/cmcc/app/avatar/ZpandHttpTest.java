/*
 * Runs ZpandHttp against a local JDK HttpServer or HttpsServer on a free loopback port and checks
 * what reaches both ends. Each test opens a request with an id and calls connect. It then reads
 * the {id, status} pair that ShadowZpandHttp queues, because the request finishes on its own
 * thread and reports back through that static queue. The server handler records every request body
 * in mReceived and replies with the decoded query, or with "got " and the method. This lets a test
 * check what was sent as well as what ZpandHttp read back with getBody.
 */
package com.zenrimex.cmcc.app.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenrimex.cmcc.app.stubs.ShadowZpandHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZpandHttpTest {

    /**
     * Holds the uploaded file and the generated keystore, and removes both after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    /**
     * The handler runs on the server's threads, so a blocking queue hands each received body, one
     * entry per request, to the test thread.
     */
    private final BlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<byte[]>();

    @Before
    public void setUp() {
        // The status queue is static and outlives a test, so clearing it keeps a late status from
        // an earlier test from being read here.
        ShadowZpandHttp.sStatuses.clear();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            // A delay of 0 stops the server at once, so its port and threads don't carry into the
            // next test.
            mServer.stop(0);
        }
    }

    /**
     * Starts the server, which keeps each request body and answers the decoded query, or else "got "
     * and the method.
     */
    private String serve(HttpServer server) {
        server.createContext("/", exchange -> {
            // The whole request body is read before replying, so the POST test can later poll
            // exactly what was sent.
            mReceived.add(exchange.getRequestBody().readAllBytes());
            // getQuery returns the query already percent-decoded, so the reply holds the
            // characters and not their escapes.
            String query = exchange.getRequestURI().getQuery();
            byte[] body = (query != null ? query : "got " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count and not the char count; 400 euro signs give 1200
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        mServer = server;
        // The scheme is left off so that one helper serves both http and https. Port 0 in create
        // lets the system pick a free port, which is read back here.
        return "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static int[] connect(ZpandHttp http) throws InterruptedException {
        http.connect();
        // Gives null if no status arrives within 10 seconds, so a lost callback fails the
        // assertion instead of hanging the test.
        return ShadowZpandHttp.sStatuses.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getReportsTheStatusAndTheBody() throws Exception {
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        ZpandHttp http = new ZpandHttp();
        // The first argument is the id that comes back in the status pair; false, false here mean
        // plain http and GET, set to true in the https and POST tests.
        assertTrue(http.open(1, url, false, false));
        assertArrayEquals(new int[] { 1, 200 }, connect(http));
        assertEquals("got GET", http.getBody());

        // 400 three-byte characters, so the body's 1024-byte reads end inside one of them
        http = new ZpandHttp();
        // 1024 = 3 × 341 + 1, so the first read stops one byte into the 342nd character and the
        // rest of it comes with the next read; the body must still decode whole.
        assertTrue(http.open(1, url + "?" + "%E2%82%AC".repeat(400), false, false));
        assertArrayEquals(new int[] { 1, 200 }, connect(http));
        assertEquals("\u20ac".repeat(400), http.getBody());
    }

    @Test
    public void unreachableServerGivesMinusOneAndABadUrlFailsOpen() throws Exception {
        int port;
        // Port 0 yields a free port, and closing the socket at the end of the try leaves nothing
        // listening there, so the later connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        ZpandHttp http = new ZpandHttp();
        assertTrue(http.open(2, "http://127.0.0.1:" + port + "/", false, false));
        // A refused connection still passes open and is reported as status -1 under the request's
        // id.
        assertArrayEquals(new int[] { 2, -1 }, connect(http));
        // Text that isn't a URL fails in open itself, so nothing is queued for id 3.
        assertFalse(new ZpandHttp().open(3, "not a url", false, false));
    }

    @Test
    public void postSendsTheMultipartBody() throws Exception {
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        File file = mFolder.newFile("mdm.ini");
        Files.writeString(file.toPath(), "[Mmp Local]\n");
        String textHeader = "Content-Disposition: form-data; name=\"text\"\r\n\r\n";
        String fileHeader = "Content-Disposition: form-data; name=\"file\"; filename=\"mdm.ini\"\r\n\r\n";
        // Each part opens with CRLF, "--" and the boundary, then the given header, then the text
        // or the file's contents; the body ends with "--b--".
        String expected = "\r\n--b\r\n" + textHeader + "hello" + "\r\n--b\r\n" + fileHeader + "[Mmp Local]\n" + "\r\n--b--";

        ZpandHttp http = new ZpandHttp();
        assertTrue(http.open(4, url, false, true));
        http.setProperty("Content-Type", "multipart/form-data; boundary=b");
        // The body is all ASCII, so its char count equals its byte count.
        http.setProperty("Content-Length", String.valueOf(expected.length()));
        // Must match the boundary in Content-Type, or the server would not find the parts.
        http.setConfig("boundary", "b");
        http.setBody(textHeader, "hello", false);
        // true sends the contents of the file at this path, not the path text.
        http.setBody(fileHeader, file.getPath(), true);
        assertArrayEquals(new int[] { 4, 200 }, connect(http));
        assertEquals(expected, new String(mReceived.poll(1, TimeUnit.SECONDS)));
        assertEquals("got POST", http.getBody());
    }

    @Test
    public void httpsAcceptsOnlyACertificateThePlatformTrusts() throws Exception {
        File keystore = new File(mFolder.getRoot(), "local.p12");
        // keytool writes a one-day self-signed RSA key whose subject and subject alternative name
        // are the loopback address, so host name checks can pass once the certificate is trusted.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // Exit code 0 means the keystore exists; everything below needs it.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server only needs to present its certificate, so only key managers are given; null
        // trust managers and null randomness select the defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String url = "https" + serve(server);

        ZpandHttp http = new ZpandHttp();
        assertTrue(http.open(5, url, true, false));
        // The default trust store lacks the self-signed certificate, so the handshake fails and
        // the status is -1.
        assertArrayEquals(new int[] { 5, -1 }, connect(http));

        // the JVM's default trust manager reads this trust store
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            http = new ZpandHttp();
            assertTrue(http.open(6, url, true, false));
            // The same server and URL now give 200, which shows the earlier -1 came from trust
            // alone.
            assertArrayEquals(new int[] { 6, 200 }, connect(http));
            assertEquals("got GET", http.getBody());
        } finally {
            // Cleared in finally so the trust store doesn't carry into other tests, even when an
            // assertion above fails.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}

/*
 * Tests Updater against a local HTTP server whose behaviour is switched by the mode and size
 * fields. Before each test, a seeded random payload and its SHA-256 hex are built, and each
 * request's Range header is logged into ranges. Tests pre-seed the output file to check resume,
 * restart and error results, and read the request log afterwards.
 */
package com.lordalor.store;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {

    /**
     * Gives each test its own directory, which JUnit deletes afterwards, so partial files never
     * leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[60_000];
    private String sha;
    private String url;
    private File out;
    /** normal / 404 / 416 / ignore (الـRange) / chunked (بلا Content-Length) */
    private String mode = "normal";
    /**
     * Served body length; lowering it below the full array lets a test serve a truncated payload
     * that still shares the array's bytes.
     */
    private int size = data.length;
    /**
     * One entry per request in arrival order, null when the request had no Range header; tests
     * count entries to prove how many requests Updater made.
     */
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // A fixed seed makes the payload, and so sha, identical on every run.
        new Random(1).nextBytes(data);
        sha = Updater.hex(MessageDigest.getInstance("SHA-256").digest(data));
        out = new File(tmp.getRoot(), "u.apk");
        // Port 0 lets the OS pick a free port, read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/u.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = 0, code = 200;
            if (mode.equals("404")) code = 404;
            else if (range != null && mode.equals("416")) code = 416;
            else if (range != null && !mode.equals("ignore")) {
                // Strips every non-digit, so "bytes=20000-" yields 20000; only open-ended ranges
                // parse this way.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                code = 206;
            }
            if (code >= 400) {
                ex.sendResponseHeaders(code, -1);
            } else {
                // For HttpServer, a length of 0 means chunked transfer with no Content-Length, and
                // -1 means no body at all.
                ex.sendResponseHeaders(code, mode.equals("chunked") ? 0 : size - from);
                ex.getResponseBody().write(data, from, size - from);
            }
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.apk";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void writePartial(byte[] b, int len) throws Exception {
        try (FileOutputStream os = new FileOutputStream(out)) { os.write(b, 0, len); }
    }

    private void assertWholeFile() throws Exception {
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void fetchDownloadsUpdateWithProgress() throws Exception {
        final List<Integer> percents = new ArrayList<>();
        // Upper-case hex is passed to show the expected hash is matched regardless of case.
        String r = Updater.fetch(url, out, sha.toUpperCase(), new Updater.Progress() {
            public void onPercent(int p) { percents.add(p); }
            public void onBytes(long kb) { fail("Content-Length known"); }
        });
        assertEquals(Updater.OK, r);
        assertWholeFile();
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
    }

    @Test
    public void cacheFileNamesBuildBySha() {
        File dir = tmp.getRoot();
        assertEquals(new File(dir, "lordalor-update-0123456789abcdef.apk"),
                Updater.cacheFile(dir, " 0123456789ABCDEF99 ", 5));
        // A value too short for a hash falls back to a name carrying the given number.
        assertTrue(Updater.cacheFile(dir, "abc", 5).getName().startsWith("lordalor-update-nosha-5-"));
    }

    @Test
    public void sha256HashesFile() throws Exception {
        Files.write(out.toPath(), "abc".getBytes("US-ASCII"));
        // The standard SHA-256 test vector for "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Updater.sha256(out));
    }

    @Test
    public void resumeSendsRangeAndEndsWithWholeFile() throws Exception {
        writePartial(data, 20_000);
        assertEquals(Updater.OK, Updater.fetch(url, out, sha, null));
        assertEquals("bytes=20000-", ranges.get(0));
        assertEquals(1, ranges.size());
        assertWholeFile();
    }

    @Test
    public void restartsFromScratchOn416OrIgnoredRange() throws Exception {
        for (String m : new String[] {"416", "ignore"}) {
            mode = m;
            ranges.clear();
            writePartial(data, 20_000);
            assertEquals(m, Updater.OK, Updater.fetch(url, out, sha, null));
            assertWholeFile();
        }
        // Checks only the "ignore" round, since ranges is cleared each loop: Updater's single
        // Range request gets a full 200 body and uses it without asking again.
        assertEquals(1, ranges.size());
    }

    @Test
    public void wrongShaFailsAndDeletesFile() {
        assertEquals(Updater.SHA, Updater.fetch(url, out, "00", null));
        assertFalse(out.exists());
    }

    @Test
    public void badPartialIsRetriedFromScratch() throws Exception {
        // Zeros never match the real first 20000 bytes, so the resumed file fails the hash; the
        // second request carrying no Range shows Updater retried from byte 0.
        writePartial(new byte[20_000], 20_000);
        assertEquals(Updater.OK, Updater.fetch(url, out, sha, null));
        assertEquals(2, ranges.size());
        assertNull(ranges.get(1));
        assertWholeFile();
    }

    @Test
    public void noContentLengthReportsBytes() {
        mode = "chunked";
        final List<Long> kbs = new ArrayList<>();
        assertEquals(Updater.OK, Updater.fetch(url, out, sha, new Updater.Progress() {
            public void onPercent(int p) { fail("no Content-Length"); }
            public void onBytes(long kb) { kbs.add(kb); }
        }));
        // 60000 / 1024 is 58 in integer division, so the last report must be 58.
        assertEquals(Long.valueOf(data.length / 1024), kbs.get(kbs.size() - 1));
    }

    @Test
    public void errorResults() throws Exception {
        // One byte below the minimum gives SHORT even with no hash to check.
        size = (int) Updater.MIN_BYTES - 1;
        assertEquals(Updater.SHORT, Updater.fetch(url, out, null, null));
        mode = "404";
        assertEquals(Updater.HTTP, Updater.fetch(url, out, sha, null));
        int port;
        // The socket is closed at once, so nothing listens on that port and the connection should
        // be refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        assertEquals(Updater.NET, Updater.fetch("http://127.0.0.1:" + port + "/u.apk", out, sha, null));
    }

    @Test
    public void droppedDownloadClosesFile() throws Exception {
        final CountDownLatch half = new CountDownLatch(1);
        try (final ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket k = s.accept()) {
                    k.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + size + "\r\n\r\n").getBytes("US-ASCII"));
                    k.getOutputStream().write(data, 0, size / 2);
                    half.await();
                    // Linger with timeout 0 makes close reset the connection, cutting the body
                    // mid-stream.
                    k.setSoLinger(true, 0);
                } catch (Exception ignored) {}
            }).start();
            assertEquals(Updater.NET, Updater.fetch("http://127.0.0.1:" + s.getLocalPort() + "/u.apk", out, sha, new Updater.Progress() {
                // The first percent report proves half the body arrived, releasing the server to
                // drop the link.
                public void onPercent(int p) { half.countDown(); }
                public void onBytes(long kb) {}
            }));
        }
        // Linux-only: no open descriptor may still point at the output file after the failure;
        // descriptors that vanish while being read are skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try { assertNotEquals(out.toPath(), Files.readSymbolicLink(fd.toPath())); } catch (java.io.IOException gone) {}
        }
    }
}

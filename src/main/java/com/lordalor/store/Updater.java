/*
 * Downloads an update file over HTTP into a local file and reports the outcome as a short status
 * string, where the empty string means success. fetch runs up to two fetchOnce attempts. The
 * second attempt starts from zero, and runs after a 416 reply or after a hash mismatch on a
 * resumed download. fetchOnce continues a partial file with a Range request, hashes every byte of
 * the result with SHA-256, and checks the length and the hash. cacheFile names the target file
 * from the expected hash, and hex gives the lowercase hex form that fetchOnce compares.
 */
package com.lordalor.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

/**
 * تحميل تحديث التطبيق (ملف APK) مع استئناف عند الانقطاع + تحقق SHA-256.
 *
 * النتيجة: "" / RANGE_BAD("range416") / SHA("sha") / NET("net") / SHORT("short") / HTTP("http") / OTHER("other").
 */
public class Updater {

    /**
     * onPercent fires only when the total length is known and the percentage changes; otherwise
     * onBytes fires after every chunk with the kilobytes written so far.
     */
    public interface Progress {
        void onPercent(int p);
        void onBytes(long kb);
    }

    public static final String OK = "";
    /**
     * fetch answers this status with a fresh attempt and returns that attempt's result instead.
     */
    private static final String RANGE_BAD = "range416";
    public static final String SHA = "sha";
    public static final String NET = "net";
    public static final String SHORT = "short";
    public static final String HTTP = "http";
    public static final String OTHER = "other";

    /**
     * Any download that ends below this many bytes counts as SHORT, even if the server sent
     * everything.
     */
    public static final long MIN_BYTES = 50_000L;

    /** ملف تحديث خاص بهذا البناء (لا نخلط قديم بجديد). */
    public static File cacheFile(File dir, String sha256, long sizeBytes) {
        String s = (sha256 != null) ? sha256.trim().toLowerCase() : "";
        String prefix;
        // The first 16 hex characters name the file. With a missing or short hash, size 4096 gives
        // "nosha-4096-" plus the current time in hex, so each call gets a new name and no partial
        // file is reused.
        if (s.length() >= 16) prefix = s.substring(0, 16);
        else prefix = "nosha-" + sizeBytes + "-" + Long.toHexString(System.currentTimeMillis());
        return new File(dir, "lordalor-update-" + prefix + ".apk");
    }

    /**
     * تحميل مع استئناف، + محاولة ثانية واحدة من الصفر عند 416،
     * أو عند فشل الـSHA بعد استئناف.
     *  - 206 → تابع من (النسخة الجزئية + الجديد)
     *  - 200 → السيرفر تجاهل الـRange، ابدأ من الصفر (التنزيل الكامل)
     *  - 416 → امسح وابدأ من الصفر
     */
    public static String fetch(String apkUrl, File out, String expectedSha, Progress p) {
        // A one-element array lets fetchOnce report back whether it appended to bytes already on
        // disk.
        boolean[] resumed = new boolean[1];
        String r = fetchOnce(apkUrl, out, expectedSha, p, true, resumed);
        if (RANGE_BAD.equals(r)) {
            // ابد من الصفر، لا "استئناف ميت"
            r = fetchOnce(apkUrl, out, expectedSha, p, false, resumed);
        } else if (SHA.equals(r)) {
            // جرب نسخة نظيفة من الصفر (السابق ربما كان فاسداً)
            if (resumed[0]) {
                // A mismatch after a full download is returned as is. fetchOnce has already
                // deleted the file, so this retry starts from an empty file.
                r = fetchOnce(apkUrl, out, expectedSha, p, false, resumed);
            }
        }
        return r;
    }

    private static String fetchOnce(String apkUrl, File out, String expectedSha, Progress p,
                                    boolean resume, boolean[] resumedOut) {
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream os = null;
        try {
            // With resume false, bytes on disk are ignored and no Range header is sent.
            long existing = resume && out.exists() ? out.length() : 0L;
            resumedOut[0] = existing > 0;
            URL url = new URL(apkUrl);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);
            if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");

            int code = c.getResponseCode();
            // The server rejected the requested range, for example because the local file already
            // holds the whole body.
            if (code == 416) {
                // التنزيل المحلي مكتمل 100% أو فيه خطأ: احذف وابدأ من الصفر
                if (out.exists()) out.delete();
                resumedOut[0] = false;
                return RANGE_BAD;
            }
            boolean ok206 = (code == HttpURLConnection.HTTP_PARTIAL);
            boolean ok200 = (code == HttpURLConnection.HTTP_OK);
            // 200 = السيرفر لا يدعم الـRange: نبدأ من الصفر.
            if (!ok206 && !ok200) return HTTP;
            // A 200 reply carries the whole body, so old partial bytes are dropped and writing
            // starts at offset 0.
            if (ok200 && out.exists()) out.delete();
            long startOffset = ok200 ? 0L : existing;

            String hdrLen = c.getHeaderField("Content-Length");
            long contentLength = -1;
            try { contentLength = Long.parseLong(hdrLen); } catch (Exception ignored) {}
            // With 2,000,000 bytes on disk and a 206 Content-Length of 3,000,000, total is
            // 5,000,000. A missing or unparsable header leaves -1, which switches progress to
            // onBytes and skips the length check.
            long total = contentLength > 0 ? (startOffset + contentLength) : -1;

            in = c.getInputStream();
            // The stream appends only when continuing after a 206.
            os = new FileOutputStream(out, startOffset > 0);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // أعد حساب sha256 للنسخة الجزئية الموجودة مسبقاً على القرص.
            // (مطلوب: md.update() فقط للقادم عند استئناف يفسد الـsha.)
            if (startOffset > 0) {
                // Bytes already on disk are fed into the digest before the new ones, so the hash
                // covers the whole file and not just the tail.
                FileInputStream fin = new FileInputStream(out);
                byte[] prev = new byte[32 * 1024];
                int r;
                while ((r = fin.read(prev)) > 0) md.update(prev, 0, r);
                fin.close();
            }
            byte[] buf = new byte[32 * 1024];
            int read; long done = startOffset; int lastPercent = -1;
            while ((read = in.read(buf)) > 0) {
                os.write(buf, 0, read);
                md.update(buf, 0, read);
                done += read;
                if (total > 0) {
                    // With done at 2,500,000 of 5,000,000 this gives 50. The long multiplication
                    // keeps large sizes from overflowing.
                    int percent = (int) ((done * 100) / total);
                    if (percent > 100) percent = 100;
                    if (percent != lastPercent && p != null) {
                        p.onPercent(percent);
                        lastPercent = percent;
                    }
                } else if (p != null) p.onBytes(done / 1024);
            }
            os.flush(); os.close(); in.close();
            if (done < MIN_BYTES) return SHORT;
            // التحقق من أنّ العدد يطابق الـContent-Length كاملاً
            if (total > 0 && done != total) return SHORT;
            String got = hex(md.digest());
            // A null or empty expected hash skips verification. The match ignores case against the
            // lowercase hex digest.
            if (expectedSha != null && expectedSha.length() > 0 && !expectedSha.equalsIgnoreCase(got)) {
                out.delete();
                return SHA;
            }
            return OK;
        } catch (UnknownHostException io) {
            return NET;
        } catch (ConnectException io) {
            return NET;
        } catch (SocketTimeoutException io) {
            return NET;
        } catch (IOException io) {
            return NET;
        } catch (Exception e) {
            // Non-I/O failures, such as an unavailable digest algorithm, map to OTHER. All I/O
            // errors above map to NET and keep the partial file.
            return OTHER;
        } finally {
            // These closes cover early returns and exceptions. On the normal path the streams are
            // already closed, so closing them again does nothing.
            if (os != null) try { os.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (c != null) {
                try { c.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits; byte -1 becomes "ff", because %02x formats a
        // Byte as unsigned.
        for (int i = 0; i < b.length; i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }

    /**
     * Hashes a whole file into the same hex form, and wraps non-I/O failures in an IOException.
     */
    public static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(f);
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
            fis.close();
            return hex(md.digest());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) { throw new IOException(e.toString()); }
    }
}

/*
 * Stand-in server: the render server (see StandInServer). A renderer can't be had here, so this
 * one is plain: it stores each uploaded photo and, for an effect request, answers with the photo
 * itself as the rendered result.
 *   POST /main/upload (part image), /main/upload_video (part video), /main/process (part image,
 *   optional mask, the effect's text fields): stores the file under a new prefix and answers
 *   "<root_url>&<prefix>" in the Content-Type header, as the app's render server does.
 *   GET /tmp/0_<prefix>_0.jpg, /tmp/0_<prefix>.mp4: the stored file.
 *   GET /main/check_file/1?file=0_<prefix>.<ext>: the stored file's size, or -1.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RenderRoutes {

    /** The text fields of the last /main/process request, for the tests to read. */
    public static volatile Map<String, String> lastProcess = Collections.emptyMap();

    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger(1);

    static void register(StandInServer s) {
        RenderRoutes r = new RenderRoutes();
        s.route("/main/upload", ex -> r.store(ex, "image", "_0.jpg"));
        s.route("/main/upload_video", ex -> r.store(ex, "video", ".mp4"));
        s.route("/main/process", ex -> r.store(ex, "image", "_0.jpg"));
        s.route("/tmp/", ex -> r.download(ex, ex.path.substring("/tmp/".length())));
        s.route("/main/check_file/", ex -> r.checkFile(ex));
        // PrefixTable joins the root URL, which ends in "/", with "/main/check_file": the request
        // line's "//main/check_file/1" reads as authority "main" and path "/check_file/1".
        s.route("/check_file/", ex -> r.checkFile(ex));
    }

    private void store(StandInServer.Exchange ex, String part, String suffix) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        parseMultipart(ex.header("Content-Type"), ex.body(), fields, files);
        byte[] file = files.get(part);
        if (file == null || file.length == 0) {
            ex.send(400, "text/plain", "no " + part);
            return;
        }
        if (ex.path.startsWith("/main/process")) {
            lastProcess = fields;
        }
        String prefix = "p" + next.getAndIncrement();
        stored.put("0_" + prefix + suffix, file);
        ex.send(200, ex.server.baseUrl() + "/&" + prefix, new byte[0]);
    }

    private void download(StandInServer.Exchange ex, String name) throws IOException {
        byte[] file = stored.get(name);
        if (file == null) {
            ex.send(404, "text/plain", "not found");
        } else {
            ex.send(200, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", file);
        }
    }

    /** file=0_<prefix>.<ext> names the stored 0_<prefix>_0.jpg or 0_<prefix>.mp4. */
    private void checkFile(StandInServer.Exchange ex) throws IOException {
        String name = ex.query.getOrDefault("file", "");
        byte[] file = name.endsWith(".jpg") ? stored.get(name.replace(".jpg", "_0.jpg")) : stored.get(name);
        ex.send(200, "text/plain", file == null ? "-1" : Integer.toString(file.length));
    }

    /** Splits a multipart/form-data body into its text fields and its file parts. */
    static void parseMultipart(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2; // the CRLF after the boundary
            int end = indexOf(body, boundary, start);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = attribute(headers, "name");
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, end - 2); // less the CRLF
                if (name != null && attribute(headers, "filename") != null) {
                    files.put(name, data);
                } else if (name != null) {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

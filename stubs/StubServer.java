package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the two servers the SDK talks to, which can't be had here.
 * <ul>
 * <li>Download server: GET /name serves the file "name" of a folder with Content-Length and
 * Accept-Ranges: bytes, and answers a "Range: bytes=a-b" request with 206 and that part.</li>
 * <li>Log server: POST /log takes a record as LogRequest sends it (a form with uid, pkg,
 * channel, count and content), prints it, keeps it and answers 200 "stored".</li>
 * </ul>
 * Start: {@code java stubs/StubServer.java FOLDER [PORT]} (port 0 or none picks a free one). It
 * listens on 127.0.0.1 only.
 */
public class StubServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;
    private final HttpServer server;
    /** Each download request as "name" or "name bytes=a-b", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Each stored log record as its decoded form, e.g. "count=1&content=...". */
    public final List<String> logRecords = new CopyOnWriteArrayList<String>();
    /** Milliseconds to wait after each 8 KB of a download, so a test can act while it runs. */
    public volatile int delayPer8k;
    /** When set, a Range header is ignored and the whole file comes back with 200. */
    public volatile boolean ignoresRange;

    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/log", this::storeLog);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? name : name + " " + range);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Matcher matcher = range == null || ignoresRange ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        long remaining = end - start + 1;
        exchange.sendResponseHeaders(status, remaining);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (remaining > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                out.write(buffer, 0, n);
                out.flush();
                remaining -= n;
                if (delayPer8k > 0) {
                    Thread.sleep(delayPer8k);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a paused download does.
        } finally {
            exchange.close();
        }
    }

    private void storeLog(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        }
        String record = URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
        System.out.println("log record: " + record);
        logRecords.add(record);
        byte[] answer = "stored".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StubServer.java FOLDER [PORT]");
            System.exit(2);
        }
        StubServer stub = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + args[0] + " at " + stub.url("") + ", log records at " + stub.url("log"));
    }
}

package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's web backend: a small HTTP server on 127.0.0.1 serving everything under
 * /jkes/. JSON POSTs to app2018/ServletAppLogin, app2018/ServletAppUserData,
 * app2018/ServletAppSdkAction and appUserSer.do go to {@link Backend}; GETs serve the pages and
 * the update package; anything else (the avatar too) is 404.
 * <p>
 * Every server made with {@code new BackendServer()} shares one state ({@link #shared()}), so the
 * primary (18080) and backup (18081) ports answer alike; {@code new BackendServer(backend)} uses
 * its own. One server may also listen on several ports: call start once per port.
 */
public final class BackendServer {
    public static final int PRIMARY_PORT = 18080;
    public static final int BACKUP_PORT = 18081;

    private static final Backend SHARED = new Backend();
    private static volatile byte[] updateApk = Pages.defaultApk();
    private static volatile boolean verbose;

    private final Backend backend;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private ExecutorService pool;

    public BackendServer() {
        this(SHARED);
    }

    public BackendServer(Backend backend) {
        this.backend = backend;
    }

    /** Listens on 127.0.0.1:port (0 = any free port, see {@link #ports()}); may be called again for another port. */
    public synchronized BackendServer start(int port) {
        try {
            if (pool == null) pool = Executors.newCachedThreadPool();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/jkes/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.setExecutor(pool);
            server.start();
            servers.add(server);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops every port of this server. The state stays (see {@link #reset()}). */
    public synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    public synchronized List<Integer> ports() {
        List<Integer> ports = new ArrayList<Integer>();
        for (HttpServer s : servers) ports.add(s.getAddress().getPort());
        return ports;
    }

    public Backend backend() {
        return backend;
    }

    // ------------------------------------------------------------ the shared state, for tests

    public static Backend shared() {
        return SHARED;
    }

    /** The last verification code made for the phone (register or modify), or null. */
    public static String lastCode(String phone) {
        return SHARED.lastCode(phone);
    }

    /** The pending code for the phone and purpose (Backend.REGISTER / Backend.MODIFY), or null. */
    public static String lastCode(String phone, String purpose) {
        return SHARED.lastCode(phone, purpose);
    }

    /** The version appCheckVersion announces (default "4.6"). */
    public static void setAnnouncedVersion(String version) {
        SHARED.setAnnouncedVersion(version);
    }

    public static Backend.User addUser(String userCode, String password, String name, String phone) {
        return SHARED.addUser(userCode, password, name, phone);
    }

    public static Backend.Band addBand(String id, String mac) {
        return SHARED.addBand(id, mac);
    }

    public static void bindBand(String userCode, int deviceType, String bandId) {
        SHARED.bindBand(userCode, deviceType, bandId);
    }

    /** Forgets the shared state and restores the defaults (version, update package). */
    public static void reset() {
        SHARED.reset();
        updateApk = Pages.defaultApk();
    }

    public static void setUpdateApk(byte[] bytes) {
        updateApk = bytes.clone();
    }

    /** Logs each call to stdout (the codes are always printed). */
    public static void setVerbose(boolean on) {
        verbose = on;
    }

    /** A demo account: 20180001 / 123456 (张三, 13800000001), and an unbound UID band. */
    public static void seedDemo() {
        if (SHARED.user("20180001") == null) {
            Backend.User u = SHARED.addUser("20180001", "123456", "张三", "13800000001");
            u.HEIGHT = "170";
            u.WEIGHT = "60";
            u.CLASS_NAME = "一年级1班";
        }
        SHARED.addBand("B1000001", "C4:7C:8D:00:00:01");
    }

    // ------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/jkes/".length());
            String method = ex.getRequestMethod();
            boolean servlet = Backend.LOGIN.equals(path) || Backend.USER_DATA.equals(path)
                    || Backend.SDK.equals(path) || Backend.OLD.equals(path);
            if (servlet && "POST".equals(method)) {
                String body = new String(readAll(ex.getRequestBody()), Pages.UTF_8);
                String answer = backend.call(path, query(ex.getRequestURI().getRawQuery()), body).toString();
                if (verbose) System.out.println("[backend] POST " + path + " " + body + " -> " + answer);
                send(ex, 200, "application/json;charset=UTF-8", answer.getBytes(Pages.UTF_8));
            } else if (servlet) {
                send(ex, 405, "text/plain;charset=UTF-8", "POST only\n".getBytes(Pages.UTF_8));
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                String html = Pages.html(path);
                if (verbose) System.out.println("[backend] " + method + " " + path);
                if (html != null) send(ex, 200, "text/html;charset=UTF-8", html.getBytes(Pages.UTF_8));
                else if ("app2018/update/app.apk".equals(path)) send(ex, 200, "application/vnd.android.package-archive", updateApk);
                else send(ex, 404, "text/plain;charset=UTF-8", "not found\n".getBytes(Pages.UTF_8));
            } else {
                send(ex, 404, "text/plain;charset=UTF-8", "not found\n".getBytes(Pages.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain;charset=UTF-8", "server error\n".getBytes(Pages.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** Starts the stand-in on the given ports (default 18080 and 18081) with the demo account. */
    public static void main(String[] args) {
        List<Integer> ports = new ArrayList<Integer>();
        for (String a : args) ports.add(Integer.parseInt(a));
        if (ports.isEmpty()) {
            ports.add(PRIMARY_PORT);
            ports.add(BACKUP_PORT);
        }
        setVerbose(true);
        seedDemo();
        final BackendServer server = new BackendServer();
        for (int port : ports) server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        for (int port : server.ports()) System.out.println("[backend] serving http://127.0.0.1:" + port + "/jkes/");
        System.out.println("[backend] demo account 20180001 / 123456");
    }
}

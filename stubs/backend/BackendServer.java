// Stand-in for the app's backend (server.example, store.example, api.example, appcenter.vendor.example): an
// in-memory HTTPS server that the JVM's proxy setting points those hosts at.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the app's backend, which can't be had here. One HTTPS server on 127.0.0.1 answers
 * for all four hosts the app's code names; the JVM's https.proxyHost / https.proxyPort point them
 * at a port here that takes each CONNECT tunnel to that server, so requests are told apart by their
 * Host header. Its certificate for the four hosts is made by keytool at the first start; clients
 * trust it through {@link #trustingSocketFactory()}:
 * <ul>
 * <li>server.example (UserAction.ServerUrl): the user API, form-encoded or multipart POSTs with
 * {@code requester} and {@code action}; replies {@code {"code":..,"msg":..,"data":..}}. Also
 * serves the uploaded and generated pictures by GET at the URLs it hands out, and a generated
 * picture at the avatar URL a new account's sign-in platform gives.</li>
 * <li>store.example (UserAction.ServerAppCenterUrl): version check and configuration values.</li>
 * <li>api.example (ServerAPI's server URL) and appcenter.vendor.example (MicorServerAPI.UPDATE_URL):
 * the micorprovider JSON protocol, replies {@code {"code":..,"errormsg":..,"data":..}}.</li>
 * </ul>
 * A version check's rsurl points at its own host, which serves the package there by GET.
 * All state (users, pictures, pairs, sessions, files) lives in memory.
 */
public final class BackendServer {

    static final String USER_HOST = "server.example";
    static final String STORE_HOST = "store.example";
    static final String API_HOST = "api.example";
    static final String APPCENTER_HOST = "appcenter.vendor.example";

    /** Nearby means within this distance of the asked position. */
    static final double NEAR_KM = 50;

    /** A published version of an app, answered to version checks for its package. */
    public static final class Version {
        final String packageName;
        final String name;
        final int versionCode;
        final String versionName;
        final boolean forceUpdate;
        final String appDesc;

        public Version(String packageName, String name, int versionCode, String versionName,
                boolean forceUpdate, String appDesc) {
            this.packageName = packageName;
            this.name = name;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.forceUpdate = forceUpdate;
            this.appDesc = appDesc;
        }
    }

    private static final class User {
        int id;
        String username;
        String comefrom;
        String nickname;
        String avatar;
        String token;
    }

    private static final class Picture {
        int pid;
        User owner;
        String path;
        long modifytime;
    }

    /** One half of a pair: a picture and where its texts sit on it. */
    private static final class Slot {
        Picture picture;
        boolean reused;
        /** The owner of the picture this half reuses through its pid. */
        User reusedFrom;
        int rank;
        double xnickname, ynickname, xavatar, yavatar, xtime, ytime, xsite, ysite, xlabel, ylabel;
        double longitude, latitude;
        String site = "";
        String content = "";
    }

    private static final class Pair {
        int dsid;
        User releaser;
        int type;
        Slot[] slots;
        int praise;
        final Set<Integer> praisers = new HashSet<Integer>();
        int share;
    }

    private static final char[] STORE_PASSWORD = "backend".toCharArray();
    /** The key and certificate for the four hosts, and a context trusting that certificate. */
    private static SSLContext serverContext, clientContext;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final ExecutorService executor;
    private final String shareText;
    private boolean weiboLogin;
    private final List<Version> versions;
    private final String updateTime;

    private final Set<String> disabledTokens = new HashSet<String>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final List<User> users = new ArrayList<User>();
    private final Map<Integer, Picture> pictures = new HashMap<Integer, Picture>();
    private final Map<Integer, Pair> pairs = new LinkedHashMap<Integer, Pair>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
    private int nextUserId = 1;
    private int nextPid = 1;
    private int nextDsid = 1;
    private int nextFile = 1;
    private int storeFailCode;
    private String storeFailMsg;
    private String nextPostPage;

    private BackendServer(String shareText, boolean weiboLogin, Version[] versions) throws IOException {
        this.shareText = shareText;
        this.weiboLogin = weiboLogin;
        this.versions = new ArrayList<Version>(Arrays.asList(versions));
        this.updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        // Each TLS record goes out at once: a reply split into records need not wait for a delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        proxy = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        executor.execute(this::acceptTunnels);
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a run that
        // forgets stop() can still end.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1 at a free port.
     *
     * @param shareText  answered to configuration key share_text_android
     * @param weiboLogin answered to configuration key open_weibo_login as "1" or "0"
     * @param versions   the versions answered to version checks, by package
     */
    public static BackendServer start(String shareText, boolean weiboLogin, Version... versions) {
        try {
            return new BackendServer(shareText, weiboLogin, versions);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The port that takes the CONNECT requests of an HTTPS proxy setting. */
    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sockets that trust the stand-in's certificate, and no other. */
    public static synchronized SSLSocketFactory trustingSocketFactory() {
        serverContext();
        return clientContext.getSocketFactory();
    }

    /** Makes the key pair and certificate for the four hosts with keytool, once. */
    private static synchronized SSLContext serverContext() {
        if (serverContext == null) {
            try {
                File file = File.createTempFile("backend", ".p12");
                file.delete();
                file.deleteOnExit();
                String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                String hosts = "SAN=dns:" + USER_HOST + ",dns:" + STORE_HOST + ",dns:" + API_HOST + ",dns:"
                        + APPCENTER_HOST;
                Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
                        "-storepass", new String(STORE_PASSWORD), "-alias", "backend", "-keyalg", "EC",
                        "-validity", "30", "-dname", "CN=" + USER_HOST, "-ext", hosts).inheritIO().start();
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance(file, STORE_PASSWORD);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, STORE_PASSWORD);
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("backend", keys.getCertificate("backend"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                serverContext = SSLContext.getInstance("TLS");
                serverContext.init(kmf.getKeyManagers(), null, null);
                clientContext = SSLContext.getInstance("TLS");
                clientContext.init(null, tmf.getTrustManagers(), null);
            } catch (IOException | GeneralSecurityException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return serverContext;
    }

    /** Answers each CONNECT, whatever host it names, with a tunnel to the HTTPS server. */
    private void acceptTunnels() {
        try {
            while (true) {
                Socket app = proxy.accept();
                executor.execute(() -> tunnel(app));
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void tunnel(Socket app) {
        try (app) {
            InputStream in = app.getInputStream();
            // The request line and headers end at an empty line; the app waits for the answer.
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                last = last << 8 | b;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            Socket tls = new Socket(InetAddress.getByName("127.0.0.1"), server.getAddress().getPort());
            // Like the server, the tunnel passes each write on at once.
            app.setTcpNoDelay(true);
            tls.setTcpNoDelay(true);
            executor.execute(() -> pipe(tls, app));
            pipe(app, tls);
        } catch (IOException e) {
            // the app or the server left before the tunnel was made
        }
    }

    /** Copies one way through a tunnel until either end closes, then closes the receiving end. */
    private static void pipe(Socket from, Socket to) {
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the tunnel is closed
        }
    }

    // ------------------------------------------------------------------ state for tests

    /**
     * Creates the user of username + comefrom (as login would) with a generated avatar, or finds
     * it; returns its token.
     */
    public synchronized String addUser(String username, String comefrom, String nickname) {
        User user = findUser(username, comefrom);
        if (user == null) {
            user = createUser(username, comefrom, nickname, null);
            user.avatar = storeFile("avatar", jpeg(96, 96, colour(user.id * 5 + 2)));
        }
        return user.token;
    }

    /**
     * Releases a pair of two new pictures (generated solid-colour JPEGs) of the user of token,
     * both at site / longitude / latitude, the label on the top one. Returns its dsid.
     */
    public synchronized int addPair(String token, String site, double longitude, double latitude,
            String label, int praise) {
        User user = usersByToken.get(token);
        long now = System.currentTimeMillis() / 1000;
        Slot top = newSlot(newPicture(user, now, null), 1, site, longitude, latitude, label);
        Slot bottom = newSlot(newPicture(user, now, null), 2, site, longitude, latitude, "");
        Pair pair = newPair(user, 1, top, bottom);
        pair.praise = praise;
        return pair.dsid;
    }

    /**
     * Releases a pair whose top is a new picture of the user of token and whose bottom reuses
     * picture pid as it was first shown. Returns its dsid.
     */
    public synchronized int addFit(String token, int pid, String site, double longitude, double latitude,
            String label) {
        User user = usersByToken.get(token);
        Slot top = newSlot(newPicture(user, System.currentTimeMillis() / 1000, null), 1, site, longitude,
                latitude, label);
        Slot bottom = copy(firstSlotOf(pictures.get(pid)));
        bottom.rank = 2;
        bottom.reused = true;
        bottom.reusedFrom = bottom.picture.owner;
        return newPair(user, 1, top, bottom).dsid;
    }

    /** Version checks for version.packageName are answered with version from now on. */
    public synchronized void putVersion(Version version) {
        removeVersion(version.packageName);
        versions.add(version);
    }

    /** Version checks for packageName are answered with no version from now on. */
    public synchronized void removeVersion(String packageName) {
        versions.removeIf(v -> v.packageName.equals(packageName));
    }

    /** Forgets every session of the api.example / appcenter protocol, as a server restart would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The next store.example request is answered with this error code and message. */
    public synchronized void failNextStoreRequest(int code, String msg) {
        storeFailCode = code;
        storeFailMsg = msg;
    }

    /** The next POST, to any host, is answered with this page, as a broken gateway would. */
    public synchronized void answerNextPostWithPage(String page) {
        nextPostPage = page;
    }

    /** What configuration key open_weibo_login answers from now on: "1" or "0". */
    public synchronized void setWeiboLogin(boolean on) {
        weiboLogin = on;
    }

    /** Disables the account of token: its login is refused with code -1. */
    public synchronized void disableUser(String token) {
        disabledTokens.add(token);
    }

    /** The dsids of all pairs, oldest first. */
    public synchronized List<Integer> pairIds() {
        return new ArrayList<Integer>(pairs.keySet());
    }

    /** A pair as the lists send it (DataInfo keys, isPraised as seen by nobody), or null. */
    public synchronized Map<String, Object> pair(int dsid) {
        Pair pair = pairs.get(dsid);
        return pair == null ? null : pairMap(pair, null, "isPraised");
    }

    /** The user of token: id, username, comefrom, nickname, avatar, token; or null. */
    public synchronized Map<String, Object> user(String token) {
        User user = usersByToken.get(token);
        if (user == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", user.id);
        map.put("username", user.username);
        map.put("comefrom", user.comefrom);
        map.put("nickname", user.nickname);
        map.put("avatar", user.avatar);
        map.put("token", user.token);
        return map;
    }

    /**
     * Puts four users and fourteen pairs around 北京 and 上海 (three of them reuse another user's
     * picture), with distinct praise counts. Returns the token of the first user.
     */
    public synchronized String seedSample() {
        String[] tokens = {
                addUser("sample_beijing_1", "wechat", "北京小王"),
                addUser("sample_beijing_2", "weibo", "胡同里的猫"),
                addUser("sample_shanghai_1", "wechat", "外滩看日落"),
                addUser("sample_shanghai_2", "weibo", "弄堂少年") };
        Object[][] places = {
                { "天安门广场", 116.3975, 39.9087, "#国庆#" },
                { "上海外滩", 121.4903, 31.2397, "#夜景#" },
                { "故宫博物院", 116.3972, 39.9163, "#红墙#" },
                { "陆家嘴", 121.5018, 31.2397, "#高楼#" },
                { "三里屯", 116.4551, 39.9375, "#周末#" },
                { "田子坊", 121.4694, 31.2105, "#小巷#" },
                { "798艺术区", 116.4950, 39.9842, "#涂鸦#" },
                { "新天地", 121.4750, 31.2196, "#石库门#" },
                { "颐和园", 116.2755, 39.9999, "#湖光#" },
                { "静安寺", 121.4454, 31.2235, "#金顶#" },
                { "后海", 116.3860, 39.9420, "#酒吧#" },
                { "豫园", 121.4921, 31.2272, "#九曲桥#" },
                { "国家体育场", 116.3966, 39.9929, "#鸟巢#" },
                { "徐家汇", 121.4365, 31.1955, "" } };
        int[] praises = { 12, 3, 27, 8, 15, 1, 21, 5, 30, 10, 18, 2, 24, 6 };
        // Pairs 5, 9 and 12 reuse the top picture of pair 0, 2 and 1 (another user's).
        Map<Integer, Integer> reuses = new HashMap<Integer, Integer>();
        reuses.put(5, 0);
        reuses.put(9, 2);
        reuses.put(12, 1);
        long now = System.currentTimeMillis() / 1000;
        int[] dsids = new int[places.length];
        for (int i = 0; i < places.length; i++) {
            // Beijing places go to the two Beijing users, Shanghai places to the Shanghai users.
            String token = tokens[(i % 2) * 2 + (i / 2) % 2];
            String site = (String) places[i][0];
            double longitude = (Double) places[i][1];
            double latitude = (Double) places[i][2];
            String label = (String) places[i][3];
            if (reuses.containsKey(i)) {
                int pid = pairs.get(dsids[reuses.get(i)]).slots[0].picture.pid;
                dsids[i] = addFit(token, pid, site, longitude, latitude, label);
            } else {
                dsids[i] = addPair(token, site, longitude, latitude, label, 0);
            }
            Pair pair = pairs.get(dsids[i]);
            pair.praise = praises[i];
            // Older pairs were released earlier: three hours apart.
            long time = now - (places.length - i) * 3 * 3600L;
            for (Slot slot : pair.slots) {
                if (!slot.reused) {
                    slot.picture.modifytime = time;
                }
            }
        }
        return tokens[0];
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] file;
                synchronized (this) {
                    file = files.get("https://" + host + exchange.getRequestURI().getPath());
                }
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, exchange.getRequestURI().getPath().endsWith(".apk")
                            ? "application/vnd.android.package-archive" : "image/jpeg", file);
                }
                return;
            }
            String reply;
            synchronized (this) {
                reply = nextPostPage;
                nextPostPage = null;
            }
            if (reply != null) {
                send(exchange, 200, "text/html", reply.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (USER_HOST.equals(host)) {
                if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                    Multipart multipart = Multipart.parse(body, contentType);
                    reply = userApi(multipart.fields, multipart.files);
                } else {
                    reply = userApi(form(body), Collections.<String, byte[]>emptyMap());
                }
            } else if (STORE_HOST.equals(host)) {
                reply = storeApi(form(body));
            } else if (API_HOST.equals(host) || APPCENTER_HOST.equals(host)) {
                String json;
                if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                    json = Multipart.parse(body, contentType).fields.get("json");
                } else {
                    json = new String(body, StandardCharsets.UTF_8);
                }
                reply = micorApi(json);
            } else {
                send(exchange, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> params = new HashMap<String, String>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String piece : text.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String key = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ------------------------------------------------------------------ server.example

    private synchronized String userApi(Map<String, String> p, Map<String, byte[]> upload) {
        int action = (int) number(p, "action");
        if (action == 1001) {
            return login(p);
        }
        User viewer = null;
        String token = text(p, "token");
        if (!token.isEmpty()) {
            viewer = usersByToken.get(token);
        }
        boolean tokenOptional = action == 1007 || action == 1008 || action == 1009;
        if (viewer == null && !(tokenOptional && token.isEmpty())) {
            return reply(3, "请重新登录", null);
        }
        switch (action) {
            case 1002:
                return changeAvatar(viewer, upload.get("fcup_avatar"));
            case 1003:
                viewer.nickname = text(p, "nickname");
                return reply(0, "", profile(viewer));
            case 1004:
                return release(viewer, p, upload);
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 1009:
                return list(action, viewer, p);
            case 1010:
            case 1011: {
                Pair pair = pairs.get((int) number(p, "dsid"));
                if (pair == null) {
                    return reply(7, "内容不存在", null);
                }
                if (action == 1011) {
                    pair.share++;
                } else if (pair.praisers.remove(viewer.id)) {
                    pair.praise--;
                } else {
                    pair.praisers.add(viewer.id);
                    pair.praise++;
                }
                return reply(0, "", pairMap(pair, viewer, "ispraised"));
            }
            default:
                return reply(5, "无效的接口编号", null);
        }
    }

    private String login(Map<String, String> p) {
        String username = text(p, "username");
        if (username.isEmpty()) {
            return reply(7, "缺少用户名", null);
        }
        User user = findUser(username, text(p, "comefrom"));
        if (user == null) {
            user = createUser(username, text(p, "comefrom"), text(p, "nickname"), text(p, "avatar"));
            // The sign-in platform's avatar URL is served here, with a generated picture.
            files.putIfAbsent(user.avatar, jpeg(96, 96, colour(user.id * 5 + 2)));
        }
        if (disabledTokens.contains(user.token)) {
            return reply(-1, "账户禁用", null);
        }
        Map<String, Object> data = profile(user);
        data.put("token", user.token);
        return reply(0, "", data);
    }

    private String changeAvatar(User user, byte[] image) {
        if (image == null) {
            return reply(7, "缺少头像", null);
        }
        user.avatar = storeFile("avatar", image);
        return reply(0, "", profile(user));
    }

    private String release(User user, Map<String, String> p, Map<String, byte[]> upload) {
        long now = System.currentTimeMillis() / 1000;
        Slot[] slots = new Slot[2];
        for (int i = 1; i <= 2; i++) {
            String prefix = "pictureList[" + i + "]";
            Slot slot = new Slot();
            byte[] image = upload.get("fcup_picture" + i);
            // A half whose pid names a picture reuses it, even when its redrawn copy is uploaded.
            Picture kept = pictures.get((int) number(p, prefix + "[pid]"));
            if (image != null) {
                slot.picture = newPicture(user, now, image);
                slot.reused = kept != null;
                slot.reusedFrom = kept != null ? kept.owner : null;
            } else {
                // The missing half is the picture named by pid (this half's, else the other's).
                Picture picture = pictures.get((int) number(p, prefix + "[pid]"));
                if (picture == null) {
                    picture = pictures.get((int) number(p, "pictureList[" + (3 - i) + "][pid]"));
                }
                if (picture == null) {
                    return reply(7, "图片不存在", null);
                }
                slot.picture = picture;
                slot.reused = true;
                slot.reusedFrom = picture.owner;
            }
            slot.rank = p.containsKey(prefix + "[rank]") ? (int) number(p, prefix + "[rank]") : i;
            slot.xnickname = number(p, prefix + "[xnickname]");
            slot.ynickname = number(p, prefix + "[ynickname]");
            slot.xavatar = number(p, prefix + "[xavatar]");
            slot.yavatar = number(p, prefix + "[yavatar]");
            slot.xtime = number(p, prefix + "[xtime]");
            slot.ytime = number(p, prefix + "[ytime]");
            slot.longitude = number(p, prefix + "[longitude]");
            slot.latitude = number(p, prefix + "[latitude]");
            slot.site = text(p, prefix + "[site]");
            slot.xsite = number(p, prefix + "[xsite]");
            slot.ysite = number(p, prefix + "[ysite]");
            slot.xlabel = number(p, prefix + "[xlabel]");
            slot.ylabel = number(p, prefix + "[ylabel]");
            slot.content = text(p, prefix + "[content]");
            slots[i - 1] = slot;
        }
        int type = p.containsKey("type") ? (int) number(p, "type") : 1;
        Pair pair = newPair(user, type, slots[0], slots[1]);
        return reply(0, "", pairMap(pair, user, "ispraised"));
    }

    private String list(int action, final User viewer, Map<String, String> p) {
        List<Pair> matching = new ArrayList<Pair>();
        double longitude = number(p, "longitude");
        double latitude = number(p, "latitude");
        for (Pair pair : pairs.values()) {
            boolean keep;
            switch (action) {
                case 1005:
                    keep = pair.releaser == viewer;
                    break;
                case 1006:
                    keep = false;
                    for (Slot slot : pair.slots) {
                        keep |= slot.reused && slot.reusedFrom == viewer;
                    }
                    break;
                case 1009:
                    keep = false;
                    for (Slot slot : pair.slots) {
                        keep |= (slot.longitude != 0 || slot.latitude != 0)
                                && distanceKm(slot.longitude, slot.latitude, longitude, latitude) <= NEAR_KM;
                    }
                    break;
                default:
                    keep = true;
            }
            if (keep) {
                matching.add(pair);
            }
        }
        List<Pair> page = new ArrayList<Pair>();
        if (action == 1008) {
            // Most praised first, below the praise cursor.
            Collections.sort(matching, new Comparator<Pair>() {
                @Override
                public int compare(Pair a, Pair b) {
                    return a.praise != b.praise ? b.praise - a.praise : b.dsid - a.dsid;
                }
            });
            int cursor = (int) number(p, "praise");
            for (Pair pair : matching) {
                if (pair.praise < cursor) {
                    page.add(pair);
                }
            }
        } else {
            // Newest first, below the dsid cursor; 0 asks for the first page.
            Collections.sort(matching, new Comparator<Pair>() {
                @Override
                public int compare(Pair a, Pair b) {
                    return b.dsid - a.dsid;
                }
            });
            int cursor = (int) number(p, "dsid");
            for (Pair pair : matching) {
                if (cursor <= 0 || pair.dsid < cursor) {
                    page.add(pair);
                }
            }
        }
        int size = (int) number(p, "size");
        List<Object> dataList = new ArrayList<Object>();
        for (int i = 0; i < page.size() && i < size; i++) {
            dataList.add(pairMap(page.get(i), viewer, "isPraised"));
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("listCount", matching.size());
        data.put("dataList", dataList);
        return reply(0, "", data);
    }

    private static double distanceKm(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** {"code":..,"msg":..,"data":..}; a failure carries its message in data.msg too. */
    private static String reply(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("code", code);
        map.put("msg", msg);
        if (code != 0) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("msg", msg);
            data = error;
        }
        map.put("data", data == null ? "" : data);
        return Json.write(map);
    }

    // ------------------------------------------------------------------ store.example

    private synchronized String storeApi(Map<String, String> p) {
        if (storeFailCode != 0) {
            int code = storeFailCode;
            storeFailCode = 0;
            return reply(code, storeFailMsg, null);
        }
        switch ((int) number(p, "action")) {
            case 1002: {
                Map<String, Object> version = versionMap(text(p, "package"), STORE_HOST);
                return reply(0, "", version);
            }
            case 1004: {
                String key = text(p, "key");
                String value = "";
                if ("share_text_android".equals(key)) {
                    value = shareText;
                } else if ("open_weibo_login".equals(key)) {
                    value = weiboLogin ? "1" : "0";
                }
                return reply(0, "", value);
            }
            default:
                return reply(5, "无效的接口编号", null);
        }
    }

    private Map<String, Object> versionMap(String packageName, String host) {
        for (int i = 0; i < versions.size(); i++) {
            Version v = versions.get(i);
            if (v.packageName.equals(packageName)) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put("id", i + 1);
                map.put("os", 1);
                map.put("name", v.name);
                map.put("package", v.packageName);
                map.put("versionCode", v.versionCode);
                map.put("versionName", v.versionName);
                map.put("updateTime", updateTime);
                map.put("forceUpdate", v.forceUpdate ? 1 : 0);
                map.put("appdesc", v.appDesc);
                String rsurl = "https://" + host + "/apk/" + v.packageName + "-" + v.versionCode + ".apk";
                map.put("rsurl", rsurl);
                // The package itself is served by GET at rsurl: some bytes naming the version.
                files.putIfAbsent(rsurl, (v.packageName + " " + v.versionName + "\n").repeat(2048)
                        .getBytes(StandardCharsets.UTF_8));
                return map;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ api.example, appcenter

    @SuppressWarnings("unchecked")
    private synchronized String micorApi(String json) {
        Map<String, Object> request = (Map<String, Object>) Json.parse(json);
        Object action = request.get("action");
        int actionId = action instanceof Number ? ((Number) action).intValue() : -1;
        if (actionId == 1000) {
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> session = new LinkedHashMap<String, Object>(request);
            session.put("sessionId", sessionId);
            sessions.put(sessionId, session);
            return micorReply(0, "", session);
        }
        Object sessionId = request.get("sessionId");
        if (sessionId == null || !sessions.containsKey(sessionId.toString())) {
            return micorReply(2, "会话失效。", "");
        }
        if (actionId == 1002) {
            Object packageName = request.get("package");
            Map<String, Object> version = versionMap(packageName == null ? "" : packageName.toString(),
                    APPCENTER_HOST);
            return micorReply(0, "", version == null ? "" : version);
        }
        return micorReply(5, "无效的接口编号。", "");
    }

    private static String micorReply(int code, String errormsg, Object data) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("code", code);
        map.put("errormsg", errormsg);
        map.put("data", data);
        return Json.write(map);
    }

    // ------------------------------------------------------------------ model

    private User findUser(String username, String comefrom) {
        for (User user : users) {
            if (user.username.equals(username) && user.comefrom.equals(comefrom)) {
                return user;
            }
        }
        return null;
    }

    private User createUser(String username, String comefrom, String nickname, String avatar) {
        User user = new User();
        user.id = nextUserId++;
        user.username = username;
        user.comefrom = comefrom;
        user.nickname = nickname;
        user.avatar = avatar;
        user.token = UUID.randomUUID().toString().replace("-", "");
        users.add(user);
        usersByToken.put(user.token, user);
        return user;
    }

    /** A new picture of owner, served at its path; null image generates a solid-colour one. */
    private Picture newPicture(User owner, long modifytime, byte[] image) {
        Picture picture = new Picture();
        picture.pid = nextPid++;
        picture.owner = owner;
        picture.modifytime = modifytime;
        picture.path = "https://" + USER_HOST + "/upload/" + picture.pid + ".jpg";
        files.put(picture.path, image != null ? image : jpeg(320, 240, colour(picture.pid)));
        pictures.put(picture.pid, picture);
        return picture;
    }

    private static Slot newSlot(Picture picture, int rank, String site, double longitude, double latitude,
            String label) {
        Slot slot = new Slot();
        slot.picture = picture;
        slot.rank = rank;
        slot.xavatar = 0.04;
        slot.yavatar = 0.05;
        slot.site = site;
        slot.xsite = 0.04;
        slot.ysite = 0.7;
        slot.longitude = longitude;
        slot.latitude = latitude;
        slot.content = label;
        slot.xlabel = 0.55;
        slot.ylabel = 0.45;
        return slot;
    }

    private static Slot copy(Slot from) {
        Slot slot = new Slot();
        slot.picture = from.picture;
        slot.reused = from.reused;
        slot.reusedFrom = from.reusedFrom;
        slot.rank = from.rank;
        slot.xnickname = from.xnickname;
        slot.ynickname = from.ynickname;
        slot.xavatar = from.xavatar;
        slot.yavatar = from.yavatar;
        slot.xtime = from.xtime;
        slot.ytime = from.ytime;
        slot.xsite = from.xsite;
        slot.ysite = from.ysite;
        slot.xlabel = from.xlabel;
        slot.ylabel = from.ylabel;
        slot.longitude = from.longitude;
        slot.latitude = from.latitude;
        slot.site = from.site;
        slot.content = from.content;
        return slot;
    }

    /** The slot in which picture was first shown. */
    private Slot firstSlotOf(Picture picture) {
        for (Pair pair : pairs.values()) {
            for (Slot slot : pair.slots) {
                if (slot.picture == picture) {
                    return slot;
                }
            }
        }
        return newSlot(picture, 2, "", 0, 0, "");
    }

    private Pair newPair(User releaser, int type, Slot top, Slot bottom) {
        Pair pair = new Pair();
        pair.dsid = nextDsid++;
        pair.releaser = releaser;
        pair.type = type;
        pair.slots = new Slot[] { top, bottom };
        pairs.put(pair.dsid, pair);
        return pair;
    }

    private String storeFile(String folder, byte[] data) {
        String url = "https://" + USER_HOST + "/" + folder + "/" + (nextFile++) + ".jpg";
        files.put(url, data);
        return url;
    }

    private static Map<String, Object> profile(User user) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", user.id);
        map.put("nickname", user.nickname);
        map.put("avatar", user.avatar == null ? "" : user.avatar);
        return map;
    }

    /** DataInfo / ReleaseResponse shape; praisedKey is "isPraised" or "ispraised". */
    private static Map<String, Object> pairMap(Pair pair, User viewer, String praisedKey) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("dsid", pair.dsid);
        map.put("type", pair.type);
        List<Object> pictureList = new ArrayList<Object>();
        for (Slot slot : pair.slots) {
            Map<String, Object> pic = new LinkedHashMap<String, Object>();
            pic.put("pid", slot.picture.pid);
            pic.put("path", slot.picture.path);
            pic.put("modifytime", slot.picture.modifytime);
            pic.put("rank", slot.rank);
            pic.put("nickname", slot.picture.owner.nickname);
            pic.put("avatar", slot.picture.owner.avatar == null ? "" : slot.picture.owner.avatar);
            pic.put("xnickname", slot.xnickname);
            pic.put("ynickname", slot.ynickname);
            pic.put("xavatar", slot.xavatar);
            pic.put("yavatar", slot.yavatar);
            pic.put("xtime", slot.xtime);
            pic.put("ytime", slot.ytime);
            pic.put("longitude", slot.longitude);
            pic.put("latitude", slot.latitude);
            pic.put("site", slot.site);
            pic.put("xsite", slot.xsite);
            pic.put("ysite", slot.ysite);
            pic.put("xlabel", slot.xlabel);
            pic.put("ylabel", slot.ylabel);
            pic.put("content", slot.content);
            pictureList.add(pic);
        }
        map.put("pictureList", pictureList);
        map.put("praise", pair.praise);
        map.put(praisedKey, viewer != null && pair.praisers.contains(viewer.id));
        map.put("share", pair.share);
        return map;
    }

    private static String text(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || "null".equals(value) ? "" : value;
    }

    /** A numeric field; absent, empty or "null" reads as 0. */
    private static double number(Map<String, String> p, String key) {
        String value = text(p, key).trim();
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static int colour(int seed) {
        return Color.HSBtoRGB((seed * 0.137f) % 1f, 0.45f, 0.85f);
    }

    /** A small JPEG of one colour. */
    private static byte[] jpeg(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

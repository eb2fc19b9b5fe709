/*
 * Answers HTTP/1.1 requests on the loopback address for a fixed set of host names and records what
 * arrives. It does less than the standard asks: every reply says Content-Type text/html whatever
 * its body, and only 200, 404 and 500 are ever sent. A request with no Host header is matched as
 * an empty host and gets 404, where HTTP/1.1 requires 400.
 */
package standin;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import info.lansato.chat.AppConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-ins for the three servers the app talks to, none of which can be had here, run in-process
 * on 127.0.0.1 (stubs/hosts points their names here, stubs/servers.jks is the HTTPS key), one
 * HTTP/1.1 server on port 443 (HTTPS) and port 80 that keeps a connection open unless the client
 * asks to close it:
 * <ul>
 * <li>a replacement of the app's own server https://webapp.example (sessions, login tokens, unique
 * ids, the ad configuration, the dialog settings, the page banners and the multipart form
 * posts);</li>
 * <li>plain stand-ins of two ad services: the banner ad server http://sdk.banner.example and the
 * measurement server https://get.mobu.jp.</li>
 * </ul>
 * The public lists record what the servers received.
 */
public final class StandInServers {
    static final String STUBS = "stubs/";
    private static StandInServers running;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> videoCompletions = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
    public final List<byte[]> pictures = Collections.synchronizedList(new ArrayList<byte[]>());
    public final Set<String> noticesOpened = Collections.synchronizedSet(new HashSet<String>());

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> uniqueIds = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Integer> adsServed = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServers() {
    }

    /** Starts the servers once; later calls return the running ones. */
    public static synchronized StandInServers start() throws Exception {
        if (running == null) {
            StandInServers servers = new StandInServers();
            servers.listen();
            running = servers;
        }
        return running;
    }

    /** A member's log-in on the page: the "sess" cookie value of a new session. */
    public String openSession(String member) {
        String session = randomHex(16);
        sessions.put(session, member);
        return session;
    }

    private void listen() throws Exception {
        AppConstants.init();
        // Android's default host name check; the JDK's default one refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(STUBS + "servers.jks")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        accept(ssl.getServerSocketFactory().createServerSocket(443, 16, loopback), "https");
        accept(new ServerSocket(80, 16, loopback), "http");
    }

    private void accept(final ServerSocket server, final String scheme) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    final Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket, scheme));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in " + scheme);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One connection: its requests in turn, until the client closes it or asks to. */
    private void serve(Socket socket, String scheme) {
        try (Socket s = socket) {
            // An idle kept-alive connection is closed after 30 s, as a web server's would be.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // A request line that does not split into exactly three parts ends the connection with
            // no 400 reply, which HTTP/1.1 would expect. The end of the stream reads as an empty
            // line and ends it the same way.
            for (String[] requestLine = readLine(in).split(" "); requestLine.length == 3; requestLine = readLine(in).split(" ")) {
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    // A header line with no colon makes indexOf give -1, so substring throws and
                    // the connection is dropped instead of answered with 400. A repeated header
                    // keeps only its last value.
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                // Bodies are read only by Content-Length. A chunked request body, which HTTP/1.1
                // allows, is not decoded, and its first chunk-size line is then read as a request
                // line, which ends the connection.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String host = headers.getOrDefault("host", "").replaceFirst(":.*", "");
                String target = requestLine[1];
                requests.add(requestLine[0] + " " + scheme + "://" + host + target);

                int code = 200;
                String reply;
                try {
                    reply = answer(host, target, body, headers);
                    if (reply == null) {
                        code = 404;
                    }
                } catch (Exception e) {
                    code = 500;
                    reply = String.valueOf(e);
                }
                byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
                // Only a header value equal to "close", ignoring case, closes the connection,
                // though HTTP/1.1 allows a token list there. An HTTP/1.0 client that did not ask
                // for keep-alive is still answered with keep-alive.
                boolean close = "close".equalsIgnoreCase(headers.get("connection"));
                // MultipartUploadTask keeps what follows the "Content-Type: text/html" line, so it
                // comes last.
                String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Server Error")
                        + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\nContent-Length: " + bytes.length
                        + "\r\nContent-Type: text/html\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.flush();
                if (close) {
                    return;
                }
            }
        } catch (Exception e) {
            // The client went away.
        }
    }

    /** The reply of the server that the host names; null for a 404. */
    private String answer(String host, String target, byte[] body, Map<String, String> headers) throws Exception {
        String path = target.replaceFirst("\\?.*", "");
        String rawQuery = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        switch (host) {
            case "webapp.example":
                return String.valueOf(headers.get("content-type")).startsWith("multipart/form-data")
                        ? formPost(path, body, headers)
                        : app(path, rawQuery, body, headers);
            case "sdk.banner.example":
                return adServer(path, query(rawQuery));
            case "get.mobu.jp":
                return measurement(path, query(rawQuery));
            default:
                return null;
        }
    }

    // ---- https://webapp.example ----

    private String app(String path, String rawQuery, byte[] body, Map<String, String> headers) throws Exception {
        switch (path) {
            case "/ad/sdk_conf.php":
                return encrypt(AppConstants.appSecret, AppConstants.appValue, readStub("sdk_conf.json"));
            case "/member/get_token.php": {
                String member = sessions.get(cookie(headers.get("cookie"), "sess"));
                return member == null ? "" : newToken(member);
            }
            case "/member/token_login.php": {
                JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String member = tokens.remove(login.optString("token"));
                return member == null ? "" : newToken(member);
            }
            case "/member/logon.php": {
                // The log-on address of strings.xml (logon_api_url).
                String uniqueId = query(new String(body, StandardCharsets.UTF_8)).get("unique_id");
                if (uniqueId == null || !uniqueIds.contains(uniqueId)) {
                    uniqueId = randomHex(20);
                    uniqueIds.add(uniqueId);
                }
                return uniqueId;
            }
            case "/dialog.xml":
                return readStub("dialog.xml");
            case "/ad/banner.php": {
                Map<String, String> params = query(rawQuery);
                String page = params.get("url");
                return page != null && page.startsWith("https://webapp.example/")
                        ? "<div class=\"bnr\">\n<a href=\"https://webapp.example/premium.php?ad=" + params.get("ad")
                                + "\">Lansato Chat Premium</a>\n</div>"
                        : "";
            }
            default:
                return null;
        }
    }

    private String newToken(String member) throws Exception {
        String token = randomHex(16);
        tokens.put(token, member);
        return encrypt(AppConstants.cipherKey, AppConstants.cipherIv, new JSONObject().put("token", token).toString());
    }

    /** hex of AES/CBC/PKCS5Padding over the base64 of the text, as the app decrypts it. */
    static String encrypt(byte[] key, byte[] iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] base64 = Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(cipher.doFinal(base64));
    }

    // ---- webapp.example's form posts, sdk.banner.example, get.mobu.jp ----

    private String formPost(String path, byte[] body, Map<String, String> headers) {
        Map<String, String> fields = new HashMap<>();
        String contentType = headers.get("content-type");
        byte[] file = null;
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // As on the app's PHP server, a body cut off before its closing delimiter gives no fields.
        if (boundary.find() && text.contains("--" + boundary.group(1) + "--")) {
            for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
                int headEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (headEnd < 0 || !name.find()) {
                    continue;
                }
                String content = part.substring(headEnd + 4).replaceFirst("\r\n$", "");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                if (fileName.find()) {
                    if (!fileName.group(1).equals("null") && bytes.length > 0) {
                        file = bytes;
                    }
                } else {
                    fields.put(name.group(1), new String(bytes, Charset.forName("Shift_JIS")));
                }
            }
        }
        fields.put("action", path);
        fields.put("cookie", headers.get("cookie"));
        posts.add(fields);
        switch (path) {
            case "/save_pic.php":
                if (file == null) {
                    return "";
                }
                pictures.add(file);
                return pictures.size() + "\t" + pictures.size() + ".jpg";
            case "/ad/video_completion.php":
                videoCompletions.add(fields.get("ad"));
                return "OK";
            default:
                return "OK";
        }
    }

    /** The banner ad server; null for a non-200 reply. */
    private String adServer(String path, Map<String, String> params) throws Exception {
        String frameId = params.get("frame_id");
        JSONObject frame = new JSONObject(readStub("ad_frames.json")).optJSONObject(String.valueOf(frameId));
        switch (path) {
            case "/config": {
                if (frame == null) {
                    return null;
                }
                JSONObject config = new JSONObject(frame.toString());
                config.remove("ads");
                config.put("noAdUrl", "http://sdk.banner.example/noad?frame_id=" + frameId);
                return config.toString();
            }
            case "/ad": {
                JSONArray ads = frame == null ? new JSONArray() : frame.getJSONArray("ads");
                if (ads.length() == 0) {
                    return null;
                }
                int served = adsServed.merge(frameId, 1, Integer::sum) - 1;
                int index = served % ads.length();
                JSONObject ad = new JSONObject(ads.getJSONObject(index).toString());
                ad.put("impUrl", "http://sdk.banner.example/imp?frame_id=" + frameId + "&ad=" + index);
                return new JSONObject().put("ad", ad).toString();
            }
            case "/imp":
            case "/noad":
                impressions.add(path + "?frame_id=" + frameId + (params.containsKey("ad") ? "&ad=" + params.get("ad") : ""));
                return "";
            default:
                return null;
        }
    }

    /** The measurement server: a notice address for a publisher code, "END" once it was opened. */
    private String measurement(String path, Map<String, String> params) throws Exception {
        JSONObject conf = new JSONObject(readStub("sdk_conf.json"));
        String code = params.getOrDefault("pc", "");
        String key = code.equals(conf.optString("belvevo_program_id")) ? conf.optString("belvevo_security_key") : null;
        if (path.equals("/zm/n/")) {
            if (key != null && sha256Hex(code + params.get("t") + key).equals(params.get("hs"))) {
                noticesOpened.add(code);
            }
            return "OK";
        }
        JSONObject reply = new JSONObject();
        if (key == null || !sha256Hex(code + key).equals(params.get("hs"))) {
            reply.put("status", "NG");
        } else if (noticesOpened.contains(code)) {
            reply.put("status", "END");
        } else {
            reply.put("status", "OK").put("noticeUrl",
                    "https://get.mobu.jp/zm/n/?pc=%%pc%%&hs=%%hs%%&t=%%t%%&sv=%%sv%%&ov=%%ov%%&av=%%av%%");
        }
        return reply.toString();
    }

    // ---- helpers ----

    private static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static String readStub(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(STUBS + name)), StandardCharsets.UTF_8);
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    static Map<String, String> query(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }
}

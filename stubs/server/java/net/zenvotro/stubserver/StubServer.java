package net.zenvotro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the CRM server that the app's network layer (net.zenvotro.winbase.navi
 * RequestManager / NaviClient) talks to, and for the Wi-Fi box (winbase/box, box2). The real
 * servers can't be had; this one listens on 127.0.0.1 at STUB_SERVER_PORT of config.properties.
 *
 * Request frame (POST body): 2-byte type, 4-byte key length, key (UTF-8: app key or login token),
 * 4-byte content length, content, 4-byte file length, file. Answer frame (what ResponseParser
 * reads): 2-byte type, 4-byte error, 4-byte content length, content, 4-byte file length, file.
 * Contents and files are AES/ECB/PKCS5 with the MD5 of APP_KEY as key. Paths: /navi (type -1,
 * the server configuration), /crm (every protocol type), /box/... (the box's cgi, base64 of the
 * content XOR-ed with the box key). Each answer comes from CrmData, which the requests change.
 *
 * Start: java -cp <classes>:<org.json> net.zenvotro.stubserver.StubServer [config.properties]
 */
public class StubServer {

    private static final String BOX_KEY = "www.vendor.example";
    /** The web pages that /page/ serves, from the project folder the stand-in runs in. */
    private static final File PAGES = new File("stubs/server/page");
    /** The pictures kept beside the stand-in (placeholder art) that /image/ serves by name. */
    private static final File IMAGES = new File("stubs/server/image");

    private final Properties config;
    private final CrmData data;
    private final CrmHandlers handlers;
    private HttpServer server;
    /** The resource zip that /box/download/ serves, built at start. */
    private byte[] resourcePackage;

    public StubServer(Properties config) {
        this.config = config;
        this.data = new CrmData();
        this.handlers = new CrmHandlers(data, this);
    }

    /**
     * Settings from /assets/config.properties on the class path, else src/main/assets.
     */
    public static Properties loadConfig(String path) throws IOException {
        Properties properties = new Properties();
        InputStream in = null;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = StubServer.class.getResourceAsStream("/assets/config.properties");
            if (in == null) {
                in = new FileInputStream(new File("src/main/assets/config.properties"));
            }
        }
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(loadConfig(null));
        stub.startServer();
        return stub;
    }

    public void startServer() throws IOException {
        try {
            resourcePackage = handlers.resourcePackage();
        } catch (Exception e) {
            throw new IOException(e);
        }
        int port = getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/navi", new FrameHandler());
        server.createContext("/crm", new FrameHandler());
        server.createContext("/box", new BoxHandler());
        server.createContext("/qr", new QrImageHandler());
        server.createContext("/article", new ArticlePageHandler());
        server.createContext("/page", new PageHandler());
        server.createContext("/advert", new AdvertImageHandler());
        server.createContext("/shop", new ShopPageHandler());
        server.createContext("/image", new PlainImageHandler());
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("CRM stand-in listening on 127.0.0.1:" + port);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public CrmData getData() {
        return data;
    }

    public int getPort() {
        return Integer.parseInt(config.getProperty("STUB_SERVER_PORT", "18093").trim());
    }

    /**
     * Base address of this server, as the navigation answer names it.
     */
    String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    String getAppKey() {
        return config.getProperty("APP_KEY", "").trim();
    }

    static void log(String text) {
        System.out.println("[stubserver] " + text);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(loadConfig(args.length > 0 ? args[0] : null));
        stub.startServer();
        Thread.currentThread().join();
    }

    // ---- frames and cipher ----

    static byte[] md5(String key) {
        try {
            return MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] aes(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** One parsed request. */
    static class Request {
        int type;
        String key;
        String content;
        byte[] file;
        JSONObject json;

        String param(String name) {
            return json.optString(name, null);
        }
    }

    Request parseRequest(byte[] body) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(body);
        Request request = new Request();
        request.type = buffer.getShort();
        byte[] key = new byte[buffer.getInt()];
        buffer.get(key);
        request.key = new String(key, "UTF-8");
        byte[] cipherKey = md5(getAppKey());
        byte[] content = new byte[buffer.getInt()];
        buffer.get(content);
        request.content = content.length == 0 ? null
                : new String(aes(Cipher.DECRYPT_MODE, content, cipherKey), "UTF-8");
        byte[] file = new byte[buffer.getInt()];
        buffer.get(file);
        request.file = file.length == 0 ? null : aes(Cipher.DECRYPT_MODE, file, cipherKey);
        request.json = toJson(request.content);
        return request;
    }

    /**
     * A JSON body as it is; a query-string body (the navigation's parameters) as its pairs.
     */
    static JSONObject toJson(String content) throws Exception {
        if (content == null || content.trim().length() == 0) {
            return new JSONObject();
        }
        String text = content.trim();
        if (text.startsWith("{")) {
            return new JSONObject(text);
        }
        JSONObject pairs = new JSONObject();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return pairs;
    }

    byte[] buildAnswer(int type, int error, String content) throws Exception {
        byte[] cipherKey = md5(getAppKey());
        byte[] body = content == null ? new byte[0]
                : aes(Cipher.ENCRYPT_MODE, content.getBytes("UTF-8"), cipherKey);
        ByteBuffer buffer = ByteBuffer.allocate(2 + 4 + 4 + body.length + 4);
        buffer.putShort((short) type);
        buffer.putInt(error);
        buffer.putInt(body.length);
        buffer.put(body);
        buffer.putInt(0);
        return buffer.array();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int read; (read = in.read(chunk)) > 0;) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    private static void replyFile(HttpExchange exchange, File file, String type) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            reply(exchange, 200, readAll(in), type);
        } finally {
            in.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        reply(exchange, status, body, "application/octet-stream");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** /navi and /crm: one framed request, one framed answer. */
    private class FrameHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                byte[] body = readAll(exchange.getRequestBody());
                Request request = parseRequest(body);
                CrmHandlers.Answer answer;
                // one request at a time reads and changes the records, as a server's store does (the
                // pool's threads answer at once: a record read while another request changed it threw)
                synchronized (data) {
                    answer = handlers.handle(request);
                }
                log("type " + request.type + " -> error " + answer.error);
                reply(exchange, 200, buildAnswer(request.type, answer.error, answer.content));
            } catch (Exception e) {
                log("bad request: " + e);
                reply(exchange, 400, new byte[0]);
            }
        }
    }

    // ---- the Wi-Fi box ----

    static byte[] xor(byte[] data) throws IOException {
        byte[] key = BOX_KEY.getBytes("UTF-8");
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * /box/cgi-bin/app.cgi?type=..&info=base64(xor(json)) or a POSTed binary pack (2-byte type,
     * 4-byte length, xor(json), optional 4-byte length + xor(bytes)); answers base64(xor(json)).
     * /box/tolog.jsp and /box/cgi-bin/... other scripts answer a plain ok; /box/download/ a file.
     */
    private class BoxHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/box/download/")) {
                    // a content file serves its "body"; the rest the resource package
                    JSONObject item = data.find("downloads", "url", path.substring("/box".length()));
                    reply(exchange, 200, item != null && item.has("body") ? item.optString("body").getBytes("UTF-8") : resourcePackage);
                    return;
                }
                if (!path.endsWith("app.cgi")) {
                    reply(exchange, 200, "{\"error\":0}".getBytes("UTF-8"));
                    return;
                }
                int type;
                String info;
                if ("POST".equals(exchange.getRequestMethod())) {
                    ByteBuffer buffer = ByteBuffer.wrap(readAll(exchange.getRequestBody()));
                    type = buffer.getShort();
                    byte[] content = new byte[buffer.getInt()];
                    buffer.get(content);
                    info = new String(xor(content), "UTF-8");
                } else {
                    JSONObject query = toJson(exchange.getRequestURI().getRawQuery());
                    type = query.optInt("type");
                    info = new String(xor(Base64.getDecoder().decode(
                            query.optString("info").replace(' ', '+'))), "UTF-8");
                }
                String answer;
                // one request at a time on the records, as /crm's
                synchronized (data) {
                    answer = handlers.handleBox(type, toJson(info)).toString();
                }
                reply(exchange, 200, Base64.getEncoder().encode(xor(answer.getBytes("UTF-8"))));
            } catch (Exception e) {
                log("bad box request: " + e);
                reply(exchange, 400, new byte[0]);
            }
        }
    }

    /** /article/<id>: an article's page (its share link) or a news page, with its title and text. */
    private class ArticlePageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String id = exchange.getRequestURI().getPath().substring("/article/".length());
            JSONObject article = data.find("articles", "articleid", id);
            if (article == null) {
                article = data.find("news", "aticleId", id);
            }
            if (article == null) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, ("<html><body><h1>" + article.optString("title") + "</h1><p>"
                    + article.optString("content") + "</p></body></html>").getBytes("UTF-8"), "text/html; charset=UTF-8");
        }
    }

    /** /page/<file>: a web page of the stand-in's data (the files in stubs/server/page), e.g. a push's page. */
    private class PageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            File page = new File(PAGES, new File(exchange.getRequestURI().getPath()).getName());
            if (!page.isFile()) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            replyFile(exchange, page, "text/html; charset=UTF-8");
        }
    }

    /** /shop/<tree code>: the shop page a product node's buy address (tmallurl) opens: its name, price and text. */
    private class ShopPageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JSONObject product = data.find("tree", "treecode", exchange.getRequestURI().getPath().substring("/shop/".length()));
            if (product == null) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, ("<html><body><h1>" + product.optString("name") + "</h1><p>" + product.optString("price")
                    + "</p><p>" + product.optString("desc") + "</p></body></html>").getBytes("UTF-8"));
        }
    }

    /** /qr/<customer id>.png: the member's recommendation QR code (crm://member/<id>) as a PNG. */
    private class QrImageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String id = exchange.getRequestURI().getPath().substring("/qr/".length()).replace(".png", "");
            if (data.findUser(id) == null) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            try {
                com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(
                        "crm://member/" + id, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(),
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < matrix.getWidth(); x++) {
                    for (int y = 0; y < matrix.getHeight(); y++) {
                        image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", png);
                reply(exchange, 200, png.toByteArray());
            } catch (com.google.zxing.WriterException e) {
                reply(exchange, 500, new byte[0]);
            }
        }
    }

    /**
     * /image/<rrggbb>.png: a tree entry's picture (its "image"), a plain PNG in the colour its name gives;
     * /image/<file name>: a picture of stubs/server/image (a News digest button's, normal and pressed).
     */
    private class PlainImageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            File file = new File(IMAGES, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                replyFile(exchange, file, "image/png");
                return;
            }
            String name = exchange.getRequestURI().getPath().substring("/image/".length()).replace(".png", "");
            int colour;
            try {
                colour = Integer.parseInt(name, 16);
            } catch (NumberFormatException e) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 160,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(colour));
            g.fillRect(0, 0, 240, 160);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            reply(exchange, 200, png.toByteArray());
        }
    }

    /** /advert/<file name>: a start screen advert's image, a plain PNG in the advert's colour. */
    private class AdvertImageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String name = exchange.getRequestURI().getPath().substring("/advert/".length());
            JSONObject ad = data.find("adverts", "advertImgFileName", name);
            if (ad == null) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(360, 640,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(Integer.parseInt(ad.optString("color", "FFFFFF"), 16)));
            g.fillRect(0, 0, 360, 640);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            reply(exchange, 200, png.toByteArray());
        }
    }
}

/*
 * handle picks the route by path; every accepted socket gets its own thread, and the confirmed map
 * carries the hidden field from a confirmation page to the next post across those connections.
 */
package bbs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * スタンドイン: 2ch/まちBBS/したらば(livedoor)のBBSサーバと任意のWebサーバの代わり。
 * HTTPプロキシとして動き(http.proxyHost/http.proxyPortで指定)、フォルダ root/ホスト名/パス のファイルを返します。
 * subject.txt、まちBBSのofflaw.cgi、したらばのrawmode.cgiは保存されたdat(ms932の2ch形式)から作り、
 * test/bbs.cgiへのPOSTはそのdatにレスを追加します。
 * 起動: java -cp target/classes bbs.BbsServer フォルダ ポート
 * ヘッダ名を書いたとおりに送る(Set-Cookie)ため、HTTPは接続ごとに1要求だけの小さな実装です。
 */
public class BbsServer {
    private final File root;
    private final ServerSocket server;
    // 書き込み確認で渡したhidden項目(名前=値)。次の書き込みで必要
    private final Map<String, String> confirmed = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public BbsServer(File root, int port) throws IOException {
        this.root = root;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** 1つの要求と応答 */
    private static class HttpExchange {
        String method;
        URI uri;
        Map<String, String> requestHeaders = new HashMap<String, String>();
        Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
        byte[] body;
        InetAddress remote;
        OutputStream out;

        String header(String name) {
            return requestHeaders.get(name.toLowerCase());
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null) {
                return;
            }
            HttpExchange ex = new HttpExchange();
            String[] request = line.split(" ");
            ex.method = request[0];
            ex.uri = new URI(request[1]);
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                ex.requestHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String length = ex.header("Content-Length");
            // Reads a body only by Content-Length; a chunked request body, which HTTP servers
            // accept, is not read here.
            ex.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            ex.remote = socket.getInetAddress();
            ex.out = socket.getOutputStream();
            handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        BbsServer s = new BbsServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("BBS stand-in on 127.0.0.1:" + s.getPort() + " serving " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.uri.getHost() != null ? ex.uri.getHost() : ex.header("Host");
            String path = ex.uri.getPath();
            if ("POST".equals(ex.method) && path.endsWith("/test/bbs.cgi")) {
                post(ex);
            } else if (path.contains("/bbs/offlaw.cgi/")) {
                send(ex, 200, "text/plain", lines(host, path.substring(path.indexOf("offlaw.cgi/") + 11), false)
                        .getBytes("ms932"));
            } else if (path.contains("/bbs/rawmode.cgi/")) {
                send(ex, 200, "text/plain", lines(host, path.substring(path.indexOf("rawmode.cgi/") + 12), true)
                        .getBytes("euc_jp"));
            } else {
                file(ex, host, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes());
        }
    }

    private void file(HttpExchange ex, String host, String path) throws IOException {
        File f = new File(new File(root, host), path.endsWith("/") ? path + "index.html" : path);
        if (path.endsWith("/subject.txt") && !f.exists()) {
            String bbs = path.substring(0, path.length() - "subject.txt".length());
            // サーバと同じく、まちBBSとしたらば以外は2chの形式
            boolean livedoor = host.indexOf(".livedoor.jp") >= 0;
            send(ex, 200, "text/plain", subject(new File(new File(root, host), bbs + "dat"),
                    livedoor || host.indexOf(".machi.to") >= 0 ? "," : "<>").getBytes(livedoor ? "euc_jp" : "ms932"));
            return;
        }
        if (!f.isFile()) {
            if (path.endsWith(".dat")) {
                // dat落ち: 板のトップへ転送
                ex.responseHeaders.put("Location", "http://" + host + path.substring(0, path.indexOf("/dat/") + 1));
                send(ex, 302, "text/html", new byte[0]);
            } else {
                send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes());
            }
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        long modified = f.lastModified() / 1000 * 1000;
        ex.responseHeaders.put("Last-Modified", httpDate(modified));
        String ims = ex.header("If-Modified-Since");
        if (ims != null && modified <= parseHttpDate(ims)) {
            send(ex, 304, null, new byte[0]);
            return;
        }
        String range = ex.header("Range");
        int status = 200;
        // Only the open form bytes=N- is honoured; any other Range, such as bytes=0-99, is ignored
        // and the whole file comes back with 200, unlike servers that serve such ranges.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length && from > 0) {
                send(ex, 416, null, new byte[0]);
                return;
            }
            ex.responseHeaders.put("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            body = Arrays.copyOfRange(body, from, body.length);
            status = 206;
        }
        send(ex, status, contentType(f.getName()), body);
    }

    private static String contentType(String name) {
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        switch (ext) {
        case "dat": case "txt": return "text/plain";
        case "jpg": case "jpeg": return "image/jpeg";
        case "gif": return "image/gif";
        case "png": return "image/png";
        case "pdf": return "application/pdf";
        case "3gp": return "video/3gpp";
        case "mp4": return "video/mp4";
        case "flv": return "video/x-flv";
        case "bin": return "application/octet-stream";
        default: return "text/html";
        }
    }

    /** subject.txt: datフォルダの各datから「キー.dat<>タイトル (レス数)」を更新の新しい順に作ります。 */
    private String subject(File datDir, String sep) throws IOException {
        File[] dats = datDir.listFiles((d, n) -> n.endsWith(".dat"));
        StringBuilder sb = new StringBuilder();
        if (dats == null) {
            return "";
        }
        Arrays.sort(dats, Comparator.comparingLong(File::lastModified).reversed());
        for (File dat : dats) {
            List<String[]> posts = readDat(dat);
            String[] first = posts.isEmpty() ? new String[0] : posts.get(0);
            String title = first.length > 4 ? first[4] : "";
            String key = dat.getName().substring(0, dat.getName().length() - 4);
            sb.append(key).append(sep.equals("<>") ? ".dat" : ".cgi").append(sep).append(title)
                    .append(sep.equals("<>") ? " (" : "(").append(posts.size()).append(")\n");
        }
        return sb.toString();
    }

    private static List<String[]> readDat(File dat) throws IOException {
        List<String[]> posts = new ArrayList<String[]>();
        for (String line : new String(Files.readAllBytes(dat.toPath()), "ms932").split("\n")) {
            if (line.length() > 0) {
                posts.add(line.split("<>", -1));
            }
        }
        return posts;
    }

    /**
     * まちBBS(bbs/key/範囲)、したらば(bbs/カテゴリ/key/範囲)の行を返します。範囲は「from-to」または「lN」(1と最後のN件)。
     */
    private String lines(String host, String spec, boolean livedoor) throws IOException {
        String[] t = spec.split("/");
        int n = t.length;
        String dir = livedoor ? t[0] + "/" + t[1] : t[0];
        List<String[]> posts = readDat(new File(new File(root, host), dir + "/dat/" + t[n - 2] + ".dat"));
        int from;
        int to;
        boolean withFirst = false;
        if (t[n - 1].startsWith("l")) {
            to = posts.size();
            from = Math.max(1, to - Integer.parseInt(t[n - 1].substring(1)) + 1);
            withFirst = true;
        } else {
            String[] r = t[n - 1].split("-");
            from = Integer.parseInt(r[0]);
            to = Math.min(posts.size(), Integer.parseInt(r[1]));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= to; i++) {
            if (i < from && !(withFirst && i == 1)) {
                continue;
            }
            String[] p = posts.get(i - 1);
            String title = p.length > 4 ? p[4] : "";
            if (livedoor) {
                // 番号<>名前<>メール<>日付<>本文<>タイトル<>ID
                String date = p[2];
                String id = "";
                int idx = date.indexOf(" ID:");
                if (idx >= 0) {
                    id = date.substring(idx + 4);
                    date = date.substring(0, idx);
                }
                sb.append(i).append("<>").append(p[0]).append("<>").append(p[1]).append("<>").append(date)
                        .append("<>").append(p[3]).append("<>").append(title).append("<>").append(id).append("\n");
            } else {
                sb.append(i).append("<>").append(p[0]).append("<>").append(p[1]).append("<>").append(p[2])
                        .append("<>").append(p[3]).append("<>").append(title).append("\n");
            }
        }
        return sb.toString();
    }

    /** test/bbs.cgi: 初回は確認ページ(hidden項目とCookie)、確認済みならdatに追加して「書きこみました」。 */
    private void post(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String kv : new String(ex.body, "ISO-8859-1").split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                form.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "ms932"));
            }
        }
        String bbs = form.get("bbs");
        String key = form.get("key");
        File dat = findDat(bbs, key);
        if (dat == null) {
            send(ex, 200, "text/html", html("ＥＲＲＯＲ！", "ＥＲＲＯＲ：該当するスレッドがありません。"));
            return;
        }
        String cookie = ex.header("Cookie");
        String hidden = cookie == null ? null : confirmed.get(cookie.replaceAll(".*PON=([0-9a-f]+).*", "$1"));
        int eq = hidden == null ? -1 : hidden.indexOf('=');
        if (hidden == null || !hidden.substring(eq + 1).equals(form.get(hidden.substring(0, eq)))) {
            String pon = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            String name = "h" + Integer.toHexString(random.nextInt(0xfffff));
            String value = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            confirmed.put(pon, name + "=" + value);
            ex.responseHeaders.put("Set-Cookie", "PON=" + pon + "; path=/");
            String page = "<html><head><title>■ 書き込み確認 ■</title></head><body>書き込み確認。もう一度書き込んでください。<form method=\"POST\" action=\"../test/bbs.cgi\">"
                    + "<input type=hidden name=\"subject\" value=\"\"><input type=hidden name=\"FROM\" value=\"\">"
                    + "<input type=hidden name=\"mail\" value=\"\"><input type=hidden name=\"MESSAGE\" value=\"\">"
                    + "<input type=hidden name=\"bbs\" value=\"" + bbs + "\"><input type=hidden name=\"time\" value=\"1\">"
                    + "<input type=hidden name=\"key\" value=\"" + key + "\"><input type=hidden name=\"" + name + "\" value=\""
                    + value + "\"><input type=submit value=\"上記全てを承諾して書き込む\"></form></body></html>";
            send(ex, 200, "text/html", page.getBytes("ms932"));
            return;
        }
        String message = escape(form.get("MESSAGE")).replace("\r", "").replace("\n", " <br> ");
        String date = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date());
        String id = Integer.toHexString(Math.abs(ex.remote.hashCode() + date.substring(0, 8).hashCode()));
        String line = escape(form.get("FROM")) + "<>" + escape(form.get("mail")) + "<>" + date + " ID:" + id + "<> " + message + " <>\n";
        Files.write(dat.toPath(), line.getBytes("ms932"), java.nio.file.StandardOpenOption.APPEND);
        send(ex, 200, "text/html", html("書きこみました。", "書きこみが終わりました。"));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] html(String title, String body) throws IOException {
        return ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes("ms932");
    }

    private File findDat(String bbs, String key) {
        File[] hosts = root.listFiles();
        for (int i = 0; hosts != null && i < hosts.length; i++) {
            File f = new File(hosts[i], bbs + "/dat/" + key + ".dat");
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private static String httpDate(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    private static long parseHttpDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.responseHeaders.put("Content-Type", type);
        }
        ex.responseHeaders.put("Content-Length", Integer.toString(body.length));
        ex.responseHeaders.put("Connection", "close");
        // Every status of 300 or more gets the reason phrase Status, and every status below 300
        // gets OK, instead of standard phrases such as Not Found.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Status") + "\r\n");
        for (Map.Entry<String, String> h : ex.responseHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        ex.out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
        if (!"HEAD".equals(ex.method) && status != 304 && status != 416) {
            ex.out.write(body);
        }
        ex.out.flush();
    }
}

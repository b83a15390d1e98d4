/*
 * Starts, once per JVM, a local BbsServer and the web app in embedded Jetty, and points the JVM's
 * HTTP proxy at the BBS server. Request URLs that name board hosts are therefore answered from
 * files under bbsRoot. Tests write those files with put, build dat text with post and dat, send
 * requests with request, and unpack the web app's dat archives. start must run first, because put,
 * bbsHost and request read the bbsRoot, bbs and base fields it sets.
 */
package ralvato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarInputStream;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import bbs.BbsServer;

/** テスト用: BBSスタンドインとWebアプリ(組み込みJetty)を一度だけ起動し、要求を送ります。 */
public final class Harness {
    /**
     * The same id is written to the owners parameter, so a client launched with it counts as an
     * owner.
     */
    public static final String OWNER = "owner0001";
    public static File bbsRoot;
    public static File work;
    /**
     * Stays null until start finishes, and start uses it as its run-once flag.
     */
    public static String base;
    private static BbsServer bbs;

    private Harness() {
    }

    /**
     * The method is synchronized and checks base, so repeated calls from many tests return early.
     */
    public static synchronized void start() throws Exception {
        if (base != null) {
            return;
        }
        work = Files.createTempDirectory("w2ch").toFile();
        bbsRoot = new File(work, "bbs");
        bbs = new BbsServer(bbsRoot, 0);
        // Sets the standard proxy properties, so HttpURLConnection requests to the board hosts go
        // to the BBS server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(bbs.getPort()));
        // Webアプリをコピーし、設定をoverride記述子で差し替える
        File webapp = new File(work, "webapp");
        // The copy gives files the web app creates, such as generated jam files and media folders,
        // a place under work that the tests can read.
        copy(new File("src/main/webapp"), webapp);
        File override = new File(work, "override-web.xml");
        // Several values here are what the tests expect: largeObjectSize 1024 sets the size of the
        // g response, mediaConvertInterval 2000 is why the media test sleeps 2100 ms, and
        // maxMediaSize 2000000 is 1953 KB at 1024 bytes per KB.
        Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
                + param("datCache", new File(work, "dat").getPath())
                + param("subjectCache", new File(work, "thread").getPath())
                + param("mediaCache", new File(webapp, "WEB-INF/media").getPath())
                + param("delayList", "\"delayed\\.2ch\\.net\",\"600\",\"600\"\n"
                        + "\"proxied\\.2ch\\.net\",\"0\",\"0\",\"http://proxy.example/$server/$bbs/$key.dat\","
                        + "\"http://proxy.example/$server/$bbs/subject.txt\"\n\".\",\"0\",\"0\"")
                + param("owners", OWNER)
                + param("serverName", "TestServer")
                + param("jamList", "\"204800\",\"b\",\"P90[0-9]i\"")
                + param("serverList", "\"サーバ1\",\"http://one.example/\"\n\"自分\",\"" + "http://127.0.0.1/\"")
                + param("rejectUrls", "\"rejected\\.example\"")
                + param("largeObjectSize", "1024")
                + param("mediaConvertInterval", "2000")
                + param("maxMediaSize", "2000000")
                + "</web-app>").getBytes("utf-8"));
        // Port 0 makes Jetty pick a free port, which is read back into base below.
        Server jetty = new Server(0);
        WebAppContext app = new WebAppContext(webapp.getPath(), "/");
        // Parent-first loading lets the web app use the classes on the test classpath.
        app.setParentLoaderPriority(true);
        app.setOverrideDescriptor(override.getPath());
        // JSPを使えるようにする
        app.setAttribute("org.eclipse.jetty.containerInitializers",
                Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        // Runs the container initializers so JSP pages compile.
        app.addBean(new ServletContainerInitializersStarter(app), true);
        jetty.setHandler(app);
        jetty.start();
        base = "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
    }

    private static String param(String name, String value) {
        // Escapes & so the value stays valid inside the XML descriptor.
        return "<context-param><param-name>" + name + "</param-name><param-value>" + value.replace("&", "&amp;")
                + "</param-value></context-param>";
    }

    /**
     * Copies the folder tree recursively; the target is a fresh temporary folder, so no file
     * exists yet.
     */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
    }

    /** 書き込み(BaseBean.postはプロキシを使わない)の宛先 */
    public static String bbsHost() {
        return "127.0.0.1:" + bbs.getPort();
    }

    /** スタンドインのフォルダにファイルを置きます(ms932)。 */
    public static File put(String hostPath, String content) throws Exception {
        return put(hostPath, content.getBytes("ms932"));
    }

    public static File put(String hostPath, byte[] content) throws Exception {
        File f = new File(bbsRoot, hostPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /** ffmpegで試験用の動画(MPEG-1)を作ってスタンドインに置きます。 */
    public static File video(String hostPath, int seconds) throws Exception {
        File v = new File(bbsRoot, hostPath);
        v.getParentFile().mkdirs();
        // Creates a test pattern with a sine tone of the given length as MPEG-1 video at 320x240
        // and 25 fps with MP2 audio; inheritIO shows ffmpeg's errors in the test output.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "mpeg1video", "-b:v", "600k", "-c:a", "mp2", "-f", "mpeg", v.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new AssertionError("ffmpeg");
        }
        return v;
    }

    /** 2ch形式のdatの1行 */
    public static String post(int n, String title) {
        // One post in dat form; the ID rotates with n modulo 3, e.g. post(4, null) gives
        // 名無し4<>sage<>24/01/02 03:04:05 ID:id1<> 本文4 <>.
        return "名無し" + n + "<>sage<>24/01/02 03:04:05 ID:id" + (n % 3) + "<> 本文" + n + " <>" + (title == null ? "" : title) + "\n";
    }

    /**
     * Both ends are inclusive, and only post 1 carries the title.
     */
    public static String dat(int from, int to, String title) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(post(i, i == 1 ? title : null));
        }
        return sb.toString();
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "ms932");
    }

    public static Response get(String path) throws Exception {
        return request(path, null, null);
    }

    public static Response request(String path, byte[] body, String[] headers) throws Exception {
        // A path without http is taken as relative to the web app's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        // Redirects are not followed, so a test can see a 302 itself.
        c.setInstanceFollowRedirects(false);
        // Every request identifies as a phone by default; a User-Agent in headers is set
        // afterwards and replaces it.
        c.setRequestProperty("User-Agent", "DoCoMo/2.0 P903i(c100;TB;W24H12)");
        for (int i = 0; headers != null && i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        Response r = new Response();
        r.code = c.getResponseCode();
        r.conn = c;
        // Bodies of codes 400 and above come from the error stream, which may be null; then the
        // body is empty.
        InputStream is = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is != null) {
            is.transferTo(bos);
            is.close();
        }
        r.body = bos.toByteArray();
        return r;
    }

    public static class Response {
        public int code;
        public byte[] body;
        HttpURLConnection conn;

        public String header(String name) {
            return conn.getHeaderField(name);
        }

        /** 同じセッションで続けて要求するためのCookie */
        public String[] session() {
            // Builds the session cookie from the jsessionid header of this response.
            return new String[] {"Cookie", "JSESSIONID=" + header("jsessionid")};
        }

        public String text() throws Exception {
            return new String(body, "ms932");
        }
    }

    /** 一つのjar(エントリ1つ)を展開します。 */
    public static String unjar(byte[] b, int off, int len, String entry) throws Exception {
        JarInputStream jis = new JarInputStream(new ByteArrayInputStream(b, off, len));
        // The jar's first entry must carry the expected name.
        if (!entry.equals(jis.getNextJarEntry().getName())) {
            throw new AssertionError("entry");
        }
        return new String(jis.readAllBytes(), "ms932");
    }

    /** datアーカイブ(6桁×10のサイズとjarブロック)をレスのリストに展開します。 */
    public static List<String> unpackDat(byte[] b) throws Exception {
        List<String> posts = new ArrayList<String>();
        int off = 60;
        for (int i = 0; i < 10; i++) {
            int size = Integer.parseInt(new String(b, i * 6, 6, "ms932"));
            if (size > 0) {
                for (String p : unjar(b, off, size, "datfile").split("\u001e")) {
                    posts.add(p);
                }
            }
            off += size;
        }
        return posts;
    }
}

package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatServletTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static Harness.Response dat(String url, String rest) throws Exception {
        return Harness.get("dat?url=" + Harness.enc(url) + "&start=1&finish=1001&last=1001" + rest);
    }

    @Test
    public void twoChThreadIsArchivedAndRefreshedByRange() throws Exception {
        File f = Harness.put("news.2ch.net/news/dat/1700000000.dat", Harness.dat(1, 5, "テスト"));
        String url = "http://news.2ch.net/news/dat/1700000000.dat";
        Harness.Response r = dat(url, "&maxresno=0");
        assertEquals(200, r.code);
        assertEquals("5", r.header("max-resno"));
        assertEquals("5", r.header("readed-max-resno"));
        assertTrue(r.header("thread-speed").length() > 0);
        List<String> posts = Harness.unpackDat(r.body);
        assertEquals(5, posts.size());
        assertTrue(posts.get(0).contains("本文1"));
        assertTrue(posts.get(0).contains("\u0001"));

        // 同じ長さで1を書き換え、3件追加: 差分(Range)取得ならキャッシュの1は元のまま
        Harness.put("news.2ch.net/news/dat/1700000000.dat", Harness.dat(1, 8, "テスト").replace("本文1 ", "本文X "));
        f.setLastModified(System.currentTimeMillis() + 5000);
        r = dat(url, "&maxresno=5");
        assertEquals("8", r.header("max-resno"));
        posts = Harness.unpackDat(r.body);
        assertEquals(8, posts.size());
        assertTrue(posts.get(0).contains("本文1"));
        assertTrue(posts.get(7).contains("本文8"));

        assertEquals(304, dat(url, "&maxresno=8").code);

        // 空白で区切った配色も配色のリンクになる
        Harness.put("news.2ch.net/news/dat/1700000050.dat", Harness.post(1, "配色").replace("本文1",
                "color 255,255,255 0,0,0 0,0,255 128,0,128 128,128,128 255,0,0 192,192,192 255,255,200 です"));
        posts = Harness.unpackDat(dat("http://news.2ch.net/news/dat/1700000050.dat", "&maxresno=0").body);
        assertTrue(posts.get(0), posts.get(0).contains("color,255,255,255,0,0,0,0,0,255,128,0,128,"));
    }

    @Test
    public void serverThatIgnoresTheRangeSendsTheWholeDat() throws Exception {
        byte[][] body = {Harness.dat(1, 3, "全体").getBytes("ms932")};
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body[0].length);
            ex.getResponseBody().write(body[0]);
            ex.close();
        });
        plain.start();
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/news/dat/1700000200.dat";
            assertEquals("3", dat(url, "&maxresno=0").header("max-resno"));
            body[0] = Harness.dat(1, 5, "全体").getBytes("ms932");
            Thread.sleep(10);
            assertEquals("5", dat(url, "&maxresno=3").header("max-resno"));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void diffStartsAtTheBlockOfTheReadPosts() throws Exception {
        Harness.put("news.2ch.net/news/dat/1700000100.dat", Harness.dat(1, 150, "長いスレ"));
        Harness.Response r = dat("http://news.2ch.net/news/dat/1700000100.dat", "&maxresno=120&diff=1");
        assertEquals(200, r.code);
        assertEquals("000000", new String(r.body, 0, 6, "ms932"));
        List<String> posts = Harness.unpackDat(r.body);
        assertEquals(50, posts.size());
        assertTrue(posts.get(0).contains("101/"));
    }

    @Test
    public void datThatShrankIsFetchedAgainAfter416() throws Exception {
        String url = "http://news.2ch.net/news/dat/1700000150.dat";
        Harness.put("news.2ch.net/news/dat/1700000150.dat", Harness.dat(1, 3, "縮むスレ"));
        assertEquals("3", dat(url, "&maxresno=0").header("max-resno"));
        File f = Harness.put("news.2ch.net/news/dat/1700000150.dat", Harness.dat(1, 2, "縮むスレ"));
        f.setLastModified(System.currentTimeMillis() + 5000);
        Harness.Response r = dat(url, "&maxresno=0");
        assertEquals(200, r.code);
        assertEquals("2", r.header("max-resno"));
    }

    @Test
    public void goneThreadAnswers302() throws Exception {
        assertEquals(302, dat("http://news.2ch.net/news/dat/1600000000.dat", "&maxresno=0").code);
    }

    @Test
    public void machiAndLivedoorThreads() throws Exception {
        Harness.put("tokyo.machi.to/tokyo/dat/1700000001.dat", Harness.dat(1, 4, "まちスレ"));
        Harness.Response r = dat("http://tokyo.machi.to/tokyo/dat/1700000001.dat", "&maxresno=0");
        assertEquals(200, r.code);
        assertEquals("4", r.header("max-resno"));
        List<String> posts = Harness.unpackDat(r.body);
        assertEquals(4, posts.size());
        assertTrue(posts.get(3).contains("本文4"));

        Harness.put("jbbs.livedoor.jp/internet/1234/dat/1700000002.dat", Harness.dat(1, 3, "したらばスレ"));
        r = dat("http://jbbs.livedoor.jp/internet/1234/dat/1700000002.dat", "&maxresno=0");
        assertEquals(200, r.code);
        assertEquals("3", r.header("max-resno"));
        posts = Harness.unpackDat(r.body);
        assertEquals(3, posts.size());
        assertTrue(posts.get(2).contains("ID:id0"));
    }

    @Test
    public void rejectedUrlAndNonDoCoMoAreRefused() throws Exception {
        assertEquals(403, dat("http://rejected.example/news/dat/1.dat", "&maxresno=0").code);
        assertEquals(403, Harness.request(Harness.base + "board?utn=x", null, new String[] {"User-Agent", "Mozilla/5.0"}).code);
    }
}

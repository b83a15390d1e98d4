/*
 * Sends job requests through Harness and compares the answers with files stored beforehand by
 * Harness.put. Thread lists pass through the threads helper into CSV rows: a first row of three
 * numbers, then one row per thread with an encoded title and its dat name. Each test uses its own
 * hosts, boards or keys.
 */
package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static String[][] threads(Harness.Response r) throws Exception {
        assertEquals(200, r.code);
        // Fails unless the answer is 200; the unjarred thread text is re-encoded in ms932 because
        // Csv.parse reads bytes.
        return Csv.parse(Harness.unjar(r.body, 0, r.body.length, "thread").getBytes("ms932"));
    }

    private static String title(String[] row) throws Exception {
        return URLDecoder.decode(row[0], "Windows-31J");
    }

    @Test
    public void threadListSortsFiltersAndPages() throws Exception {
        // Keys 1700000000, 1700000500 and 1500000000 with 10, 6 and 1 posts; titles show the
        // count, as in 猫スレ (10).
        Harness.put("pc.2ch.net/tech/dat/1700000000.dat", Harness.dat(1, 10, "猫スレ"));
        Harness.put("pc.2ch.net/tech/dat/1700000500.dat", Harness.dat(1, 6, "犬スレ"));
        Harness.put("pc.2ch.net/tech/dat/1500000000.dat", Harness.dat(1, 1, "猫と犬"));
        String board = "thread?url=" + Harness.enc("http://pc.2ch.net/tech/");
        String[][] rows = threads(Harness.get(board + "&s=S&kw="));
        // Read with the later {1, 2, 25} check, the first row is page index, page count and thread
        // count; s=S lists the 10-post thread, then the 6-post one, then key 1500000000.
        assertArrayEquals(new String[] {"0", "1", "3"}, rows[0]);
        assertEquals("猫スレ (10)", title(rows[1]));
        assertEquals("犬スレ (6)", title(rows[2]));
        assertEquals("1500000000.dat", URLDecoder.decode(rows[3][1], "Windows-31J"));
        rows = threads(Harness.get(board + "&s=D&kw="));
        assertEquals("犬スレ (6)", title(rows[1]));
        assertEquals("猫スレ (10)", title(rows[2]));
        assertEquals(3, threads(Harness.get(board + "&s=S&kw=" + Harness.enc("猫"))).length);
        // A word after ! excludes titles containing it, so 猫と犬 drops out; a leading / below makes
        // the rest a regular expression.
        rows = threads(Harness.get(board + "&s=S&kw=" + Harness.enc("猫 !犬")));
        assertEquals(2, rows.length);
        assertEquals("猫スレ (10)", title(rows[1]));
        rows = threads(Harness.get(board + "&s=S&kw=" + Harness.enc("/^犬")));
        assertEquals(2, rows.length);
        assertEquals("犬スレ (6)", title(rows[1]));
        // 正規表現として不正なキーワードは文字列として探す。kwが無ければ絞り込まない
        assertEquals(1, threads(Harness.get(board + "&s=S&kw=" + Harness.enc("/猫("))).length);
        assertEquals(4, threads(Harness.get(board + "&s=S")).length);

        for (int i = 0; i < 25; i++) {
            Harness.put("pc.2ch.net/software/dat/17000001" + (10 + i) + ".dat", Harness.dat(1, 1, "ソフト" + i));
        }
        Harness.Response first = Harness.get("thread?url=" + Harness.enc("http://pc.2ch.net/software/") + "&s=D&kw=");
        assertEquals(21, threads(first).length);
        // Only p and an empty kw are sent; the board and the s=D order come from the first
        // answer's session. {1, 2, 25}: page 1 of 2 holds the last 5 of 25 threads, ending with
        // key 1700000110, ソフト0.
        rows = threads(Harness.request("thread?kw=&p=1", null, first.session()));
        assertArrayEquals(new String[] {"1", "2", "25"}, rows[0]);
        assertEquals(6, rows.length);
        assertEquals("ソフト0 (1)", title(rows[5]));
    }

    @Test
    public void exportThenExportDataGivesTheTextBack() throws Exception {
        // exp answers with a text that expdat takes as jsessionid in its path to return the posted
        // text.
        Harness.Response r = Harness.request("exp", "\"板\",\"http://a/\"\n".getBytes("ms932"), null);
        assertEquals(200, r.code);
        Harness.Response d = Harness.request("expdat;jsessionid=" + r.text(), null, new String[] {"User-Agent", "Mozilla/5.0"});
        assertEquals("\"板\",\"http://a/\"\n", d.text());
    }

    @Test
    public void importFetchesTheUrl() throws Exception {
        Harness.put("files.example/import.txt", "\"設定\",\"1\"\n");
        Harness.Response r = Harness.request("imp", "http://files.example/import.txt".getBytes("ms932"), null);
        assertEquals("\"設定\",\"1\"\n", r.text());
    }

    @Test
    public void osusumeCutsTheRecommendationBlock() throws Exception {
        // osusume fetches the thread URL with 1-2 appended, so the page is stored under that path.
        Harness.put("news.2ch.net/test/read.cgi/news/1700000000/1-2",
                "<html><body>1 本文<hr>\n■ おすすめ２ちゃんねる <a href=\"x\">猫</a><hr>広告</body></html>");
        Harness.Response r = Harness.get("osusume?url=" + Harness.enc("http://news.2ch.net/test/read.cgi/news/1700000000/"));
        // Only the part from the <hr> before ■ おすすめ２ちゃんねる to the next <hr> comes back; the post
        // and 広告 are cut off.
        assertEquals("<hr>\n■ おすすめ２ちゃんねる <a href=\"x\">猫</a>", r.text());
        Harness.put("news.2ch.net/test/read.cgi/news/1700000001/1-2", "<html><body>1 本文<hr></body></html>");
        r = Harness.get("osusume?url=" + Harness.enc("http://news.2ch.net/test/read.cgi/news/1700000001/"));
        assertEquals("見つかりません。\r\n", r.text());
        // スレのページでないURLは取得しない
        Harness.put("files.example/page1-2", "<hr>\n■ おすすめ２ちゃんねる<hr>");
        assertEquals(403, Harness.get("osusume?url=" + Harness.enc("http://files.example/page")).code);
    }

    @Test
    public void boardListTellsWhoIsOwner() throws Exception {
        Harness.Response r = Harness.get("board?utn=" + Harness.OWNER);
        assertEquals("true", r.header("isowner"));
        String body = r.text();
        assertTrue(body.startsWith("<board>\n"));
        assertTrue(body.endsWith("</board>\n"));
        // Cuts the 8-character <board>\n and the 9-character </board>\n; each row is a name, a URL
        // and a third column.
        String[][] rows = Csv.parse(body.substring(8, body.length() - 9).getBytes("ms932"));
        assertArrayEquals(new String[] {"ニュース速報", "http://news.2ch.net/news/", "ニュース"}, rows[0]);
        assertEquals("false", Harness.get("board?utn=other").header("isowner"));
    }

    @Test
    public void largeAnswerIsContinuedThroughLo() throws Exception {
        Harness.put("news.2ch.net/news/dat/1700000200.dat", Harness.dat(1, 120, "大きいスレ"));
        Harness.Response r = Harness.get("dat?url=" + Harness.enc("http://news.2ch.net/news/dat/1700000200.dat")
                + "&start=1&finish=1001&last=1001&maxresno=0");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(r.body);
        // 120 posts exceed one answer, which is cut at exactly 1024 bytes.
        assertEquals(1024, r.body.length);
        // Each lo on the previous answer's session returns the next piece until large-object is
        // absent; afterwards lo gives 404.
        while (r.header("large-object") != null) {
            r = Harness.request("lo", null, r.session());
            all.write(r.body);
        }
        assertEquals(120, Harness.unpackDat(all.toByteArray()).size());
        assertEquals(404, Harness.request("lo", null, r.session()).code);
    }

    @Test
    public void delayListKeepsCachesAndRewritesThroughProxies() throws Exception {
        String dat = "http://delayed.2ch.net/news/dat/1700000300.dat";
        Harness.put("delayed.2ch.net/news/dat/1700000300.dat", Harness.dat(1, 2, "遅延"));
        String q = "&start=1&finish=1001&last=1001&maxresno=0";
        assertEquals("2", Harness.get("dat?url=" + Harness.enc(dat) + q).header("max-resno"));
        File f = Harness.put("delayed.2ch.net/news/dat/1700000300.dat", Harness.dat(1, 3, "遅延"));
        // Rewritten with 3 posts and a modification time 5 s ahead, so the file is newer than the
        // earlier fetch; max-resno staying 2 shows a cached answer for this host.
        f.setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("2", Harness.get("dat?url=" + Harness.enc(dat) + q).header("max-resno"));
        String board = "thread?s=D&kw=&url=" + Harness.enc("http://delayed.2ch.net/news/");
        assertEquals(2, threads(Harness.get(board)).length);
        Harness.put("delayed.2ch.net/news/dat/1700000301.dat", Harness.dat(1, 1, "新スレ"));
        // The new thread is not listed either, so the thread list is cached too.
        assertEquals(2, threads(Harness.get(board)).length);

        // proxied.2ch.net is fetched through proxy.example, whose path drops the /dat/ segment, so
        // the server rewrites the dat and subject.txt URLs.
        Harness.put("proxy.example/proxied.2ch.net/news/1700000400.dat", Harness.dat(1, 4, "代理"));
        Harness.Response r = Harness.get("dat?url=" + Harness.enc("http://proxied.2ch.net/news/dat/1700000400.dat") + q);
        assertEquals("4", r.header("max-resno"));
        Harness.put("proxy.example/proxied.2ch.net/news/subject.txt", "1700000400.dat<>代理 (4)\n");
        String[][] rows = threads(Harness.get("thread?s=D&kw=&url=" + Harness.enc("http://proxied.2ch.net/news/")));
        assertEquals("代理 (4)", title(rows[1]));
        assertFalse(new File(Harness.bbsRoot, "proxied.2ch.net").exists());
        assertNull(r.header("large-object"));
    }
}

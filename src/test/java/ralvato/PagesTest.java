/*
 * Requests the pages a phone browser opens from the client and checks the HTML: the write form,
 * the link-out page, the list of converted media parts and the download page, together with the
 * jam file it writes.
 */
package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** 携帯のブラウザで開くページ */
public class PagesTest {
    /**
     * Each page ends with a block that launches the client again; %s receives the top value.
     */
    private static final String BACK = "<object declare id=\"w2ch\" data=\"w2ch_client.jam\" type=\"application/x-jam\"><param name=\"top\" value=\"%s\"></object>\n<a ijam=\"#w2ch\" href=\"./\">W2Chに戻る</a>";

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void writeFormPostsToWriteWithTheTerminalId() throws Exception {
        // The User-Agent carries a serial after ser, and the form's utn field takes the digits
        // after those three letters.
        Harness.Response r = Harness.request("writeo.jsp?s=news.2ch.net&b=news&k=1700000800&jam=w2ch_client.jam&m=%3E%3E5%0A%0A", null,
                new String[] {"User-Agent", "DoCoMo/2.0 P903i(c100;TB;W24H12;ser123456789012345;icc0000)"});
        String page = r.text();
        assertTrue(page.contains("<form action=\"write\" method=\"post\" utn>"));
        assertTrue(page.contains("name=\"server\" value=\"news.2ch.net\""));
        assertTrue(page.contains("name=\"key\" value=\"1700000800\""));
        assertTrue(page.contains("name=\"utn\" value=\"123456789012345\""));
        // The m parameter decodes to >>5 and two newlines, shown HTML-escaped in the textarea.
        assertTrue(page.contains("&gt;&gt;5\n\n</textarea>"));
        assertTrue(page.contains(String.format(BACK, "0")));
    }

    @Test
    public void returnPageLinksToTheUrlAndBack() throws Exception {
        String page = Harness.get("return.jsp?u=" + Harness.enc("http://files.example/a.html?x=1&y=2") + "&jam=w2ch_client.jam").text();
        // The & in the target URL is written as &amp; inside the href.
        assertTrue(page.contains("<a href=\"http://files.example/a.html?x=1&amp;y=2\">"));
        assertTrue(page.contains(String.format(BACK, "0")));
    }

    @Test
    public void mediaPageLinksTheConvertedParts() throws Exception {
        File dir = new File(Harness.work, "webapp/WEB-INF/media/p1");
        dir.mkdirs();
        // Row 0 describes the job, and each later row is one part; the row 1,39000,3 is part index
        // 1.
        Files.write(new File(dir, "p1.csv").toPath(), "100,http://files.example/v.mpg,40,8,64,16,176x144,256,0\n1,41000,4\n1,39000,3\n".getBytes());
        String page = Harness.get("media.jsp?utn=p1&url=" + Harness.enc("http://files.example/v.mpg") + "&jam=w2ch_client.jam&top=1").text();
        // The part at index 1 is labelled 分割2, with 3 seconds and 39000 bytes shown as 38 KB
        // (39000 / 1024, rounded down).
        assertTrue(page, page.contains("<a href=\"media?mode=i&amp;utn=p1&amp;url=http%3A%2F%2Ffiles.example%2Fv.mpg&amp;idx=1\">分割2 (3秒 38KB)</a>"));
        // top=1 is carried into the return block.
        assertTrue(page.contains(String.format(BACK, "1")));
    }

    @Test
    public void downloadPageMakesTheJamForTheModel() throws Exception {
        Harness.put("hobby11.2ch.net/chakumelo/dat/1700000900.dat", Harness.dat(1, 3, "W2Ch FOMA90x スレ"));
        Harness.put("hobby11.2ch.net/chakumelo/dat/1700000901.dat", Harness.dat(1, 3, "着メロスレ"));
        String page = Harness.get("").text();
        // The jam name comes from the jamList entry: 204800 bytes is 200 KB, with the b suffix.
        assertTrue(page.contains("data=\"w2ch_client_200_b.jam\""));
        assertTrue(page.contains("<a href=\"http://one.example/\">サーバ1</a>"));
        // The 自分 entry of serverList is not listed.
        assertFalse(page.contains("自分"));
        assertTrue(page.contains("<a href=\"http://hobby11.2ch.net/test/read.cgi/chakumelo/1700000900/\">W2Ch FOMA90x スレ (3)</a>"));
        // Only the thread whose title names the client is linked, not the other thread on the same
        // board.
        assertFalse(page.contains("着メロスレ"));
        String jam = new String(Files.readAllBytes(new File(Harness.work, "webapp/w2ch_client_200_b.jam").toPath()), "ms932");
        // The app name joins W2Ch with the serverName parameter.
        assertTrue(jam.contains("AppName = W2Ch@TestServer\n"));
        assertTrue(jam.contains("SPsize = 204800\n"));
        assertTrue(jam.contains("AppParam = w2ch_client_200_b.jam\n"));
    }
}

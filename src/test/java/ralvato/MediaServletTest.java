/*
 * Posts form-encoded media requests that carry a terminal id, a source URL and a mode letter with
 * its parameters, and reads the CSV status the servlet returns. The test walks one generated video
 * through the server's process: fetch (r), poll (s), convert (d), serve a part whole, by range or
 * by its first bytes (i, g), then clear (c). It also checks the size limit for a direct URL and
 * for a video URL that is fetched through other pages.
 */
package ralvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaServletTest {
    private static final String URL = "http://files.example/v.mpg";

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /**
     * Every call is a POST whose body is ms932 form text.
     */
    private static Harness.Response media(String utn, String url, String rest, String[] headers) throws Exception {
        return Harness.request("media", ("utn=" + utn + "&url=" + Harness.enc(url) + "&mode=" + rest).getBytes("ms932"), headers);
    }

    /**
     * Fails with the response text if the status is not 200, then parses the body as CSV rows.
     */
    private static String[][] status(Harness.Response r) throws Exception {
        assertEquals(r.text(), 200, r.code);
        return Csv.parse(r.body);
    }

    @Test
    public void videoIsFetchedConvertedAndServedInParts() throws Exception {
        File v = Harness.video("files.example/v.mpg", 6);
        // The first status row gives the source length in its second field.
        String[][] s = status(media("m1", URL, "r", null));
        assertEquals(Long.toString(v.length()), s[0][1]);
        // Polls up to 100 times at 100 ms, about ten seconds, until the first two fields of row 0
        // are equal.
        for (int i = 0; i < 100 && !s[0][0].equals(s[0][1]); i++) {
            Thread.sleep(100);
            s = status(media("m1", URL, "s", null));
        }
        assertEquals(s[0][1], s[0][0]);
        // 変換は前回の情報の書き込み(r)から間隔を置く
        Thread.sleep(2100);

        // Row 0 echoes fs=40 in its fourth field, and each following row describes one part,
        // starting with 1.
        s = status(media("m1", URL, "d&fs=40&fr=8&br=64&qscale=0&abr=16&s=176x144&v=256", null));
        assertEquals("40", s[0][3]);
        assertTrue(s.length >= 3);
        for (int i = 1; i < s.length; i++) {
            assertEquals("1", s[i][0]);
        }
        // A second convert right after the first is refused with a message to wait.
        Harness.Response busy = media("m1", URL, "d&fs=40&fr=8&br=64&qscale=0&abr=16&s=176x144&v=256", null);
        assertEquals(400, busy.code);
        assertTrue(busy.text().contains("秒以上待ってから"));

        byte[] part = media("m1", URL, "i&idx=1", null).body;
        // Part index 1 is row 2, because row 1 is part 0.
        assertEquals(Long.parseLong(s[2][1]), part.length);
        // The part has ftyp at offset 4, the box header that opens MP4-family files.
        assertEquals("ftyp", new String(part, 4, 4, "ms932"));
        Harness.Response range = media("m1", URL, "i&idx=1", new String[] {"Range", "bytes=100-199"});
        assertEquals(206, range.code);
        // Bytes 100 to 199 are returned as 100 bytes with 206 and the part's full length in
        // Content-Range.
        assertEquals("bytes 100-199/" + part.length, range.header("content-range"));
        assertArrayEquals(Arrays.copyOfRange(part, 100, 200), range.body);
        Harness.Response g = media("m1", URL, "g&idx=1", null);
        // Mode g returns the first 1024 bytes, the largeObjectSize set in Harness.
        assertArrayEquals(Arrays.copyOf(part, 1024), g.body);

        // After clearing, the status reads -1 and the part file is gone.
        assertEquals("-1", status(media("m1", URL, "c", null))[0][0]);
        assertTrue(!new File(Harness.work, "webapp/WEB-INF/media/m1/m1_0.3gp").exists());
    }

    @Test
    public void tooLargeVideoIsRefused() throws Exception {
        // 2100000 bytes is over the 2000000-byte maxMediaSize.
        Harness.put("files.example/big.mpg", new byte[2100000]);
        Harness.Response r = media("m2", "http://files.example/big.mpg", "r", null);
        assertEquals(400, r.code);
        assertTrue(r.text().contains("最大サイズ1953KBを超えています。"));
        // ニコニコのut動画はYouTubeの動画として取得する
        Harness.put("www.youtube.com/watch", "{\"video_id\": \"big\", \"t\": \"t1\", \"fmt\": \"5\"}");
        Harness.put("www.youtube.com/get_video", new byte[2100000]);
        // A watch URL whose id starts with ut is fetched through the files written above, whose
        // video is also 2100000 bytes, so it is refused as well.
        assertEquals(400, media("m2", "http://www.nicovideo.jp/watch?v=utbig", "r", null).code);
    }
}

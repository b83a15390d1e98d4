/*
 * Posts an ms932 form with a name, sage, two-line content and a utn to the write job for the news
 * dat. An owner first gets a confirmation page and is written only on the second post; another utn
 * is refused.
 */
package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class WriteServletTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static String write(String utn) throws Exception {
        String form = "server=" + Harness.bbsHost() + "&bbs=news&key=1700000700&name=" + Harness.enc("名無し")
                + "&mail=sage&content=" + Harness.enc("書き込み\nテスト") + "&utn=" + utn;
        return Harness.request("write", form.getBytes("ms932"), new String[] {"Content-Type", "application/x-www-form-urlencoded"}).text();
    }

    @Test
    public void ownerPostReachesTheBbsAfterTheConfirmation() throws Exception {
        File dat = Harness.put("news.2ch.net/news/dat/1700000700.dat", Harness.dat(1, 1, "書き込みスレ"));
        String first = write(Harness.OWNER);
        assertTrue(first, first.contains("書き込み確認"));
        // The first owner post yields only the confirmation page, so the dat still holds its one
        // line.
        assertEquals(1, new String(Files.readAllBytes(dat.toPath()), "ms932").split("\n").length);
        String second = write(Harness.OWNER);
        assertTrue(second, second.contains("書きこみが終わりました"));
        String[] lines = new String(Files.readAllBytes(dat.toPath()), "ms932").split("\n");
        assertEquals(2, lines.length);
        // The second post is appended, with the newline in content stored as <br>.
        assertTrue(lines[1], lines[1].startsWith("名無し<>sage<>") && lines[1].endsWith("<> 書き込み <br> テスト <>"));
    }

    @Test
    public void nonOwnerIsRefused() throws Exception {
        assertEquals("書き込み権限がありません。", write("someone").trim());
    }
}

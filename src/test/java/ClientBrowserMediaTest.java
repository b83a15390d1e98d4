/*
 * End-to-end tests that drive the phone client with PhoneHelper key and text commands against
 * content served by Harness. They cover the built-in browser following relative, read.cgi and
 * image links, a saved page opened from the SD tab, and the video flow: receive, convert, play,
 * save, hand over to the phone browser, and delete. Each test starts from a new home directory.
 * They check screen text, or the report lines that Phone records for actions outside the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralvato.Harness;

/** 内蔵ブラウザと動画 */
public class ClientBrowserMediaTest {
    @Test
    public void typedUrlIsBrowsedAndLinksAreFollowed() throws Exception {
        // One start page links to a relative page, a read.cgi thread URL and an image, so the
        // three kinds of link handling are tested from the same page.
        Harness.put("files.example/start.html", "<html><head><title>はじめ</title></head><body><a href=\"next.html\">次</a><br>"
                + "<a href=\"http://news.2ch.net/test/read.cgi/newsplus/1710003000/\">スレ</a><br><a href=\"pic.png\">絵</a></body></html>");
        Harness.put("files.example/next.html", "<html><head><title>つぎ</title></head><body>着きました</body></html>");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Real PNG bytes for a 300x200 image, made with ImageIO, so the image link returns genuine
        // image data.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Harness.put("files.example/pic.png", png.toByteArray());
        PhoneHelper.putThread("news.2ch.net/newsplus/dat/1710003000.dat", "ブラウザのスレ", "一");
        PhoneHelper.launch(PhoneHelper.newHome());
        PhoneHelper.send("#", "text http://files.example/start.html");
        PhoneHelper.has(Phone.screen(), "【はじめ】\n");
        PhoneHelper.has(PhoneHelper.select("次"), "【つぎ】\n着きました");
        // The test expects soft1 to return to the start page before the next link is selected.
        PhoneHelper.send("soft1");
        PhoneHelper.has(PhoneHelper.select("スレ"), "{>0:ブラウザのスレ (1)}");
        PhoneHelper.send("soft1");
        PhoneHelper.has(PhoneHelper.select("絵"), "【http://files.example/pic.png】\n[画像 ");
    }

    @Test
    public void savedPageOnTheSdTabOpensFromItsFirstPart() throws Exception {
        File home = PhoneHelper.newHome();
        File sd = new File(home, "sd");
        sd.mkdirs();
        // One mediaidx record whose first field, page1, names the stored part file page1.0. Its
        // last field is the label that is selected below.
        Files.write(new File(sd, "mediaidx").toPath(), "\"page1\",\"1\",\"0\",\"http://files.example/saved.html\",\"保存ページ\"\n".getBytes());
        Files.write(new File(sd, "page1.0").toPath(), "【保存した】\n本文\n".getBytes());
        PhoneHelper.launch(home, "--sd");
        PhoneHelper.send("right", "right", "focus 0", "select", "right", "right");
        PhoneHelper.has(PhoneHelper.select("保存ページ"), "【保存した】\n本文\n");
    }

    @Test
    public void videoIsConvertedPlayedSavedAndHandedToTheBrowser() throws Exception {
        Harness.start();
        File v = Harness.video("files.example/clip.mpg", 8);
        Harness.put("files.example/video.html", "<html><body><a href=\"clip.mpg\">動画</a></body></html>");
        File home = PhoneHelper.newHome();
        PhoneHelper.launch(home, "--sd", "--id", "media1", "--arg", "w2ch_client.jam");
        PhoneHelper.send("right", "right", "focus 0", "select", "left", "left", "#", "text http://files.example/video.html");
        PhoneHelper.select("動画");
        PhoneHelper.has(PhoneHelper.select("動画再生"), "受信状況:0/");
        // Waits for the transfer to finish. The expected status uses integer division, so a
        // 10000-byte clip reads "9/9KB".
        Thread.sleep(2100);
        // もう一度開くと受信状況を尋ねる
        PhoneHelper.send("soft1");
        String status = PhoneHelper.select("動画再生");
        PhoneHelper.has(status, "受信状況:" + v.length() / 1024 + "/" + v.length() / 1024 + "KB");
        PhoneHelper.send("choose 1 50");
        String player = PhoneHelper.select("[変換]");
        PhoneHelper.has(player, "変換が完了しました。");
        PhoneHelper.has(player, "分割ﾌｧｲﾙ    :{9:<1:");
        // A second conversion right after the first is expected to be refused with a message to
        // wait.
        PhoneHelper.has(PhoneHelper.select("[変換]"), "秒以上待ってから実行してください。");
        PhoneHelper.send("select");
        // Pulls out the <...> text after the 分割ﾌｧｲﾙ label, which may carry a > focus mark. Buffer
        // playback is then checked to show this same part.
        String part = PhoneHelper.select("[>>]").replaceAll("(?s).*分割ﾌｧｲﾙ    :\\{>?9:(<[^>]*>).*", "$1");
        // ﾊﾞｯﾌｧ再生は今持っているパートを再生する
        PhoneHelper.has(PhoneHelper.select("[ﾊﾞｯﾌｧ再生]"), part);
        PhoneHelper.select("[<<]");
        // Cleared so that the indexes checked next refer only to reports caused by continuous
        // playback.
        Phone.reports.clear();
        PhoneHelper.select("[連続再生]");
        assertTrue(Phone.reports.toString(), Phone.reports.size() >= 2 && Phone.reports.get(1).startsWith("[再生] "));
        PhoneHelper.select("[>>]");
        PhoneHelper.select("[<<]");
        PhoneHelper.select("[保存]");
        PhoneHelper.has(Phone.reports.get(Phone.reports.size() - 1), "[保存] ");
        PhoneHelper.select("[SD保存]");
        PhoneHelper.select("[iMode]");
        // The hand-over URL carries the --id value as utn, the URL-encoded clip address, and the
        // --arg value as jam.
        assertEquals("[ブラウザ] " + Harness.base + "media.jsp?utn=media1&url=http%3A%2F%2Ffiles.example%2Fclip.mpg&jam=w2ch_client.jam",
                Phone.reports.get(Phone.reports.size() - 1));
        PhoneHelper.send("soft1", "soft1", "soft1", "right", "right", "right", "right");
        Phone.reports.clear();
        PhoneHelper.select("clip.mpg");
        assertTrue(Phone.reports.toString(), Phone.reports.get(0).startsWith("[再生] "));
        PhoneHelper.send("soft1", "left", "left", "left", "left", "#", "text http://files.example/video.html");
        PhoneHelper.select("動画");
        PhoneHelper.select("動画再生");
        PhoneHelper.select("[中止&削除]");
        // After abort and delete, this terminal's media directory holds at most two entries.
        assertTrue(new File(Harness.work, "webapp/WEB-INF/media/media1").list().length <= 2);
    }
}

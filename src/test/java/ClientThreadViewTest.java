/*
 * Drives the phone client through scripted key and menu commands against thread files written to
 * the local BBS server, then checks the returned screen text or the client's state. The tests
 * cover browsing posts by keys, anchors, search and jumps, hiding posts by NG rules, fetching new
 * posts as a diff, marking a dropped thread, replying, and the option menu pages. Each test writes
 * its dat with PhoneHelper.putThread before opening it. Writing the same path again moves its
 * modification time forward, so the server sees the new content. One test calls
 * ThreadBasePage.mergeRecords directly on archive bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralvato.Harness;

/** スレの表示とメニュー */
public class ClientThreadViewTest {
    /** スレを開きます(スレ一覧から)。 */
    private static String open(String dat, String title, String... args) throws Exception {
        // Each call starts from a fresh home directory, so the client begins empty, then walks
        // category, board and thread title; select throws an AssertionError if a label is not a
        // link on the current screen.
        PhoneHelper.launch(PhoneHelper.newHome(), args);
        PhoneHelper.select("ニュース");
        PhoneHelper.select("ニュース速報+");
        return PhoneHelper.select(title);
    }

    @Test
    public void postsAreBrowsedByKeysLinksSearchAndJumps() throws Exception {
        String dat = "news.2ch.net/newsplus/dat/1710001000.dat";
        // Four posts, where the second and third quote the post before them through an escaped
        // anchor.
        PhoneHelper.putThread(dat, "見るスレ", "猫です", "&gt;&gt;1 犬です", "&gt;&gt;2 猫もいる", "四");
        open(dat, "見るスレ");
        // Moving right shows post 2, whose anchor to post 1 is the focused link 2, labelled >>1.
        PhoneHelper.has(PhoneHelper.send("right"), " {>2:>>1} 犬です ");
        PhoneHelper.has(PhoneHelper.send("select"), " 猫です ");
        // Link 0 is the back link, so it returns to post 2.
        PhoneHelper.has(PhoneHelper.send("focus 0", "select"), " {>2:>>1} 犬です ");
        PhoneHelper.has(PhoneHelper.send("left"), " 猫です ");
        // 最後まで進むと続きを取得する
        PhoneHelper.putThread(dat, "見るスレ", "猫です", "&gt;&gt;1 犬です", "&gt;&gt;2 猫もいる", "四", "五");
        // The header shows 4/4 because the fifth post written just above is not fetched until the
        // reader moves past the last known post.
        PhoneHelper.has(PhoneHelper.send("#", "text 4"), "{1:4/4}");
        PhoneHelper.has(PhoneHelper.send("right"), " 五 ");
        PhoneHelper.has(PhoneHelper.send("1", "4", "text 猫"), " 猫もいる ");
        String screen = PhoneHelper.send("4", "text -猫");
        assertTrue(screen, screen.contains(" 猫です "));
        String list = PhoneHelper.send("4", "text ?猫");
        assertTrue(list, list.contains(" 猫です ") && list.contains(" 猫もいる ") && list.contains(" 犬です "));
        PhoneHelper.send("soft1");
        // Three posts carry ID:id0 (indexes 0, 2 and 4 in putThread), so the split yields four
        // pieces.
        String ids = PhoneHelper.send("3");
        assertEquals(3, ids.split("ID:id0").length - 1);
        PhoneHelper.send("soft1", "menu2");
        String tree = PhoneHelper.send("2");
        assertTrue(tree, tree.contains(" 犬です ") && tree.contains(" 猫もいる "));
        PhoneHelper.send("soft1", "menu2");
        // Lists all five posts, each with one ID:id mark.
        assertEquals(5, PhoneHelper.send("7").split("ID:id").length - 1);
        PhoneHelper.send("soft1");
        String aa = PhoneHelper.send("8");
        assertTrue(aa, aa.startsWith("戻1/5"));
        assertTrue(PhoneHelper.send("soft1").startsWith("{0:戻}{1:1/5}"));
        String info = PhoneHelper.send("*");
        assertTrue(info, info.startsWith("【ニュース速報+】\n見るスレ (4)\nスレ速度:"));
    }

    @Test
    public void mergedArchiveKeepsTheOldBlocksTheNewOneLacks() throws Exception {
        // The archive header is ten 6-digit sizes followed by the blocks: sizes 1,1,1 with blocks
        // a, b, c; the new archive has only block 2, of size 2 (BB).
        byte[] old = ("000001000001000001" + "000000".repeat(7) + "abc").getBytes();
        // Block 2 is replaced by BB and its size becomes 000002, while blocks 1 and 3, which are
        // zero in the new header, keep their old bytes.
        assertEquals("000001000002000001" + "000000".repeat(7) + "aBBc",
                new String(ThreadBasePage.mergeRecords(old, ("000000000002" + "000000".repeat(8) + "BB").getBytes())));
        // A new archive whose sizes are all zero leaves the old one unchanged.
        assertEquals(new String(old), new String(ThreadBasePage.mergeRecords(old, "000000".repeat(10).getBytes())));
    }

    @Test
    public void ngWordsHidePostsAndAgeHidesNonSage() throws Exception {
        String dat = "news.2ch.net/newsplus/dat/1710001100.dat";
        // putThread names the odd indexes コテ and gives age only to index 2 (post 3).
        PhoneHelper.putThread(dat, "NGスレ", "一", "二", "三", "四", "五");
        open(dat, "NGスレ");
        PhoneHelper.send("right");
        PhoneHelper.send("6");
        // After adding コテ as an NG name, post 2 (コテ) shows as あぼーん.
        PhoneHelper.has(PhoneHelper.select("コテ"), "{>0:戻}2/5:あぼーん");
        // Left then right lands on 三, past the hidden post 2.
        PhoneHelper.has(PhoneHelper.send("left", "right"), " 三 ");
        PhoneHelper.send("menu2", "6");
        PhoneHelper.select("メール");
        PhoneHelper.send("text age", "soft1");
        // An NG rule of age on the mail field hides post 3, the only post with age.
        PhoneHelper.has(PhoneHelper.send("#", "text 3"), "{>0:戻}3/5:あぼーん");
        // Post 4 is コテ and stays hidden, so moving right from post 3 shows 五.
        PhoneHelper.has(PhoneHelper.send("1", "right"), " 五 ");
    }

    @Test
    public void newPostsComeByDiffAndAGoneThreadIsMarked() throws Exception {
        String dat = "news.2ch.net/newsplus/dat/1710001200.dat";
        PhoneHelper.putThread(dat, "新着スレ", "一", "二");
        open(dat, "新着スレ");
        PhoneHelper.send("soft1", "1", "soft1", "soft1", "right", "right");
        PhoneHelper.putThread(dat, "新着スレ", "一", "二", "三");
        // The thread list shows the new count 3 and one new post.
        PhoneHelper.has(PhoneHelper.send("0"), "{>0:新着スレ (3)+1}");
        String view = PhoneHelper.send("select", "9");
        assertTrue(view, view.contains(" 三 "));
        PhoneHelper.putThread(dat, "新着スレ", "一", "二", "三", "四");
        PhoneHelper.has(PhoneHelper.send("5", "9"), " 四 ");
        // Deleting the dat makes the next fetch report the thread as possibly dropped.
        new File(Harness.bbsRoot, dat).delete();
        assertTrue(PhoneHelper.send("5").startsWith("DAT落ちかも"));
        PhoneHelper.send("select", "soft1", "2");
        PhoneHelper.send("0");
        ThreadEntry te = (ThreadEntry) W2Ch.getInstance().getThreadList().threads.elementAt(0);
        // The first list entry takes state 2 after the drop.
        assertEquals(2, te.state);
        String label = te.label;
        PhoneHelper.putThread(dat, "新着スレ", "一", "二", "三", "四", "五");
        PhoneHelper.send("0");
        // The label stays the same after the dat comes back and the list is refreshed.
        assertEquals(label, te.label);
    }

    @Test
    public void replyWithOwnerInfoPostsAndOtherwiseTheWebFormOpens() throws Exception {
        Harness.start();
        String host = Harness.bbsHost();
        PhoneHelper.putThread(host + "/jisaku/dat/1710001300.dat", "書くスレ", "一");
        // Launching with the OWNER id matches the owners parameter set in Harness.
        PhoneHelper.launch(PhoneHelper.newHome(), "--id", Harness.OWNER, "--arg", "w2ch_client.jam");
        W2Ch.getInstance().openThreadFromUrl(null, "http://" + host + "/test/read.cgi/jisaku/1710001300/", null);
        PhoneHelper.select("書くスレ");
        PhoneHelper.send("0", "1");
        // With no saved name and mail, the reply opens the web form with the host's colon encoded
        // as %3A and the body >>1 plus two newlines.
        assertTrue(Phone.reports.get(Phone.reports.size() - 1).equals("[ブラウザ] " + Harness.base + "write.jsp?s=" + host.replace(":", "%3A")
                + "&b=jisaku&k=1710001300&jam=w2ch_client.jam&m=%3E%3E1%0A%0A"));
        // Once a name and mail are saved, the reply posts from within the client.
        W2Ch.getInstance().saveOwnerInfo("名無し", "sage");
        PhoneHelper.send("0", "1");
        PhoneHelper.select(">>1");
        PhoneHelper.send("text >>1\nかきこ");
        // 初めての書き込みはBBSの確認ページになり、もう一度書き込む
        String answer = PhoneHelper.select("[書き込む]");
        // The first write may return the BBS confirmation page, which needs one more submit.
        if (answer.contains("書き込み確認")) {
            answer = PhoneHelper.send("select", "focus 3", "select");
        }
        PhoneHelper.has(answer, "書きこみが終わりました");
        String dat = new String(Files.readAllBytes(new File(Harness.bbsRoot, host + "/jisaku/dat/1710001300.dat").toPath()), "ms932");
        // The stored line has > escaped as &gt; and the newline written as <br>.
        assertTrue(dat, dat.endsWith("<> &gt;&gt;1 <br> かきこ <>\n"));
        PhoneHelper.send("select", "soft1", "5", "9");
        PhoneHelper.has(Phone.screen(), "\n かきこ ");
    }

    @Test
    public void optionsSaveMenuColorsAndTheOtherBbsWritePages() throws Exception {
        String dat = "news.2ch.net/newsplus/dat/1710001400.dat";
        // The first post holds the word color followed by eight RGB triples.
        PhoneHelper.putThread(dat, "見るスレ Part12", "色 color <br> 255,255,255 <br> 0,0,0 <br> 0,0,255 <br> 128,0,128 <br> 128,128,128 <br> "
                + "255,0,0 <br> 192,192,192 <br> 255,255,200 <br> です");
        PhoneHelper.putThread("news.2ch.net/newsplus/dat/1710001401.dat", "見るスレ Part13", "次");
        Harness.put("news.2ch.net/test/read.cgi/newsplus/1710001400/1-2", "<hr>\n■ おすすめ２ちゃんねる<br><a href=\"http://news.2ch.net/test/read.cgi/newsplus/1710001401/\">次も</a><hr>");
        Harness.put("p2.2ch.io/getf.cgi", "<html><head><title>関連</title></head><body>キーワード</body></html>");
        open(dat, "見るスレ Part12");
        // Selecting the color link applies the palette; each triple is shown in hex, e.g. 0,0,255
        // becomes 0000ff.
        PhoneHelper.has(PhoneHelper.select("color"), "配色を変更しました\n0:ffffff\n1:000000\n2:0000ff");
        assertEquals(0x0000ff, AppCanvas.getColor(2));
        PhoneHelper.send("soft1", "menu2");
        PhoneHelper.has(PhoneHelper.send("1"), "■ おすすめ２ちゃんねる");
        // The next-thread link in the fetched 1-2 page opens Part13, which has one post.
        PhoneHelper.has(PhoneHelper.select("次も"), ":見るスレ Part13 (1)}");
        PhoneHelper.send("soft1", "soft1", "menu2");
        PhoneHelper.has(PhoneHelper.send("4"), "【関連】\nキーワード");
        PhoneHelper.send("soft1", "menu2");
        String next = PhoneHelper.send("3");
        // Both parts appear on the screen; has returns its screen, so the checks nest.
        PhoneHelper.has(PhoneHelper.has(next, ":見るスレ Part13 (1)}"), ":見るスレ Part12 (1)}");
        PhoneHelper.select("見るスレ Part12");
        // 保存してから削除する
        PhoneHelper.send("soft1", "1");
        // Saving stores the thread under the name board_key.jar.
        assertTrue(W2Ch.getInstance().getStorage().find("newsplus_1710001400.jar") >= 0);
        PhoneHelper.select("見るスレ Part12");
        PhoneHelper.send("soft1", "3");
        assertEquals(-1, W2Ch.getInstance().getStorage().find("newsplus_1710001400.jar"));
        // Deleting removes the stored jar and leaves no threads in BoardData.
        assertEquals(0, BoardData.allThreads().size());

        PhoneHelper.putThread("tokyo.machi.to/tokyo/dat/1710001500.dat", "まちに書く", "一");
        PhoneHelper.putThread("jbbs.livedoor.jp/internet/1234/dat/1710001600.dat", "したらばに書く", "一");
        W2Ch.getInstance().openThreadFromUrl(null, "http://jbbs.livedoor.jp/bbs/read.cgi/internet/1234/1710001600/", null);
        PhoneHelper.select("したらばに書く");
        PhoneHelper.send("0", "1");
        // For this host the reply opens the host's own write page in the browser.
        assertEquals("[ブラウザ] http://jbbs.livedoor.jp/bbs/i.cgi/internet/1234/1710001600/w", Phone.reports.get(Phone.reports.size() - 1));
        PhoneHelper.send("soft1", "2", "soft1", "soft1");
        PhoneHelper.select("まちBBS");
        PhoneHelper.select("東京");
        PhoneHelper.select("まちに書く");
        PhoneHelper.send("0", "2");
        // For this host the write entry is the second menu item, and it opens read.pl with
        // WRITEBOX.
        assertEquals("[ブラウザ] http://tokyo.machi.to/bbs/read.pl?IMODE=TRUE&KEY=1710001500&BBS=tokyo&WRITEBOX=TRUE",
                Phone.reports.get(Phone.reports.size() - 1));
    }
}

/*
 * Tests for reading threads in the phone client against threads placed on the Harness server. They
 * cover opening from the category tab, saving as a bookmark, launch types 5 and 2, the info page
 * of a bookmark whose stored data is gone, board bookmarks, and read.cgi URLs for machi, したらば,
 * unregistered boards, and links inside a post. Each test starts with PhoneHelper.launch on a new
 * home directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralvato.Harness;

public class ClientReadTest {
    private static final String DAT = "news.2ch.net/newsplus/dat/1710000000.dat";
    private static final String DAT2 = "news.2ch.net/newsplus/dat/1710000001.dat";

    /** カテゴリ→板→スレ一覧→スレを開いて保存し、スレのタブに戻ります。 */
    private static String readAndSave(File home, String... args) throws Exception {
        PhoneHelper.launch(home, args);
        PhoneHelper.select("ニュース");
        PhoneHelper.select("ニュース速報+");
        String post = PhoneHelper.select("読むスレ");
        PhoneHelper.send("soft1", "1", "soft1", "soft1");
        return post;
    }

    @Test
    public void threadIsReadFromTheCategoryTabAndKeptAsABookmark() throws Exception {
        // The posts hold HTML-escaped anchors, as they appear in dat files.
        PhoneHelper.putThread(DAT, "読むスレ", "一番目", "&gt;&gt;1 二番目", "三番目");
        File home = PhoneHelper.newHome();
        // スレを保存する前の起動種別5(top=0)はメイン画面を出す
        PhoneHelper.has(PhoneHelper.launch(home, "--launch", "5", "--param", "top=0"), "{>0:ニュース}");
        String post = readAndSave(home);
        // The first post's header shows a back button, the position 1/3, the post number, and the
        // name and mail fields.
        assertTrue(post, post.startsWith("{0:戻}{1:1/3}{3:(1)}:名無し[sage]\n"));
        assertTrue(post.contains(" 一番目 "));
        assertTrue(PhoneHelper.send("right", "right").contains("{>0:読むスレ (3)}"));
        // A saved thread is stored in the scratchpad as board_key.jar.
        assertTrue(W2Ch.getInstance().getStorage().find("newsplus_1710000000.jar") >= 0);
        assertTrue(PhoneHelper.send("select").contains(" 一番目 "));
        // 起動種別5(top=0)は最後に保存したスレを開き、2は新着を確かめて終わる
        assertTrue(PhoneHelper.launch(home, "--launch", "5", "--param", "top=0").contains(" 一番目 "));
        PhoneHelper.putThread(DAT, "読むスレ", "一番目", "&gt;&gt;1 二番目", "三番目", "四番目");
        // The modified time is set 10 seconds ahead so the server reports the thread as updated.
        // Launch type 2 must then check it, mark one new post (+1) and terminate.
        new File(Harness.bbsRoot, DAT).setLastModified(System.currentTimeMillis() + 10000);
        PhoneHelper.launch(home, "--launch", "2");
        assertTrue(Phone.isTerminated());
        assertTrue(Phone.screen().contains("{>0:読むスレ (4)+1}"));
    }

    @Test
    public void threadWithoutDataOpensTheInfoPageAndBoardBookmarksOpenTheirList() throws Exception {
        PhoneHelper.putThread(DAT2, "読むスレ2", "一番目", "二番目");
        File home = PhoneHelper.newHome();
        PhoneHelper.launch(home);
        PhoneHelper.select("ニュース");
        PhoneHelper.select("ニュース速報+");
        PhoneHelper.select("読むスレ2");
        PhoneHelper.send("soft1", "1", "soft1", "soft1");
        // Deleting the stored data makes the bookmark open the info page, with its dat URL and a
        // [取得] button that loads the thread again.
        W2Ch.getInstance().getStorage().delete("newsplus_1710000001.jar");
        String info = PhoneHelper.send("right", "right", "select");
        assertTrue(info, info.startsWith("【読むスレ2 (2)】\nhttp://news.2ch.net/newsplus/dat/1710000001.dat\n"));
        assertTrue(PhoneHelper.select("[取得]").contains(" 一番目 "));
        BoardEntry b = new BoardEntry();
        // Fields: board name, board URL, category, and an empty fourth field.
        b.load(new String[] {"ニュース速報+", "http://news.2ch.net/newsplus/", "ニュース", ""});
        W2Ch.getInstance().getThreadList().boards.addElement(b);
        PhoneHelper.launch(home);
        // Added to the new instance's board list, so the 板 tab shows the board bookmark.
        W2Ch.getInstance().getThreadList().boards.addElement(b);
        String tab = PhoneHelper.send("right");
        assertTrue(tab, tab.contains("{>0:ニュース速報+}"));
        String list = PhoneHelper.send("select");
        assertTrue(list, list.contains("読むスレ2 (2)}"));
    }

    @Test
    public void readCgiUrlsOpenTheirBoardWithTheThreadSelected() throws Exception {
        PhoneHelper.putThread("tokyo.machi.to/tokyo/dat/1710000100.dat", "まちのスレ", "まち一", "まち二");
        PhoneHelper.putThread("jbbs.livedoor.jp/internet/1234/dat/1710000200.dat", "したらばのスレ", "した一");
        PhoneHelper.putThread("other.2ch.net/foo/dat/1710000300.dat", "よそのスレ", "よそ一", "http://news.2ch.net/test/read.cgi/newsplus/1710000002/");
        PhoneHelper.putThread("news.2ch.net/newsplus/dat/1710000002.dat", "リンク先のスレ", "先");
        PhoneHelper.launch(PhoneHelper.newHome());
        W2Ch app = W2Ch.getInstance();
        PhoneHelper.select("まちBBS");
        String machi = PhoneHelper.select("東京");
        assertTrue(machi, machi.startsWith("【東京】 1/1\n"));
        PhoneHelper.has(machi, ":まちのスレ(2)}");
        assertTrue(PhoneHelper.select("まちのスレ").contains(" まち一 "));
        // Opens a したらば read.cgi URL directly, passing null for the other arguments.
        app.openThreadFromUrl(null, "http://jbbs.livedoor.jp/bbs/read.cgi/internet/1234/1710000200/", null);
        String sita = PhoneHelper.select("したらばのスレ");
        assertTrue(sita, sita.contains(" した一 "));
        // 登録の無い板は「その他」として開き、レスの中のBBSのリンクはPostTaskで開く
        app.openThreadFromUrl(null, "http://other.2ch.net/test/read.cgi/foo/1710000300/", null);
        String post = PhoneHelper.select("よそのスレ");
        assertTrue(post, post.contains(" よそ一 "));
        PhoneHelper.send("right");
        // Selecting the news.2ch.net link inside the post opens that board's list with the linked
        // thread selected.
        String list = PhoneHelper.select("http://news.2ch.net");
        assertTrue(list, list.startsWith("【ニュース速報+】 1/1\n{>0:リンク先のスレ (1)}"));
    }
}

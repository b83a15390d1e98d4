/*
 * Startup tests for the phone client. They cover downloading the board list on first launch and
 * reloading it later without a server, tab switching including the SD tab, menu key mapping and
 * memory display, owner info after a reload, scratchpad transaction rollback, and round trips of
 * escaping, URL encoding and ThreadEntry records through Csv.parse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import ralvato.Csv;
import ralvato.Harness;

public class ClientStartTest {
    @Test
    public void firstStartDownloadsTheBoardListAndALaterStartLoadsItWithTheConfig() throws Exception {
        File home = PhoneHelper.newHome();
        String screen = PhoneHelper.launch(home);
        // The first launch shows the category tab with categories from the served board list.
        assertTrue(screen, screen.startsWith("[ｶﾃ] 板  ｽﾚ  web \n{>0:ニュース}/{1:PC}/{2:趣味}/{3:まちBBS}/{4:したらば}/"));
        assertTrue(PhoneHelper.send("right").startsWith(" ｶﾃ [板] ｽﾚ  web "));
        PhoneHelper.send("soft1");
        assertTrue(Phone.isTerminated());
        // サーバ無しで: 保存した板一覧とタブ(設定)を読む
        PhoneHelper.launch(home);
        // Port 1 on localhost cannot be reached, so this launch must build its screen from the
        // board list and tab saved locally. It opens on the 板 tab, where the previous launch was
        // left.
        String[] args = {"--server", "http://127.0.0.1:1/", "--home", home.getPath()};
        Phone.launch(args);
        assertTrue(Phone.screen().startsWith(" ｶﾃ [板] ｽﾚ  web "));
        assertTrue(PhoneHelper.send("left").contains("{1:PC}"));
    }

    @Test
    public void tabsSwitchAndTheSdTabNeedsTheCard() throws Exception {
        PhoneHelper.launch(PhoneHelper.newHome());
        assertTrue(PhoneHelper.send("left").startsWith(" ｶﾃ  板  ｽﾚ [web]\n"));
        assertTrue(PhoneHelper.send("left").startsWith(" ｶﾃ  板 [ｽﾚ] web \nフォルダ:"));
        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        String sd = PhoneHelper.send("left");
        // The SD tab appears only when the client runs with --sd.
        assertTrue(sd, sd.startsWith(" ｶﾃ  板  ｽﾚ  web [SD\ue677]\n"));
    }

    @Test
    public void menuEntriesMapToTheirKeysAndStarShowsMemory() throws Exception {
        PhoneHelper.launch(PhoneHelper.newHome());
        String popup = PhoneHelper.send("soft2");
        assertTrue(popup, popup.contains("--- ←→で表示切替 ---\n> \ue70c:MENU2\n  1:先頭"));
        assertTrue(popup.endsWith("[終了] [回転]"));
        assertTrue(PhoneHelper.send("7").startsWith("【設定】"));
        assertTrue(PhoneHelper.send("soft1").contains("{>0:ニュース}"));
        // The * key shows heap and scratchpad free space, both in bytes and in KB.
        assertTrue(PhoneHelper.send("*").matches("(?s)Heap Free:\\d+\\(\\d+KB\\)\nSP Free:\\d+\\(\\d+KB\\).*"));
        assertTrue(PhoneHelper.send("select").contains("{>0:ニュース}"));
    }

    @Test
    public void ownerInfoFollowsIsOwnerOnReload() throws Exception {
        File home = PhoneHelper.newHome();
        PhoneHelper.launch(home, "--id", Harness.OWNER);
        PhoneHelper.send("5");
        W2Ch app = W2Ch.getInstance();
        // Reloading with 5 as the owner id gives owner info of an empty name and "sage". Any other
        // id gives null.
        assertArrayEquals(new String[] {"", "sage"}, app.loadOwnerInfo());
        PhoneHelper.launch(home, "--id", "someone");
        PhoneHelper.send("5");
        assertNull(W2Ch.getInstance().loadOwnerInfo());
    }

    @Test
    public void scratchpadTransactionRollsBack() throws Exception {
        PhoneHelper.launch(PhoneHelper.newHome());
        MemoryMonitor sp = W2Ch.getInstance().getStorage();
        int free = sp.getFreeSpace();
        sp.beginTransaction();
        sp.write("a.jar", new byte[100]);
        sp.delete("blist");
        // Rollback must undo both the write and the delete, and bring free space back to its
        // earlier value.
        sp.rollback();
        assertEquals(-1, sp.find("a.jar"));
        assertTrue(sp.find("blist") >= 0);
        assertEquals(free, sp.getFreeSpace());
        try {
            // Writing exactly the reported free space must throw IllegalStateException and leave
            // no entry behind.
            sp.write("big", new byte[free]);
            throw new AssertionError("no room");
        } catch (IllegalStateException e) {
            assertEquals(-1, sp.find("big"));
        }
    }

    @Test
    public void recordsAndEscapesRoundTrip() throws Exception {
        // Covers comma, quote, newline, backslash and CR, the characters a record has to survive.
        String s = "a,\"b\"\n\\c\r";
        assertEquals(s, BaseApp.unescape(BaseApp.escape(s)));
        assertEquals("名前 & =", BaseApp.urlDecode(BaseApp.urlEncode("名前 & =")));
        ThreadEntry te = new ThreadEntry();
        te.key = "news_1";
        te.title = "題,名";
        te.label = "題(3)+1";
        te.url = "http://news.2ch.net/news/dat/1.dat";
        te.ngWords = new String[] {"a b", "", "age", "\"x\""};
        te.total = 3;
        te.state = 1;
        // Exactly one row is expected, so toRecord must end its line with a newline, since
        // Csv.parse drops an unterminated last line.
        String[][] rows = Csv.parse(te.toRecord().getBytes());
        assertEquals(1, rows.length);
        ThreadEntry back = new ThreadEntry();
        back.load(rows[0]);
        assertEquals(te.toRecord(), back.toRecord());
        assertTrue(back.sameAs(te));
    }
}

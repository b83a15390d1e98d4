/*
 * Tests the numbered main-menu commands and MENU2 by driving the client through PhoneHelper.
 * Covered: export on one phone and import on another through an expdat URL, SD-folder export and
 * import, bookmark move, rename, relocation and delete, and settings, NG words and board
 * registration surviving a relaunch. Also covered: MENU2 search, and SD backup and restore of
 * settings. Most checks relaunch on the same home directory to prove the state was saved, or read
 * the client's storage directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralvato.Harness;

/** メイン画面のメニューとMENU2 */
public class ClientMenuTest {
    /**
     * The thread file Harness serves, under the newsplus board of news.2ch.net.
     */
    private static final String DAT = "news.2ch.net/newsplus/dat/1710002000.dat";

    /** スレを読んでSPかSDのフォルダに保存し、スレのタブに戻ります。 */
    private static void saveThread(String title) {
        PhoneHelper.select("ニュース");
        PhoneHelper.select("ニュース速報+");
        PhoneHelper.select(title);
        PhoneHelper.send("soft1", "1", "soft1", "soft1", "right", "right");
    }

    /**
     * The export reports an input prompt prefilled with the expdat URL, including the session id.
     * substring(5) removes the five-character "[入力] " prefix.
     */
    private static String exportUrl() {
        String last = Phone.reports.get(Phone.reports.size() - 1);
        assertTrue(last, last.startsWith("[入力] " + Harness.base + "expdat;jsessionid="));
        return last.substring(5);
    }

    @Test
    public void exportOnOnePhoneImportsOnAnother() throws Exception {
        PhoneHelper.putThread(DAT, "移すスレ", "一", "二");
        PhoneHelper.launch(PhoneHelper.newHome());
        // Registers an extra board and changes a display setting, so the export has to carry both
        // the board and the config.
        PhoneHelper.send("8", "select", "text 自作板,http://jisaku.example/jisaku/", "soft1");
        PhoneHelper.send("7");
        PhoneHelper.select("<12>");
        PhoneHelper.select("[保存]");
        saveThread("移すスレ");
        String text = PhoneHelper.send("2");
        PhoneHelper.has(text, "\"newsplus_1710002000\",\"移すスレ (2)\"");
        // The board's name, URL and category are exported URL-encoded and followed by a config
        // section. The test expects the 16 in that section to return as the row count after
        // import.
        PhoneHelper.has(text, "\"%8E%A9%8D%EC%94%C2\",\"http%3A%2F%2Fjisaku.example%2Fjisaku%2F\",\"%82%BB%82%CC%91%BC\"\nconfig\n0,0,0,0,1,16,");
        PhoneHelper.send("5");
        String url = exportUrl();

        PhoneHelper.launch(PhoneHelper.newHome());
        // A brand-new phone imports by pressing 3 on the thread tab and entering the URL.
        PhoneHelper.send("right", "right", "3", "text " + url);
        PhoneHelper.has(Phone.screen(), "{>0:移すスレ (2)}");
        assertEquals(16, AppCanvas.getRowCount());
        PhoneHelper.has(PhoneHelper.send("left", "left"), "{5:その他}");
        // SDのフォルダを選んでいるときはSPの形を受け付けない
        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        // The same SP-form URL entered while an SD folder is chosen must be refused with a prompt
        // to pick an SP folder.
        PhoneHelper.send("right", "right", "focus 0", "select", "3", "text " + url);
        PhoneHelper.has(Phone.screen(), "SPフォルダを選択してください");
    }

    @Test
    public void sdFolderExportCarriesThreadsAndSavedItems() throws Exception {
        PhoneHelper.putThread(DAT, "移すスレ", "一", "二");
        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        PhoneHelper.send("right", "right", "focus 0", "select");
        // フォルダの見出し: 選択肢でSPとSDのフォルダを切り替え、「変更」で名前を変える
        PhoneHelper.send("focus 1", "select", "text 私の");
        PhoneHelper.has(Phone.screen(), "フォルダ:{1:[変更]}{0:<私の>}");
        PhoneHelper.send("left", "left");
        saveThread("移すスレ");
        PhoneHelper.has(Phone.screen(), "フォルダ:{2:[変更]}{1:<私の>}\n{>0:移すスレ (2)}");
        String text = PhoneHelper.send("2");
        // An SD-folder export starts with an "SD" line ahead of the thread records.
        assertTrue(text, text.startsWith("SD\n\"newsplus_1710002000\",\"移すスレ (2)\""));
        PhoneHelper.send("5");
        String url = exportUrl();

        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        PhoneHelper.send("right", "right", "focus 0", "select", "3", "text " + url);
        PhoneHelper.has(Phone.screen(), "{>0:移すスレ (2)}");
        // The layout mode is expected to be empty after an SD import.
        assertEquals("", W2Ch.getInstance().getLayoutMode());
        File sd = new File(PhoneApp.home, "sd");
        // For an imported thread, the SD folder holds a file with the text "import" in place of
        // the thread data.
        assertEquals("import", new String(Files.readAllBytes(new File(sd, "newsplus_1710002000.jar").toPath())));
        PhoneHelper.has(PhoneHelper.send("select"), "【移すスレ (2)】");
    }

    @Test
    public void bookmarksAreDeletedRenamedMovedAndRelocated() throws Exception {
        PhoneHelper.putThread(DAT, "移すスレ", "一", "二");
        PhoneHelper.putThread("news.2ch.net/newsplus/dat/1710002001.dat", "二つ目", "一");
        File home = PhoneHelper.newHome();
        PhoneHelper.launch(home);
        saveThread("移すスレ");
        PhoneHelper.send("left", "left");
        saveThread("二つ目");
        PhoneHelper.hasText(Phone.screen(), "{0:二つ目 (1)}\n{1:移すスレ (2)}");
        // 8:移動 ↓ 戻るで保存
        PhoneHelper.send("focus 0", "8", "down", "soft1");
        PhoneHelper.launch(home);
        PhoneHelper.hasText(PhoneHelper.send("right", "right"), "{0:移すスレ (2)}\n{1:二つ目 (1)}");
        // 最後のブクマは↓で動かない
        PhoneHelper.has(PhoneHelper.send("focus 1", "8", "down", "soft1"), "{0:移すスレ (2)}\n{>1:二つ目 (1)}");
        // 5:名前変更は(…)を残す
        PhoneHelper.send("focus 1", "5", "text 改名");
        // Renaming replaces the title but keeps the "(1)" count suffix, without a space before it.
        PhoneHelper.hasText(Phone.screen(), "{1:改名(1)}");
        // 板の移転: 名前とカテゴリが同じでURLが変われば、ブックマークのURLを書き換える
        File boards = new File(Harness.work, "webapp/WEB-INF/board.csv");
        String list = new String(Files.readAllBytes(boards.toPath()), "utf-8");
        try {
            // The board's host is changed in board.csv while its name and category stay the same.
            // Pressing 5 on the category tab reloads the list, and the saved bookmark must now
            // point to the new host. The finally block restores the file for later tests.
            Files.write(boards.toPath(), list.replace("http://news.2ch.net/newsplus/", "http://news9.2ch.net/newsplus/").getBytes("utf-8"));
            PhoneHelper.send("left", "left", "5");
            ThreadEntry te = (ThreadEntry) W2Ch.getInstance().getThreadList().threads.elementAt(0);
            assertEquals("http://news9.2ch.net/newsplus/dat/1710002000.dat", te.url);
        } finally {
            Files.write(boards.toPath(), list.getBytes("utf-8"));
        }
        // 4:削除
        PhoneHelper.send("right", "right", "4");
        PhoneHelper.select("移すスレ");
        // After deletion, both the bookmark and its stored thread file are gone.
        PhoneHelper.hasText(PhoneHelper.send("soft1"), "{0:改名(1)}\n\n");
        assertEquals(-1, W2Ch.getInstance().getStorage().find("newsplus_1710002000.jar"));
    }

    @Test
    public void settingsNgWordsAndBbsRegistrationAreSaved() throws Exception {
        File home = PhoneHelper.newHome();
        PhoneHelper.launch(home);
        PhoneHelper.send("6");
        PhoneHelper.select("本文");
        // The NG word entered under 本文 is expected back as element 3 of getFixedNames after the
        // relaunch.
        PhoneHelper.send("text 広告", "soft1");
        PhoneHelper.send("7");
        PhoneHelper.select("<小>");
        PhoneHelper.select("[保存]");
        PhoneHelper.send("8", "select", "text 自作板,http://jisaku.example/a/");
        PhoneHelper.select("自作板 http");
        // Selecting an existing entry and entering new text replaces it in place.
        PhoneHelper.hasText(PhoneHelper.send("text 自作板2,http://jisaku.example/b/"), ":自作板2 http://jisaku.example/b/}");
        PhoneHelper.select("自作板2 http");
        // Entering blank text removes the entry, so after the relaunch only 残す板 remains under その他.
        PhoneHelper.send("text ");
        PhoneHelper.select("[追加]");
        PhoneHelper.send("text 残す板,http://jisaku.example/c/", "soft1");
        PhoneHelper.launch(home);
        assertEquals("広告", W2Ch.getInstance().getFixedNames()[3]);
        assertEquals(1, AppCanvas.getFontType());
        PhoneHelper.has(PhoneHelper.select("その他"), "【その他】\n{>0:残す板}\n");
        PhoneHelper.has(PhoneHelper.send("soft1", "9"), "{>5:その他}");
    }

    @Test
    public void menu2SearchesOpenTheBrowserAndSdBackupRestoresSettings() throws Exception {
        // The search page is served as EUC-JP bytes, and its title and hit count must show up
        // decoded in the client.
        Harness.put("find.2ch.net/index.html", ("<html><head><title>2ch検索</title></head><body>1スレ中 1-1スレ目<dl><dt>"
                + "<a href=\"http://news.2ch.net/test/read.cgi/newsplus/1710002000/\">移すスレ</a> (2)</dt></dl></body></html>").getBytes("euc-jp"));
        File home = PhoneHelper.newHome();
        PhoneHelper.launch(home, "--sd");
        PhoneHelper.send("menu2", "1");
        PhoneHelper.select("[入力]");
        PhoneHelper.has(PhoneHelper.send("text 移す"), "【2ch検索-1スレ中 1-1スレ目】");
        PhoneHelper.send("soft1", "menu2", "1");
        // The keyword entered before is offered again from the search history.
        PhoneHelper.has(PhoneHelper.select("移す"), "【2ch検索-1スレ中 1-1スレ目】");
        PhoneHelper.send("soft1", "7");
        PhoneHelper.select("[保存]");
        PhoneHelper.send("menu2", "4");
        File sd = new File(home, "sd");
        // MENU2 4 writes the backup files to the SD folder.
        assertTrue(new File(sd, "__imp099").isFile() && new File(sd, "mediaidx.sp").isFile());
        // 追加した板はSPの先頭のファイルでも書き出す
        PhoneHelper.send("8", "select", "text 自作板,http://jisaku.example/jisaku/", "soft1");
        java.util.Vector sp = W2Ch.getInstance().getStorage().getEntries();
        // Moves the otherboard entry to the front of the scratchpad entries, so the export at
        // MENU2 5 is tested with it as the first file.
        sp.insertElementAt(sp.remove(W2Ch.getInstance().getStorage().find("otherboard")), 0);
        PhoneHelper.send("menu2", "5");
        assertTrue(new File(sd, "config").length() > 2 && new File(sd, "otherbd").length() > 2);
        W2Ch.getInstance().getStorage().delete("findkw");
        // The findkw entry is deleted and config is overwritten with other values. The restore
        // through MENU2 6 must then bring config back byte for byte from the SD copy.
        W2Ch.getInstance().getStorage().write("config", "1,0,0,0,0,12,0,0,0,0,1000,SP,0,0,0,0,0\n\"\",\"\",\"\",\"\"\n".getBytes());
        PhoneHelper.send("menu2", "6");
        assertEquals(new String(Files.readAllBytes(new File(sd, "config").toPath())), new String(W2Ch.getInstance().getStorage().read("config")));
        PhoneHelper.send("menu2", "7");
    }
}

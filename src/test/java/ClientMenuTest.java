import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralvato.Harness;

/** メイン画面のメニューとMENU2 */
public class ClientMenuTest {
    private static final String DAT = "news.2ch.net/newsplus/dat/1710002000.dat";

    /** スレを読んでSPかSDのフォルダに保存し、スレのタブに戻ります。 */
    private static void saveThread(String title) {
        PhoneHelper.select("ニュース");
        PhoneHelper.select("ニュース速報+");
        PhoneHelper.select(title);
        PhoneHelper.send("soft1", "1", "soft1", "soft1", "right", "right");
    }

    private static String exportUrl() {
        String last = Phone.reports.get(Phone.reports.size() - 1);
        assertTrue(last, last.startsWith("[入力] " + Harness.base + "expdat;jsessionid="));
        return last.substring(5);
    }

    @Test
    public void exportOnOnePhoneImportsOnAnother() throws Exception {
        PhoneHelper.putThread(DAT, "移すスレ", "一", "二");
        PhoneHelper.launch(PhoneHelper.newHome());
        PhoneHelper.send("8", "select", "text 自作板,http://jisaku.example/jisaku/", "soft1");
        PhoneHelper.send("7");
        PhoneHelper.select("<12>");
        PhoneHelper.select("[保存]");
        saveThread("移すスレ");
        String text = PhoneHelper.send("2");
        PhoneHelper.has(text, "\"newsplus_1710002000\",\"移すスレ (2)\"");
        PhoneHelper.has(text, "\"%8E%A9%8D%EC%94%C2\",\"http%3A%2F%2Fjisaku.example%2Fjisaku%2F\",\"%82%BB%82%CC%91%BC\"\nconfig\n0,0,0,0,1,16,");
        PhoneHelper.send("5");
        String url = exportUrl();

        PhoneHelper.launch(PhoneHelper.newHome());
        PhoneHelper.send("right", "right", "3", "text " + url);
        PhoneHelper.has(Phone.screen(), "{>0:移すスレ (2)}");
        assertEquals(16, AppCanvas.getRowCount());
        PhoneHelper.has(PhoneHelper.send("left", "left"), "{5:その他}");
        // SDのフォルダを選んでいるときはSPの形を受け付けない
        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        PhoneHelper.send("right", "right", "focus 0", "select", "3", "text " + url);
        PhoneHelper.has(Phone.screen(), "SPフォルダを選択してください");
    }

    @Test
    public void sdFolderExportCarriesThreadsAndSavedItems() throws Exception {
        PhoneHelper.putThread(DAT, "移すスレ", "一", "二");
        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        PhoneHelper.send("right", "right", "focus 0", "select", "left", "left");
        saveThread("移すスレ");
        PhoneHelper.has(Phone.screen(), "フォルダ:{2:[変更]}{1:<SDFolder0>}\n{>0:移すスレ (2)}");
        String text = PhoneHelper.send("2");
        assertTrue(text, text.startsWith("SD\n\"newsplus_1710002000\",\"移すスレ (2)\""));
        PhoneHelper.send("5");
        String url = exportUrl();

        PhoneHelper.launch(PhoneHelper.newHome(), "--sd");
        PhoneHelper.send("right", "right", "focus 0", "select", "3", "text " + url);
        PhoneHelper.has(Phone.screen(), "{>0:移すスレ (2)}");
        File sd = new File(PhoneApp.home, "sd");
        assertEquals("import", new String(Files.readAllBytes(new File(sd, "newsplus_1710002000.jar").toPath())));
        PhoneHelper.has(PhoneHelper.send("select"), "【移すスレ (2)】");
    }
}

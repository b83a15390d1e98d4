/*
 * Keeps launch settings in static fields that Phone fills before start; launchBrowser only reports
 * the URL instead of opening a browser.
 */
import java.io.File;
import java.util.Hashtable;

/**
 * スタンドイン: 携帯電話の実行環境のアプリケーション。起動引数と起動種別、終了、ブラウザの起動(URLを表示)、
 * スクラッチパッド(ファイル)とSDカード(フォルダ)、端末IDを受け持ちます。
 */
public abstract class PhoneApp {
    public static final int LAUNCHED_AS_CONCIERGE = 2;
    public static final int LAUNCHED_FROM_BROWSER = 5;

    private static PhoneApp current = null;
    static String[] args = new String[0];
    static String sourceUrl = "";
    static int launchType = 0;
    static Hashtable<String, String> parameters = new Hashtable<String, String>();
    static File home = new File(".");
    static int scratchpadSize = 102400;
    static String terminalId = "000000000000000";
    static boolean terminated = false;

    protected PhoneApp() {
        current = this;
    }

    public abstract void start();

    public static PhoneApp getCurrentApp() {
        return current;
    }

    public String[] getArgs() {
        return args;
    }

    public String getSourceURL() {
        return sourceUrl;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public int getLaunchType() {
        return launchType;
    }

    public void terminate() {
        terminated = true;
        Phone.report("[終了]");
    }

    /** 携帯のブラウザでURLを開きます。 */
    public static void launchBrowser(String url) {
        Phone.report("[ブラウザ] " + url);
    }

    /** スクラッチパッドのファイル */
    public static File scratchpad() {
        return new File(home, "scratchpad.bin");
    }

    public static int scratchpadSize() {
        return scratchpadSize;
    }

    /** SDカードのフォルダ(無ければnull) */
    public static File sdCard() {
        File sd = new File(home, "sd");
        return sd.isDirectory() ? sd : null;
    }

    /** 端末の製造番号 */
    public static String terminalId() {
        return terminalId;
    }

    /** 端末の機種名 */
    public static String deviceName() {
        // The same fixed model name on every run.
        return "P903i";
    }
}

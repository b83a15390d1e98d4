/*
 * Runs W2Ch in place of a handset: launch fills PhoneApp's static settings from the arguments and
 * starts the app, and command turns each text command into key, input, choice or focus calls on
 * the current canvas. Work queued with post, such as media events, runs only in deliverEvents
 * after launch or each command, not on a thread of its own.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayDeque;

/**
 * スタンドイン: 携帯電話の起動と操作。W2Chを作ってstart()を呼び、標準入力のコマンドを送って、そのたびに表示中の画面を表示します。
 * 起動: java -Dfile.encoding=MS932 -cp ... Phone --server http://127.0.0.1:8080/ [--home フォルダ] [--sd]
 *       [--launch 種別] [--param 名前=値] [--arg jam名] [--id 端末ID]
 * コマンド: 0-9 * # (キー)、up down left right select、soft1 soft2 menu2、text 文字列(入力の確定、\nは改行)、
 *           cancel(入力の取り消し)、focus n(リンクnへ移動)、choose n 値(選択肢nの値を選ぶ)、quit
 */
public final class Phone {
    static int keypadState = 0;
    static PrintStream out = new PrintStream(System.out, true, java.nio.charset.StandardCharsets.UTF_8);
    private static PhoneCanvas inputCanvas = null;
    private static final ArrayDeque<Runnable> events = new ArrayDeque<Runnable>();

    private Phone() {
    }

    /** 報告した内容(ブラウザのURL、再生など) */
    public static final java.util.List<String> reports = new java.util.ArrayList<String>();

    static void report(String message) {
        reports.add(message);
        out.println(message);
    }

    static void post(Runnable event) {
        events.add(event);
    }

    static void requestInput(PhoneCanvas canvas, String text, int mode) {
        inputCanvas = canvas;
        report("[入力] " + text);
    }

    /** 起動引数を設定して起動します。 */
    public static PhoneApp launch(String[] argv) throws Exception {
        java.util.ArrayList<String> appArgs = new java.util.ArrayList<String>();
        PhoneApp.launchType = 0;
        PhoneApp.parameters.clear();
        PhoneApp.terminalId = "000000000000000";
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if ("--server".equals(a)) {
                PhoneApp.sourceUrl = argv[++i];
            } else if ("--home".equals(a)) {
                PhoneApp.home = new File(argv[++i]);
            } else if ("--sd".equals(a)) {
                new File(PhoneApp.home, "sd").mkdirs();
            } else if ("--launch".equals(a)) {
                PhoneApp.launchType = Integer.parseInt(argv[++i]);
            } else if ("--param".equals(a)) {
                String[] kv = argv[++i].split("=", 2);
                PhoneApp.parameters.put(kv[0], kv[1]);
            } else if ("--arg".equals(a)) {
                appArgs.add(argv[++i]);
            } else if ("--id".equals(a)) {
                PhoneApp.terminalId = argv[++i];
            }
        }
        PhoneApp.home.mkdirs();
        PhoneApp.args = appArgs.toArray(new String[appArgs.size()]);
        PhoneApp.terminated = false;
        inputCanvas = null;
        PhoneApp app = (PhoneApp) Class.forName("W2Ch").getDeclaredConstructor().newInstance();
        app.start();
        deliverEvents();
        return app;
    }

    private static void deliverEvents() {
        while (!events.isEmpty()) {
            events.poll().run();
        }
    }

    /** コマンドを一つ実行します。 */
    public static void command(String line) {
        PhoneCanvas c = (PhoneCanvas) Display.getCurrent();
        String[] keys = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
        for (int k = 0; k < keys.length; k++) {
            if (keys[k].equals(line)) {
                key(c, k);
            }
        }
        String[] names = {"left", "up", "right", "down", "", "soft1", "soft2", "", "menu2"};
        for (int k = 0; k < names.length; k++) {
            if (names[k].length() > 0 && names[k].equals(line)) {
                key(c, 16 + k);
            }
        }
        if ("select".equals(line)) {
            key(c, 30);
        } else if (line.startsWith("text ") || "cancel".equals(line)) {
            PhoneCanvas target = inputCanvas;
            inputCanvas = null;
            if (target != null) {
                // 入力の中の\nは改行
                target.processIMEEvent(line.startsWith("text ") ? 0 : 1, line.startsWith("text ") ? line.substring(5).replace("\\n", "\n") : null);
            }
        } else if (line.startsWith("choose ")) {
            String[] a = line.split(" ", 3);
            ((AppCanvas) c).processChoice(Integer.parseInt(a[1]), a[2]);
        } else if (line.startsWith("focus ")) {
            ((AppCanvas) c).setFocus(Integer.parseInt(line.substring(6).trim()));
        }
        deliverEvents();
    }

    private static void key(PhoneCanvas c, int code) {
        // Only this one key reads as pressed, and only during its processEvent call.
        keypadState = 1 << code;
        c.processEvent(0, code);
        keypadState = 0;
    }

    /** 表示中の画面の文字 */
    public static String screen() {
        PhoneCanvas c = (PhoneCanvas) Display.getCurrent();
        return c == null ? "" : c.screenText();
    }

    public static boolean isTerminated() {
        return PhoneApp.terminated;
    }

    public static void main(String[] argv) throws Exception {
        launch(argv);
        out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (!PhoneApp.terminated && (line = in.readLine()) != null && !"quit".equals(line.trim())) {
            command(line.trim());
            out.println(screen());
        }
    }
}

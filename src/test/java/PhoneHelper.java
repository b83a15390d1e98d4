/*
 * Runs the Phone client for tests: it launches the client with the web app's URL and a home
 * folder, sends commands one by one, picks links by label from the text screen, and writes thread
 * dat files in ms932. On the screen a link is shown as {index:label}, and a > after the brace
 * marks the focused link.
 */
import java.io.File;
import java.nio.file.Files;

import ralvato.Harness;

/** テスト用: 携帯のスタンドインを起動して操作します。 */
final class PhoneHelper {
    /**
     * The base is an hour in the past, so every modification time set by putThread stays before
     * the current time.
     */
    private static final long BASE_TIME = System.currentTimeMillis() - 3600 * 1000;
    /**
     * Each putThread call adds 2000 ms, so a later write always carries a newer time.
     */
    private static int writes = 0;

    private PhoneHelper() {
    }

    static File newHome() throws Exception {
        Harness.start();
        return Files.createTempDirectory(Harness.work.toPath(), "phone").toFile();
    }

    /** 起動して画面を返します。 */
    static String launch(File home, String... args) throws Exception {
        // The server URL and home come first, and the caller's arguments follow from index 4.
        String[] all = new String[args.length + 4];
        all[0] = "--server";
        all[1] = Harness.base;
        all[2] = "--home";
        all[3] = home.getPath();
        System.arraycopy(args, 0, all, 4, args.length);
        // Clearing the reports means the later checks see only this launch's output.
        Phone.reports.clear();
        Phone.launch(all);
        return Phone.screen();
    }

    /** 文字がlabelで始まるリンクを選びます。 */
    static String select(String label) {
        // Matches a brace, an optional focus mark, the link index and the quoted label as a
        // prefix; the first match on the screen is used.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{>?(\\d+):" + java.util.regex.Pattern.quote(label)).matcher(Phone.screen());
        if (!m.find()) {
            throw new AssertionError("no link " + label + " in\n" + Phone.screen());
        }
        return send("focus " + m.group(1), "select");
    }

    /** スタンドインにスレを置きます(ms932)。 */
    static void putThread(String hostPath, String title, String... bodies) throws Exception {
        Harness.start();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bodies.length; i++) {
            // Even indexes get 名無し and ID:id0, odd ones コテ and ID:id1, and every third index (2,
            // 5, …) gets age; e.g. index 2 gives 名無し<>age<>24/01/02 03:02:05 ID:id0, and only
            // index 0 carries the title.
            sb.append(i % 2 == 0 ? "名無し" : "コテ").append("<>").append(i % 3 == 2 ? "age" : "sage").append("<>24/01/02 03:0")
                    .append(i % 10).append(":05 ID:id").append(i % 2).append("<> ").append(bodies[i]).append(" <>")
                    .append(i == 0 ? title : "").append('\n');
        }
        // 書き換えるたびに更新時刻を進める(どれも過去の時刻にして、サーバのキャッシュの時刻と比べられるようにする)
        Harness.put(hostPath, sb.toString()).setLastModified(BASE_TIME + 2000 * ++writes);
    }

    /** 画面にpartがあることを確かめます。 */
    static String has(String screen, String part) {
        if (!screen.contains(part)) {
            throw new AssertionError("missing [" + part + "] in\n" + screen);
        }
        return screen;
    }

    /** 選択中の印を無視して、画面にpartがあることを確かめます。 */
    static String hasText(String screen, String part) {
        // Dropping the focus mark lets part match whether or not the link is focused.
        has(screen.replace("{>", "{"), part);
        return screen;
    }

    /** コマンドを順に送り、最後の画面を返します。 */
    static String send(String... commands) {
        for (String c : commands) {
            Phone.command(c);
        }
        return Phone.screen();
    }
}

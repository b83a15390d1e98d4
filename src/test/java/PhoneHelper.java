import java.io.File;
import java.nio.file.Files;

import ralvato.Harness;

/** テスト用: 携帯のスタンドインを起動して操作します。 */
final class PhoneHelper {
    private PhoneHelper() {
    }

    static File newHome() throws Exception {
        Harness.start();
        return Files.createTempDirectory(Harness.work.toPath(), "phone").toFile();
    }

    /** 起動して画面を返します。 */
    static String launch(File home, String... args) throws Exception {
        String[] all = new String[args.length + 4];
        all[0] = "--server";
        all[1] = Harness.base;
        all[2] = "--home";
        all[3] = home.getPath();
        System.arraycopy(args, 0, all, 4, args.length);
        Phone.reports.clear();
        Phone.launch(all);
        return Phone.screen();
    }

    /** コマンドを順に送り、最後の画面を返します。 */
    static String send(String... commands) {
        for (String c : commands) {
            Phone.command(c);
        }
        return Phone.screen();
    }
}

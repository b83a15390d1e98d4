package ralvato;

import java.security.SecureRandom;
import java.util.Date;

/**
 * サーバリストのユーティリティ
 */
public final class ServerListUtil {

    private ServerListUtil() {

    }

    private static String[][] serverList  = null;

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_STATIC_REP")
    public static String[][] getServerList() {
        return serverList;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_STATIC_REP2")
    public static void setServerList(String[][] serList) {
        ServerListUtil.serverList = serList;
    }

    /**
     * サーバリストをランダムに並べ替える
     * @return サーバリスト
     */
    private static String[][] shuffle() {
        int length = serverList.length;
        String[][] tmpList = new String[length][];
        for (int i = 0; i < length; i++) {
            tmpList[i] = serverList[i];
        }
        SecureRandom random = new SecureRandom();
        random.setSeed(new Date().getTime());
        for (int i = 0; i < 100; i++) {
            int r1 = random.nextInt(length);
            int r2 = random.nextInt(length);
            String[] temp = tmpList[r1];
            tmpList[r1] = tmpList[r2];
            tmpList[r2] = temp;
        }
        return tmpList;
    }

    /**
     * サーバリンクを取得する
     * @param removeKey 除外するキー文字列
     * @return サーバリンク
     */
    public static String getServerListLink(String removeKey) {
        StringBuilder out = new StringBuilder();
        if (serverList != null) {
            String[][] ss = shuffle();
            for (int i = 0; i < ss.length; i++) {
                if (ss[i][1].indexOf(removeKey) < 0) {
                    out.append("<a href=\"");
                    out.append(ss[i][1]);
                    out.append("\">");
                    out.append(ss[i][0]);
                    out.append("</a><br/>\n");
                }
            }
        }
        return out.toString();
    }

}

/*
 * Fetches a board's thread list (subject.txt), caches it on disk with a per-board delay, and
 * parses it into ThreadInfo entries that can be sorted by speed or by creation time. getThreadList
 * builds the URL from the board URL, getThreadList0 chooses between cache and network, and the
 * overridden getObject may reroute the fetch through a configured proxy URL template. The
 * overridden getCacheFileName lays out the cache path by host, board and file name. ThreadInfo
 * derives the creation time and a posts-per-hour figure from the dat file name and the count in
 * the title.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(ThreadBean.class);

    /**
     * subject.txt is appended to this directly, so it needs a trailing '/'.
     */
    private String boardURL = null;

    public ThreadBean(String url) {
        boardURL = url;
    }

    /**
     * キャッシュファイル名を生成する。
     * @param url URL
     * @param cacheDir キャッシュ保存先ディレクトリ
     * @return キャッシュファイル名
     */
    @Override
    protected String getCacheFileName(String url, String cacheDir) {
        // A non-empty subject cache setting replaces the default thread/ directory under cacheDir.
        String realCachePath = cacheDir + "thread/";
        String cachePathName = getSubjectCache();
        if (cachePathName != null && cachePathName.length() > 0) {
            realCachePath = cachePathName + "/";
        }
        String[] urls = url.split("/");
        int len = urls.length - 1;
        String keyName = realCachePath + urls[2] + "/" + urls[len - 1] + "/" + urls[len];
        log.debug("subject.txt cache=" + keyName);
        return keyName;
    }

    @Override
    public byte[] getObject(String url, boolean reload) throws Exception {
        String threadURL = url;
        String subjectProxy = getSubjectProxy(threadURL);
        log.info("datproxy=" + subjectProxy);
        if (subjectProxy != null) {
            String[] urls = threadURL.split("/");
            subjectProxy = subjectProxy.replaceAll("\\$server", urls[2]);
            subjectProxy = subjectProxy.replaceAll("\\$bbs", urls[3]);
            log.info("threadproxyurl=" + subjectProxy);
            threadURL = subjectProxy;
        }
        return super.getObject(threadURL, reload);
    }

    /**
     * subject.txtを取得する。
     * @param url URL
     * @param cacheDir Cacheファイル ディレクトリ
     * @return subject.txtの情報
     * @throws Exception Exception
     */
    private byte[] getThreadList0(String url, String cacheDir) throws Exception {
        // The delay is configured in seconds and converted to milliseconds; zero disables cache
        // writes.
        long interval = getSubjectDelay(url) * 1000;
        byte[] body = null;
        // A null cacheDir skips the cache read, so the list is always fetched.
        if (cacheDir != null) {
            body = readCache(url, cacheDir);
        }
        if (body == null) {
            body = getObject(url, true);
            if (body != null && interval > 0) writeCache(url, body, cacheDir);
        } else {
            String fileName = getCacheFileName(url, cacheDir);
            File f = new File(fileName);

            log.debug(url + " delay is " + interval + "ms.");

            long lastModified = f.lastModified();
            // A cached copy older than the delay is refetched: with a 60 s delay, a file written
            // 90 s ago is replaced, while one written 30 s ago is returned as is.
            if ((new Date().getTime() - lastModified) > interval) {
                body = getObject(url, true);
                if (interval > 0) writeCache(url, body, cacheDir);
            } else {
                log.info(url + " cache is still new.");
            }
        }
        return body;
    }

    /**
     * subject.txt をList<ThreadInfo>形式で取得する。
     * @param cacheDir Cacheファイル ディレクトリ
     * @param sortID ソートID
     * @return subject.txtをList<ThreadInfo>形式で取得する。
     * @throws Exception Exception
     */
    public List<ThreadInfo> getThreadList(String cacheDir, String sortID) throws Exception {
        List<ThreadInfo> retList = new ArrayList<ThreadInfo>();
        String threadURL = boardURL + "subject.txt";
        log.info("getThreadList url=" + threadURL);
        byte[] bytes = getThreadList0(threadURL, cacheDir);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            String splitStr = ",";
            // Entries use "<>" as the separator for BBSTYPE_2CH and "," otherwise; text is read as
            // ms932 unless the board type or host calls for euc_jp.
            int type = getBBSType(boardURL);
            if (type == BBSTYPE_2CH) {
                splitStr = "<>";
            }
            String encode = "ms932";

            if (type == BBSTYPE_LIVEDOOR || boardURL.indexOf("be.2ch.net") >= 0) {
                encode = "euc_jp";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(bais, encode));
            try {
                while (true) {
                    String line =  reader.readLine();
                    if (line == null) break;
                    int sIndex = line.indexOf(splitStr);
                    // Lines without the separator, or starting with it, are skipped;
                    // "123.dat<>Title (45)" splits into datfile "123.dat" and title "Title (45)".
                    if (sIndex > 0) {
                        String datfile = line.substring(0, sIndex);
                        String title = line.substring(sIndex + splitStr.length());
                        title = convertAmp(title);
                        ThreadInfo ti = new ThreadInfo(datfile, title);
                        retList.add(ti);
                    }
                }
            } finally {
                reader.close();
            }
        } finally {
            bais.close();
        }

        // "S" sorts by speed and "D" by creation time, both newest or fastest first; any other
        // sortID keeps file order.
        if ("S".equals(sortID)) {
            Collections.sort(retList, new SpeedComparator());
        } else if ("D".equals(sortID)) {
            Collections.sort(retList, new DateComparator());
        }
        return retList;
    }

    /**
     * SpeedCompare
     */
    private static class SpeedComparator implements Comparator<ThreadInfo>, Serializable {
        private static final long serialVersionUID = 1102787303274610046L;
        @Override
        public int compare(ThreadInfo t1, ThreadInfo t2) {
            // Returns a negative value when t1 is faster, so higher speeds come first.
            double s1 = speed(t1);
            double s2 = speed(t2);
            if (s1 > s2) return -1;
            else if (s1 < s2) return 1;
            else return 0;
        }

        // 勢いが求まらないスレ(空文字)は0
        private static double speed(ThreadInfo t) {
            String s = t.getThreadSpeed();
            return s.length() == 0 ? 0 : Double.parseDouble(s);
        }
    }

    /**
     * DateCompare
     */
    private static class DateComparator implements Comparator<ThreadInfo>, Serializable {
        private static final long serialVersionUID = 6323385479489576451L;
        @Override
        public int compare(ThreadInfo t1, ThreadInfo t2) {
            // Returns a negative value when t1 is newer, so later threads come first.
            long d1 = t1.getTime();
            long d2 = t2.getTime();
            if (d1 > d2) return -1;
            else if (d1 < d2) return 1;
            else return 0;
        }
    }

    /**
     * スレッド情報
     */
    public static class ThreadInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String datfile = null;
        private String title = null;

        public ThreadInfo(String datfile, String title) {
            this.datfile = datfile;
            this.title = title;
        }
        public String getDatfile() {
            return datfile;
        }
        public void setDatfile(String datfile) {
            this.datfile = datfile;
        }
        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        /**
         * The part of datfile before the first '.' is read as seconds and returned in
         * milliseconds: "1234567890.dat" gives 1234567890000. With no '.' the result is 0, and a
         * non-numeric prefix throws NumberFormatException.
         */
        public long getTime() {
            long time = 0;
            int idx = datfile.indexOf('.');
            if (idx >= 0) {
                String subThreadID = datfile.substring(0, idx);
                time = Long.parseLong(subThreadID);
            }
            time *= 1000;
            return time;
        }
        /**
         * Formats in the JVM's default time zone.
         */
        public String getDate() {
            Date date = new Date(getTime());
            return new SimpleDateFormat("yy/MM/dd HH:mm").format(date);
        }
        public String getThreadSpeed() {
            String threadSpeed = "";
            // The count between the last '(' and the last ')' of the title is divided by the
            // thread's age in seconds and scaled to an hour. The result is empty when there are no
            // parentheses or no '.' in datfile.
            int startIndex = title.lastIndexOf('(');
            if (startIndex >= 0) {
                int endIndex = title.lastIndexOf(')');
                if (endIndex >= 0) {
                    String resCountStr = title.substring(startIndex + 1, endIndex);
                    int resCount = Integer.parseInt(resCountStr);
                    int idx = datfile.indexOf('.');
                    if (idx >= 0) {
                        String subThreadID = datfile.substring(0, idx);
                        long processTime = new Date().getTime() / 1000;
                        long threadID = Long.parseLong(subThreadID);
                        // Example: 120 posts over 7200 seconds gives 120 / 7200 × 3600, formatted
                        // as 60.0000.
                        double per1h = ((double)resCount / (double)(processTime - threadID)) * 60.0 * 60.0;
                        DecimalFormat dFormat = new DecimalFormat("###########0.0000");
                        threadSpeed = dFormat.format(per1h);
                    }
                }
            }
            return threadSpeed;
        }
    }

    /**
     * W2ChのスレッドをHTMLLINKで取得する。
     * @return リンク文字列
     */
    public static String getW2ChThreadLink() {
        // Fetches one fixed board with no cache and no sort, and keeps titles containing both
        // fixed substrings. It links each to a read.cgi URL built from the dat id without its
        // extension. Exceptions are logged, and whatever links were built so far are returned,
        // which may be "".
        String out = "";
        try {
            ThreadBean bean = new ThreadBean("http://hobby11.2ch.net/chakumelo/");
            List<ThreadInfo> threadList = bean.getThreadList(null, null);
            for (int i = 0; i < threadList.size(); i++) {
                ThreadInfo ti = threadList.get(i);
                String title = ti.getTitle();
                if (title.indexOf("FOMA90x") >= 0 && title.indexOf("W2Ch") >= 0) {
                    String datfile = ti.getDatfile();
                    int idx = datfile.indexOf('.');
                    if (idx >= 0) datfile = datfile.substring(0, idx);
                    out += "<a href=\"http://hobby11.2ch.net/test/read.cgi/chakumelo/" + datfile + "/\">"
                            + title + "</a><br>";
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        log.debug("getW2ChThreadLink()=" + out);
        return out;
    }
}

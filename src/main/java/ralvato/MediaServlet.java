/*
 * Serves media fetched from an external URL and converted to 3GP, choosing the action from the
 * mode parameter: start a background receive, report status, convert, clean up, or return
 * converted bytes. Each request builds a fresh MediaBean from url, utn and the webapp root path,
 * and the servlet itself keeps no state between calls. Receiving runs on a RecvThread started
 * after the status reply, so that reply returns before receiving finishes. Conversion runs on the
 * request thread, and the converted file is sent either through the base class's large-object
 * sender or, for mode i, directly with single-range support.
 */
package ralvato;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 外部メディアサイトから3GPに変換して配信するServlet。
 * パラメータ「utn」をユニークキーとしてデータを保持する。
 * mode = "r"  : Read。メディアサイトから流し込む。
 * mode = "c"  ：Cancel。MediaBeanをクリーンアップする。
 * mode = "s"  ：Status。配信状況をチェックする。
 * mode = "d"  ：Download。ダウンロードしたメディアを3GPFormatに変換
 * mode = "g"  ：Get。変換したメディアを取得する。
 * mode = "i"  ：Iアプリ用。Rangeに対応しているBODYを返す。
 */
public class MediaServlet extends BaseServlet {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(MediaServlet.class);

    /**
     * メディア取得スレッド
     */
    static class RecvThread extends Thread {
        public RecvThread(MediaBean mbean) {
            mediaBean = mbean;
        }
        @Override
        public void run() {
            log.info("getvideo,start," + mediaBean.getUrl());
            // Any exception from recvMedia is printed and swallowed, so the finish line is logged
            // whether or not the receive succeeded; the request that started the thread has
            // already replied by then.
            try {
                mediaBean.recvMedia();
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.info("getvideo,finish," + mediaBean.getUrl());
        }
        /**
         * Set once in the constructor and only read by run.
         */
        private MediaBean mediaBean = null;
    }

    /**
     * 配信状況を送信する。
     * @param mbean
     * @param res
     * @throws Exception
     */
    private void sendStatus(MediaBean mbean, HttpServletResponse res) throws Exception {
        // The reply's first line is this size, a comma, then the CSV line FFMpegOption builds from
        // the whole info table.
        long size = mbean.getRecvMediaSize();
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        try {
            String[][] minfo = mbean.getMediaInfo();
            FFMpegOption opt = new FFMpegOption();
            opt.setCsvValues(minfo);
            String line = size + "," + opt.getCsvLine();
            // Rows from index 1 on are appended as three comma-separated columns each, one per
            // line; row 0 is not appended here.
            for (int i = 1; i < minfo.length; i++) {
                line += minfo[i][0] + "," + minfo[i][1] + "," + minfo[i][2] + "\n";
            }
            out.print(line);
        } finally {
            out.close();
        }
    }

    /**
     * Rangeヘッダからバイト数のFrom値を取得する。
     * @param range Rangeヘッダの値
     * @return From値。未設定の場合は-1。
     */
    private long getRangeFrom(String range) {
        long ret = -1;
        int last = range.length();
        // The start is the text between '=' and the last '-': "bytes=100-199" gives 100,
        // "bytes=-500" gives an empty string and so -1, and a header with no '=' also gives -1. A
        // non-numeric value throws NumberFormatException.
        int eqIndex = range.indexOf('=');
        if (eqIndex >= 0) {
            int dashIndex = range.lastIndexOf('-');
            // Without a dash the value runs to the end of the string.
            if (dashIndex >= 0) last = dashIndex;
            String v = range.substring(eqIndex + 1, last).trim();
            if (v.length() > 0) {
                ret = Long.parseLong(v);
            }
        }
        return ret;
    }

    /**
     * Rangeヘッダからバイト数のTo値を取得する。
     * @param range Rangeヘッダの値
     * @return To値。未設定の場合は-1。
     */
    private long getRangeTo(String range) {
        long ret = -1;
        int last = range.length();
        // The end is everything after the first '-': "bytes=100-199" gives 199, "bytes=100-" gives
        // -1, and "bytes=-500" gives 500, which doAction then treats as a suffix length.
        int dashIndex = range.indexOf('-');
        if (dashIndex >= 0) {
            String v = range.substring(dashIndex + 1, last).trim();
            if (v.length() > 0) {
                ret = Long.parseLong(v);
            }
        }
        return ret;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("OBL_UNSATISFIED_OBLIGATION")
	@Override
    protected void doAction(HttpServletRequest req, HttpServletResponse res)
            throws Exception {
        String url = req.getParameter("url");
        String referer = req.getParameter("ref");
        String utn = req.getParameter("utn");
        if (referer != null) referer = referer.trim();
        // A session is always created, and its id is echoed in a jsessionid response header.
        HttpSession session = req.getSession(true);
        String sessionid = session.getId();
        res.setHeader("jsessionid", sessionid);

        String path = getServletContext().getRealPath("/");

        // url and utn are passed as they came, null when the parameter is absent.
        MediaBean mbean = new MediaBean(url, utn, path);

        String mode = req.getParameter("mode");
        log.debug("utn=" + utn + ",url=" + url + ",mode=" + mode);

        if ("r".equals(mode)) {
            // A configured maximum of zero rejects every read request with 400 before the source
            // size is queried; the message then shows 0KB.
            if (MediaBean.getMaxMediaSize() == 0) {
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                res.setContentType("text/plain;charset=windows-31j");
                PrintWriter out = res.getWriter();
                try {
                    out.println("最大サイズ" + MediaBean.getMaxMediaSize() / 1024 + "KBを超えています。");
                } finally {
                    out.close();
                }
                return;
            }
            // The source size must be strictly below the maximum; an equal size takes the 400
            // branch.
            int len = mbean.getMediaSize();
            if (len < MediaBean.getMaxMediaSize()) {
                mbean.setMediaInfo(len, url);
                // The status reply is written before the thread starts, so the client gets the
                // initial info without waiting for the download.
                sendStatus(mbean, res);
                // 受信スレッドを起動する
                RecvThread rth = new RecvThread(mbean);
                rth.start();
            } else {
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                res.setContentType("text/plain;charset=windows-31j");
                PrintWriter out = res.getWriter();
                try {
                    out.println("最大サイズ" + MediaBean.getMaxMediaSize() / 1024 + "KBを超えています。");
                } finally {
                    out.close();
                }
            }
        } else if ("d".equals(mode)) {
            // All numeric parameters are parsed before the interval check, so a missing or
            // non-numeric one throws NumberFormatException out of doAction.
            int fs = Integer.parseInt(req.getParameter("fs"));
            int fr = Integer.parseInt(req.getParameter("fr"));
            int br = Integer.parseInt(req.getParameter("br"));
            int qscale = Integer.parseInt(req.getParameter("qscale"));
            int abr = Integer.parseInt(req.getParameter("abr"));
            String screenSize = req.getParameter("s");
            int volume = Integer.parseInt(req.getParameter("v"));
            // When convertAllowed rejects the configured interval, conversion is refused with 400
            // and the message shows that interval in seconds.
            if (mbean.convertAllowed(MediaBean.getMediaConvertInterval())) {
                mbean.setFrameRate(fr);
                mbean.setBitRate(br);
                mbean.setQscale(qscale);
                mbean.setAudioBitRate(abr);
                mbean.setScreenSize(screenSize);
                mbean.setVolume(volume);
                // convertTo3gp runs on the request thread with the configured timeout; the status
                // is sent only after it returns.
                mbean.convertTo3gp(fs, MediaBean.getMediaConvertTimeout());
                sendStatus(mbean, res);
            } else {
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                res.setContentType("text/plain;charset=windows-31j");
                PrintWriter out = res.getWriter();
                try {
                    out.println((MediaBean.getMediaConvertInterval() / 1000) + "秒以上待ってから実行してください。");
                } finally {
                    out.close();
                }
            }
        } else if ("g".equals(mode)) {
            // idx selects which converted file to return; a missing idx throws
            // NumberFormatException.
            int index = Integer.parseInt(req.getParameter("idx"));
            byte[] movie = mbean.get3GP(index);
            log.debug("movie length=" + movie.length);
            sendLargeObject(req, res, movie);
        } else if ("i".equals(mode)) {
            int index = Integer.parseInt(req.getParameter("idx"));
            byte[] movie = mbean.get3GP(index);
            res.setContentType("video/3gpp");
            res.setHeader("Accept-Ranges", "bytes");
            // Last-Modified comes from the timestamp MediaBean reports for the same index.
            res.setDateHeader("Last-Modified", mbean.get3GPLastModified(index));
            String range = req.getHeader("range");
            // Without a Range header the whole file is sent with 200.
            if (range == null) {
                res.setContentLength(movie.length);
                res.setStatus(HttpServletResponse.SC_OK);
                OutputStream os = res.getOutputStream();
                try {
                    os.write(movie);
                } finally {
                    os.close();
                }
            } else {
                long from = getRangeFrom(range);
                long to = getRangeTo(range);
                // bytes=-N は末尾のNバイト
                if (from < 0) {
                    // For a 1000-byte movie and bytes=-300, from becomes 700 and to becomes 999; a
                    // suffix longer than the file clamps from to 0.
                    from = Math.max(movie.length - to, 0);
                    to = movie.length - 1;
                }
                // An open end (-1) or one past the file is clamped to the last byte: bytes=100- on
                // 1000 bytes gives 100-999, a length of 900.
                if (to < 0 || to >= movie.length) to = movie.length - 1;
                long length = to - from + 1;
                res.setContentLength((int)length);
                res.setHeader("content-range", "bytes " + from + "-" + to + "/" + movie.length);
                // A range covering the whole file, such as 0-999 of 1000 bytes, is answered with
                // 200; anything shorter gets 206.
                if (length < movie.length) {
                    res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                } else {
                    res.setStatus(HttpServletResponse.SC_OK);
                }
                OutputStream os = res.getOutputStream();
                try {
                    os.write(movie, (int)from, (int)length);
                } finally {
                    os.close();
                }
            }
        } else if ("c".equals(mode)) {
            // Cleanup is followed by a status reply, so the client sees the state after cleanup.
            mbean.cleanUp();
            sendStatus(mbean, res);
        } else if ("s".equals(mode)) {
            // A mode other than those handled above falls through every branch and writes no body.
            sendStatus(mbean, res);
        }
    }
}

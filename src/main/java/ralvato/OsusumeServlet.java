/*
 * Fetches the start of a board thread page and returns only one marked section of its HTML as
 * windows-31j text. The url parameter is URL-decoded, checked against a read.cgi/read.pl pattern
 * and the base class's reject list, then fetched through HtmlBean without reload. When no url is
 * given, nothing is written.
 */
package ralvato;

import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OsusumeServlet extends BaseServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Overrides the base check to accept every request.
     */
    @Override
    public boolean checkDoCoMo(HttpServletRequest request) {
        return true;
    }

    @Override
    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String url = request.getParameter("url");
        if (url != null) {
            String decodedUrl = URLDecoder.decode(url, "utf-8");
            // 取得するのはスレのread.cgi(read.pl)のページだけ。拒否URLも断る
            if (!decodedUrl.matches("http://[^/@?#]+/(test|bbs)/read\\.(cgi/|pl\\?).*")) {
                // Only plain http URLs whose host has no '/', '@', '?' or '#', with a path of
                // /test/ or /bbs/ followed by read.cgi/ or read.pl?, pass; anything else gets 403.
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // A false result ends the request without this method writing anything more.
            if (!checkRejectURL(response, decodedUrl)) {
                return;
            }

            // The suffix is appended verbatim, so a URL ending in read.cgi/board/123/ becomes
            // read.cgi/board/123/1-2.
            String datUrl = decodedUrl + "1-2";
            byte[] bytes = new HtmlBean().getObject(datUrl, false);
            String html = new String(bytes, "ms932");

            String result = "見つかりません。\r\n";
            int start = html.indexOf("<hr>\n■ おすすめ２ちゃんねる");
            if (start >= 0) {
                // The closing <hr> is searched from 5 characters in, past the opening <hr> and
                // newline, so the excerpt keeps its opening <hr> and stops just before the next
                // one; if either marker is missing, the not-found text is sent.
                int end = html.indexOf("<hr>", start + 5);
                if (end >= 0) {
                    result = html.substring(start, end);
                }
            }

            response.setContentType("text/html;charset=windows-31j");
            PrintWriter writer = response.getWriter();
            try {
                writer.print(result);
            } finally {
                writer.close();
            }
        }
    }

}

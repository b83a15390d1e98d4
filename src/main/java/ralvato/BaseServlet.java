/*
 * Base for the servlets. init reads the context init parameters once and copies them into static
 * settings on BaseBean, MediaBean and ServerListUtil, and into the static lists in this class. Any
 * bad value stops init with a ServletException. Each request goes through doGet, including POSTs.
 * doGet logs the request, lets through only User-Agents that start with "DoCoMo", and hands those
 * to the subclass's doAction. Subclasses then use the shared lists through checkRejectURL and
 * isOwner, and send large bodies in chunks with sendLargeObject, which keeps the unsent rest in
 * the HTTP session between requests.
 */
package ralvato;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 全Servletの基底クラス。設定(WEB-INF/web.xmlのcontext-param)を初期化時に各Beanへ反映します。
 */
public abstract class BaseServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(BaseServlet.class);

    // 大きな応答の1回あたりの送信サイズ
    private static int largeObjectSize = 100 * 1024;

    /**
     * Rows of the jamList setting. The field is static, so every servlet shares it, and each
     * servlet's init assigns it again from the same context. It stays empty until an init has run.
     */
    private static String[][] jamlist = new String[0][];

    /**
     * The first CSV row of the owners setting. isOwner compares each entry exactly against a
     * terminal id.
     */
    private static String[] owners = new String[0];

    /**
     * The first CSV row of the rejectUrls setting. Each entry is a regular expression.
     */
    private static String[] rejectUrls = new String[0];

    /**
     * Runs only for requests that pass the User-Agent check in doGet. Anything it throws is turned
     * into a 404 there.
     */
    protected abstract void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Returns the shared array itself, not a copy.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_STATIC_REP")
    public static String[][] getJamlist()
    {
        return jamlist;
    }

    private String getSetting(String name, String def)
    {
        String v = getServletContext().getInitParameter(name);
        // A missing parameter returns def as given. A present value is trimmed, so a value of only
        // spaces becomes "".
        return (v == null) ? def : v.trim();
    }

    private int getIntSetting(String name, int def)
    {
        // An empty or non-numeric value throws NumberFormatException. init wraps that in a
        // ServletException.
        return Integer.parseInt(getSetting(name, Integer.toString(def)));
    }

    // 行頭の空白と空行を除いた複数行の設定
    private String getTextSetting(String name)
    {
        // The appended "\n" ends the last line, which Csv.parse would otherwise drop. In multiline
        // mode, ^\s+ also eats newlines, so blank lines disappear as well. Example: "  a,b\n\n  c"
        // becomes "a,b\nc\n", and an empty setting becomes "", which parses to no rows.
        return (getSetting(name, "") + "\n").replaceAll("(?m)^\\s+", "");
    }

    private String[][] getTableSetting(String name) throws IOException
    {
        // Encoded as ms932 because Csv.parse decodes its bytes as ms932.
        return Csv.parse(getTextSetting(name).getBytes("ms932"));
    }

    private String[] getListSetting(String name) throws IOException
    {
        String[][] rows = getTableSetting(name);
        // Only the first row counts. An empty setting gives an empty array, so the loops that use
        // it match nothing.
        return rows.length == 0 ? new String[0] : rows[0];
    }

    @Override
    public void init() throws ServletException
    {
        ServletContext ctx = getServletContext();
        log.info(getServletName() + " init.");
        try
        {
            BaseBean.setHttpConnectTimeout(getIntSetting("httpConnectTimeout", 0));
            BaseBean.setHttpReadTimeout(getIntSetting("httpReadTimeout", 0));
            BaseBean.setServerName(getSetting("serverName", ctx.getServletContextName()));
            BaseBean.setSubjectCache(getSetting("subjectCache", null));
            BaseBean.setDatCache(getSetting("datCache", null));
            BaseBean.setMediaCache(getSetting("mediaCache", null));
            BaseBean.getDelayList(getTextSetting("delayList"));
            MediaBean.setFfmpegPath(getSetting("ffmpegPath", "ffmpeg"));
            MediaBean.setFfmpegOptions(getSetting("ffmpegOptions", null));
            MediaBean.setVideoBitrateUnit(getIntSetting("videoBitrateUnit", 1));
            MediaBean.setAudioBitrateUnit(getIntSetting("audioBitrateUnit", 1));
            MediaBean.setMaxMediaSize(getIntSetting("maxMediaSize", MediaBean.DEFAULT_MAX_MEDIA_SIZE));
            MediaBean.setMediaConvertInterval(getIntSetting("mediaConvertInterval", MediaBean.DEFAULT_CONVERT_INTERVAL));
            MediaBean.setMediaConvertTimeout(getIntSetting("mediaConvertTimeout", MediaBean.DEFAULT_CONVERT_TIMEOUT));
            ServerListUtil.setServerList(getTableSetting("serverList"));
            jamlist = getTableSetting("jamList");
            owners = getListSetting("owners");
            rejectUrls = getListSetting("rejectUrls");
            // Falls back to the current value, 100 KB at first, when the parameter is absent.
            largeObjectSize = getIntSetting("largeObjectSize", largeObjectSize);
        }
        catch (Exception e)
        {
            // Because of this wrap, a single malformed setting keeps the servlet from starting.
            throw new ServletException(e);
        }
    }

    /**
     * DoCoMo端末からの要求かどうかを判定します。
     */
    public boolean checkDoCoMo(HttpServletRequest request)
    {
        String ua = request.getHeader("User-Agent");
        // A request without a User-Agent header is refused.
        return ua != null && ua.startsWith("DoCoMo");
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        log.info(request.getRemoteHost() + ":" + request.getContextPath() + request.getServletPath() + ":" + request.getQueryString()
                + " start.");
        // クエリはISO-8859-1で受け取る(ThreadServletがms932に直す)。Jetty用の指定
        request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
        try
        {
            if (checkDoCoMo(request))
            {
                doAction(request, response);
            }
            else
            {
                log.error("not DoCoMo. User-Agent=" + request.getHeader("User-Agent"));
                // Requests from other clients get 403 and never reach doAction.
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        }
        catch (Throwable e)
        {
            log.error(e.getMessage(), e);
            // Any failure in doAction, Error subclasses included, answers 404 and logs the stack
            // trace.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        log.info(request.getRemoteHost() + ":" + request.getContextPath() + request.getServletPath() + ":" + request.getQueryString()
                + " finish.");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST is handled exactly like GET.
        doGet(request, response);
    }

    /**
     * 拒否URLに一致した場合は403を送信してfalseを返します。
     */
    protected boolean checkRejectURL(HttpServletResponse response, String url) throws IOException
    {
        // A null url is always allowed.
        if (url != null)
        {
            for (int i = 0; i < rejectUrls.length; i++)
            {
                if (rejectUrls[i].length() > 0 && Pattern.compile(rejectUrls[i]).matcher(url).find())
                {
                    log.error("reject url=" + url);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return false;
                }
            }
        }
        // When the method returns false, the 403 has already been sent, so the caller must not
        // write a body.
        return true;
    }

    /**
     * 書き込み権限のある端末かどうかを判定します。
     */
    protected boolean isOwner(String utn)
    {
        for (int i = 0; i < owners.length; i++)
        {
            // Empty entries never match. A null utn returns false, because equals(null) is false.
            if (owners[i].length() > 0 && owners[i].equals(utn))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 大きなデータを分割して送信します。残りはセッションに保持し、ヘッダlarge-objectに残りのサイズを返します。
     * bytesがnullの場合はセッションに保持した残りを送信します。
     */
    protected void sendLargeObject(HttpServletRequest request, HttpServletResponse response, byte[] bytes) throws IOException
    {
        // A session is created if needed, and its id goes out in the jsessionid header so the
        // client can ask for the next chunk in the same session.
        HttpSession session = request.getSession(true);
        response.setHeader("jsessionid", session.getId());
        if (bytes == null)
        {
            // A null bytes argument means "continue". Without a stored remainder, for example
            // after the last chunk, the reply is 404.
            LargeObject lo = (LargeObject) session.getAttribute("largeobject");
            if (lo == null)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            bytes = lo.getObj();
        }
        // With the default chunk of 102400 bytes and a 250000-byte body: the first call sends
        // 102400 bytes, stores 147600 and sets large-object to 147600. The next null call sends
        // 102400 and stores 45200. The third call sends 45200 and clears the session attribute.
        int len = Math.min(bytes.length, largeObjectSize);
        if (len < bytes.length)
        {
            byte[] rest = new byte[bytes.length - len];
            System.arraycopy(bytes, len, rest, 0, rest.length);
            LargeObject lo = new LargeObject();
            lo.setObj(rest);
            session.setAttribute("largeobject", lo);
            response.setHeader("large-object", Integer.toString(rest.length));
        }
        else
        {
            // Without a large-object header, the client knows this chunk was the last.
            session.removeAttribute("largeobject");
        }
        response.setContentType("application/octet-stream");
        // The content length covers only this chunk, not the whole object.
        response.setContentLength(len);
        OutputStream os = response.getOutputStream();
        try
        {
            os.write(bytes, 0, len);
        }
        finally
        {
            os.close();
        }
    }
}

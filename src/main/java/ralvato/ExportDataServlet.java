/*
 * Returns, as windows-31j text, the export string that ExportServlet stored in the caller's
 * session under "expdat". doGet wraps doAction with start and finish log lines and turns any
 * Throwable from it into a 404 for the client.
 */
package ralvato;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportDataServlet extends BaseServlet
{
    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(ExportDataServlet.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        log.info(request.getRemoteHost() + ":" + request.getContextPath() + request.getServletPath() + ":" + request.getQueryString()
                + " start.");
        try
        {
            doAction(request, response);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        log.info(request.getRemoteHost() + ":" + request.getContextPath() + request.getServletPath() + ":" + request.getQueryString()
                + " finish.");
    }

    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        log.debug("doAction start");
        response.setContentType("text/plain;charset=windows-31j");
        PrintWriter out = response.getWriter();
        try
        {
            // getSession(true) creates a session when none exists; a new session holds no
            // "expdat", so it takes the 404 branch below.
            HttpSession session = request.getSession(true);
            log.debug("sessionid=" + session.getId());
            String expdat = (String) session.getAttribute("expdat");
            if (expdat == null)
            {
                // エクスポートしていないセッション
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            out.print(expdat);
        }
        finally
        {
            // The writer is closed whether the text or the error was sent.
            out.close();
        }
        log.debug("doAction finish");
    }

}

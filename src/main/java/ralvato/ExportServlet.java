/*
 * Receives export data as the request body, decodes it as ms932 and keeps it in the HTTP session
 * under "expdat", replying with the session id. A later request in the same session to
 * ExportDataServlet returns the stored text, and posting again replaces it.
 */
package ralvato;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportServlet extends BaseServlet
{
    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(ExportServlet.class);

    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        log.debug("doAction start.");
        ExportBean bean = new ExportBean();
        byte[] expdat = bean.getExportDat(request);
        String exportData = new String(expdat, "ms932");
        response.setContentType("application/octet-stream");
        OutputStream out = response.getOutputStream();
        try
        {
            HttpSession session = request.getSession(true);
            log.debug("export data=" + exportData);
            session.setAttribute("expdat", exportData);
            // The reply holds only the session id, not the data.
            out.write(session.getId().getBytes("ms932"));
        }
        finally
        {
            out.close();
        }
        log.debug("doAction finish.");
    }

}

/*
 * Serves a thread's data file: request parameters choose the range, a DatBean fetches the bytes,
 * and the reply is either that data prefixed with block sizes or an error status. The bean's
 * speed, latest-number and read-number headers are set right after the fetch, so they are present
 * on both the data reply and the error replies.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatServlet extends BaseServlet
{
    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(DatServlet.class);

    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String url = request.getParameter("url");
        log.info("dat url=" + url);
        // checkRejectURL decides whether to go on; when it returns false the method stops here.
        if (!checkRejectURL(response, url))
        {
            return;
        }
        String realPath = this.getServletContext().getRealPath("/");
        response.setContentType("application/octet-stream");
        int start = Integer.parseInt(request.getParameter("start"));
        int finish = Integer.parseInt(request.getParameter("finish"));
        // An empty or reversed range is widened to 1000 past start, e.g. start 50 and finish 10
        // give finish 1050.
        if (start >= finish)
        {
            finish = start + 1000;
        }
        String lastParam = request.getParameter("last");
        // Without a "last" parameter the value 1001 is used.
        int last = 1001;
        if (lastParam != null && lastParam.length() != 0)
        {
            last = Integer.parseInt(lastParam);
        }
        int maxResNo = Integer.parseInt(request.getParameter("maxresno"));
        String diff = request.getParameter("diff");
        DatBean bean = DatBean.newInstance(url);
        // The bean gets the requested start, before the diff adjustment below can change it.
        bean.setLivedoorStart(start);
        if ("1".equals(diff))
        {
            // Integer division rounds down to the hundred and then one is added, so maxresno 257
            // gives start 201.
            start = maxResNo / 100 * 100 + 1;
        }
        byte[] datFile = bean.getDatFile(url, start, finish, last, realPath);
        response.setHeader("thread-speed", bean.getThreadSpeed());
        response.setHeader("max-resno", Integer.toString(bean.getMaxResNo()));
        response.setHeader("readed-max-resno", Integer.toString(bean.getReadedMaxResNo()));
        if (datFile != null)
        {
            log.debug("compare resno " + maxResNo + "," + bean.getMaxResNo());
            // Equal numbers mean the client already has the latest count, so 304 is sent instead
            // of the body.
            if (maxResNo != bean.getMaxResNo())
            {
                log.debug("send dat file.");
                sendLargeObject(request, response, getDatImg(bean, datFile));
            }
            else
            {
                log.debug("not send dat file.");
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            }
        }
        else
        {
            int responseCode = bean.getResponseCode();
            // A 302 or 404 from the fetch reaches the client as 302; every other failure is
            // reported as 304.
            if (responseCode == HttpServletResponse.SC_MOVED_TEMPORARILY || responseCode == HttpServletResponse.SC_NOT_FOUND)
            {
                response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            }
        }
    }

    /**
     * Builds the body as each block size in six zero-padded digits (1234 becomes "001234")
     * followed by the raw data bytes. Sizes above 999999 print with more than six digits, so the
     * fixed width holds only up to that.
     */
    private byte[] getDatImg(DatBean bean, byte[] datFile) throws IOException
    {
        ByteArrayOutputStream ds = new ByteArrayOutputStream();
        try
        {
            int h[] = bean.getBlockSize();
            for (int i = 0; i < h.length; i++)
            {
                String hh = new DecimalFormat("000000").format(h[i]);
                log.debug("h=" + hh);
                ds.write(hh.getBytes("ms932"));
            }
            ds.write(datFile);
        }
        finally
        {
            ds.close();
        }
        return ds.toByteArray();
    }

}

/*
 * Has ExportBean read export data from the request, takes those bytes as an ms932 URL and clears
 * cookies for it. It then fetches that URL and writes the fetched bytes back as windows-31j plain
 * text. Cookies are dumped to the log before and after the clearing.
 */
package ralvato;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportServlet extends BaseServlet {

	private static Log log = LogFactory.getLog(ImportServlet.class);

	private static final long serialVersionUID = -166565712069363791L;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		log.info("doAction start");

		ExportBean bean = new ExportBean();
		bean.dumpCookie();
		byte[] bytes = bean.getExportDat(req);

		String getUrl = new String(bytes, "ms932");
		bean.clearCookie(getUrl);

		log.info("url=" + getUrl);
		bean.dumpCookie();

		bytes = bean.getObject(getUrl, false);

		String re = new String(bytes, "ms932");
		res.setContentType("text/plain;charset=windows-31j");
		PrintWriter pw = res.getWriter();
		try {
			pw.print(re);
		} finally {
			pw.close();
		}

		log.info("doAction finish");
	}
}

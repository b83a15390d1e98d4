/*
 * Posts a message on a board for the caller. It reads the board fields in windows-31j and, only
 * when isOwner accepts utn, passes them to WriteBean and prints the result page that HtmlBean
 * builds from the server reply; otherwise it prints a no-permission message.
 */
package ralvato;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteServlet extends BaseServlet {
	private static final long serialVersionUID = -8526715070370891110L;
	
	private static Log log = LogFactory.getLog(WriteServlet.class);
	
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// This must run before the first getParameter call; otherwise the fields are decoded with
		// the container default.
		req.setCharacterEncoding("windows-31j");
		
		String base = getServletContext().getRealPath("/");
		WriteBean wbean = new WriteBean(base);
		HtmlBean hbean = new HtmlBean();

		String server = req.getParameter("server");
		String bbs = req.getParameter("bbs");
		String key = req.getParameter("key");
		String name = req.getParameter("name");
		String mail = req.getParameter("mail");
		String mess = req.getParameter("content");
		String utn = req.getParameter("utn");

		res.setContentType("text/html;charset=windows-31j");
		
		PrintWriter out = res.getWriter();
		try {
			if (isOwner(utn)) {
				log.info("write to server=" + server);
				
				out.write(hbean.getWriteResult(wbean.write("http://" + server + "/", bbs, key, name, mail, mess)));
			} else {
				log.error("bad owner.");
				
				out.println("書き込み権限がありません。");
			}
		} finally {
			out.close();
		}
	}
}

/*
 * Servlet that hands every action to the inherited sendLargeObject, with the request, the response
 * and a null third argument.
 */
package ralvato;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LargeObjectServlet extends BaseServlet {
	private static final long serialVersionUID = 4341662709358744992L;

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		sendLargeObject(req, res, null);
	}

}

/*
 * Answers a client's board-list request. It reads WEB-INF/board.csv from disk on every request as
 * UTF-8, re-encodes it to ms932, and sends it between <board> and </board> lines. The isowner
 * header tells the client whether the utn parameter is listed in the owners setting.
 */
package ralvato;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 板一覧(WEB-INF/board.csv)を&lt;board&gt;タグで囲んで返します。ヘッダisownerに書き込み権限を返します。
 */
public class BoardServlet extends BaseServlet
{
    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(BoardServlet.class);

    protected void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String utn = request.getParameter("utn");
        log.info("board utn=" + utn);
        byte[] boards = Files.readAllBytes(Paths.get(getServletContext().getRealPath("/WEB-INF/board.csv")));
        // The header is set before the output stream is written, because headers cannot change
        // once the body is committed.
        response.setHeader("isowner", Boolean.toString(isOwner(utn)));
        response.setContentType("text/plain;charset=windows-31j");
        OutputStream out = response.getOutputStream();
        try
        {
            out.write("<board>\n".getBytes("ms932"));
            // Characters that ms932 cannot represent are replaced during this re-encoding.
            out.write(new String(boards, "utf-8").getBytes("ms932"));
            out.write("</board>\n".getBytes("ms932"));
        }
        finally
        {
            out.close();
        }
    }
}

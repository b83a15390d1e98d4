/*
 * Reads the whole body of an HTTP request into a byte array through the inherited getStream,
 * closing the request input stream even when reading fails.
 */
package ralvato;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class ExportBean extends BaseBean
{
    private static final long serialVersionUID = -4382892748988918719L;

    public byte[] getExportDat(HttpServletRequest request) throws Exception
    {
        InputStream cis = request.getInputStream();
        byte[] result = null;
        try
        {
            result = getStream(cis);
        }
        finally
        {
            cis.close();
        }
        return result;
    }
}

/*
 * Downloads a PDF through the base bean's getObject without reload and returns its extracted text
 * using PDFBox. The document is closed before the byte stream, each in its own finally block, so
 * both are released even when parsing or extraction throws.
 */
package ralvato;

import java.io.ByteArrayInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

/**
 * PDFのテキストを取得するBean
 */
public class PdfBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(PdfBean.class);

    /**
     * PDFのテキストを取得する
     * @param url URL
     * @param referer リファラ
     * @return 文字列
     * @throws Exception Exception
     */
    public String getText(String url, String referer) throws Exception {
        log.debug("pdf convert = " + url);
        String pdfBody = null;
        // The whole file is held in memory before parsing.
        byte[] bytes = getObject(url, false);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            PDDocument pdDoc = PDDocument.load(bais);
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                pdfBody = stripper.getText(pdDoc);
            } finally {
                pdDoc.close();
            }
        } finally {
            bais.close();
        }
        return pdfBody;
    }

}

package ralvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;

public class WebServletTest {
    private static final String LINK = "\u0001%04d%s\u0010%s\u0002";

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static Harness.Response web(String url, String rest) throws Exception {
        return Harness.get("web?utn=u1&url=" + Harness.enc(url) + rest);
    }

    @Test
    public void htmlPageBecomesTextWithLinks() throws Exception {
        Harness.put("files.example/page.html", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
                + "<title>テスト</title></head><body><p>本文です</p><ul><li>項目</li></ul><a href=\"next.html\">次へ</a>"
                + "<a href=\"h.html\"><h3>見出し</h3></a><img src=\"a.jpg\"><table><tr><td>表</td></tr></table></body></html>");
        String text = web("http://files.example/page.html", "").text();
        assertTrue(text, text.startsWith("【テスト】\n本文です\n項目\n<" + String.format(LINK, 0, "http://files.example/next.html", "次へ")
                + "><" + String.format(LINK, 1, "http://files.example/h.html", "見出し")
                + ">\n[" + String.format(LINK, 2, "http://files.example/a.jpg", "a.jpg") + "]\n表"));
        // meta タグの文字コード(EUC-JP)で読み直す
        Harness.put("files.example/euc.html", ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=EUC-JP\">"
                + "<title>日本語</title></head><body>ＥＵＣ</body></html>").getBytes("euc-jp"));
        assertTrue(web("http://files.example/euc.html", "").text().startsWith("【日本語】\nＥＵＣ"));
    }

    @Test
    public void find2chResultListsThreadsAndPages() throws Exception {
        Harness.put("find.2ch.net/index.html", ("<html><head><title>2ch検索</title></head><body>3スレ中 1-2スレ目<dl>"
                + "<dt><a href=\"http://news.2ch.net/test/read.cgi/news/1700000000/\">猫スレ</a> (22)</dt></dl><table><tr><td>"
                + "<font color=\"red\">1</font> <a href=\"http://find.2ch.net/?STR=%C7%AD&OFFSET=10\">2</a></td></tr></table>"
                + "</body></html>").getBytes("euc-jp"));
        String text = web("http://find.2ch.net/?STR=%C7%AD", "").text();
        assertTrue(text, text.startsWith("\u0005【2ch検索-3スレ中 1-2スレ目】\n\u0006・<"
                + String.format(LINK, 0, "http://news.2ch.net/test/read.cgi/news/1700000000/", "猫スレ") + ">(22)\n1<"
                + String.format(LINK, 1, "http://find.2ch.net/?STR=%C7%AD&OFFSET=10", "2") + ">"));
    }

    @Test
    public void movieUrlGivesThePlayLinkAndOtherTypesAre404() throws Exception {
        Harness.put("files.example/m.3gp", new byte[] {1, 2, 3});
        assertEquals("[" + String.format(LINK, 0, "movie", "動画再生") + "]\n【http://files.example/m.3gp】",
                web("http://files.example/m.3gp", "").text().trim());
        Harness.put("files.example/x.bin", new byte[] {1, 2, 3});
        assertEquals(404, web("http://files.example/x.bin", "").code);
    }

    @Test
    public void imageIsReducedAndSplitInFour() throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(200, 150, 200, 150);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        Harness.put("files.example/a.jpg", bos.toByteArray());
        Harness.Response r = web("http://files.example/a.jpg", "&w=120&h=120");
        assertEquals("image/jpeg", r.header("Content-Type"));
        BufferedImage small = ImageIO.read(new ByteArrayInputStream(r.body));
        assertEquals(120, small.getWidth());
        assertEquals(90, small.getHeight());
        for (int p = 0; p < 4; p++) {
            BufferedImage part = ImageIO.read(new ByteArrayInputStream(web("http://files.example/a.jpg", "&w=120&h=120&p=" + p).body));
            assertEquals(120, part.getWidth());
            assertEquals(90, part.getHeight());
            // 右下の部分だけが赤い
            assertEquals(p == 3, new Color(part.getRGB(60, 45)).getRed() > 200 && new Color(part.getRGB(60, 45)).getGreen() < 60);
        }
    }

    @Test
    public void pdfBecomesText() throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        cs.moveTextPositionByAmount(100, 700);
        cs.drawString("Hello PDF text");
        cs.endText();
        cs.close();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        doc.save(bos);
        doc.close();
        Harness.put("files.example/doc.pdf", bos.toByteArray());
        assertEquals("Hello PDF text", web("http://files.example/doc.pdf", "").text().trim());
    }
}

/*
 * Fetches the resource named by the url parameter and returns it in a form chosen by its content
 * type. HTML, plain text and movie-extension URLs come back as text through HtmlBean, PDF as text
 * through PdfBean, images as scaled JPEG, and anything else as 404. An image is returned whole,
 * or, when p is given, as one numbered part of a larger image cached per utn.
 */
package ralvato;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(WebServlet.class);
	
	protected byte[] getImage(String url, String ref, int w, int h, String p, String utn) throws Exception {
		ImageBean ibean = new ImageBean();
		
		byte[] img = null;
		
		// Without p, the image is read, scaled to fit w by h, and encoded once.
		if (p == null) {
			// 縮小画像をそのまま返す
			
			ibean.setReferer(ref);
			
			BufferedImage bimg = ibean.readImage(url);
			bimg = ibean.getReducedJPEGImage(bimg, w, h);
			
			img = ibean.getImageBytes(bimg);
		} else {
			// 分割画像の指定部分を返す
			
			int np = Integer.parseInt(p);
			
			BufferedImage bimg = null;
			
			String cache = getServletContext().getRealPath("/");
			String fname = ibean.getMediaPath(cache, utn) + File.separator + "x4image.jpg"; 
			// The cache file path is built from utn, so it is resolved canonically and refused
			// unless it lies under the web application root.
			if (cache != null && !isInside(new File(cache), new File(fname))) {
				throw new Exception("invalid media path: " + fname);
			}
			
			// Part 0 reads and processes the source image and overwrites the cached x4image.jpg;
			// every other part number reads that file back. Part 0 must therefore be requested
			// first for a given utn, and a later part 0 replaces what the other parts see.
			if (np == 0) {
				// 画像処理済みのイメージをキャッシュに保存する
				
				BufferedImage bmp = ibean.readImage(url);
				bimg = ibean.getX4ReducedJPEGImage(bmp, w, h);
				
				OutputStream os = new FileOutputStream(fname);
				try {
					ImageIO.write(bimg, "JPG", os);
				} finally {
					os.close();
				}
			} else {
				// キャッシュから画像イメージを読み込む
				
				log.debug("loadImage file=" + fname);
				bimg = ibean.loadImage(fname);
			}
			
			img = ibean.getImagePart(bimg, np);
		}
		
		return img;
	}
	
	private static boolean isInside(File base, File file) throws IOException {
		String b = base.getCanonicalPath();
		String f = file.getCanonicalPath();
		// A separator is appended before the prefix test so that a root of /srv/app does not
		// accept /srv/app2/x; the root itself also counts as inside.
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return f.equals(b) || f.startsWith(prefix);
	}
	
	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		log.debug("doAction start.");
		
		String url = req.getParameter("url");
		
		String utn = req.getParameter("utn");
		
		String ref = req.getParameter("ref");
		if (ref != null) {
			ref = ref.trim();
		}

		log.info("url=" + url);
		log.info("utn=" + utn);
		log.info("referer=" + ref);
		
		HtmlBean hbean = new HtmlBean();

		hbean.setReferer(ref);
		hbean.getObjectInfo(url, false);
		// The type comes from probing url first. A null type writes nothing and sends no error.
		String type = hbean.getContenttype();
		if (type != null) {
			type = type.toLowerCase();
			
			log.debug("content-type=" + type);
			
			// Types are matched by substring, so parameters such as "; charset=..." after the
			// media type do not prevent a match.
			if (type.indexOf("text/html") >= 0 || type.indexOf("text/plain") >= 0) {
				res.setContentType("text/plain;charset=windows-31j");

				hbean.setReferer(ref);
				// URLからHTMLテキストを取得する
				String html = hbean.getText(url, type);
				if (html != null) {
					PrintWriter out = res.getWriter();
					try {
						out.println(html);
					} finally {
						out.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else if (type.indexOf("image") >= 0) {
				// Width and height default to 240; a non-numeric w or h throws
				// NumberFormatException.
				int w = 240;
				int h = 240;
				
				String s_w = req.getParameter("w");
				String s_h = req.getParameter("h");
				if (s_w != null) {
					w = Integer.parseInt(s_w);
				}
				if (s_h != null) {
					h = Integer.parseInt(s_h);
				}

				byte[] img = getImage(url, ref, w, h, req.getParameter("p"), utn);
				if (img != null) {
					res.setContentType("image/jpeg");
					OutputStream os = res.getOutputStream();
					try {
						os.write(img);
					} finally {
						os.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else if (type.indexOf("application/pdf") >= 0) {
				PdfBean pbean = new PdfBean();

				res.setContentType("text/plain;charset=windows-31j");

				pbean.setReferer(ref);
				// URLからPDFテキストを取得する
				String txt = pbean.getText(url, type);

				if (txt != null) {
					PrintWriter out = res.getWriter();
					try {
						out.println(txt);
					} finally {
						out.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else if (hbean.isMovieExt(url)) {
				// 動画URLの場合

				res.setContentType("text/plain;charset=windows-31j");

				hbean.setReferer(ref);
				// URLからHTMLテキストを取得する
				String html = hbean.getText(url, type);
				if (html != null) {
					PrintWriter out = res.getWriter();
					try {
						out.println(html);
					} finally {
						out.close();
					}
				} else {
					log.debug("sendError(404)");
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				log.debug("sendError(404)");
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		
		log.debug("doAction finish.");
	}
}

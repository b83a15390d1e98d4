/*
 * Serves one page of a keyword-filtered thread list as a zip stream. doAction loads a fresh list
 * through ThreadBean when url is given and keeps that unfiltered list in the HTTP session;
 * otherwise it reuses the session copy. The kw terms are split into include terms for findThread
 * and '!' terms for exclusionThread, and both use the time-limited matcher. getThreadListZip then
 * writes the requested page of the surviving entries.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ThreadServlet.class);

	// 1ページあたりのスレッド数の最大値
	private static final int THREADS_PER_PAGE = 20;

	// 1件のスレタイの正規表現の照合にかけられる時間(ミリ秒)
	private static final long MATCH_TIMEOUT = 1000;

	/**
	 * スレッド一覧のzip圧縮データを生成します。
	 * 
	 * @param tls
	 *            スレッド一覧
	 * @param page
	 *            ページ番号（ゼロ起点）
	 * @return スレッド一覧のzip圧縮データ
	 * @throws Exception
	 *             スレッド一覧のzip圧縮データの生成に失敗した場合
	 */
	protected byte[] getThreadListZip(List<ThreadBean.ThreadInfo> tls, int page) throws Exception {
		// The page count is the ceiling of size/20: 45 threads give 45/20 = 2 plus 1 for the
		// remainder, so 3 pages; 40 threads give 2; an empty list gives 0.
		int pages;
		if (tls.size() % THREADS_PER_PAGE == 0) {
			pages = tls.size() / THREADS_PER_PAGE;
		} else {
			pages = tls.size() / THREADS_PER_PAGE + 1;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			JarOutputStream jos = new JarOutputStream(baos);
			try {
				jos.putNextEntry(new JarEntry("thread"));
				try {
					jos.write(("\"" + page + "\",\"" + pages + "\",\"" + tls.size() + "\"\n").getBytes());

					// Rows run from page*20 to (page+1)*20 - 1 and stop at the list end: with 45
					// threads, page 1 writes indices 20-39, page 2 writes 40-44, and any later
					// page writes only the header line.
					int sp = page * THREADS_PER_PAGE;
					int ep = (page + 1) * THREADS_PER_PAGE;

					log.debug("start=" + sp + ",finish=" + ep);

					for (int i = sp; i < tls.size() && i < ep; i++) {
						ThreadBean.ThreadInfo tb = tls.get(i);

						// URL-encoding in Windows-31J turns quotes, commas and newlines into %xx
						// escapes, so a title or file name cannot break the quoted comma-separated
						// line.
						jos.write(("\"" + URLEncoder.encode(tb.getTitle(), "Windows-31J") + "\",\"" +
								URLEncoder.encode(tb.getDatfile(), "Windows-31J") + "\",\"" +
								tb.getThreadSpeed() + "\",\"" +
								tb.getDate() + "\"\n").getBytes());
					}
				} finally {
					jos.closeEntry();
				}
			} finally {
				// Closing the JarOutputStream writes the zip's trailing directory, and this must
				// happen before toByteArray reads the buffer.
				jos.close();
			}
		} finally {
			baos.close();
		}

		return baos.toByteArray();
	}

	/**
	 * キーワードの正規表現でスレタイを照合します。正規表現として不正なキーワードは文字列として探し、
	 * MATCH_TIMEOUTを超える照合は例外で打ち切ります。
	 */
	private static Matcher matcher(String regex, final String str) {
		// An invalid regex such as "[a" falls back to a literal search instead of failing the
		// request.
		Pattern ptn;
		try {
			ptn = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			ptn = Pattern.compile(regex, Pattern.LITERAL);
		}
		// The regex engine reads the title only through charAt. A match still running
		// MATCH_TIMEOUT ms after this matcher was built therefore throws IllegalStateException,
		// which propagates out through doAction.
		final long limit = System.currentTimeMillis() + MATCH_TIMEOUT;
		return ptn.matcher(new CharSequence() {
			@Override
			public char charAt(int index) {
				if (System.currentTimeMillis() > limit) {
					throw new IllegalStateException("regex timeout: " + str);
				}
				return str.charAt(index);
			}

			@Override
			public int length() {
				return str.length();
			}

			@Override
			public CharSequence subSequence(int start, int end) {
				return str.subSequence(start, end);
			}

			@Override
			public String toString() {
				return str;
			}
		});
	}

	/**
	 * Returns true as soon as any term matches. A term of the form /expr runs expr as a timed
	 * regex. Any other term not starting with '!' is a case-insensitive substring test, so a lone
	 * "/" looks for a slash.
	 */
	private boolean checkThread(String str, String[] kw) {
		boolean match = false;

		for (int i = 0; i < kw.length; i++) {
			if (kw[i].charAt(0) == '/' && kw[i].length() >= 2) {
				// スレタイ検索
				Matcher mch = matcher(kw[i].substring(1), str);
				if (mch.find(0)) {
					match = true;
					break;
				}
			} else {
				// 除外指定ワードを飛ばす
				if (kw[i].charAt(0) != '!') {
					if (str.toUpperCase().indexOf(kw[i].toUpperCase()) >= 0) {
						match = true;
						break;
					}
				}
			}
		}
		return match;
	}

	private List<ThreadBean.ThreadInfo> findThread(List<ThreadBean.ThreadInfo> tls, String[] kw) {
		// Null terms return the input list itself; otherwise a new list keeps the matching entries
		// in their original order.
		if (kw != null) {
			List<ThreadBean.ThreadInfo> newtls = new ArrayList<ThreadBean.ThreadInfo>();
			for (int i = 0; i < tls.size(); i++) {
				ThreadBean.ThreadInfo tb = tls.get(i);
				// The title and dat file name are joined, so plain terms also match the file name.
				if (checkThread(tb.getTitle() + tb.getDatfile(), kw)) {
					newtls.add(tb);
				}
			}
			return newtls;
		} else {
			return tls;
		}
	}

	private boolean checkExclusion(String str, String[] kw) {
		boolean match = false;

		for (int i = 0; i < kw.length; i++) {
			// Only '!' terms longer than one character count. The text after '!' is a timed regex,
			// or a literal, tested against the title alone.
			if (kw[i].charAt(0) == '!' && kw[i].length() >= 2) {
				// スレタイ検索
				Matcher mch = matcher(kw[i].substring(1), str);
				if (mch.find(0)) {
					match = true;
					break;
				}
			}
		}
		return match;
	}

	private List<ThreadBean.ThreadInfo> exclusionThread(List<ThreadBean.ThreadInfo> tls, String[] kw) {
		if (kw != null) {
			List<ThreadBean.ThreadInfo> newtls = new ArrayList<ThreadBean.ThreadInfo>();
			for (int i = 0; i < tls.size(); i++) {
				ThreadBean.ThreadInfo tb = tls.get(i);
				if (!checkExclusion(tb.getTitle(), kw)) {
					newtls.add(tb);
				}
			}
			return newtls;
		} else {
			return tls;
		}
	}

	private String[] getMatchKeywords(String kw, boolean exclusion) {
		String[] kwlist = kw.trim().split("[ 　]");

		StringBuffer skw = new StringBuffer();
		for (int i = 0; i < kwlist.length; i++) {
			String key = kwlist[i];
			if (key.length() >= 1) {
				if (!exclusion) {
					// 除外指定ワードを飛ばす
					if (key.charAt(0) != '!') {
						if (skw.length() != 0) {
							skw.append(' ');
						}
						skw.append(key);
					}
				} else {
					// 除外指定ワードのみを集める
					if (key.charAt(0) == '!') {
						if (skw.length() != 0) {
							skw.append(' ');
						}
						skw.append(key);
					}
				}
			}
		}
		if (skw.length() != 0) {
			return skw.toString().split(" ");
		} else {
			return null;
		}
	}

	@Override
	protected void doAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		log.debug("doAction start.");

		String base = getServletContext().getRealPath("/");

		String url = req.getParameter("url");

		if (!checkRejectURL(res, url)) {
			return;
		}

		res.setContentType("application/octet-stream");
		OutputStream os = res.getOutputStream();
		try {
			HttpSession session = req.getSession(true);
			// Keeping the unfiltered list in the session lets later requests without url page
			// through it or filter it again. If url is absent and no list is stored, the request
			// fails.
			res.setHeader("jsessionid", session.getId());

			List<ThreadBean.ThreadInfo> tls = null;
			if (url != null) {
				ThreadBean tbean = new ThreadBean(url);
				tls = tbean.getThreadList(base, req.getParameter("s"));
				session.setAttribute("threadlist", tls);
			} else {
				// セッションからスレッド一覧を取得する。
				tls = (List<ThreadBean.ThreadInfo>) session.getAttribute("threadlist");
				if (tls == null) {
					throw new Exception("http session timeout.");
				}
			}

			String s_kw = req.getParameter("kw");
			if (s_kw == null) {
				s_kw = "";
			}
			// Reinterprets the characters as ISO-8859-1 bytes and decodes them as ms932. This
			// recovers keywords that the container decoded byte for byte as ISO-8859-1.
			s_kw = new String(s_kw.getBytes("iso-8859-1"), "ms932");
			String[] k_kw = null;
			String[] e_kw = null;

			k_kw = this.getMatchKeywords(s_kw, false);
			tls = this.findThread(tls, k_kw);

			e_kw = this.getMatchKeywords(s_kw, true);
			tls = this.exclusionThread(tls, e_kw);

			String p = req.getParameter("p");
			int nPage = 0;
			if (p != null) {
				nPage = Integer.parseInt(p);
			}
			byte[] zip = this.getThreadListZip(tls, nPage);

			os.write(zip);
		} finally {
			os.close();
		}

		log.debug("doAction finish.");
	}
}

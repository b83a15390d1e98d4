/*
 * Fetches an HTML page with the htmlparser library and flattens it into plain text in htmlText.
 * Links, images, frames and onclick spans become numbered anchor records built by addLink. The
 * public getText(String, String) clears the buffer, rewrites YouTube search URLs, picks a charset,
 * parses, parses again if a meta tag names another charset, and walks the tree through
 * getText(NodeList). URLs with the find.2ch.net prefix go through parseFind2Ch, which keeps only
 * result lines, the hit count and page links. The buffer, page URL, encoding and total are
 * instance fields, so an instance handles one page at a time.
 */
package ralvato;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.crimson.tree.CommentNode;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.FrameSetTag;
import org.htmlparser.tags.FrameTag;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.Span;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableHeader;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.EncodingChangeException;
import org.htmlparser.util.NodeList;

/**
 * Relies on inherited helpers not defined here: setFollowRedirects, getReferer, getExt, convertAmp
 * and the HTTP timeouts.
 */
public class HtmlBean extends BaseBean {

	private final static long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(HtmlBean.class);


	/** text extracted from the html */
	private StringBuilder htmlText = null;

	/** running number given to each link */
	private int anchorNo = 0;

	/** url of the html page, used to resolve relative paths */
	private String htmlurl = null;


	public HtmlBean() {
		super();
		// parseHtml also turns on redirect following for each connection it opens.
		setFollowRedirects(true);
	}


	/**
	 * Needs htmlurl, which getText(String, String) sets first.
	 */
	private String getBasePath() {
		String ret = htmlurl;
		int idx = htmlurl.lastIndexOf("/");
		if (idx >= 0) {
			ret = htmlurl.substring(0, idx);
		}
		return ret;
	}

	// returns the last path element of the url, used as link text
	private String convertURL(String u) {
		String url = u;
		String ret = null;

		int len = url.length();
		if (len > 0) {
			// drop a trailing '/'
			if (url.charAt(len - 1) == '/') {
				url = url.substring(0, len - 1);
			}
		}

		int slashIdx = url.lastIndexOf('/');
		if (slashIdx >= 0) {
			ret = url.substring(slashIdx + 1);
		} else {
			ret = url;
		}

		return ret;
	}

	// link format: 0x01, 4-digit number, url, 0x10, text, 0x02
	private void addLink(String url) {
		htmlText.append(DatBean.ANCHOR_BEGIN);
		// The 0000 pattern pads the counter, so anchor 7 is written 0007, while a count past 9999
		// prints with more digits.
		DecimalFormat fmt = new DecimalFormat("0000");
		htmlText.append(fmt.format(anchorNo++));
		// Entity-escaped ampersands in the target become plain ones, so a?x=1&amp;y=2 is written
		// a?x=1&y=2.
		htmlText.append(url.replaceAll("&amp;", "&"));
		htmlText.append(DatBean.ANCHOR_TARGET_END);
		String alt = convertURL(url);
		htmlText.append(alt);
		htmlText.append(DatBean.ANCHOR_END);
	}

	/**
	 * Same record as the one-argument form, but the caller supplies the link text, which is
	 * appended as given.
	 */
	private void addLink(String url, String alt) {
		htmlText.append(DatBean.ANCHOR_BEGIN);
		DecimalFormat fmt = new DecimalFormat("0000");
		htmlText.append(fmt.format(anchorNo++));
		htmlText.append(url.replaceAll("&amp;", "&"));
		htmlText.append(DatBean.ANCHOR_TARGET_END);
		htmlText.append(alt);
		htmlText.append(DatBean.ANCHOR_END);
	}

	// writes a LinkTag as a link enclosed in < >
	private void addAnchor(Node n) {
		LinkTag lt = (LinkTag) n;
		String link = lt.getLink();
		// A missing or empty target writes nothing, not even the angle brackets.
		if (link == null || link.length() == 0) {
			return;
		}
		htmlText.append('<');
		String t = lt.getLinkText();
		if (t != null && t.length() != 0) {
			addLink(lt.getLink(), convertAmp(t.trim()));
		} else {
			// Without link text, the last path element of the target stands in for it.
			addLink(lt.getLink());
		}
		htmlText.append('>');
	}

	/**
	 * Appends the text of each node in order, recursing into most containers. The instanceof
	 * checks are tried in sequence, so the first branch that matches decides how a node is
	 * written. Script and style bodies are skipped.
	 */
	private void getText(NodeList list) {
		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);

			if (n instanceof org.htmlparser.Tag) {
				Tag t = (Tag) n;
				String tagname = t.getTagName();
				// br dd dt start a new line
				if (tagname.equalsIgnoreCase("br")
						|| tagname.equalsIgnoreCase("dt")
						|| tagname.equalsIgnoreCase("dd")) {
					// A break is added only when the buffer is non-empty and does not already end
					// in one, so a run of br tags gives a single line break.
					int last = htmlText.length() - 1;
					if (last >= 0) {
						if (htmlText.charAt(last) != '\n') {
							htmlText.append('\n');
						}
					}
				}
			}

			if (n instanceof TitleTag) {
				TitleTag title = (TitleTag)n;
				String titleText = title.getStringText();
				titleText = titleText.trim();
				titleText = convertAmp(titleText);
				htmlText.append("\u3010" + titleText + "\u3011\n");
			}else if (n instanceof CommentNode) {
				;
			} else if (n instanceof ScriptTag) {
				;
			} else if (n instanceof StyleTag) {
				;
			} else if (n instanceof BulletList) {
				htmlText.append('\n');
				// BulletList -> Bullet -> #text/a
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			}else if (n instanceof Bullet) {
				// BulletList -> Bullet -> #text/a 
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append('\n');
			}else if (n instanceof LinkTag) {
				addAnchor(n);
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			}else if (n instanceof TableTag) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append('\n');
			}else if (n instanceof TableRow) {
				htmlText.append('\n');
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			}else if (n instanceof Span) {
				// setSpan decides whether the span is a link or an ordinary container.
				setSpan(n);
			}else if (n instanceof TableColumn) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append(' ');
			}else if (n instanceof TableHeader) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				htmlText.append(' ');
			}else if (n instanceof FrameSetTag) {
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			}else if (n instanceof FrameTag) {
				FrameTag f = (FrameTag) n;
				String name = f.getAttribute("name");
				String src = f.getAttribute("src");
				// srcはページのURLから解決する(絶対URL、/で始まるパスも)
				String url;
				try {
					url = new java.net.URL(new java.net.URL(htmlurl), src).toString();
				} catch (Exception e) {
					url = getBasePath() + "/" + src;
				}
				addLink(url, name);
				htmlText.append('\n');
			}else if (n instanceof ImageTag) {
				// An image becomes a bracketed anchor. Its text is the alt text, or the last path
				// element of the image URL when alt is empty.
				ImageTag it = (ImageTag) n;
				htmlText.append('[');
				// alt is used as link text
				String alt = it.getAttribute("alt");
				if (alt != null && alt.length() != 0) {
					alt = alt.trim();
					alt = convertAmp(alt);
					addLink(it.getImageURL(), alt);
				} else {
					addLink(it.getImageURL());
				}
				htmlText.append(']');
				
			}else if (n instanceof TextNode) {
				// text inside a link, also inside a tag within it, is written by addAnchor
				TextNode tn = (TextNode) n;
				Node pn = tn.getParent();
				// Climbs every ancestor up to the root, so it stops only at a LinkTag or when no
				// parent remains.
				while (pn != null && !(pn instanceof LinkTag)) {
					pn = pn.getParent();
				}
				if (pn instanceof LinkTag) {
					;
				} else {
					String text = tn.getText();
					text = text.trim();
					// Whitespace-only nodes are dropped. Kept text is taken as it was before
					// trimming, and convertText later strips the leading spaces of each line.
					if (text.length() != 0) {
						text = convertAmp(tn.getText());
						htmlText.append(text);
					}
				}

			}else{
				// a heading starts on a new line
				if (n instanceof HeadingTag) {
					int last = htmlText.length() - 1;
					if (last >= 0) {
						if (htmlText.charAt(last) != '\n') {
							htmlText.append('\n');
						}
					}
				}
			
				// Any other tag, such as div or p, contributes only its children's text.
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
				
				// and ends with a new line
				if (n instanceof HeadingTag) {
					int last = htmlText.length() - 1;
					if (last >= 0) {
						if (htmlText.charAt(last) != '\n') {
							htmlText.append('\n');
						}
					}
				}
			}
		}
	}

	private void setSpan(Node n) {
		Span s = (Span) n;
		String t = s.getChildrenHTML();
		String onclick = s.getAttribute("onclick");
		if (onclick != null) {
			// the path is quoted inside the onclick script
			int start = onclick.indexOf('\'');
			int end = onclick.lastIndexOf('\'');
			if (start >= 0 && end >= 0) {
				String lt = onclick.substring(start + 1, end);
				htmlText.append('<');
				if (t == null || t.length() == 0) {
					addLink(getBasePath() + lt);
				} else {
					addLink(getBasePath() + lt, convertAmp(t.trim()));
				}
				htmlText.append('>');
			}
		} else {
			NodeList child = n.getChildren();
			if (child != null) {
				getText(child);
			}
		}
	}

	/**
	 * Set only when a content-type meta tag is found, so getText(String, String) clears it before
	 * each scan.
	 */
	private String encoding = null;

	// charset from a content-type value
	private String getEncoding(String contenttype) {
		String ret = null;
		String content = contenttype.toLowerCase();
		int idx = content.indexOf("charset");
		if (idx >= 0) {
			// Example: "text/html; charset=Shift_JIS" gives shift_jis. Everything after the equals
			// sign is kept, only trimmed and lower-cased.
			idx = content.indexOf('=', idx);
			if (idx >= 0) {
				ret = content.substring(idx + 1).trim().toLowerCase();
			}
		}
		return ret;
	}

	// charset from a <meta http-equiv="Content-Type"> tag
	private String getEncoding(NodeList list) {
		// Searches the tree depth first. Each matching meta tag overwrites the field, so the last
		// one wins. Recursive calls rely on that field rather than on their return value.
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);

			if (n instanceof MetaTag) {
				MetaTag mt = (MetaTag) n;
				String httpequiv = mt.getHttpEquiv();
				if (httpequiv != null) {
					httpequiv = httpequiv.toLowerCase();
					if ("content-type".equals(httpequiv)) {
						String content = mt.getMetaContent().toLowerCase();
						encoding = getEncoding(content);
					}
				}
			} else {
				NodeList child = n.getChildren();
				if (child != null) {
					getEncoding(child);
				}
			}
		}
		return encoding;
	}

	/**
	 * Opens a GET connection with the inherited timeouts and the referer if one is set, then lets
	 * the Parser read the response. The connection is disconnected even when parsing throws.
	 */
	public NodeList parseHtml(String url, String encoding) throws Exception {
		String enc = encoding;
		NodeList list = null;
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		try {
			// follow redirect
			conn.setInstanceFollowRedirects(true);
			conn.addRequestProperty("User-Agent", "Monazilla/1.00 (W2Ch/0.xx)");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(BaseBean.getHttpConnectTimeout());
			conn.setReadTimeout(BaseBean.getHttpReadTimeout());

			if (getReferer() != null) {
				conn.setRequestProperty("Referer", getReferer());
			}

			Parser parser = new Parser(conn);
			// drop everything after ";"
			if (enc != null) {
				String[] parts = enc.split(";");
				enc = parts[0];
			}

			parser.setEncoding(enc);
			// A null filter returns the full node list rather than a filtered subset.
			list = parser.parse(null);
		} finally {
			conn.disconnect();
		}
		return list;
	}

	// youtube search keywords are re-encoded from ms932 to utf-8
	private String convSearchURL(String url) throws Exception {
		String ret = url;
		// 2ch
		if (url.indexOf("http://find.2ch.net/") == 0) {
			ret = url;
		} else if (url.indexOf("http://www.youtube.com/results?search_query=") == 0) {
			String ekw = url.substring("http://www.youtube.com/results?search_query=".length());
			// Only the keyword part is decoded as ms932 and re-encoded as UTF-8, so a non-ASCII
			// keyword gets a new percent-encoding while the rest of the URL is kept.
			String kw = URLDecoder.decode(ekw, "ms932");
			ret = "http://www.youtube.com/results?search_query=" + URLEncoder.encode(kw, "utf-8");
		}
		return ret;
	}

	public boolean isMovieExt(String url) {
		boolean ret = false;
		String ext = getExt(url);
		// The match is exact, so the extension must come from getExt in one of these four forms,
		// leading dot included.
		if(".3gp".equals(ext)||".mpg".equals(ext)||".flv".equals(ext)||".mp3".equals(ext)){
			ret = true;
		}
		return ret;
	}
	
	// adds a movie link; returns false when the page itself need not be parsed
	private boolean checkVideoPage(String url) {
		boolean ret = true;
		// A YouTube page gets a play link with the target movie and is still parsed. A direct
		// movie file gets the same link plus its URL between brackets, and returns false so that
		// getText does not fetch it as HTML.
		if (MediaBean.isYoutube(url)) {
			htmlText.append("[");
			addLink("movie", "\u52d5\u753b\u518d\u751f");
			htmlText.append("]\n");
		} else if (isMovieExt(url)) {
			htmlText.append("[");
			addLink("movie", "\u52d5\u753b\u518d\u751f");
			htmlText.append("]\n");
			htmlText.append("\u3010");
			htmlText.append(url);
			htmlText.append("\u3011");
			ret = false;
		}
		return ret;
	}

	// find.2ch search result line: links and the "(n)" count
	private void getFind2ChText0(NodeList list){
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof TextNode) {
				TextNode t = (TextNode) n;
				String text = t.getText();
				// Keeps the first parenthesised positive number in a text node, so "abc (22) def"
				// adds (22). Forms like (0) or (022) do not match.
				String pt = "\\([1-9][0-9]*\\)"; //(22)
				Pattern pattern = Pattern.compile(pt);
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					htmlText.append(matcher.group());
				}
			} else if (n instanceof LinkTag) {
				addAnchor(n);
				NodeList child = n.getChildren();
				if (child != null) {
					getText(child);
				}
			}else{
				// Other nodes are searched recursively. A null child list ends that branch.
				getFind2ChText0(n.getChildren());
			}
		}
	}

	// find.2ch page links; the current page is the number inside <font color="red">
	private void getFind2ChPageLink(NodeList list) {
		if (list == null) {
			return;
		}
		// currentpage is local to one call, so only text nodes that follow an opening red font tag
		// among the same siblings are copied.
		boolean currentpage = false;
		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof TextNode) {
				TextNode t = (TextNode) n;
				if (currentpage) {
					String text = t.getText();
					String pt = "[1-9][0-9]*";
					Pattern pattern = Pattern.compile(pt);
					Matcher matcher = pattern.matcher(text);
					// matches() needs the whole node to be a number, so "3" is copied but " 3 " or
					// "[3]" is not.
					if (matcher.matches()) {
						htmlText.append(t.getText());
					}
				}
			} else if (n instanceof LinkTag) {
				LinkTag link = (LinkTag) n;
				String href = link.getLink();
				if (href.indexOf("http://find.2ch.net/?STR=") == 0) {
					// page number, previous or next
					String pt = "([1-9][0-9]*)|(\u524d\u3078)|(\u6b21\u3078)";
					Pattern pattern = Pattern.compile(pt);
					Matcher matcher = pattern.matcher(link.getLinkText());
					// The whole link text must match: a page number or one of the two fixed words
					// passes, but any extra characters fail.
					if (matcher.matches()) {
						addAnchor(n);
						NodeList child = n.getChildren();
						if (child != null) {
							getText(child);
						}
					}
				}
			} else if (n instanceof Tag) {
				Tag t = (Tag) n;
				if (t.getTagName().equalsIgnoreCase("font")) {
					if (!t.isEndTag()) {
						String color = t.getAttribute("color");
						if (color != null && color.equalsIgnoreCase("red")) {
							currentpage = true;
						}
					} else {
						if (currentpage) {
							currentpage = false;
						}
					}
				}
			} else {
				getFind2ChPageLink(n.getChildren());
			}
		}
	}

	/**
	 * The title becomes a highlighted header with the total, each dt becomes one marked result
	 * line, and each td is scanned for page links. Other tags are searched recursively, and text
	 * outside them is dropped.
	 */
	private void getFind2ChText(NodeList list) {
		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			Node n = list.elementAt(i);
			if (n instanceof TitleTag) {
				// title with the hit count
				htmlText.append(DatBean.BG_HILIGHT_BEGIN);
				htmlText.append('\u3010');
				getText(n.getChildren());
				htmlText.append('-');
				htmlText.append(total);
				htmlText.append('\u3011');
				htmlText.append('\n');
				htmlText.append(DatBean.BG_HILIGHT_END);
			} else if (n instanceof Tag) {
				Tag t = (Tag) n;
				String tagname = t.getTagName();
				// A dt without children writes nothing, not even its marker.
				if (tagname.equalsIgnoreCase("dt")) {
					NodeList child = t.getChildren();
					if (child != null) {
						htmlText.append('\u30fb');
						getFind2ChText0(t.getChildren());
						htmlText.append('\n');
					}
				} else if (tagname.equalsIgnoreCase("td")) {
					getFind2ChPageLink(t.getChildren());
				} else {
					getFind2ChText(t.getChildren());
				}
			}
		}
	}

	/**
	 * Hit count text written by parseFind2Ch before getFind2ChText reads it.
	 */
	private String total = null;

	private String parseFind2Ch() throws Exception {
		
		// Always parsed as euc-jp, whatever the response content type says.
		NodeList list = parseHtml(htmlurl, "euc-jp");

		// hit count text
		String pt = "[1-9][0-9]*\u30b9\u30ec\u4e2d [1-9][0-9]*.*[1-9][0-9]*\u30b9\u30ec\u76ee";
		Pattern pattern = Pattern.compile(pt);
		// The pattern runs over the serialized HTML of the whole list, so markup between the
		// numbers is allowed by .*, and only the first match is used.
		Matcher matcher = pattern.matcher(list.toHtml());
		if (matcher.find()) {
			String t = matcher.group();
			total = t.replaceAll("\u301c", "\uff5e");
		}

		getFind2ChText(list);

		// Returned without convertText, so leading spaces on lines remain.
		return htmlText.toString();
	}

	// removes whitespace at the start of lines
	private String convertText(String text) {
		// \s also matches line breaks, so blank lines collapse: "a\n\n  b" becomes "a\nb".
		String ret = text.replaceAll("\\n\\s+", "\n");
		return ret;
	}

	public String getText(String url, String contenttype) throws Exception {
		log.debug("url=" + url + ",content-type=" + contenttype);

		htmlText = new StringBuilder();
		htmlurl = convSearchURL(url);

		// 2ch search
		if (url.indexOf("http://find.2ch.net/") == 0) {
			return parseFind2Ch();
		}

		// Cleared so that a charset found in an earlier page's meta tag cannot affect this page.
		encoding = null;

		// encoding from content-type, windows-31j by default
		String enc = getEncoding(contenttype);
		if (enc == null) {
			enc = "windows-31j";
		}
		// is.2ch.net pages use windows-31j whatever the header says.
		if (htmlurl.indexOf("http://is.2ch.net") == 0) {
			enc = "windows-31j";
		}
		
		if(checkVideoPage(url)){

		NodeList list = null;
		try {
			list = parseHtml(htmlurl, enc);
			log.debug("parse ok encoding=" + enc);
		} catch (EncodingChangeException e) {
			log.debug("parse fail encoding=" + enc);
			// retry with euc-jp
			list = parseHtml(htmlurl, "euc-jp");
			log.debug("parse ok encoding=euc-jp");
		}

		
		// parse again when the meta tag names another encoding
		String metaenc = getEncoding(list);
		// Compared with enc even after the euc-jp retry, so a page can be fetched up to three
		// times.
		if (metaenc != null) {
			if (!enc.equals(metaenc)) {
				list = parseHtml(htmlurl, metaenc);
				log.debug("parse ok encoding=" + metaenc);
			}
		}

		getText(list);
				}// if(checkVideoPage)
		return convertText(htmlText.toString());
	}

	/**
	 * Runs the same walk over an HTML string already in hand, with no charset handling or video
	 * check. htmlurl is left unchanged here.
	 */
	public String getWriteResult(String result) throws Exception {
		htmlText = new StringBuilder();
		Parser parser = new Parser();
		parser.setInputHTML(result);
		NodeList list = parser.parse(null);
		getText(list);
		return convertText(htmlText.toString());
	}
}

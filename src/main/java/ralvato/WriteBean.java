/*
 * Posts a message to a board's test/bbs.cgi and remembers one extra hidden form field per server
 * and board, to send with later posts. When a post returns HTTP 200 without the success title,
 * write parses the returned page and collects its hidden inputs depth-first. It stores the last
 * one that is not a known form field in a static map shared by all instances and threads.
 */
package ralvato;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;

public class WriteBean extends BaseBean {
	private static final long serialVersionUID = 7115259561676230577L;
	
	private static Log log = LogFactory.getLog(WriteBean.class);
	
	// 板(サーバ+板名)ごとのhanamogera
	private static Map<String, String> hanamogeraMap = Collections.synchronizedMap(new HashMap<String, String>());

	public WriteBean(String base) {
	}

	/**
	 * 本文の書き込み成功メッセージをチェックします。
	 * @param str 本文
	 * @return 書き込み成功を意味するtrue,失敗のfalse
	 */
	public boolean isOk(String str) {
		// '.' does not match line breaks, so the success title must sit on one line to be
		// recognised.
		Pattern ptn = Pattern.compile("<title>.*書きこみました.*</title>");
		Matcher mcm = ptn.matcher(str);
		return mcm.find();
	}

	/**
	 * hidden要素を参照します。
	 * @param nl ページの構文情報
	 * @param hlist hidden要素のリスト
	 */
	private void findHidden(NodeList nl, List<String> hlist) {
		for (int i = 0; i < nl.size(); i++) {
			Node node = nl.elementAt(i);
			if (node instanceof InputTag) {
				InputTag itag = (InputTag)node;
				String type = itag.getAttribute("type");
				if ("hidden".equalsIgnoreCase(type)) {
					String name = itag.getAttribute("name");
					// A missing attribute yields an entry such as "name=null"; entries keep the
					// "name=value" form that the post body needs.
					String value = itag.getAttribute("value");
					
					log.info(name + "=" + value);
					
					hlist.add(name + "=" + value);
				}
			}
			
			// Each node is added before its children are searched, so the list follows document
			// order.
			NodeList cnl = node.getChildren();
			if (cnl != null) {
				findHidden(cnl, hlist);
			}
		}
	}
	
	/**
	 * hidden要素のリストを生成します。
	 * @param nl ページの構文情報
	 * @return hidden要素のリスト
	 */
	private List<String> getHiddenList(NodeList nl) {
		ArrayList<String> arrayList = new ArrayList<String>();
		findHidden(nl, arrayList);
		return arrayList;
	}

	/**
	 * 本部のhanamogeraを取得します。
	 * @param str 本文
	 * @return hanamogera
	 * @throws Exception
	 */
	private String getHanaMogera(String str) throws Exception {
		Parser p = new Parser(new Lexer(str));

		NodeList nl = p.parse(null);

		String hanamogera = null;
		
		// 既知のhidden要素以外の最後のものをhanamogeraとする
		List<String> hiddenList = getHiddenList(nl);
		// The prefix tests are case-sensitive, and later candidates overwrite earlier ones. With
		// no candidate the result is null, which write stores and later reads back as no extra
		// field.
		for (int i = 0; i < hiddenList.size(); i++) {
			String h = hiddenList.get(i);
			// 以下のhiddenは無視する
			if (h.indexOf("subject=") == 0)
				continue;
			if (h.indexOf("FROM=") == 0)
				continue;
			if (h.indexOf("mail=") == 0)
				continue;
			if (h.indexOf("MESSAGE=") == 0)
				continue;
			if (h.indexOf("bbs=") == 0)
				continue;
			if (h.indexOf("time=") == 0)
				continue;
			if (h.indexOf("key=") == 0)
				continue;
			hanamogera = h;
		}
		
		return hanamogera;
	}
	
	/**
	 * 指定したスレッドへメッセージを書き込みます。
	 * @param server サーバー名
	 * @param bbs 板名
	 * @param key スレッド名
	 * @param name 名前欄へ設定する文字列
	 * @param mail メール欄へ設定する文字列
	 * @param message メッセージ
	 * @return HTML文字列
	 * @throws Exception
	 */
	public String write(String server, String bbs, String key, String name, String mail, String message) throws Exception {
		String url = null;
		
		url = server + "test/bbs.cgi";

		log.info("write to " + url + " start.");

		// name, mail and message are URL-encoded in ms932, while bbs and key are sent as given;
		// time is fixed at 1.
		String content = "bbs=" + bbs + "&key=" + key +
			"&time=1&submit=" + URLEncoder.encode("書き込む", "ms932") +
			"&FROM=" + URLEncoder.encode(name, "ms932") +
			"&mail=" + URLEncoder.encode(mail, "ms932") +
			"&MESSAGE=" + URLEncoder.encode(message, "ms932");

		String hidden = hanamogeraMap.get(server + bbs);
		if (hidden != null) {
			content += "&" + hidden;
		}

		setReferer(server + bbs + "/");

		log.info("url=" + url);
		
		byte[] cont = post(url, content);
		
		String s = new String(cont, "ms932");
		log.info(s);
		
		log.info("HTTP Response:" + this.getResponseCode());

		// A failed post with a non-200 status leaves the stored field untouched. A 200 page
		// without the success title replaces it, even with null.
		if (!isOk(s) && this.getResponseCode() == HttpServletResponse.SC_OK) {
			// 書き込み確認ページからhanamogeraを取得し、次回の書き込みに付加する
			hanamogeraMap.put(server + bbs, getHanaMogera(s));
			dumpCookie();
		}

		log.info("write to " + url + " finish.");

		return s;
	}
}

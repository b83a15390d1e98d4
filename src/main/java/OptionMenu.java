/*
 * Builds and parses the link-marked text that screens show. The appenders write links, buttons
 * (label in brackets) and choices (current label in angle brackets, with the choice kept in
 * pending by id). findLink parses one link back, and render walks its results to build the
 * displayed text. TextUtil and ListState reuse findLink and plain.
 */
import java.util.Hashtable;

/**
 * 画面の文を作ります。リンクはサーバと同じ形(0x01、4桁の番号、[リンク先、0x10]、文字、0x02)で、
 * ボタンと選択肢もリンクです。選択肢の値は次のsetTextで画面に渡ります。
 */
public final class OptionMenu {
	public static final char LINK_BEGIN = 0x01;
	public static final char LINK_TARGET_END = 0x10;
	public static final char LINK_END = 0x02;

	/** 作成中の選択肢(番号→SegmentList) */
	static Hashtable pending = new Hashtable();

	private OptionMenu() {
	}

	public static void appendLink(int id, String label, StringBuffer buf) {
		// The number takes four characters, which findLink reads back as the id.
		buf.append(LINK_BEGIN).append(BaseApp.padNumber(id, "0000")).append(label).append(LINK_END);
	}

	public static void appendLink(int id, String target, String label, StringBuffer buf) {
		appendLink(id, target + LINK_TARGET_END + label, buf);
	}

	public static int appendButton(int id, String label, StringBuffer buf) {
		appendLink(id, "[" + label + "]", buf);
		return id;
	}

	public static int appendChoice(int id, int unused, String current, String[] values, String[] labels, StringBuffer buf) {
		return appendChoice(id, new SegmentList(values, labels, current, false), buf);
	}

	public static int appendSimpleChoice(int id, int unused, String current, String[] values, StringBuffer buf) {
		return appendChoice(id, new SegmentList(values, values, current, true), buf);
	}

	private static int appendChoice(int id, SegmentList list, StringBuffer buf) {
		// A later choice with the same id replaces the earlier pending one.
		pending.put(new Integer(id), list);
		appendLink(id, "<" + list.label() + ">", buf);
		return id;
	}

	public static void appendTitle(String title, StringBuffer buf) {
		buf.append('【').append(title).append("】\n");
	}

	/** 最初に選ぶリンク: 戻(0)と番号(1)の次のリンク、無ければ0 */
	public static int defaultLink(String text) {
		// The result is 2 only when a link numbered 0002 occurs somewhere in the text.
		return text.indexOf(LINK_BEGIN + "0002") >= 0 ? 2 : 0;
	}

	public static int countLines(String text) {
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				n++;
			}
		}
		// Counts newline characters, so a text without a trailing newline counts one line fewer.
		return n;
	}

	/** 文の中のリンク一つ */
	static final class Link {
		/** 0x01と0x02の位置 */
		int start;
		int end;
		/** 番号(数字でなければ-1) */
		int id;
		/** リンク先(無ければ文字)と文字 */
		String target;
		String label;
	}

	/** from以降の最初のリンク。無ければnullです。 */
	static Link findLink(String text, int from) {
		int p = text.indexOf(LINK_BEGIN, from);
		int end = p < 0 ? -1 : text.indexOf(LINK_END, p);
		// A link needs the 0x01, four id characters and a 0x02 after them; otherwise no link is
		// found from here on.
		if (p < 0 || end < p + 5) {
			return null;
		}
		Link link = new Link();
		link.start = p;
		link.end = end;
		try {
			// For example, 0x01 "0003" "url" 0x10 "abc" 0x02 gives id 3, target "url" and label
			// "abc". Without 0x10, target and label are both "abc".
			link.id = Integer.parseInt(text.substring(p + 1, p + 5));
		} catch (NumberFormatException e) {
			link.id = -1;
		}
		String body = text.substring(p + 5, end);
		int t = body.indexOf(LINK_TARGET_END);
		link.label = t >= 0 ? body.substring(t + 1) : body;
		link.target = t >= 0 ? body.substring(0, t) : body;
		return link;
	}

	/**
	 * 表示する文。制御文字を除き、リンクは文字だけにします。pageがあればリンクを{番号:文字}、選択中を{>番号:文字}にします。
	 */
	static String render(String text, AppCanvas page) {
		StringBuffer sb = new StringBuffer();
		int p = 0;
		while (true) {
			Link link = findLink(text, p);
			int stop = link == null ? text.length() : link.start;
			for (int i = p; i < stop; i++) {
				char c = text.charAt(i);
				// Other control characters are dropped, including a stray 0x01 that has no closing
				// 0x02.
				if (c >= ' ' || c == '\t' || c == '\n') {
					sb.append(c);
				}
			}
			if (link == null) {
				return sb.toString();
			}
			if (page == null) {
				sb.append(link.label);
			} else {
				sb.append('{').append(link.id == page.listState().position ? ">" : "").append(link.id).append(':').append(link.label)
						.append(page.isDisabled(link.id) ? "(無効)" : "").append('}');
			}
			// Parsing continues after the 0x02, so links are handled in text order.
			p = link.end + 1;
		}
	}

	/** リンクの印を除いた文 */
	static String plain(String text) {
		return render(text, null);
	}
}

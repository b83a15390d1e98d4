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
		pending.put(new Integer(id), list);
		appendLink(id, "<" + list.label() + ">", buf);
		return id;
	}

	public static void appendTitle(String title, StringBuffer buf) {
		buf.append('【').append(title).append("】\n");
	}

	/** 最初に選ぶリンク: 戻(0)と番号(1)の次のリンク、無ければ0 */
	public static int defaultLink(String text) {
		return text.indexOf(LINK_BEGIN + "0002") >= 0 ? 2 : 0;
	}

	public static int countLines(String text) {
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				n++;
			}
		}
		return n;
	}

	/** リンクの印を除いた文。リンク先は表示しません。 */
	static String plain(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == LINK_BEGIN && i + 4 < text.length()) {
				int end = text.indexOf(LINK_END, i);
				String body = text.substring(i + 5, end < 0 ? text.length() : end);
				int t = body.indexOf(LINK_TARGET_END);
				sb.append(t >= 0 ? body.substring(t + 1) : body);
				i = end < 0 ? text.length() : end;
			} else if (c >= ' ' || c == '\t') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

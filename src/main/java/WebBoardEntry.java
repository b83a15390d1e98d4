/**
 * Webページのブックマークです。titleがURL、labelが表示名です。
 */
public class WebBoardEntry extends ThreadItem {
	public String label = "";

	public WebBoardEntry() {
	}

	/**
	 * Appends a link for menu position idx to a fresh buffer, using title as the target and label
	 * as the text, then adds a newline.
	 */
	public final String format(int idx) {
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendLink(idx, title, label, sb);
		return sb.append('\n').toString();
	}

	public final String toRecord() {
		return record(new String[] { title, label });
	}

	/**
	 * Reads fields in the same order toRecord writes them, and unescapes each one.
	 */
	public final void load(String[] f) {
		title = BaseApp.unescape(f[0]);
		label = BaseApp.unescape(f[1]);
	}
}

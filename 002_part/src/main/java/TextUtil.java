import java.util.Vector;

/**
 * レスの文のリンクを扱います。
 */
public class TextUtil {
	public TextUtil() {
	}

	/** リンク先(無ければリンクの文字)を番号順に返します。 */
	public static String[] split(String line) {
		Vector v = new Vector();
		int p = 0;
		while ((p = line.indexOf(OptionMenu.LINK_BEGIN, p)) >= 0 && p + 5 <= line.length()) {
			int end = line.indexOf(OptionMenu.LINK_END, p);
			if (end < 0) {
				break;
			}
			String body = line.substring(p + 5, end);
			int t = body.indexOf(OptionMenu.LINK_TARGET_END);
			v.addElement(t >= 0 ? body.substring(0, t) : body);
			p = end + 1;
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * 文を追加します。リンクの番号はlinkCountから振り直し、追加後のリンク数を返します。
	 */
	public static int append(StringBuffer buf, String text, int linkCount) {
		int n = linkCount;
		int p = 0;
		int q;
		while ((q = text.indexOf(OptionMenu.LINK_BEGIN, p)) >= 0 && q + 5 <= text.length()) {
			buf.append(text.substring(p, q + 1)).append(BaseApp.padNumber(n++, "0000"));
			p = q + 5;
		}
		buf.append(text.substring(p));
		return n;
	}
}

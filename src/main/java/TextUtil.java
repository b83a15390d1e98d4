/*
 * Reads and renumbers the link marks in post text, using OptionMenu.findLink to locate each link.
 * split gathers the targets in text order, and append copies text while replacing each
 * four-character id.
 */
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
		for (OptionMenu.Link l = OptionMenu.findLink(line, 0); l != null; l = OptionMenu.findLink(line, l.end + 1)) {
			v.addElement(l.target);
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
		for (OptionMenu.Link l = OptionMenu.findLink(text, 0); l != null; l = OptionMenu.findLink(text, l.end + 1)) {
			// Copies up to and including the 0x01, writes the new number, then skips the old four
			// characters. With linkCount 5 and two links, the ids become 0005 and 0006, and 7 is
			// returned.
			buf.append(text.substring(p, l.start + 1)).append(BaseApp.padNumber(n++, "0000"));
			p = l.start + 5;
		}
		buf.append(text.substring(p));
		return n;
	}
}

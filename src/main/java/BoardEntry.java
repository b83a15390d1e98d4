/**
 * 板のブックマークです: 板名、板のURL、カテゴリ、スレ検索語。
 */
public class BoardEntry extends ThreadItem {
	public String id = "";
	public String host = "";
	public String path = "";

	public BoardEntry() {
	}

	/**
	 * A single link, numbered idx and labelled with id, on a line of its own.
	 */
	public final String format(int idx) {
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendLink(idx, id, sb);
		return sb.append('\n').toString();
	}

	public final boolean sameAs(ThreadItem other) {
		// Two boards match on host and path only; id and title do not count.
		return other instanceof BoardEntry && host.equals(((BoardEntry) other).host) && path.equals(((BoardEntry) other).path);
	}

	public final String toRecord() {
		return record(new String[] { id, host, title, path });
	}

	/**
	 * Reads the fields in the same order toRecord writes them; each row needs at least four
	 * fields.
	 */
	public final void load(String[] f) {
		id = BaseApp.unescape(f[0]);
		host = BaseApp.unescape(f[1]);
		title = BaseApp.unescape(f[2]);
		path = BaseApp.unescape(f[3]);
	}
}

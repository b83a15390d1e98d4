/**
 * SDに保存したページ(種別0)や動画(種別2)です。データはbaseName.0～baseName.(count-1)に分けて置きます。
 */
public class FolderEntry extends ThreadItem {
	/**
	 * Stem of the part names, and also the only identity that sameAs compares.
	 */
	public String baseName = "";
	public int count = 0;
	public int type = 0;
	public String label = "";

	public FolderEntry() {
	}

	public final String format(int idx) {
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendLink(idx, label, sb);
		return sb.append('\n').toString();
	}

	public final boolean sameAs(ThreadItem other) {
		// Title and key are ignored, so two entries with the same baseName match.
		return other instanceof FolderEntry && baseName.equals(((FolderEntry) other).baseName);
	}

	/** 分割したデータを読みます。 */
	public final byte[][] loadParts() {
		// There is one slot per part, read in order 0 to count-1. With count 0 the result is
		// empty.
		byte[][] parts = new byte[count][];
		BookmarkStore store = W2Ch.getInstance().getBookmarks();
		for (int i = 0; i < count; i++) {
			parts[i] = store.read(baseName + "." + i);
		}
		return parts;
	}

	public final String toRecord() {
		// The field order must match the indices that load reads back.
		return record(new String[] { baseName, Integer.toString(count), Integer.toString(type), title, label });
	}

	public final void load(String[] f) {
		baseName = BaseApp.unescape(f[0]);
		count = Integer.parseInt(f[1]);
		type = Integer.parseInt(f[2]);
		title = BaseApp.unescape(f[3]);
		label = BaseApp.unescape(f[4]);
	}
}

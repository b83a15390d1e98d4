/**
 * レスからあぼーん語を選びます。名前、メール、日付のID、本文の行を選ぶと、そのスレのあぼーん語に加えます。
 */
public class NgPage extends ThreadBasePage {
	// 項目(名前, メール, 日付, 本文)とあぼーん語(名前, 日付, メール, 本文)の対応
	private static final int[] LIST = { 0, 2, 1, 3 };
	/**
	 * The thread's four lists, changed in place.
	 */
	private String[] ngWords;
	private String[] words;

	public NgPage(ThreadBasePage parent, String[] ngWords, String[] fields) {
		super(parent, false);
		this.ngWords = ngWords;
		String date = fields[2] == null ? "" : fields[2];
		// Only the part from "ID:" onward is offered, so "2020/01/01 ID:abc" yields "ID:abc".
		words = new String[] { fields[0], fields[1], date.indexOf("ID:") >= 0 ? date.substring(date.indexOf("ID:")) : date,
				fields[3] == null ? "" : fields[3].trim() };
		StringBuffer sb = new StringBuffer("あぼーんする語を選んでください\n");
		for (int i = 0; i < words.length; i++) {
			if (words[i] != null && words[i].trim().length() > 0) {
				// The link id stays the item index even when blank items are skipped, so LIST can
				// map it.
				OptionMenu.appendLink(i, words[i].trim(), sb);
				sb.append('\n');
			}
		}
		setText(sb.toString());
		updateSoftLabels();
	}

	protected final void handleSelect(int id, String label) {
		int k = LIST[id];
		// Words are separated by spaces, and an empty list gets no leading space.
		ngWords[k] = (ngWords[k].length() == 0 ? "" : ngWords[k] + " ") + words[id].trim();
		close();
		((ThreadViewer) getParent()).reset();
	}
}

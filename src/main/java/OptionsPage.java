/**
 * 検索語の入力です。履歴から選ぶか新しく入力し、呼び出し元のonLoadedに渡します。
 */
public class OptionsPage extends ThreadBasePage {
	private String[] history;

	public OptionsPage(ThreadBasePage parent) {
		super(parent, false);
		history = getApp().getSearchKeywords();
		StringBuffer sb = new StringBuffer("検索語\n");
		OptionMenu.appendButton(0, "入力", sb);
		sb.append('\n');
		for (int i = 0; i < history.length; i++) {
			if (history[i] != null) {
				// The link id is the history index plus one, which keeps 0 for new input. Null
				// slots leave gaps in the ids.
				OptionMenu.appendLink(i + 1, history[i], sb);
				sb.append('\n');
			}
		}
		setText(sb.toString());
		updateSoftLabels();
	}

	protected final void handleSelect(int id, String label) {
		if (id == 0) {
			startInput("", 1);
		} else {
			search(history[id - 1]);
		}
	}

	public final void processIMEEvent(int status, String text) {
		// Cancelled or empty input starts no search.
		if (status == 0 && text.length() > 0) {
			search(text);
		}
	}

	private void search(String keyword) {
		ThreadBasePage parent = (ThreadBasePage) getParent();
		// The parent becomes current before onLoaded runs, and the keyword list is saved
		// afterward.
		Display.setCurrent(parent);
		parent.onLoaded(keyword, false, false);
		getApp().saveSearchKeywords();
	}
}

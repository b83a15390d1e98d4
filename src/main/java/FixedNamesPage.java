/**
 * あぼーん設定です。名前、日付、メール、本文の語(空白区切り)をその場で書き換えます。
 * 戻るとき、アプリ全体の設定なら保存し、スレの表示中なら表示し直します。
 */
public class FixedNamesPage extends ThreadBasePage {
	private static final String[] NAMES = { "名前", "日付", "メール", "本文" };
	/**
	 * The caller's four word lists (name, date, mail, body). Each edit overwrites the caller's
	 * element directly.
	 */
	private String[] lists;
	/**
	 * Index of the list being entered. It is -1 until a link is chosen, and input is ignored
	 * before then.
	 */
	private int editing = -1;

	public FixedNamesPage(ThreadBasePage parent, String[] lists) {
		super(parent, false);
		this.lists = lists;
		build();
		updateSoftLabels();
	}

	private void build() {
		StringBuffer sb = new StringBuffer("あぼーん設定(ageでsage以外を非表示)\n");
		for (int i = 0; i < NAMES.length; i++) {
			OptionMenu.appendLink(i, NAMES[i] + ":" + lists[i], sb);
			sb.append('\n');
		}
		setText(sb.toString());
	}

	protected final void handleSelect(int id, String label) {
		editing = id;
		// The link id equals the NAMES index, so it indexes lists directly.
		startInput(lists[id], 1);
	}

	public final void processIMEEvent(int status, String text) {
		if (status == 0 && editing >= 0) {
			lists[editing] = text;
			build();
		}
	}

	protected final void close() {
		// This is an identity test: only the app-wide array triggers saveConfig, and a thread's
		// own lists are not saved here.
		if (lists == getApp().getFixedNames()) {
			getApp().saveConfig();
		}
		// The parent viewer is reset so the changed words apply to what it shows.
		if (getParent() instanceof ThreadViewer) {
			((ThreadViewer) getParent()).reset();
		}
		super.close();
	}
}

/**
 * スレの情報とダウンロード設定です。取得する範囲を選び、「取得」でスレを読み込みます。
 */
public class ItemInfoPage extends ThreadBasePage {
	/**
	 * dataType codes, paired by index with TYPE_LABELS. 1001 means the whole range, and the others
	 * mean the last N posts.
	 */
	private static final String[] TYPES = { "1001", "50", "100", "300" };
	private static final String[] TYPE_LABELS = { "全部", "最新50", "最新100", "最新300" };
	private ThreadEntry thread;

	public ItemInfoPage(ThreadBasePage parent, ThreadEntry thread) {
		super(parent, false);
		this.thread = thread;
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendTitle(thread.label, sb);
		sb.append(thread.url).append('\n');
		sb.append("レス数:").append(thread.total).append(" 既読:").append(thread.readedResNo).append('\n');
		sb.append("取得:");
		// Choice 0 preselects the current dataType, and its changes arrive in handleChoiceChange.
		OptionMenu.appendChoice(0, -1, Integer.toString(thread.dataType), TYPES, TYPE_LABELS, sb);
		sb.append('\n');
		OptionMenu.appendButton(1, "取得", sb);
		sb.append('\n');
		setText(sb.toString());
		updateSoftLabels();
	}

	protected final void handleChoiceChange(int id, String value) {
		thread.dataType = Integer.parseInt(value);
	}

	protected final void handleSelect(int id, String label) {
		if (id == 1) {
			// Reading restarts from zero, so hasDiff() becomes false and nothing is added onto the
			// saved data.
			thread.readedResNo = 0;
			// When this page was opened from a viewer, the new viewer takes that viewer's parent,
			// so viewers do not pile up.
			ThreadViewer viewer = new ThreadViewer(getParent() instanceof ThreadViewer ? ((ThreadViewer) getParent()).getParent() : getParent());
			Display.setCurrent(viewer);
			viewer.loadThread(thread, thread.nextIndex(), false, false);
		}
	}
}

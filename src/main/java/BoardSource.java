/**
 * カテゴリの板一覧です。選んだ板のスレ一覧を開きます。
 */
public class BoardSource extends ThreadBasePage {
	private String[][] boards;

	public BoardSource(AppCanvas parent, String category) {
		super(parent, true);
		boards = getApp().getBoardsByCategory(category);
		StringBuffer sb = new StringBuffer();
		sb.append('【').append(category).append("】\n");
		for (int i = 0; i < boards.length; i++) {
			// Link ids equal row indices, so handleSelect can index boards directly.
			OptionMenu.appendLink(i, boards[i][0], sb);
			sb.append('\n');
		}
		setText(sb.toString());
		updateSoftLabels();
	}

	protected final void handleSelect(int id, String label) {
		// Element 2 of the row becomes the page title; the empty keyword lists every thread and -1
		// preselects none, and the page is shown before it loads.
		ChoicePage page = new ChoicePage(this, boards[id][2], boards[id], "", -1);
		Display.setCurrent(page);
		page.open(true, null);
	}
}

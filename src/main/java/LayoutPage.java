/**
 * BBS登録です。「その他」の板を追加、変更(板名,URL)、削除(空で確定)します。
 */
public class LayoutPage extends ThreadBasePage {
	private int selected = -1;
	/**
	 * Rows of name, URL and category, reloaded from the app on every build.
	 */
	private String[][] boards;

	public LayoutPage(BoardMenuScreen parent) {
		super(parent, false);
		build();
		updateSoftLabels();
	}

	private void build() {
		boards = getApp().getBoards();
		StringBuffer sb = new StringBuffer("BBS登録(板名,URL)\n");
		OptionMenu.appendButton(0, "追加", sb);
		sb.append('\n');
		for (int i = 0; i < boards.length; i++) {
			if ("その他".equals(boards[i][2])) {
				// The link id is the row index in the full array plus one, which leaves 0 for the
				// add button, even though rows of other categories are skipped.
				OptionMenu.appendLink(i + 1, boards[i][0] + " " + boards[i][1], sb);
				sb.append('\n');
			}
		}
		setText(sb.toString());
	}

	protected final void handleSelect(int id, String label) {
		// Id 0 becomes -1, which means a new board.
		selected = id - 1;
		startInput(id == 0 ? "" : boards[selected][0] + "," + boards[selected][1], 1);
	}

	public final void processIMEEvent(int status, String text) {
		if (status != 0) {
			return;
		}
		W2Ch app = getApp();
		int comma = text.lastIndexOf(',');
		// Requiring comma > 0 rejects input with no name before the comma. Empty input in add mode
		// does nothing.
		if (selected < 0 && comma > 0) {
			app.addBoardAndSave(text.substring(0, comma), text.substring(comma + 1));
		} else if (selected >= 0 && text.length() == 0) {
			app.removeBoard(selected);
		} else if (selected >= 0 && comma > 0) {
			app.updateBoard(selected, text.substring(0, comma), text.substring(comma + 1));
		}
		// The rebuild reloads boards, so link ids match the rows after any change.
		build();
	}

	protected final void close() {
		((BoardMenuScreen) getParent()).refreshList();
		super.close();
	}
}

/*
 * Lists the given bookmark vector as links numbered by position and removes the chosen item. A
 * removed thread also loses its saved ".jar" file. On close, the vector is committed by matching
 * it against the app's lists, and the parent menu is refreshed.
 */
import java.util.Vector;

/**
 * ブックマークの削除です。選んだ項目を一覧から外し、戻るときに保存します。
 */
public class ThreadListPage extends ThreadBasePage {
	private Vector list;

	public ThreadListPage(AppCanvas parent, Vector list) {
		super(parent, false);
		this.list = list;
		build();
		updateSoftLabels();
	}

	private void build() {
		StringBuffer sb = new StringBuffer("削除するブックマークを選んでください\n");
		for (int i = 0; i < list.size(); i++) {
			sb.append(((ThreadItem) list.elementAt(i)).format(i));
		}
		setText(sb.toString());
	}

	protected final void handleSelect(int id, String label) {
		Object o = list.elementAt(id);
		// The rebuild that follows makes link ids match positions again after the removal shifts
		// them.
		list.removeElementAt(id);
		W2Ch app = getApp();
		if (o instanceof ThreadEntry) {
			String file = ((ThreadEntry) o).key + ".jar";
			// The file is deleted from the bookmark store when a layout is set, and from general
			// storage otherwise.
			if (app.isLayoutSet()) {
				app.getBookmarks().delete(file);
			} else {
				app.getStorage().delete(file);
			}
		}
		build();
	}

	protected final void close() {
		BoardData data = getApp().getThreadList();
		// Identity comparison picks the list to commit; any other vector commits the boards.
		if (list == data.threads) {
			data.commitThreads();
		} else if (list == data.folders) {
			data.commitFolders();
		} else {
			BoardData.commitBoards();
		}
		((BoardMenuScreen) getParent()).refreshList();
		super.close();
	}
}

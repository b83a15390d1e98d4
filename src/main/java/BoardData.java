/*
 * Keeps the bookmark lists in memory and moves them between the scratchpad storage and the SD
 * bookmark store, parsing CSV rows into ThreadItem subclasses picked by class object. The
 * scratchpad thread list is cached in a static field, which allThreads fills on its first call and
 * load clears. threads points either at that cached list or at a freshly parsed folder list,
 * depending on whether a layout is set. Edits change these vectors in place and are then written
 * back whole through setThreads, commitFolders or commitBoards, using BoardMenuScreen.serialize.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import ralvato.Csv;

/**
 * ブックマークの一覧(スレ一覧)です。SPではスレを"bookmark"、板を"boardbm"、Webを"webbm"に、
 * SDのフォルダではスレをW2Ch.bookmarkFileName、保存データをW2Ch.mediaIndexNameに置きます。
 */
public class BoardData {
	/** SPのスレ一覧 */
	private static Vector spThreads = null;

	/** 表示中のフォルダのスレ(無ければnull) */
	public Vector threads = null;
	public Vector boards = new Vector();
	public Vector webBoards = new Vector();
	public Vector folders = new Vector();

	public BoardData() {
	}

	private static W2Ch app() {
		return W2Ch.getInstance();
	}

	/** 保存されている一覧を読みます。 */
	public final void load() {
		// Clearing the cache makes the next allThreads read the list again from storage.
		spThreads = null;
		MemoryMonitor sp = app().getStorage();
		boards = parse(sp.read("boardbm"), BoardEntry.class);
		webBoards = parse(sp.read("webbm"), WebBoardEntry.class);
		reload();
	}

	/** 表示中のフォルダの一覧をSDから読み直します。 */
	public final void reload() {
		String layout = app().getLayoutMode();
		// Which list threads points at matters: setThreads compares it with the cached list to
		// decide where to write.
		threads = app().isLayoutSet() ? threadsFor(layout) : allThreads();
		folders = foldersFor(layout);
	}

	private static Vector parse(byte[] data, Class kind) {
		Vector v = new Vector();
		// Null data, as for a missing file, gives an empty list; rows with one field or fewer are
		// skipped, and each kept row is loaded into a new instance made with kind's no-argument
		// constructor.
		String[][] rows = data == null ? new String[0][] : Csv.parse(data);
		try {
			for (int i = 0; i < rows.length; i++) {
				if (rows[i].length > 1) {
					ThreadItem item = (ThreadItem) kind.getDeclaredConstructor().newInstance();
					item.load(rows[i]);
					v.addElement(item);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return v;
	}

	/** SPのスレ一覧 */
	public static Vector allThreads() {
		if (spThreads == null) {
			spThreads = parse(app().getStorage().read("bookmark"), ThreadEntry.class);
		}
		return spThreads;
	}

	/** SDのフォルダのスレ一覧 */
	public final Vector threadsFor(String layout) {
		BookmarkStore sd = app().getBookmarks();
		// Without an SD store, parse(null) gives an empty list.
		return parse(sd == null ? null : sd.read(W2Ch.bookmarkFileName(layout)), ThreadEntry.class);
	}

	/** SDのフォルダの保存データ一覧 */
	public final Vector foldersFor(String layout) {
		BookmarkStore sd = app().getBookmarks();
		return parse(sd == null ? null : sd.read(W2Ch.mediaIndexName(layout)), FolderEntry.class);
	}

	/** 一覧にない項目ならnull */
	public static ThreadItem findEntry(Vector list, ThreadItem probe) {
		for (int i = 0; list != null && i < list.size(); i++) {
			ThreadItem item = (ThreadItem) list.elementAt(i);
			if (item.sameAs(probe)) {
				return item;
			}
		}
		return null;
	}

	/** スレを一覧の先頭に加え(あれば状態を更新し)、そのキーを返します。 */
	public final String addThread(ThreadEntry thread, Vector list) {
		if (thread.key == null) {
			// 板_スレ番号。例: .../news/dat/1700000000.dat は news_1700000000
			String url = thread.url;
			int d = url.lastIndexOf("/dat/");
			// The board name is the path segment before /dat/, and the number is the file name up
			// to its last dot.
			thread.key = url.substring(url.lastIndexOf('/', d - 1) + 1, d) + "_" + url.substring(d + 5, url.lastIndexOf('.'));
		}
		// An entry that matches by sameAs keeps its place in the list, while a new one goes to the
		// front; in both cases copyFrom overwrites its fields with those of thread.
		ThreadEntry found = (ThreadEntry) findEntry(list, thread);
		if (found == null) {
			found = new ThreadEntry();
			list.insertElementAt(found, 0);
		}
		found.copyFrom(thread);
		return found.key;
	}

	/** 表示中のスレ一覧を保存します。 */
	public final void commitThreads() {
		setThreads(null);
	}

	/** スレ一覧を保存します(nullは表示中の一覧)。SPの一覧はSPに、それ以外は表示中のフォルダに置きます。 */
	public final void setThreads(Vector list) {
		Vector v = list == null ? threads : list;
		if (v == null) {
			return;
		}
		// Compares by identity, so only the cached list itself is written to the scratchpad.
		if (v == spThreads) {
			app().getStorage().write("bookmark", BoardMenuScreen.serialize(v));
		} else {
			saveThreads(v, app().getLayoutMode());
		}
	}

	public static void saveThreads(Vector list, String layout) {
		app().getBookmarks().write(W2Ch.bookmarkFileName(layout), BoardMenuScreen.serialize(list));
	}

	public final void commitFolders() {
		app().getBookmarks().write(W2Ch.mediaIndexName(app().getLayoutMode()), BoardMenuScreen.serialize(folders));
	}

	/** 板とWebのブックマーク、SPのスレ一覧を保存します。 */
	public static void commitBoards() {
		BoardData data = app().getThreadList();
		MemoryMonitor sp = app().getStorage();
		sp.write("boardbm", BoardMenuScreen.serialize(data.boards));
		sp.write("webbm", BoardMenuScreen.serialize(data.webBoards));
		// allThreads loads the scratchpad list first if it is not cached, so the list is always
		// written.
		sp.write("bookmark", BoardMenuScreen.serialize(allThreads()));
	}

	/** 移転した板(旧URL→新URL)のURLを、SPと各フォルダのスレと板のブックマークで書き換えます。 */
	public final void relocate(Hashtable moved, String[] tabNames) {
		// For each old URL, board bookmarks whose host equals it exactly are switched, and thread
		// URLs that start with it get the new prefix, in the scratchpad list and in each folder.
		for (Enumeration e = moved.keys(); e.hasMoreElements();) {
			String from = (String) e.nextElement();
			String to = (String) moved.get(from);
			for (int i = 0; i < boards.size(); i++) {
				BoardEntry b = (BoardEntry) boards.elementAt(i);
				if (b.host.equals(from)) {
					b.host = to;
				}
			}
			relocate(allThreads(), from, to);
			// Tab 0 is skipped; folder lists are checked only while an SD store exists, and a
			// folder is saved only if one of its URLs changed.
			for (int t = 1; t < tabNames.length && app().getBookmarks() != null; t++) {
				Vector v = threadsFor(tabNames[t]);
				if (relocate(v, from, to)) {
					saveThreads(v, tabNames[t]);
				}
			}
		}
		// The board bookmarks and the scratchpad list are written once at the end, then threads
		// and folders are reloaded for the current layout.
		commitBoards();
		reload();
	}

	private static boolean relocate(Vector list, String from, String to) {
		boolean changed = false;
		for (int i = 0; i < list.size(); i++) {
			ThreadEntry te = (ThreadEntry) list.elementAt(i);
			if (te.url.startsWith(from)) {
				// Moving "a/" to "b/" turns "a/x/dat/1.dat" into "b/x/dat/1.dat".
				te.url = to + te.url.substring(from.length());
				changed = true;
			}
		}
		return changed;
	}

	/** インポートの先頭にあるスレの行数。それらのスレはSPの一覧に加えます。 */
	public final int findEntryCount(String[][] rows) {
		int k = 0;
		// Counts the leading rows that have more than three fields and stops at the first shorter
		// row; each new thread is appended to the cached list, and duplicates found by sameAs are
		// skipped.
		while (k < rows.length && rows[k].length > 3) {
			ThreadEntry te = new ThreadEntry();
			te.load(rows[k]);
			if (findEntry(allThreads(), te) == null) {
				allThreads().addElement(te);
			}
			k++;
		}
		if (k > 0) {
			// After any import, the threads on display become the scratchpad list; nothing is
			// written here.
			threads = allThreads();
		}
		return k;
	}

	/** SD(キャッシュ)からスレのデータを消して一覧から外します。 */
	public final void deleteCache(String datUrl) {
		ThreadEntry te = remove(threads, datUrl);
		if (te != null) {
			// The thread's data file, named by its key plus .jar, is deleted from the SD store,
			// and the list on display is then saved.
			app().getBookmarks().delete(te.key + ".jar");
			commitThreads();
		}
	}

	/** SPからスレのデータを消して一覧から外します。 */
	public final void deleteSp(String datUrl) {
		ThreadEntry te = remove(allThreads(), datUrl);
		if (te != null) {
			app().getStorage().delete(te.key + ".jar");
			setThreads(allThreads());
		}
	}

	/**
	 * Only the first entry whose URL matches exactly is removed.
	 */
	private static ThreadEntry remove(Vector list, String datUrl) {
		for (int i = 0; list != null && i < list.size(); i++) {
			ThreadEntry te = (ThreadEntry) list.elementAt(i);
			if (te.url.equals(datUrl)) {
				list.removeElementAt(i);
				return te;
			}
		}
		return null;
	}

	/** 動画などの分割データをSDに保存し、保存データの一覧に加えます。 */
	public final void save(String url, int type, byte[][] parts) {
		FolderEntry fe = new FolderEntry();
		// Parts are written as baseName.0, baseName.1 and so on, stopping at the first null part,
		// and count records how many were written.
		fe.baseName = "m" + System.currentTimeMillis();
		fe.type = type;
		fe.title = url;
		// The label is the last segment of the URL.
		fe.label = url.substring(url.lastIndexOf('/') + 1);
		BookmarkStore sd = app().getBookmarks();
		for (int i = 0; parts != null && i < parts.length && parts[i] != null; i++) {
			sd.write(fe.baseName + "." + i, parts[i]);
			fe.count++;
		}
		folders.addElement(fe);
		commitFolders();
	}
}

/*
 * Thread list of one board, fetched a page at a time from the server's thread endpoint. Page 0
 * always names the board URL, and later pages reuse the session ID from the previous response,
 * falling back to the board URL while none is known. Each response is a jar whose thread entry is
 * CSV: a header row with the page number and page count, then URL-encoded title and file-name
 * pairs. Links 0 to n-1 open threads, and links n and n+1 go to the previous and next page.
 */
import ralvato.Csv;

/**
 * 板のスレ一覧です。サーバのthreadから20件ずつ受け取り、選んだスレをThreadViewerで開きます。
 */
public class ChoicePage extends ThreadBasePage {
	private String[] board;
	private String keyword;
	private int threadNumber;
	private String sessionId = null;
	private int page = 0;
	private int pages = 0;
	private String[][] rows = new String[0][];

	/**
	 * @param board 板情報[板名, URL, カテゴリ]
	 * @param payload スレの検索語(空は全部)
	 * @param threadNumber 選んでおくスレの番号(-1は無し)
	 */
	public ChoicePage(AppCanvas parent, String title, String[] board, String payload, int threadNumber) {
		super(parent, true);
		this.board = board;
		this.keyword = payload == null ? "" : payload;
		this.threadNumber = threadNumber;
		updateSoftLabels();
	}

	/** 最初のページを読みます。 */
	public final void open(boolean reload, Object unused) {
		loadPage(0);
	}

	private void loadPage(int p) {
		try {
			String query = "s=&kw=" + BaseApp.urlEncode(keyword) + "&p=" + p;
			String url = p == 0 || sessionId == null ? W2Ch.getServerUrl() + "thread?url=" + BaseApp.urlEncode(board[1]) + "&" + query
					: W2Ch.getServerUrl() + "thread;jsessionid=" + sessionId + "?" + query;
			byte[] data = fetch(url, null);
			// Any status but 200 replaces the text with an error line and keeps the earlier rows
			// and page numbers.
			if (getResponseCode() != 200) {
				setText("【" + board[0] + "】\nスレ一覧を取得できません(" + getResponseCode() + ")\n");
				return;
			}
			sessionId = getValue("jsessionid");
			String[][] table = Csv.parse(W2Ch.decompress(data, "thread"));
			page = Integer.parseInt(table[0][0]);
			pages = Integer.parseInt(table[0][1]);
			rows = new String[table.length - 1][];
			StringBuffer sb = new StringBuffer();
			sb.append('【').append(board[0]).append("】 ").append(page + 1).append('/').append(pages).append('\n');
			int focus = 0;
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new String[] { BaseApp.urlDecode(table[i + 1][0]), BaseApp.urlDecode(table[i + 1][1]) };
				OptionMenu.appendLink(i, rows[i][0], sb);
				sb.append('\n');
				// Focus goes to the last row whose file name starts with the thread number and a
				// dot; thread 1700000000 matches 1700000000.dat, and with no match focus stays on
				// row 0.
				if (rows[i][1].startsWith(threadNumber + ".")) {
					focus = i;
				}
			}
			OptionMenu.appendLink(rows.length, "前へ", sb);
			sb.append(' ');
			OptionMenu.appendLink(rows.length + 1, "次へ", sb);
			sb.append('\n');
			listState().position = focus;
			setText(sb.toString());
		} catch (RuntimeException e) {
			showError(e);
		}
	}

	protected final void handleSelect(int id, String label) {
		if (id < rows.length) {
			ThreadEntry te = new ThreadEntry();
			// The dat URL is the board URL plus dat/ and the file name up to its first dot.
			te.url = board[1] + "dat/" + rows[id][1].substring(0, rows[id][1].indexOf('.')) + ".dat";
			te.title = rows[id][0];
			te.label = rows[id][0];
			te.boardName = board[0];
			ThreadViewer viewer = new ThreadViewer(this);
			Display.setCurrent(viewer);
			viewer.loadThread(te, te.nextIndex(), false, false);
		} else if (id == rows.length && page > 0) {
			loadPage(page - 1);
		} else if (id == rows.length + 1 && page + 1 < pages) {
			loadPage(page + 1);
		}
	}

	/** 5: 読み直し */
	protected final void onOption() {
		loadPage(page);
	}
}

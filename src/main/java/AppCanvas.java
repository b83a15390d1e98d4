/*
 * Base screen that keeps the display settings as static fields shared by every screen, and per
 * instance keeps a text with link markers, the link targets and form items parsed from it, a popup
 * menu, status lines and an optional AA row panel. setText parses the markers into listState and
 * items, and paint and screenText render the result. processEvent takes each key event and sends
 * it to the popup, the arrow and enter handler or the subclass hooks, turns runtime errors into an
 * AlertPage, and then repaints whichever canvas is current. fetch talks HTTP to the server and
 * keeps the last status code and headers for getResponseCode and getValue. Screens opened with
 * showDialog remember their opener, so close can return to it.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * 全画面の基底クラスです。リンク付きの文、ポップアップメニュー、ソフトキー、状態表示、フォームの部品、
 * サーバとのHTTP、文字入力、メディア再生、表示設定を受け持ちます。
 */
public abstract class AppCanvas extends PhoneCanvas {
	// ===== 表示設定 =====
	private static int aspectMode = 0;
	private static boolean fullScreen = false;
	private static int layoutType = 0;
	private static boolean wideMode = false;
	private static int layoutParam = 0;
	private static boolean autoScroll = false;
	private static int fontType = 0;
	private static int lineSpacing = 0;
	private static int maxFontSize = 0;
	private static int rowCount = 12;
	private static int menuFontType = 0;
	private static int scrollButton = 0;
	private static int mediaMode = 0;
	/**
	 * Eight rows of three ints; setButton replaces a whole row with a new array.
	 */
	private static int[][] buttons = new int[8][3];
	private static String[] fontNames = { "小", "中", "大", "特大" };
	// 0:文字 1:リンク 2:背景 3:訪問済み 4:既読 5:変更 6:非アクティブ 7:ポップアップ
	private static int[] colors = { 0x000000, 0x0000ff, 0xffffff, 0x800080, 0x808080, 0xff0000, 0xc0c0c0, 0xffffe0 };

	// ===== 画面 =====
	private String text = "";
	private ListState listState = new ListState();
	private Vector items = new Vector();
	private Vector disabled = new Vector();
	private String[] tabLabels = null;
	private int mode = 0;
	private String layoutMode = "";
	private String[] statusLines = null;
	private String hint = null;
	private String popupTitle = null;
	private String[] popupItems = null;
	private int popupSelected = 0;
	private AppCanvas dialogParent = null;
	private boolean searchInput = false;
	private AaPanel aaPanel = null;

	// ===== HTTP =====
	private int responseCode = 0;
	private java.util.Map headers = new java.util.HashMap();

	public static void setAspectMode(int m) { aspectMode = m; }
	public static boolean isFullScreen() { return fullScreen; }
	public static void setFullScreen(boolean b) { fullScreen = b; }
	public static void setupTouch() { }
	public static void setupInput() { }
	public static int getLayoutType() { return layoutType; }
	public static void setLayoutType(int t) { layoutType = t; }
	public static boolean isWideMode() { return wideMode; }
	public static void setWideMode(boolean b) { wideMode = b; }
	public static int getLayoutParam() { return layoutParam; }
	public static void setLayoutParam(int p) { layoutParam = p; }
	public static boolean isAutoScroll() { return autoScroll; }
	public static void setAutoScroll(boolean b) { autoScroll = b; }
	public static String[] getFontNames() { return fontNames; }
	public static int getFontType() { return fontType; }
	public static void setFontType(int t) { fontType = t; }
	public static int getLineSpacing() { return lineSpacing; }
	public static void setLineSpacing(int s) { lineSpacing = s; }
	public static int getMaxFontSize() { return maxFontSize; }
	public static void setMaxFontSize(int s) { maxFontSize = s; }
	public static int getRowCount() { return rowCount; }
	public static void setRowCount(int c) { rowCount = c; }
	public static int getMenuFontType() { return menuFontType; }
	public static void setMenuFontType(int t) { menuFontType = t; }
	public static int getScrollButton() { return scrollButton; }
	public static void setScrollButton(int b) { scrollButton = b; }
	public static int getMediaMode() { return mediaMode; }
	public static void setMediaMode(int m) { mediaMode = m; }
	public static int[][] getButtons() { return buttons; }
	public static void setButton(int i, int a, int b, int c) { buttons[i] = new int[] { a, b, c }; }
	public static int getColor(int slot) { return colors[slot]; }
	/**
	 * Packs the components into 0xRRGGBB, so (255, 128, 0) gives 0xff8000; each component must be
	 * 0 to 255 to stay in its own byte.
	 */
	public static void setColor(int slot, int r, int g, int b) { colors[slot] = (r << 16) | (g << 8) | b; }
	/** 1行の高さ */
	public int getLineHeight() { return 12 + 2 * fontType + lineSpacing; }
	public static int displayHeight() { return Display.getHeight(); }
	/** AAモードで一度に送る行数 */
	public static int scrollUnit() { return Math.max(1, rowCount / 2); }

	public int getScreenHeight() { return Display.getHeight(); }
	public int getScreenWidth() { return Display.getWidth(); }
	/**
	 * Allows 12 pixels per character of the longest label plus 8 of padding, capped at the screen
	 * width minus 4; an empty menu gives 8.
	 */
	public int getMenuWidth(String[] menu) {
		int w = 0;
		for (int i = 0; i < menu.length; i++) {
			w = Math.max(w, menu[i].length() * 12);
		}
		return Math.min(w + 8, getScreenWidth() - 4);
	}

	protected void init() {
		// pageLines copies rowCount when init runs, so a later setRowCount does not change a
		// screen that already exists.
		listState.pageLines = rowCount;
	}

	protected void updateColors() {
		setBackground(getColor(2));
	}

	// ===== 文とリンク =====

	/** リンク付きの文を表示します。 */
	public void setText(String t) {
		text = t;
		// links holds each link's target and newItems its form item, both indexed by link id; ids
		// can have gaps, so the gaps are filled with empty strings.
		Vector links = new Vector();
		Vector newItems = new Vector();
		// Each search starts one character past the previous link's end, so links are visited from
		// left to right.
		for (OptionMenu.Link l = OptionMenu.findLink(t, 0); l != null; l = OptionMenu.findLink(t, l.end + 1)) {
			if (l.id < 0) {
				continue;
			}
			// Grows both vectors until index id exists; on empty vectors, id 3 adds four blank
			// slots.
			while (links.size() <= l.id) {
				links.addElement("");
				newItems.addElement("");
			}
			links.setElementAt(l.target, l.id);
			// A value queued in OptionMenu.pending for this id is removed and shown instead of the
			// link label, so it applies only to the first setText that meets this id.
			Object choice = OptionMenu.pending.remove(new Integer(l.id));
			newItems.setElementAt(choice != null ? choice : l.label, l.id);
		}
		listState.links = new String[links.size()];
		links.copyInto(listState.links);
		items = newItems;
		// Lines keep the raw markers; paint passes each one through OptionMenu.plain when it
		// draws.
		listState.lines = split(t);
		// Position is clamped before the repaint so the focus stays inside the new link range.
		resetScroll();
		updateView();
	}

	/** 表示中の文(リンクの印を含む) */
	public final String getText() {
		return text;
	}

	/**
	 * Splits on \n only; blank lines in the middle are kept and a trailing newline adds no empty
	 * line, so "a\n\nb\n" gives ["a", "", "b"] and "" gives an empty array.
	 */
	private static String[] split(String t) {
		Vector v = new Vector();
		int p = 0;
		int q;
		while ((q = t.indexOf('\n', p)) >= 0) {
			v.addElement(t.substring(p, q));
			p = q + 1;
		}
		if (p < t.length()) {
			v.addElement(t.substring(p));
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** 新しい文の表示位置を整えます。 */
	protected void resetScroll() {
		// Clamps position into the range of link ids; with no links it ends at 0.
		if (listState.position >= listState.links.length) {
			listState.position = Math.max(0, listState.links.length - 1);
		}
		if (listState.position < 0) {
			listState.position = 0;
		}
	}

	public final ListState listState() { return listState; }

	public final void setFocus(int id) { listState.moveTo(id); }

	/**
	 * Paints at once on the calling thread, through this canvas's own Graphics.
	 */
	public final void updateView() { paint(getGraphics()); }

	public final void initView() { updateView(); }

	/** 再描画します。メイン画面は一覧を作り直します。 */
	public void refresh() {
		// The board menu restores its cursor before the repaint.
		if (this instanceof BoardMenuScreen) {
			((BoardMenuScreen) this).restoreCursor();
		}
		updateView();
	}

	/** 画面が再び表示されるときに呼ばれます。 */
	public void activate() { }

	public final String getLayoutMode() { return layoutMode; }
	public final void setLayoutMode(String m) { layoutMode = m; }
	public final void setTabLabels(String[] labels) { tabLabels = labels; }
	public final String[] getLabels() { return tabLabels; }
	public final void setMode(int m) { mode = m; }
	public final int getMode() { return mode; }

	public final void showHint(String h, int x, int y, int bottom, int height) {
		// The hint stays set until clearStatus, and screenText shows it in parentheses.
		hint = h;
	}

	public final void scrollToTop() {
		listState.scroll = 0;
		listState.moveTo(0);
		updateView();
	}

	public final void scrollToBottom() {
		// Scrolls so the last page is shown and focuses the last link; 30 lines with pageLines 12
		// give scroll 18.
		listState.scroll = Math.max(0, listState.lines.length - listState.pageLines);
		listState.moveTo(listState.links.length - 1);
		updateView();
	}

	// ===== ポップアップメニュー =====

	public final void openPopup(String title, String[] menu, int x, int y, int w, int h, int sel) {
		// While popupItems is non-null, processEvent sends every key to popupKey.
		popupTitle = title;
		popupItems = menu;
		popupSelected = sel;
	}

	/**
	 * Depth is 2 while a popup is open and 1 otherwise.
	 */
	public final int getMenuDepth() { return popupItems == null ? 1 : 2; }

	public void hideMenu() {
		popupItems = null;
	}

	/** メニューを開きます。選ばれた項目はrunCommandに届きます。 */
	public final void showMenu(String[] menu) {
		openPopup(getTitle(), menu, 0, 0, getMenuWidth(menu), getScreenHeight(), 0);
	}

	/** 「n:…」の番号n */
	public final int menuIndex(String label) {
		// Maps the first character to a key code: a digit to 0 to 9, * to 10, # to 11 and anything
		// else to 24, so "3:Reply" gives 3; the label must not be empty.
		char c = label.charAt(0);
		return ('0' <= c && c <= '9') ? c - '0' : c == '*' ? 10 : c == '#' ? 11 : 24;
	}

	/** メニューの項目が選ばれたときに呼ばれます。既定はその番号のキーとして扱います。 */
	protected void runCommand(String label) {
		// By default a chosen menu item acts like a press of its numbered key.
		handleKey(0, menuIndex(label));
	}

	protected String[] getMenuItems() { return null; }
	protected String getTitle() { return ""; }
	protected void onSpecialKey() { }

	// ===== 状態表示とダイアログ =====

	public final void showStatus(String[] lines) { statusLines = lines; }
	public final void clearStatus() { statusLines = null; hint = null; }
	public final void endProgress() { statusLines = null; }
	public final AppCanvas getStatusBar() { return this; }
	/** 状態表示を更新します。 */
	public final void update() { updateView(); }

	/** ダイアログ(AlertPage、ColorPage、文のページ)を表示します。 */
	public final void showDialog(AppCanvas dialog) {
		// The dialog records this screen, so the dialog's close brings this screen back and
		// repaints it.
		dialog.dialogParent = this;
		Display.setCurrent(dialog);
	}

	public final void showError(Exception e) {
		BaseApp.log(e.toString());
		// The exception is logged, and its message is shown in an alert opened over this screen.
		showDialog(new AlertPage("エラー:" + e.getMessage(), 1));
	}

	public final boolean isCancelled() {
		// Tests bit 22 of the keypad state bitmask.
		return (getKeypadState() & (1 << 22)) != 0;
	}

	/** 検索語を入力します。先頭が-なら後方、?なら一覧で検索します。 */
	public final void showSearchInput() {
		// The flag makes the next processIMEEvent treat the entered text as a search term.
		searchInput = true;
		startInput("", 1);
	}

	protected void close() {
		// A screen that was not opened through showDialog has no parent, so close does nothing for
		// it.
		if (dialogParent != null) {
			Display.setCurrent(dialogParent);
			dialogParent.updateView();
		}
	}

	public void showSaveMenu() {
		close();
	}

	// ===== フォーム =====

	public final Vector getItems() { return items; }

	public final String getValue(int id) {
		// An id out of range gives null; a SegmentList gives its current value, and any other item
		// gives its label string.
		Object o = id >= 0 && id < items.size() ? items.elementAt(id) : null;
		return o instanceof SegmentList ? ((SegmentList) o).value : (String) o;
	}

	public final void setValue(int id, String value) {
		// Only SegmentList items change; their link label in the text becomes <label()> and the
		// lines are split again, while links and items stay as they are.
		Object o = items.elementAt(id);
		if (o instanceof SegmentList) {
			((SegmentList) o).value = value;
			text = relabel(id, "<" + ((SegmentList) o).label() + ">");
			listState.lines = split(text);
		}
	}

	private String relabel(int id, String label) {
		for (OptionMenu.Link l = OptionMenu.findLink(text, 0); l != null; l = OptionMenu.findLink(text, l.end + 1)) {
			if (l.id == id) {
				// Keeps the text up to five characters past the marker's start, puts the new label
				// there, and keeps the text from l.end onwards; the text is returned unchanged if
				// no link has this id.
				return text.substring(0, l.start + 5) + label + text.substring(l.end);
			}
		}
		return text;
	}

	public final void setDisabled(int id, boolean b) {
		// Removing the key first means each id is stored at most once, so one call with false
		// enables it again however often it was disabled.
		Integer key = new Integer(id);
		disabled.removeElement(key);
		if (b) {
			disabled.addElement(key);
		}
	}

	public final void setAllDisabled(boolean b) {
		for (int i = 0; i < items.size(); i++) {
			setDisabled(i, b);
		}
	}

	public final boolean isDisabled(int id) { return disabled.contains(new Integer(id)); }

	// ===== HTTP =====

	/** サーバとやりとりします。bodyがnullならGET、それ以外はPOSTです。続きのある大きな応答はloで受け取ります。 */
	public final byte[] fetch(String url, byte[] body) {
		try {
			// all collects the body of the first response and of every continuation, in order.
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			String more = request(url, body, null, all);
			// While a response carries a large-object header, its jsessionid is sent as a cookie
			// to the server's lo endpoint to get the next piece.
			while (more != null) {
				more = request(BaseApp.getServerUrl() + "lo", null, "JSESSIONID=" + more, all);
			}
			// loadSettings runs after every completed exchange, before the 400 check, so
			// subclasses see the headers even of an error reply.
			loadSettings();
			// A 400 body becomes a ConvertException with the trimmed body text; other statuses
			// return the body, and callers check them with getResponseCode.
			if (responseCode == 400) {
				throw new ConvertException(new String(all.toByteArray()).trim());
			}
			return all.toByteArray();
		} catch (java.io.IOException e) {
			// Wrapping the IOException makes it a RuntimeException, which processEvent shows
			// through showError.
			throw new IllegalStateException(e);
		}
	}

	// 続きがあればセッションIDを返す
	private String request(String url, byte[] body, String cookie, ByteArrayOutputStream all) throws java.io.IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 3xx status and its body reach the caller.
		c.setInstanceFollowRedirects(false);
		// The User-Agent is built from the device name and the user ID.
		c.setRequestProperty("User-Agent", "DoCoMo/2.0 " + BaseApp.getDeviceName() + "(c100;TB;W24H12;ser" + BaseApp.getUserId() + ")");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// With a body the request is a POST, and the bytes are written before the status is read;
		// without a body the default GET is used.
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
		}
		// Every call overwrites responseCode and headers, so after fetch they describe the last
		// continuation.
		responseCode = c.getResponseCode();
		headers = c.getHeaderFields();
		// Statuses of 400 and above are read from the error stream; if it is null, nothing is
		// added to the body.
		InputStream is = responseCode < 400 ? c.getInputStream() : c.getErrorStream();
		if (is != null) {
			all.write(is.readAllBytes());
			is.close();
		}
		return c.getHeaderField("large-object") != null ? c.getHeaderField("jsessionid") : null;
	}

	public final int getResponseCode() { return responseCode; }

	/** 応答ヘッダ。無ければnullです。 */
	public final String getValue(String header) {
		// Names match without regard to case, and the null key is skipped; if several keys match,
		// the last one seen wins, and only the first value in its list is returned.
		java.util.List v = null;
		for (Object k : headers.keySet()) {
			if (k != null && header.equalsIgnoreCase((String) k)) {
				v = (java.util.List) headers.get(k);
			}
		}
		return v == null ? null : (String) v.get(0);
	}

	/** 応答を受け取るたびに呼ばれます。 */
	public void loadSettings() { }

	// ===== 文字入力 =====

	public final void startInput(String initial, int inputMode) {
		imeOn(initial, inputMode);
	}

	public void processIMEEvent(int status, String value) {
		// Only a confirmed input (status 0) on a ThreadViewer starts a search; a leading -
		// searches backward and a leading ? searches as a list, with the sign removed, so "-foo"
		// calls search("foo", false, false).
		if (searchInput && status == 0 && this instanceof ThreadViewer) {
			searchInput = false;
			boolean back = value.startsWith("-");
			boolean list = value.startsWith("?");
			((ThreadViewer) this).search(back || list ? value.substring(1) : value, !back, list);
		}
		// The flag is cleared in every case, so a later IME event is not taken for a search.
		searchInput = false;
	}

	// ===== 処理 =====

	public final boolean isBusy() { return false; }
	public final boolean isRunning() { return false; }
	public final void stopLoading() { }

	public final void startTask(PostTask task) {
		// Runs the task at once on the calling thread.
		task.run();
	}

	// ===== メディア =====

	public final void playMedia(byte[] data) {
		play(data);
	}

	/** 動画の分割データを端末に保存します。 */
	public final void saveData(byte[][] parts) {
		saveToDataFolder(parts);
	}

	public final void processMediaEvent(int event) {
		onPlaybackEvent(event);
	}

	protected void onPlaybackEvent(int event) { }

	// ===== AAモード =====

	/** AA表示の行 */
	static final class AaPanel {
		/**
		 * Element 0 of each row is the text screenText shows; top is the first visible row.
		 */
		Object[][] rows;
		int top = 0;

		public void pageUp(int n) { top = Math.max(0, top - n); }
		/**
		 * Clamps top to the last row; with no rows the outer max keeps it at 0.
		 */
		public void pageDown(int n) { top = Math.max(0, Math.min(rows.length - 1, top + n)); }
		public boolean scrollDown(int n) {
			// Refuses the move, returning false, when it would pass the end; with 10 rows and top
			// 7, a step of 3 is refused.
			if (top + n >= rows.length) return false;
			top += n;
			return true;
		}
		public boolean scrollUp(int n) {
			// Returns false only when already at row 0; otherwise it moves, clamped to 0, and
			// reports true even for a shorter step.
			if (top == 0) return false;
			top = Math.max(0, top - n);
			return true;
		}
	}

	public final AaPanel aaPanel() { return aaPanel; }
	public final void releaseAa() { aaPanel = null; }
	public final void setAaItems(Object[][] rows) {
		// A new panel starts at top 0; while one is set, screenText shows its rows instead of the
		// text.
		aaPanel = new AaPanel();
		aaPanel.rows = rows;
	}
	public final Object[] toAaRow(String line) { return new Object[] { line }; }
	public final ListState subList() { return null; }

	// ===== キー =====

	/** 端末のキーイベント */
	public final void processEvent(int type, int code) {
		try {
			// An open popup gets every key; codes 16 to 19, 30 and 31 go to the arrow and enter
			// handler; any other key is offered to handleMoveKey first and reaches handleKey(type,
			// code) only if handleMoveKey returns false.
			if (popupItems != null) {
				popupKey(code);
			} else if (code >= 16 && code <= 19 || code == 30 || code == 31) {
				handleKey(code);
			} else if (!handleMoveKey(type, code)) {
				handleKey(type, code);
			}
		} catch (RuntimeException e) {
			showError(e);
		}
		// The current canvas is repainted, which may be a dialog or screen just switched to rather
		// than this one.
		Object current = Display.getCurrent();
		if (current instanceof AppCanvas) {
			((AppCanvas) current).updateView();
		}
	}

	private void popupKey(int code) {
		String[] menu = popupItems;
		String chosen = null;
		if (code == 17 || code == 19) {
			// Up (17) and down (19) wrap around; with 4 items, up from 0 adds 3, and 3 mod 4 gives
			// 3.
			popupSelected = (popupSelected + (code == 17 ? menu.length - 1 : 1)) % menu.length;
			return;
		} else if (code == 30) {
			chosen = menu[popupSelected];
		} else {
			// Any other code picks the last item whose number matches it and whose label is longer
			// than two characters; for code 21 the search is skipped.
			for (int i = 0; i < menu.length && code != 21; i++) {
				if (menuIndex(menu[i]) == code && menu[i].length() > 2) {
					chosen = menu[i];
				}
			}
		}
		// The popup closes on a choice or on code 21; any other key that matches nothing leaves it
		// open.
		if (chosen != null || code == 21) {
			popupItems = null;
			// hideMenu is called as well, so subclass overrides see the popup close.
			hideMenu();
		}
		if (chosen != null) {
			// The command runs after the popup has closed, so it can open a new popup.
			runCommand(chosen);
		}
	}

	/** 移動モードなどでキーを横取りするときはtrueを返します。 */
	protected boolean handleMoveKey(int type, int code) { return false; }

	/** キーの押下(type 0) */
	protected void handleKey(int type, int code) { }

	/** 方向キーと決定キー */
	protected void handleKey(int code) {
		// Code 17 moves up, 19 down, 16 goes to the previous tab, 18 to the next tab and 30
		// enters; code 31 has no default action here.
		if (code == 17) handleUp(false);
		if (code == 19) handleDown(false);
		if (code == 16) actionNext();
		if (code == 18) scrollDown(false);
		if (code == 30) onEnter();
	}

	protected void handleUp(boolean longPress) {
		listState.moveUp();
	}

	protected void handleDown(boolean longPress) {
		listState.moveDown();
	}

	/** 右キー: タブがあれば次のタブ */
	protected void scrollDown(boolean longPress) {
		switchTab(1);
	}

	/** 左キー: タブがあれば前のタブ */
	protected void actionNext() {
		switchTab(-1);
	}

	private void switchTab(int delta) {
		if (tabLabels != null) {
			// Wraps around: with 3 tabs at mode 0, delta -1 gives (0 - 1 + 3) % 3 = 2; without tab
			// labels nothing happens.
			setMode((mode + delta + tabLabels.length) % tabLabels.length);
			listState.position = 0;
			if (this instanceof BoardMenuScreen) {
				((BoardMenuScreen) this).refreshList();
			}
		}
	}

	/** 端末の選択肢で値が選ばれたとき */
	public final void processChoice(int id, String value) {
		// The value is stored first, then the subclass reacts, and the screen is repainted last.
		setValue(id, value);
		handleChoiceChange(id, value);
		updateView();
	}

	/** 決定キー: 選択肢なら次の値、それ以外はhandleSelect */
	protected void onEnter() {
		int id = listState.position;
		// A position that is out of range or disabled is ignored.
		if (id < 0 || id >= items.size() || isDisabled(id)) {
			return;
		}
		Object o = items.elementAt(id);
		// A SegmentList moves to its next value and goes through processChoice; any other item is
		// passed to handleSelect with its label.
		if (o instanceof SegmentList) {
			((SegmentList) o).next();
			processChoice(id, ((SegmentList) o).value);
		} else {
			handleSelect(id, (String) o);
		}
	}

	protected void handleSelect(int id, String label) { }

	protected void handleChoiceChange(int id, String value) { }

	protected void updateSoftLabels() { }

	// ===== 描画 =====

	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(new Color(getColor(0)));
		String[] lines = listState.lines;
		// Drawing starts at line scroll with the first baseline one line height from the top, and
		// stops at the last line or the bottom of the screen.
		for (int i = listState.scroll, y = getLineHeight(); i < lines.length && y < getScreenHeight(); i++, y += getLineHeight()) {
			g.drawString(OptionMenu.plain(lines[i]), 2, y);
		}
	}

	/** 画面の文。リンクは{番号:文字}、選択中は{>番号:文字}です。 */
	public final String screenText() {
		StringBuffer sb = new StringBuffer();
		// The current tab is shown in brackets and the others padded with spaces, so tabs A and B
		// at mode 1 give " A [B]".
		if (tabLabels != null) {
			for (int i = 0; i < tabLabels.length; i++) {
				sb.append(i == mode ? "[" + tabLabels[i] + "]" : " " + tabLabels[i] + " ");
			}
			sb.append('\n');
		}
		// The AA panel, when set, replaces the text from its top row onwards.
		if (aaPanel != null) {
			for (int i = aaPanel.top; i < aaPanel.rows.length; i++) {
				sb.append(aaPanel.rows[i][0]).append('\n');
			}
		} else {
			sb.append(OptionMenu.render(text, this));
		}
		if (hint != null) sb.append("\n(").append(hint).append(')');
		for (int i = 0; statusLines != null && i < statusLines.length; i++) {
			sb.append("\n<").append(statusLines[i]).append('>');
		}
		if (popupItems != null) {
			sb.append("\n--- ").append(popupTitle).append(" ---");
			for (int i = 0; i < popupItems.length; i++) {
				sb.append('\n').append(i == popupSelected ? "> " : "  ").append(popupItems[i]);
			}
		}
		// Both soft labels always end the text.
		sb.append("\n[").append(getSoftLabel(0)).append("] [").append(getSoftLabel(1)).append(']');
		return sb.toString();
	}
}

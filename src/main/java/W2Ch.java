/*
 * Holds the application's shared state (board table, category list, saved threads, search history,
 * fixed phrases and layout settings) and drives startup. start() picks an aspect mode and font,
 * restores settings through loadConfig and applySettings, restores search history and shows
 * progress text. It then either loads the stored board list or downloads one, merges user-added
 * boards, builds the category list, opens the board menu and may reopen the last saved thread.
 * Board edits write the "その他" rows back through saveOtherBoards and rebuild categories. saveConfig
 * writes settings in the row layout that applySettings reads back.
 */
import java.util.Hashtable;
import ralvato.Csv;
import java.util.Vector;

/**
 * アプリのエントリーポイントクラスです。
 */
public class W2Ch extends BaseApp {

	/**
	 * Created in start() only when isBookmarkStoreAvailable() is true, so it can stay null;
	 * cache() falls back to a fresh BookmarkStore in that case.
	 */
	private BookmarkStore bookmarks = null;
	/**
	 * Static so getArgument() can read it without an instance; start() fills it from the first
	 * launch argument only.
	 */
	private static String launchArgument = null;
	
	private String[] categories = null; // カテゴリ一覧
	/**
	 * Each row is read as [0] board name, [1] board URL, [2] category name by findBoardName,
	 * buildCategories, addBoard and openThreadFromUrl.
	 */
	private String[][] boards = null; // 板一覧表
	private BoardData threadList = new BoardData(); // スレ一覧
	private BoardMenuScreen boardListView = null; // 板一覧画面

	/** タブ種別一覧 */
	private static final String[] tabNames = { "SP", "", "1", "2", "3", "4", "5" };
	/** フォルダ名一覧 */
	private static String[] sdFolderNames = { "SP", "SDFolder0", "SDFolder1", "SDFolder2", "SDFolder3", "SDFolder4", "SDFolder5" };
	/** 有効時はタブ種別・フォルダ名一覧を先頭要素のみにする */
	private boolean useSdFolder = false;
	/** 保存先 */
	private String savedPath = "0";

	/** 最大取得数 */
	private int maxEntries = 1000;

	/** 検索キーワード履歴 */
	private String[] searchKeywords = new String[5];
	/** キャッシュ使用の有無 */
	private boolean useCache = true;
	/** レイアウトモード */
	private String layoutMode = "SP";
	/** 定型文一覧 */
	private String[] fixedNames = null;

	/**
	 * レイアウトを未設定にします。
	 */
	public final void resetLayout(boolean forConvert) {
		// "SP" makes isLayoutSet() false. useSdFolder makes getTabNames and getSdFolderNames
		// return one-element arrays.
		layoutMode = tabNames[0];
		useSdFolder = true;
	}

	/**
	 * スレ一覧を取得します(内部利用向け)。
	 */
	public final BoardData getThreadList() {
		return threadList;
	}
	
	/**
	 * レイアウトが設定されているか否かを返します。
	 */
	public final boolean isLayoutSet() {
		// Any mode other than "SP" counts as set, including null, because the literal is the
		// receiver of equals.
		return !"SP".equals(layoutMode);
	}

	/** 定型文リストを取得します。 */
	public final String[] getFixedNames() {
		return this.fixedNames;
	}
	
	/** ファイルパスを取得します。 */
	public final String getSavedPath() {
		return this.savedPath;
	}
	/** ファイルパスを設定します。 */
	public final void setSavedPath(String path) {
		this.savedPath = path;
	}

	/**
	 * ブックマーク情報を取得します(内部利用向け)。
	 */
	public final BookmarkStore getBookmarks() {
		return this.bookmarks;
	}

	/**
	 * カテゴリ一覧を取得します。
	 */
	public final String[] getCategories() {
		return this.categories;
	}
	
	/**
	 * 検索キーワード履歴を取得します。
	 */
	public final String[] getSearchKeywords() {
		return this.searchKeywords;
	}
	
	/**
	 * 検索キーワードを履歴の先頭に追加します。
	 */
	public final void addSearchKeyword(String keyword) {
		// Matching ignores case, and the new spelling replaces the old one. Example: history [a,
		// B, c, null, null] plus "b" finds pos 1, shifts slot 0 into slot 1 and stores "b" first,
		// giving [b, a, c, null, null].
		int pos = -1;
		String lower = keyword.toLowerCase();
		for (int i = 0; i < searchKeywords.length; i++) {
			if (searchKeywords[i] != null) {
				if (lower.equals(searchKeywords[i].toLowerCase())) {
					pos = i;
					break;
				}
			}
		}
		
		if (pos < 0) {
			// New keyword: every entry moves down one slot and the entry in the last slot is
			// dropped.
			for (int i = searchKeywords.length - 1; i > 0; i--) {
				searchKeywords[i] = searchKeywords[i - 1];
			}
		} else {
			// Repeated keyword: only slots 0..pos shift, so entries after the old copy keep their
			// places and the history does not grow.
			for (int i = pos; i > 0; i--) {
				searchKeywords[i] = searchKeywords[i - 1];
			}
		}
		searchKeywords[0] = keyword;
	}
	
	/**
	 * キャッシュが使用されているか否かを返します。
	 */
	public final boolean isUseCache() {
		// SDのフォルダを選んでいるときだけ使う(読み込みもisLayoutSetで選ぶため)
		return this.useCache && isLayoutSet();
	}

	/**
	 * キャッシュの使用を設定します。
	 */
	public final void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	
	/**
	 * レイアウトモードを取得します。
	 */
	public final String getLayoutMode() {
		return this.layoutMode;
	}

	/**
	 * レイアウトモードを設定します。
	 */
	public final void setLayoutMode(String layout) {
		this.layoutMode = layout;
	}

	// ブックマークファイル名
	public static String bookmarkFileName(String layoutMode) {
		// For example, "A" gives "bookmark.A", and an empty mode gives plain "bookmark"; a null
		// mode throws.
		String fileName = "bookmark";
		if( layoutMode.length() != 0 ) {
			fileName += "." + layoutMode;
		}
		return fileName;
	}
	// メディアインデックス名
	public static String mediaIndexName(String layoutMode) {
		// Same naming rule as bookmarkFileName, with the base "mediaidx".
		String fileName = "mediaidx";
		if( layoutMode.length() != 0 ) {
			fileName += "." + layoutMode;
		}
		return fileName;
	}
	
	//--------------------------------------------------------------
	// ここからライフサイクル
	
	private static void showMessage(ThreadBasePage page, String msg) {
		StringBuffer msgBuf = new StringBuffer();
		msgBuf.append("\n\n\n\n\n");
		msgBuf.append('\u0013');
		msgBuf.append(msg);
		page.setText(msgBuf.toString());
		page.paint(page.getGraphics());
	}
	
	/**
	 * 起動時の処理です。
	 */
	public void start() {
		try {
			// 縦長画面の場合の設定
			int w = Display.getWidth();
			int h = Display.getHeight();
			// Integer arithmetic: 240x400 gives 80*4=320 < 400, so aspect mode 2 is used; 240x320
			// gives 320 < 320, which is false.
			if ((w / 3) * 4 < h) { // 縦が高い場合
				AppCanvas.setAspectMode(2);
			}
			
			setSourceUrl(getSourceURL());

			log("start");

			// 起動時パラメータ
			String[] args = getArgs();
			// Only the first launch argument is kept; further arguments are ignored.
			if (args.length >= 1) {
				launchArgument = args[0];
			}

			//--------------------------------------------------------------
			if(w >= 480) {
				// This is only a default; loadConfig below overrides it when a config record
				// exists.
				ThreadBasePage.setFontType(3);
			}
			else {
				ThreadBasePage.setFontType(0);
			}

			//--------------------------------------------------------------
			// 定型文の初期化
			fixedNames = new String[4];
			// These slots must exist before loadConfig, because applySettings fills
			// fixedNames.length columns from the row after the general row, and saveConfig writes
			// exactly four.
			fixedNames[0] = "";
			fixedNames[1] = "";
			fixedNames[2] = "";
			fixedNames[3] = "";
			
			// Returns the saved category index, which is later passed to BoardMenuScreen. It is 0
			// when there is no config.
			int startCategoryIndex = loadConfig();
			if( getStorage().find("findkw") >= 0 ) {
				// saveSearchKeywords writes one keyword per line. Each line parses to a row, and
				// only its first column is taken; rows beyond the five history slots are ignored.
				String [][] keywords = Csv.parse(getStorage().read("findkw"));
				for( int i=0; i<keywords.length; i++){
					if( i < searchKeywords.length ) {
						searchKeywords[i] = keywords[i][0];
					}
				}
			}
			if (AppCanvas.isFullScreen()) {
				applyFullScreen();
			}

			//--------------------------------------------------------------
			// 起動メッセージ画面
			ThreadBasePage page = new ThreadBasePage(null, false);
			// The page becomes current before any showMessage call, so the progress text is drawn
			// on the visible screen.
			page.setText("\n");
			Display.setCurrent(page);
			
			showMessage(page, "初期化中...");

			showMessage(page, "ﾌﾞｯｸﾏｰｸﾛｰﾄﾞ中...");
			if (isBookmarkStoreAvailable()) {
				bookmarks = new BookmarkStore();
			}

			// Loaded before the board menu is built so the auto-restore below can search
			// threadList.threads.
			threadList.load();

			//--------------------------------------------------------------
			if( getStorage().find("blist") >= 0 ) {
				// blistがあるのでロード
				showMessage(page, "板一覧ﾛｰﾄﾞ中...");
				loadBoardList();
			} else {
				// blistが無いので受信
				showMessage(page, "板一覧受信中...");
				// onBoardListReceived stores the raw data as "blist", so the next start takes the
				// loadBoardList branch instead.
				byte[] data = page.fetchBoard();
				onBoardListReceived(data);

				String deviceName = BaseApp.getDeviceName();
				// Runs only on this first download. Device names containing "900" or "901" leave
				// the GIF87a setting as it is; all others switch it on.
				if( deviceName.indexOf("900") >= 0 || deviceName.indexOf("901") >= 0 ) {
				} else {
					getStorage().setUseGif87a(true);
				}
			}
			
			// 板一覧画面を表示
			boardListView = new BoardMenuScreen(startCategoryIndex);
			boardListView.setText(boardListView.buildText());
			Display.setCurrent(boardListView);
			
			// スレ自動復元
			if( getLaunchType() == 5
			&& "0".equals(getParameter("top"))) {
				// Restore runs only for launch type 5 with parameter top equal to "0". In layout
				// mode the name comes from the bookmark store and the editor opens with isChoice
				// set; otherwise it comes from storage.
				boolean isChoice = false;
				Vector list = null;
				byte[] savedData = null;

				if( isLayoutSet() ) {
					if (isBookmarkStoreAvailable() && bookmarks.exists()) {
						isChoice = true;
						savedData = bookmarks.read("lastsave");
						list = threadList.threads;
					}
				} else {
					list = threadList.threads;
					savedData = getStorage().read("lastsave");
				}
				// trim() strips the space padding that saveThreadRecord adds when it writes
				// "lastsave". Nothing is restored before a thread was saved.
				if( savedData != null ) {
					String savedName = new String( savedData ).trim();
					// BoardData.findEntry receives a probe entry that holds only the saved key and
					// an empty title.
					ThreadItem searchItem = new ThreadEntry();
					searchItem.title = "";
					searchItem.key = savedName;
					
					ThreadEntry te = (ThreadEntry)BoardData.findEntry(list, searchItem);
					if( te != null ) {
						boardListView.openItemEditor(list.indexOf(te), isChoice);
					}
				}
			}
			
			// 起動種別が2の場合は取得して終了
			if( getLaunchType() == 2 ) {
				// Launch type 2 runs an update check from the board menu and then terminates, so
				// the app does not stay open.
				boardListView.setMode(2);
				boardListView.restoreCursor();
				boardListView.checkUpdates(true);
				
				terminate();
			}

			// Touch and key input are set up last, after the current screen has been chosen.
			AppCanvas.setupTouch();
			AppCanvas.setupInput();
		}
		catch(Exception ex) {
			// Any failure during startup is printed and shown on whatever screen is current, which
			// must be an AppCanvas.
			ex.printStackTrace();
			((AppCanvas)Display.getCurrent()).showError(ex);
		}
	}
	
	/**
	 * カテゴリ一覧を作成します。
	 */
	public final void buildCategories() {
		// Only consecutive rows are merged. Example: categories A, A, B, A give [A, B, A], so a
		// category appears once only if its rows are grouped together.
		Vector list = new Vector();
		String lastCategory = "";
		
		for (int i = 0; i < boards.length; i++) {
			if (!lastCategory.equals(boards[i][2])) {
				lastCategory = boards[i][2];
				list.addElement(lastCategory);
			}
		}

		categories = new String[list.size()];
		for (int i = 0; i < categories.length; i++) {
			categories[i] = (String) list.elementAt(i);
		}
	}
	
	/**
	 * 板名とカテゴリが一致する板を検索し、そのURLを返します。
	 * @param board 比較元板情報
	 * @param newBoards 比較先板情報
	 * @return 見つかったらその板のURL／見つからなかったらnull
	 */
	private static String findBoardName(String[] board, String[][] newBoards) {
		// Matches on both name and category and returns the URL of the first match, or null when
		// nothing matches.
		String foundName = null;
		for (int k = 0; k < newBoards.length; k++) {
			if (board[0].equals(newBoards[k][0])
				&& board[2].equals(newBoards[k][2])) {
				foundName = newBoards[k][1];
				break;
			}
		}
		return foundName;
	}
	
	/**
	 * 板一覧表を受信時のイベント処理です。
	 * @param data 受信データ
	 */
	public final void onBoardListReceived(byte[] data) {
		// A status line is shown only while a ThreadBasePage is current, such as the startup page.
		if (Display.getCurrent() instanceof ThreadBasePage) {
			ThreadBasePage page = (ThreadBasePage)Display.getCurrent();
			page.showStatus(new String[] { "板情報展開中" } );
		}
		
		byte[] fromRead = extractTag(data, "board"); // タグ抽出
		// The whole response is stored, not the extracted tag, so loadBoardList extracts the
		// "board" tag again on every load.
		getStorage().write("blist", data); // 保存

		String[][] oldBoards = boards;
		boards = Csv.parse(fromRead); // 展開

		// On the first download there is no previous table, so board-move detection is skipped.
		if (oldBoards != null) {
			String[][] newBoards = boards;

			// 移転検知
			Hashtable changedTable = new Hashtable();
			for (int i = 0; i < newBoards.length; i++) {
				String oldUrl = findBoardName(newBoards[i], oldBoards);
				if (oldUrl != null && !newBoards[i][1].equals(oldUrl)) {
					// 移転してた
					log("移転:" + oldUrl + "->" + newBoards[i][1]);
					changedTable.put(oldUrl, newBoards[i][1]);
				}
			}
			
			// The full tabNames array is passed here, not the one getTabNames returns.
			threadList.relocate(changedTable, tabNames);
		}

		// Boards are merged before buildCategories, because buildCategories reads the final table,
		// user-added boards included.
		mergeOtherBoards();

		buildCategories();
	}
	
	/**
	 * 保存済みの板一覧を読み込みます。
	 */
	public final void loadBoardList() {
		byte[] data = getStorage().read("blist");
		byte[] fromRead = extractTag(data, "board"); // タグ抽出

		boards = Csv.parse(fromRead); // 展開
		// Same steps as onBoardListReceived, without board-move detection.
		mergeOtherBoards();

		buildCategories();
	}

	/**
	 * 追加した板(otherboard)を板一覧にマージします。
	 */
	private void mergeOtherBoards() {
		// Only rows with exactly three columns are appended, and they go after the downloaded
		// rows; the table is left unchanged when the record is missing or empty.
		if( getStorage().find("otherboard") >= 0 ) {
			byte[] otherData = getStorage().read("otherboard");
			if( otherData != null && otherData.length != 0 ) {
				String data[][] = Csv.parse(otherData);
				Vector list = new Vector();
				for (int i = 0; i < data.length; i++) {
					if (data[i].length == 3) { // 3個のときだけ
						list.addElement(data[i]);
					}
				}
				String[][] newBoards = new String[boards.length + list.size()][];
				for (int i = 0; i < boards.length; i++) {
					newBoards[i] = boards[i];
				}
				for (int i = 0; i < list.size(); i++) {
					newBoards[boards.length + i] = (String[]) list.elementAt(i);
				}
				boards = newBoards;
			}
		}
	}
	
	/**
	 * 現在の検索キーワードを保存します。
	 */
	public final void saveSearchKeywords() {
		// One keyword per line with null slots skipped, which is the format start() reads back
		// from "findkw".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < searchKeywords.length; i++) {
			if (searchKeywords[i] != null) {
				sb.append(searchKeywords[i]).append('\n');
			}
		}
		getStorage().replace("findkw", sb.toString().getBytes());
	}
	
	/**
	 * 追加した板(otherboard)を保存します。
	 */
	public final void saveOtherBoards() {
		showStatus("板情報保存中");
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < boards.length; i++) {
			// Only rows in category "その他" are written. ASCII commas in the name become full-width
			// '，', so the name holds no ASCII comma when it is parsed back.
			if ("その他".equals(boards[i][2])) {
				// その他
				sb.append('\"').append(boards[i][0].replace(',', '，')).append("\",\"").append(boards[i][1]).append("\",\"").append(boards[i][2]).append("\"\n");
			}
		}

		getStorage().replace("otherboard", sb.toString().getBytes());
	}

	/**
	 * 板一覧表を取得します。
	 */
	public final String[][] getBoards() {
		return this.boards;
	}
	
	/**
	 * 指定したカテゴリに所属する板一覧表を取得します。
	 * @param category 抽出対象カテゴリ名
	 * @return カテゴリ抽出済板一覧表
	 */
	public final String[][] getBoardsByCategory(String category) {
		// Rows keep their table order; a category with no boards gives an empty array.
		Vector entries = new Vector();
		
		for (int i = 0; i < boards.length; i++) {
			if (category.equals(boards[i][2])) {
				entries.addElement(boards[i]);
			}
		}
		
		String[][] extBoards = new String[entries.size()][];
		for (int i = 0; i < extBoards.length; i++) {
			extBoards[i] = (String[]) entries.elementAt(i);
		}
		
		return extBoards;
	}
	
	/**
	 * ステータス表示します。
	 * @param message ステータスに表示するメッセージ
	 */
	public static void showStatus(String message) {
		// The current screen must be an AppCanvas for this cast. The status shows only on a
		// ThreadBasePage, after its old status is cleared.
		AppCanvas ac = (AppCanvas)Display.getCurrent();
		if (ac instanceof ThreadBasePage) {
			ThreadBasePage page = (ThreadBasePage)ac;
			page.clearStatus();
			page.showStatus(new String[] { message });
		}
	}

	/**
	 *設定値を更新します。
	 *@param item 項目一覧
	 *@param startLine 開始行
	 *@return 保存されていたカテゴリ位置
	 */
	public final int applySettings(String[][] item, int startLine) {
		// Expected rows: the general settings row (columns 0–16), then the fixed-phrase row, then
		// up to eight button rows of three integers, then an optional folder-name row. When the
		// first row has fewer than four columns, reading starts with button rows.
		int ptr = startLine;

		int categoryIndex = 0;
		if( item[ptr].length >= 4 ) {
			String [] strs = AppCanvas.getFontNames();

			// 全般
            // 範囲外の値は既定値に戻す
			int fonttype = Integer.parseInt(item[ptr][0]);
			// A font type at or beyond the number of available font names falls back to 2. For
			// example, with 5 fonts a saved 7 becomes 2.
			if( fonttype >= strs.length ) fonttype = 2;
            ThreadBasePage.setFontType(fonttype);

			// saveConfig writes boardListView.getMode() in this column, and it is returned to the
			// caller as the start category index.
			categoryIndex = Integer.parseInt(item[ptr][1]);
			ThreadBasePage.setLineSpacing( Integer.parseInt(item[ptr][2]) );
			ThreadBasePage.setMaxFontSize( Integer.parseInt(item[ptr][3]) );
			if( "1".equals(item[ptr][4]) ) {
				getStorage().setUseGif87a(true);
			} else {
				getStorage().setUseGif87a(false);
			}
			ThreadBasePage.setRowCount( Integer.parseInt(item[ptr][5]) );
            // 範囲外の値は既定値に戻す
			fonttype = Integer.parseInt(item[ptr][6]);
			if( fonttype >= strs.length ) fonttype = 2;
			ThreadBasePage.setMenuFontType(fonttype);
			this.savedPath = item[ptr][7];
			ThreadBasePage.setScrollButton( Integer.parseInt(item[ptr][8]) );
			ThreadBasePage.setMediaMode( Integer.parseInt(item[ptr][9]) );
			this.maxEntries = Integer.parseInt(item[ptr][10]);
			this.layoutMode = item[ptr][11];
			
			int layoutType = Integer.parseInt(item[ptr][12]);
			AppCanvas.setLayoutType(layoutType);
			AppCanvas.setWideMode("1".equals(item[ptr][13]));
			// Layout types 1 and 5 switch on the touch layout. Other types of 2 or more take
			// column 14 as the layout parameter, and type 0 uses neither.
			if (layoutType == 1
			|| layoutType == 5) {
				enableTouchLayout();
			} else if (layoutType >= 2) {
				AppCanvas.setLayoutParam( Integer.parseInt(item[ptr][14]) );
			}
			AppCanvas.setAutoScroll("1".equals(item[ptr][15]));
			AppCanvas.setFullScreen("1".equals(item[ptr][16]));
			

			// 定型文適用
			for( int i=0; i<fixedNames.length; i++ ) {
				// unescape reverses the escape applied by saveConfig; this row must have at least
				// fixedNames.length columns.
				fixedNames[i] = BaseApp.unescape(item[ptr+1][i]);				
			}
			ptr += 2;
		}

		// ボタンバー適用(最大8個)
		for( int i=0,j=ptr; j<item.length && i<8; i++,j++) {
			ThreadBasePage.setButton(
					i, Integer.parseInt(item[j][0].trim()),
					Integer.parseInt( item[j][1].trim()), Integer.parseInt(item[j][2].trim()) );
			ptr++;
		}
		
		if (ptr < item.length) {
			// Folder names are taken only when the row has exactly as many columns as
			// sdFolderNames. The array is static, so the change is shared.
			if (item[ptr].length == sdFolderNames.length) {
				for (int i = 0; i < item[ptr].length; i++) {
					sdFolderNames[i] = unescape(item[ptr][i]);
				}
			}
		}
		
		return categoryIndex;
	}
	
	/**
	 *コンフィグを読み込みます。
	 */
	public final int loadConfig() {
		// Without a "config" record, category 0 is returned and every setting keeps its current
		// value.
		int restoreCategory = 0;
		
		if( getStorage().find("config") >= 0 ) {
			String[][] items = Csv.parse(getStorage().read("config"));
			restoreCategory = applySettings(items, 0); // 設定復元
		}
		return restoreCategory;
	}

	/**
	 * コンフィグを保存します。
	 */
	public final void saveConfig() {
		// コンフィグ保存
		showStatus("設定情報保存中");
		// The column order must match the indices applySettings reads. The trailing index comments
		// mark those positions.
		String useGIF87a_text = "0";
		if( getStorage().isUseGif87a() ) useGIF87a_text = "1";
		String rowCountText = Integer.toString( ThreadBasePage.getRowCount() );
			// 全般
		String data = ThreadBasePage.getFontType() + "," 	// 0
							+ boardListView.getMode() 	// 1
							+ "," + ThreadBasePage.getLineSpacing()	// 2
							+ "," + ThreadBasePage.getMaxFontSize()	// 3
							+ "," + useGIF87a_text	// 4
							+ "," + rowCountText	// 5
							+ "," + ThreadBasePage.getMenuFontType()	// 6
							+ "," + savedPath		// 7
							+ "," + ThreadBasePage.getScrollButton()
							+ "," + ThreadBasePage.getMediaMode()
							+ "," + maxEntries		// 10
							+ "," + layoutMode	// 11
							+ "," + AppCanvas.getLayoutType()
							+ "," + (AppCanvas.isWideMode() ? "1" : "0")
							+ "," + AppCanvas.getLayoutParam()
							+ "," + (AppCanvas.isAutoScroll() ? "1" : "0")
							+ "," + (AppCanvas.isFullScreen() ? "1" : "0")
							+	"\n";
							
			// 定型文
			data += "\"" + escape(fixedNames[0]) + "\",\"";
			data += escape(fixedNames[1]) + "\",\"";
			data += escape(fixedNames[2]) + "\",\"";
			data += escape(fixedNames[3]) + "\"\n";

			// Each button becomes a three-integer row; applySettings reads back at most eight of
			// them.
			int[][] buttons = ThreadBasePage.getButtons();
			for( int i=0; i<buttons.length; i++ ) {
				data += buttons[i][0] + "," + buttons[i][1] + ","
						+ buttons[i][2] + "\n";
			}

			// Each name is escaped and quoted, giving one row with one column per folder, which is
			// the column count applySettings accepts.
			String sdFoldersDesc = "";
			for (int i = 0; i < sdFolderNames.length; i++) {
				if (sdFoldersDesc.length() > 0) {
					sdFoldersDesc += ",";
				}
				sdFoldersDesc += "\"" + escape(sdFolderNames[i]) + "\"";
			}
			data += sdFoldersDesc + "\n";
	
		getStorage().replace("config", data.getBytes());
	}
	
    //-------------------------------------------------------
    // utils


	//------------------------------------------------------
	/**
	 * 現在のアプリケーションインスタンスを取得します。
	 */
	public static W2Ch getInstance() {
		// A current app of another type throws ClassCastException here.
		return (W2Ch)BaseApp.getCurrentApp();
	}

    //----------------------------------------------------------
	/**
	 * URLからスレ番号を抽出します。
	 * @param url スレッドURL
	 * @return スレ番号
	 */
	private static int parseThreadNumber(String url) {
		// Example: ".../news/1234567890/" drops the trailing slash, takes the segment after the
		// previous '/' and parses 1234567890. For ".../123-456", the part after the '-' is cut,
		// giving 123. Text that is not a number leaves -1.
		int slashPos;
		int threadNum = -1;
		try {
			// スレ番号抽出
			int endPos = url.length() - 1;
			if (url.charAt(endPos) == '/') // 末尾のスラッシュは除く
				endPos--;
			slashPos = url.lastIndexOf('/', endPos);
			if (endPos >= 0) {
				int pretendPos = url.indexOf('-', slashPos + 1);
				endPos = pretendPos > 0 ? pretendPos - 1 : endPos;
				threadNum = Integer
						.parseInt(url.substring(slashPos + 1, endPos + 1));
			}
		} catch (NumberFormatException nfe) {
		}
		return threadNum;
	}
	
	/**
	 * 外部から取得したスレッドURLからスレを開きます。
	 * @param canvas 取得した画面
	 * @param url スレッドURL
	 * @param hintThreadName 登録済みの板の場合に使うスレッド名(null：URLから取得)
	 */
	public final void openThreadFromUrl(AppCanvas canvas, String url, String hintThreadName) {
		int slashPos;

		StringBuffer readCgiUrl = new StringBuffer();
		String orgUrl = null;
		int extOffset;
		if ((extOffset = url.indexOf("test/read.cgi/")) >= 0) {
			readCgiUrl.append(url.substring(0, extOffset));

			if ((slashPos = url.indexOf('/', extOffset + "test/read.cgi/".length())) >= 0) {
				readCgiUrl.append(url.substring(extOffset + "test/read.cgi/".length(), slashPos + 1));
				orgUrl = readCgiUrl.toString();
			}
		} else if ((extOffset = url.indexOf("bbs/read.cgi/")) >= 0) {
			readCgiUrl.append(url.substring(0, extOffset));

			if ((slashPos = url.indexOf('/', extOffset + "bbs/read.cgi/".length())) >= 0) {
				if( (slashPos = url.indexOf('/', slashPos + 1)) >= 0 ) {
					readCgiUrl.append(url.substring(extOffset + "bbs/read.cgi/".length(), slashPos + 1));
					orgUrl = readCgiUrl.toString();
				}
			}
		} else if ((extOffset = url.indexOf("bbs/read.pl?BBS=")) >= 0) {
			readCgiUrl.append(url.substring(0, extOffset)); // ホストまで

			int endPos = url.indexOf("&");
			if (endPos < 0) {
				endPos = url.length();
			}
			readCgiUrl.append(url.substring(
					extOffset + "bbs/read.pl?BBS=".length(), endPos));
			readCgiUrl.append('/');
			orgUrl = readCgiUrl.toString();
		}
		
		// Any other URL shape is compared as is against the registered board URLs.
		if( orgUrl == null ) orgUrl = url;

		// 板URLをもとに、登録してある板を確認する
		boolean found = false;
		for (int i = 0; i < boards.length; i++) {
			if (orgUrl.equals(boards[i][1])) {
				// 見つけました(ループ終了)
				found = true;
				// The key is the segment before the last '/'. For ".../news/123/" it is "123", and
				// it becomes the thread name when no hint is given.
				int categoryIndexFrom = url.length() - 1;
				if ((categoryIndexFrom = url.lastIndexOf('/', categoryIndexFrom)) > 0) {
					int categoryIndexPos = url.lastIndexOf('/',
							categoryIndexFrom - 1);

					String cacheKey = url.substring(categoryIndexPos + 1,
							categoryIndexFrom);

					int threadNum = parseThreadNumber(url);
					
					if (hintThreadName == null) {
						hintThreadName = cacheKey;
					}

					// Without a calling screen, a BoardSource built on the board menu and the
					// board's category becomes the parent.
					if (canvas == null) {
						canvas = new BoardSource(boardListView, boards[i][2]);
					}
					ChoicePage cp = new ChoicePage(canvas, boards[i][2],
							boards[i], hintThreadName, threadNum);
					Display.setCurrent(cp);
					cp.open(true, null);
				}
				// The loop ends at the first match even when the URL has no usable slash and
				// nothing is opened.
				break;
			}
		}
		
		if (!found && (slashPos = url.lastIndexOf('/', url.length() - 1)) > 0) {
			// 適当に作った板情報で表示させます
			String key = url.substring(url.lastIndexOf('/', slashPos - 1) + 1, slashPos);
			// Unregistered boards get a temporary row with an empty name and category "その他". It is
			// not added to boards.
			String[] virtualRawBoard = new String[] { "", orgUrl, "その他" };
			
			int threadNum = parseThreadNumber(url);

			if( canvas == null ) {
				canvas = new BoardSource(boardListView, virtualRawBoard[2]);
			}
			ChoicePage cp = new ChoicePage(canvas, virtualRawBoard[2], virtualRawBoard,
					key, threadNum);
			Display.setCurrent(cp);
			cp.open(true, null);
		}
	}
	
	/**
	 * スレッドをブックマークに保存します。
	 * @param thread 保存対象スレ
	 * @param threadData スレッドデータ
	 */
	public final void saveThread(ThreadEntry thread, byte[] threadData) {
		showStatus("スレ情報保存中");
		// The thread list is committed before the data is written. The bookmark "lastsave" holds
		// the unpadded name, and start() trims it anyway.
		String threadName = threadList.addThread(thread, threadList.threads);
		threadList.commitThreads();
		
		bookmarks.write(threadName + ".jar", threadData);
		bookmarks.write("lastsave", threadName.getBytes());
	}
	
	/**
	 * スレッドを履歴に追加します。
	 * @param thread 履歴に追加するスレ
	 * @param threadData スレッドデータ
	 */
	public final void saveThreadRecord(ThreadEntry thread, byte[] threadData) {
		showStatus("スレ情報保存中");
		Vector savedThreadList = null;
		// In layout mode the thread is added to BoardData.allThreads() rather than
		// threadList.threads; setThreads then installs the chosen list.
		if (isLayoutSet()) {
			savedThreadList = BoardData.allThreads();
		} else {
			savedThreadList = threadList.threads;
		}
		String threadName = threadList.addThread(thread,
				savedThreadList);

		MemoryMonitor monitor = getStorage();
		// Every storage change below is inside one transaction. Any exception rolls it back and is
		// rethrown.
		monitor.beginTransaction();
		try {
			boolean needsSave = true;
			
			// 既にある？
			int id = monitor.find(threadName + ".jar");
			if (id >= 0) {
				Vector files = monitor.getEntries();
				StoreEntry entry = (StoreEntry) files.elementAt(id);
				int currentLength = entry.size;
				// A file of the same size is not deleted; needsSave then only stops the eviction
				// loop below from running.
				if (threadData.length != currentLength) {
					// サイズが変わった場合は削除してから保存
					monitor.delete(threadName + ".jar");
				} else {
					// サイズが変わらない場合、一覧更新のみ
					needsSave = false;
				}
			}
			
			// 最後のスレを保存
			byte[] nameb = new byte[256];
			for (int i = 0; i < nameb.length; i++) {
				nameb[i] = ' ';
			}
			byte [] source = threadName.getBytes();
			System.arraycopy(source, 0, nameb, 0, source.length);
			monitor.write("lastsave", nameb);

			threadList.setThreads(savedThreadList);
			
			// 容量が足りなければ古いスレから削除
			int totalSize = monitor.getFreeSpace();
			// When space runs short, stored threads are deleted from the end of threadList.threads
			// until enough space is free. The thread being saved is never deleted.
			if (needsSave && threadData.length > totalSize) {
				for (int i = threadList.threads.size() - 1; i >= 0; i--) {
					ThreadEntry te = (ThreadEntry) threadList.threads
							.elementAt(i);
					if (te.key != null
							&& !threadName.equals(te.key)) {
						monitor.delete(te.key
								+ ".jar");
						
						if (monitor.getFreeSpace() > threadData.length) {
							break;
						}
					}
				}
			}
			
			// 容量ストッパ
			if (monitor.getFreeSpace() > threadData.length) {
				monitor.write(threadName + ".jar", threadData);
			}
			monitor.commit();
		} catch (Exception e) {
			monitor.rollback();
			throw e;
		}
	}
	
	/**
	 * 板を追加します。
	 * 同じURLの板が既に存在する場合は追加されません。
	 * @param newBoardName 追加する板の板名
	 * @param newBoardUrl 追加する板のURL
	 */
	public final void addBoard(String newBoardName, String newBoardUrl) {
		String[][] nextBoards = new String[boards.length + 1][];

		boolean found = false;
		// Every row is checked for the same URL. On a match, boards is left unchanged.
		for (int i = 0; i < boards.length; i++) {
			nextBoards[i] = boards[i];
			if (nextBoards[i][1].equals(newBoardUrl)) {
				found = true;
			}
		}

		if (!found) {
			nextBoards[boards.length] = new String[3];
			nextBoards[boards.length][0] = newBoardName;
			nextBoards[boards.length][1] = newBoardUrl;
			// New boards go into "その他", the only category saveOtherBoards writes.
			nextBoards[boards.length][2] = "その他";
			boards = nextBoards;
		}
	}

	/**
	 * 板を追加して追加板一覧を保存します。
	 * @param newBoardName 追加する板の板名
	 * @param newBoardUrl 追加する板のURL
	 * @see #addBoard(String, String)
	 * @see #saveOtherBoards()
	 */
	public final void addBoardAndSave(String newBoardName, String newBoardUrl) {
		addBoard(newBoardName, newBoardUrl);
		saveOtherBoards();
		
		// Categories are rebuilt after saving so a first "その他" board gets its category.
		buildCategories();
	}
	
	/**
	 * 板を変更します。
	 * @param index 変更対象index
	 * @param boardName 変更後板の板名
	 * @param boardUrl 変更後板のURL
	 */
	public final void updateBoard(int index, String boardName, String boardUrl) {
		// The category is unchanged, so categories are not rebuilt. The index must be inside the
		// table, and only edits to "その他" rows are persisted.
		boards[index][0] = boardName;
		boards[index][1] = boardUrl;
		saveOtherBoards();
	}
	
	/**
	 * 板を除去します。
	 * @param index 除去対象index
	 */
	public final void removeBoard(int index) {
		// An index outside the table makes the copy run past nextBoards and throw; an empty table
		// throws when the array is created.
		String[][] nextBoards = new String[boards.length - 1][];
		int idx = 0;
		for (int i = 0; i < boards.length; i++) {
			if (i == index) { // 該当者
				continue;
			}
			nextBoards[idx++] = boards[i];
		}
		boards = nextBoards;

		saveOtherBoards();
		buildCategories();
	}
	
	/**
	 * 最大取得数を取得します。
	 */
	public final int getMaxEntries() {
		return this.maxEntries;
	}
	
	/**
	 * 最大取得数を変更します。
	 */
	public final void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
	
	/**
	 * 起動引数を返します。
	 */
	public static String getArgument() {
		return launchArgument;
	}
	
	/** フォルダ名一覧を返します。 */
	public final String[] getSdFolderNames() {
		// A new one-element array is built on each call; the shared array is returned only when
		// useSdFolder is false.
		if (useSdFolder) {
			return new String[] { sdFolderNames[0]};
		}
		return sdFolderNames;
	}
	/** タブ種別一覧を返します。 */
    public final String[] getTabNames() {
    	if (useSdFolder) {
			return new String[] { tabNames[0]};
		}
    	return tabNames;
	}
	
	/**
	 * オーナー情報を保存します。
	 * @param userName ユーザ名
	 * @param mail メールアドレス
	 */
	public final void saveOwnerInfo(String userName, String mail) {
		StringBuffer sb = new StringBuffer();
		// Both values are escaped and quoted, giving one CSV row that loadOwnerInfo reads as two
		// columns.
		sb.append('\"').append(escape(userName)).append("\",\"").append(escape(mail)).append("\"\n");
		getStorage().write("ownerinf", sb.toString().getBytes());
	}
	
	/**
	 * オーナー情報を読み込みます。
	 * @return 成功：[ユーザ名,メール] / 失敗：null
	 */
	public final String[] loadOwnerInfo() {
		String[] userInfo = null;
		if (getStorage().find("ownerinf") >= 0) {
			String[][] data = Csv.parse(getStorage().read("ownerinf"));
			// Only the first row is used, and both columns are unescaped.
			userInfo = new String[] { unescape(data[0][0]), unescape(data[0][1]) };
		}
		return userInfo;
	}
	
	public final BoardMenuScreen getBoardListView() {
		return this.boardListView;
	}

	/** スレ内の検索語と方向 */
	private String searchKey = null;
	private boolean searchForward = true;

	public final void setSearchKey(String key) {
		this.searchKey = key;
	}

	public final void setSearchForward(boolean forward) {
		this.searchForward = forward;
	}

	/** 設定と検索履歴を保存します。 */
	public final void saveState() {
		saveConfig();
		saveSearchKeywords();
	}

	public final void releaseResources() {
		// This only requests garbage collection.
		System.gc();
	}

	/** ブラウザに移る前に状態を保存します。 */
	public final void prepareExit() {
		saveState();
	}

	/** 新着チェックの間隔(ms)。0は待たない。 */
	public final int getUpdateInterval() {
		// Always 0, so update checks never wait between boards.
		return 0;
	}

	/** 動画などの保存先 */
	public final BoardData getMediaStore() {
		// Returns the same thread list object as threadStore().
		return threadList;
	}

	/** スレの保存先 */
	public final BoardData threadStore() {
		return threadList;
	}

	/** SDのキャッシュ */
	public final BookmarkStore cache() {
		// When bookmarks is null, each call creates a new BookmarkStore.
		return bookmarks != null ? bookmarks : new BookmarkStore();
	}

	/** スレの保存後に一覧を保存します。 */
	public final void commit() {
		threadList.commitThreads();
	}
}

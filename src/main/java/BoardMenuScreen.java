/*
 * Shows a tabbed menu whose mode (0 categories, 1 boards, 2 bookmarked threads, 3 web boards, 4 SD
 * folders) picks which list of the app's BoardData is rendered as linked text, and handles the
 * keys, option menu, search menu and text input for that list. buildText renders the current mode
 * and records where the folder controls land, and the selection, rename and move handlers rely on
 * those indices. The actionType field records which request started an input or page, so the later
 * processIMEEvent or onLoaded callback knows how to treat the returned text. Up and down keys
 * reorder entries while moveMode is set, and handleMoveKey commits the new order. Bookmark data
 * moves between phone storage, the SD bookmark store and a server through export and import text,
 * whose first field marks which format it uses.
 */
import java.util.Vector;
import ralvato.Csv;

/**
 * The integer from getMode indexes the tab labels passed to setTabLabels, and every handler below
 * branches on it.
 */
public final class BoardMenuScreen extends ThreadBasePage {

    // ===== constants =====
    private static final String SP_MODE = "SP";

    // ===== fields =====
    private String[] items = null;
    /**
     * While true, handleUp and handleDown reorder entries instead of moving the cursor, and
     * handleMoveKey swallows every key until idx 21 commits and clears it.
     */
    private boolean moveMode = false;
    /**
     * Link index of the folder choice control, set by appendFolderHeader and reset to -1 by
     * buildText, so -1 means the current mode shows no header. Cursor positions below it are list
     * entries.
     */
    private int moveLimit = -1;
    /**
     * Link index of the folder "変更" button, compared with the selected index in handleSelect. It
     * is -1 when no header is drawn.
     */
    private int changeButtonIndex = -1;
    /**
     * Records which request is pending: 0 import text, 1 export, 2 open URL, 3 rename entry, 4 to
     * 6 the three searches, 7 rename folder. processIMEEvent and onLoaded branch on it.
     */
    private int actionType = -1;

    /**
     * Tab labels, one per display mode. The constructor shows the last one only when the bookmarks
     * live on SD.
     */
    private String[] menuLabels =
            new String[] { "ｶﾃ", "板", "ｽﾚ", "web", "SD\ue677" };

    /**
     * Trailing "(...)" part that onOption cuts off a thread label before editing and
     * processIMEEvent appends again to the edited text.
     */
    private String pendingSuffix = null;

    /**
     * Option menu template. getMenuItems copies it and overwrites slots 5, 8 and 10 depending on
     * the mode, and runCommand tells it apart from searchMenu by reference.
     */
    private static final String[] defaultMenu =
            new String[] {
                "\ue70c:MENU2", "1:先頭", "2:ｴｸｽﾎﾟｰﾄ", "3:ｲﾝﾎﾟｰﾄ",
                "4:ﾌﾞｸﾏ削除", "5:板情報ﾘﾛｰﾄﾞ", "6:あぼーん設定",
                "7:設定", "8:BBS登録", "9:最後", "0:新着ﾁｪｯｸ",
                "*:情報表示", "#:内蔵ﾌﾞﾗｳｻﾞ"
            };

    /**
     * Rebuilt on every getMenuItems call, so relabelled entries from an earlier mode do not carry
     * over.
     */
    private static String[] menuTitles =
            new String[defaultMenu.length];

    /**
     * Shown by onSpecialKey. runCommand dispatches these entries on the first character of the
     * chosen label.
     */
    private static final String[] searchMenu =
            new String[] {
                "1:2ch検索", "2:Google検索", "3:YouTube検索",
                "4:SDｲﾝﾎﾟｰﾄ用初期化", "5:設定をSDにﾊﾞｯｸｱｯﾌﾟ",
                "6:設定をSDからﾘｽﾄｱ", "7:SDｲﾝﾎﾟｰﾄ"
            };

    // ===== 初期化 =====
    public BoardMenuScreen(int startMode) {
        super(null, true);
        setBackground(getColor(2));
        // Starts at length - 1, which is 4, so the SD tab is hidden by default. It grows to 5 only
        // when SD is available and the bookmarks are stored there. When SD is available but
        // unused, a start mode of 4 or more falls back to mode 0.
        int modeIndex = menuLabels.length - 1;
        if (W2Ch.isSdAvailable()) {
            if (getApp().getBookmarks().isOnSd()) modeIndex++;
            else if (startMode >= menuLabels.length - 1) { startMode = 0; setMode(0); }
        }
        // Copies the first modeIndex labels, for example four labels giving modes 0 to 3.
        // buildText clamps any mode past this count back to 0.
        String[] trimmed = new String[modeIndex];
        for (int i = 0; i < trimmed.length; i++)
            trimmed[i] = menuLabels[i];
        setTabLabels(trimmed);
        setMode(startMode);
        updateSoftLabels();
    }

    // ===== 表示モード描画 =====

    private void appendFolderHeader(StringBuffer buf, int idx) {
        // The header text comes before the entries in the buffer, but it takes the link indices
        // just past them, because idx is the entry count. Entries therefore keep indices 0 to n-1
        // matching their Vector positions, the choice gets n and the button gets n + 1.
        buf.append("フォルダ:");
        changeButtonIndex =
                OptionMenu.appendButton(idx + 1, "変更", buf);
        W2Ch app = W2Ch.getInstance();
        String[] tabs = app.getTabNames(), sdFolders = app.getSdFolderNames();
        // The choice lists the tab names and SD folder names, with the current layout mode passed
        // in as the selected value.
        moveLimit = OptionMenu.appendChoice(idx, -1,
                getApp().getLayoutMode(), tabs, sdFolders, buf);
        buf.append('\n');
    }

    /** 画面表示を構築 */
    public final String buildText() {
        // Cleared first so that modes without a folder header leave both at -1. onOption and
        // handleKey then treat -1 as no upper limit on the cursor.
        moveLimit = -1;
        changeButtonIndex = -1;
        StringBuffer sb = new StringBuffer();
        int idx = 0, displayMode = getMode();
        // Handles a mode left over from a larger tab set, as when the SD tab was dropped in the
        // constructor.
        if (displayMode >= getLabels().length) {
            displayMode = 0;
            setMode(0);
        }
        // Only the folder mode asks the list to keep its position. Every other mode resets this
        // flag to false.
        listState().keepPosition = false;
        Vector items;
        // A null thread list skips mode 2 entirely, including the folder header. Modes 1 and 3
        // read their Vectors without a null check.
        if (displayMode == 2 &&
                (items = getApp().getThreadList().threads) != null) {
            appendFolderHeader(sb, items.size());
            for (int i = 0; i < items.size(); i++)
                sb.append(((ThreadEntry) items.elementAt(i)).format(idx++));
        }
        if (displayMode == 1) {
            items = getApp().getThreadList().boards;
            for (int i = 0; i < items.size(); i++)
                sb.append(((BoardEntry) items.elementAt(i)).format(idx++));
        }
        if (displayMode == 3) {
            items = getApp().getThreadList().webBoards;
            for (int i = 0; i < items.size(); i++)
                sb.append(((WebBoardEntry) items.elementAt(i)).format(idx++));
            sb.append('\n');
        }
        // Categories become consecutive links each followed by '/', then a blank line.
        // handleSelect reads the chosen category back from listState().links.
        if (displayMode == 0) {
            String[] cats = getApp().getCategories();
            for (int i = 0; i < cats.length; i++) {
                OptionMenu.appendLink(idx++, cats[i], sb);
                sb.append('/');
            }
            sb.append("\n\n");
        }
        // Mode 4 draws the folder header and its entries only when a folder list exists.
        if (displayMode == 4) {
            listState().keepPosition = true;
            items = getApp().getThreadList().folders;
            if (items != null) {
                appendFolderHeader(sb, items.size());
                for (int i = 0; i < items.size(); i++)
                    sb.append(((FolderEntry) items.elementAt(i)).format(idx++));
            }
        }
        return sb.toString();
    }

    protected final void handleChoiceChange(int index, String layoutMode) {
        // Only a change to the folder choice at moveLimit is handled. It switches the layout mode,
        // loads that folder's threads (every thread for SP_MODE) and folders, saves the config and
        // redraws. Focus then returns to the choice, whose index refreshList has recomputed.
        if (index == moveLimit) {
            getApp().setLayoutMode(layoutMode);
            Vector list = SP_MODE.equals(layoutMode) ?
                    BoardData.allThreads() : getApp().getThreadList().threadsFor(layoutMode);
            getApp().getThreadList().threads = list;
            getApp().getThreadList().folders =
                    getApp().getThreadList().foldersFor(layoutMode);
            getApp().saveConfig();
            clearStatus();
            refreshList();
            setFocus(moveLimit);
            paint(getGraphics());
        }
    }

    /** カーソル位置を記憶して再描画する。 */
    public final void restoreCursor() {
        // Keeps the cursor and scroll only when the rebuilt text has the same number of links.
        // Otherwise the old position could point at a different entry, so the positions set by
        // refreshList stand.
        int lineCount = listState().links.length,
            pos = listState().position, top = listState().scroll;
        refreshList();
        if (lineCount == listState().links.length) {
            listState().position = pos;
            listState().scroll = top;
        }
    }

    /** リストを先頭から再描画する。 */
    protected final void refreshList() {
        // Rebuilds the text, scrolls to the top and sets the cursor from OptionMenu.countLines
        // before handing the text to the view.
        String text = buildText();
        listState().scroll = 0;
        listState().position = OptionMenu.countLines(text);
        setText(text);
    }

    private void moveItem(Vector v, int delta) {
        if (v.size() > 0) {
            // The cursor position is used as the Vector index, which holds because buildText gives
            // entries the link indices 0 to n-1.
            int idx = listState().position;
            // Guards against moving the top entry above index 0 or the last entry below the end.
            if (0 <= idx + delta && idx + delta < v.size()) {
                Object entry = v.elementAt(idx);
                boolean moved = false;
                // The entry is moved only if moveUp really moved the cursor. It is removed and
                // then reinserted one slot earlier, so [A,B,C] at index 1 becomes [B,A,C].
                if (delta < 0) {
                    listState().moveUp();
                    if (idx != listState().position) {
                        v.removeElementAt(idx);
                        v.insertElementAt(entry, idx + delta);
                        setFocus(idx + delta);
                        moved = true;
                    }
                } else {
                    listState().moveDown();
                    if (idx != listState().position) {
                        // Inserting before removing keeps the target index valid. For [A,B,C] at
                        // index 0, inserting A at 2 gives [A,B,A,C], and removing index 0 leaves
                        // [B,A,C].
                        v.insertElementAt(entry, idx + delta + 1);
                        v.removeElementAt(idx);
                        setFocus(idx + delta);
                    }
                }
                // Only the in-memory Vector changes here. Nothing is saved until handleMoveKey
                // commits the list, and moveTo runs only after an upward move.
                setText(buildText());
                if (moved) {
                    listState().moveTo(idx + delta);
                }
                paint(getGraphics());
            }
        }
    }

    private void moveCurrentItem(int delta) {
        // Mode 0 has no movable list, so the call does nothing there.
        int displayMode = getMode();
        if (displayMode == 2) moveItem(getApp().getThreadList().threads, delta);
        if (displayMode == 1) moveItem(getApp().getThreadList().boards, delta);
        if (displayMode == 3) moveItem(getApp().getThreadList().webBoards, delta);
        if (displayMode == 4) moveItem(getApp().getThreadList().folders, delta);
    }

    // ===== 上下ボタン =====

    /** 上ボタン — 移動モード時はアイテムを上に移動。 */
    protected final void handleUp(boolean longPress) {
        if (!moveMode) super.handleUp(longPress);
        else moveCurrentItem(-1);
    }

    /** 下ボタン — 移動モード時はアイテムを下に移動。 */
    protected final void handleDown(boolean longPress) {
        if (!moveMode) super.handleDown(longPress);
        else moveCurrentItem(1);
    }

    protected final boolean handleMoveKey(int gameAction,
            int idx) {
        if (moveMode) {
            // In move mode every key is consumed by returning true. Only gameAction 0 with idx 21
            // leaves the mode, committing threads in mode 2, folders in mode 4 and the board lists
            // otherwise.
            if (gameAction == 0) {
                int displayMode = getMode();
                if (idx == 21) {
                    if (displayMode == 2)
                        getApp().getThreadList().commitThreads();
                    else if (displayMode == 4)
                        getApp().getThreadList().commitFolders();
                    else
                        BoardData.commitBoards();
                    moveMode = false;
                    clearStatus();
                    paint(getGraphics());
                    updateSoftLabels();
                }
            }
            return true;
        }
        return false;
    }

    protected final void onSpecialKey() {
        // Pointing items at searchMenu makes runCommand handle the chosen entry itself instead of
        // passing it to the superclass.
        items = searchMenu;
        showMenu(searchMenu);
    }

    protected final void handleKey(int gameAction, int idx) {
        int displayMode;
        if (gameAction == 0) {
            if (idx == 2) {
                // actionType 1 marks an export. The text is handed to a NavigatorScreen, and its
                // first line tells importBoards which format it is.
                actionType = 1;
                displayMode = getMode();
                String data = "";
                // Phone format, used only in thread mode with no layout set: the raw "bookmark"
                // record, then one line per otherboard row, then "config" followed by the raw
                // config. importBoards stops board rows at the single-field "config" line.
                if (!getApp().isLayoutSet() && displayMode == 2) {
                    byte[] bytes =
                            getApp().getStorage().read("bookmark");
                    if (bytes != null) data = new String(bytes);
                    bytes = getApp().getStorage().read("otherboard");
                    if (bytes != null) {
                        String[][] table = Csv.parse(bytes);
                        for (int i = 0; i < table.length; i++) {
                            // Each row becomes three quoted, URL-encoded fields, so importBoards
                            // later recognises it by fields.length == 3 and decodes the first two
                            // as id and host.
                            data += "\"" + BaseApp.urlEncode(table[i][0]) + "\",\"";
                            data += BaseApp.urlEncode(table[i][1]) + "\",\"";
                            data += BaseApp.urlEncode(table[i][2]) + "\"\n";
                        }
                    }
                    bytes = getApp().getStorage().read("config");
                    if (bytes != null)
                        data += "config\n" + new String(bytes);
                } else {
                    // SD format: an "SD" line, the current layout's bookmark file, then "SDDATA"
                    // and the media index when that file exists. importBoards treats the first
                    // single-field line after "SD" as the start of the folder rows.
                    data += "SD\n";
                    String bmFile = W2Ch.bookmarkFileName(getApp().getLayoutMode());
                    byte[] bytes;
                    if (getApp().getBookmarks().exists(bmFile) &&
                            null != (bytes = getApp().getBookmarks().read(bmFile)))
                        data += new String(bytes);
                    bmFile = W2Ch.mediaIndexName(getApp().getLayoutMode());
                    if (getApp().getBookmarks().exists(bmFile)) {
                        data += "SDDATA\n";
                        if (null != (bytes =
                                getApp().getBookmarks().read(bmFile)))
                            data += new String(bytes);
                    }
                }
                showDialog(new NavigatorScreen(this, data));
            }
            if (idx == 3) {
                actionType = 0;
                startInput("", 1);
            }
            if (idx == 4) {
                displayMode = getMode();
                ThreadListPage dlg = null;
                // The ThreadListPage gets the live Vector for the current mode. Mode 0 has none,
                // so nothing opens there.
                if (displayMode == 2)
                    dlg = new ThreadListPage(this, getApp().getThreadList().threads);
                else if (displayMode == 1)
                    dlg = new ThreadListPage(this, getApp().getThreadList().boards);
                else if (displayMode == 3)
                    dlg = new ThreadListPage(this, getApp().getThreadList().webBoards);
                else if (displayMode == 4)
                    dlg = new ThreadListPage(this, getApp().getThreadList().folders);
                if (dlg != null) Display.setCurrent(dlg);
            }
            if (idx == 6) {
                String[] names = getApp().getFixedNames();
                Display.setCurrent(new FixedNamesPage(this, names));
            }
            if (idx == 8) {
                int mode;
                // In mode 0 this opens the LayoutPage. Otherwise it enters move mode only when the
                // cursor is on an entry, below the folder controls when a header exists.
                if ((mode = getMode()) == 0) {
                    Display.setCurrent(new LayoutPage(this));
                } else {
                    int limit = moveLimit < 0 ? Integer.MAX_VALUE : moveLimit;
                    if (listState().position < limit) {
                        moveMode = true;
                        int lineHeight = getLineHeight();
                        showHint("↑↓で移動", 1, 1,
                                AppCanvas.displayHeight(), lineHeight + 1);
                        paint(getGraphics());
                        // The soft keys change to a single "戻る" label while moving. handleMoveKey
                        // restores them through updateSoftLabels.
                        setSoftLabel(0, "戻る");
                        setSoftLabel(1, "");
                    }
                }
            }
            // Runs the update check with its trailing wait, since noWait is false.
            if (idx == 0 && getMode() == 2) checkUpdates(false);
            if (idx == 11) {
                // actionType 2 makes processIMEEvent open the entered URL.
                actionType = 2;
                startInput("http://", 1);
            }
        }
        // The superclass always gets the key too, including the idx values handled above.
        super.handleKey(gameAction, idx);
    }

    /** ブックマーク中のスレを順に更新チェックする。 */
    public final void checkUpdates(boolean noWait) {
        // Walks every bookmarked thread in order: it fetches new data, merges and stores it,
        // updates the entry's counts and label, then redraws. A failure on one entry does not stop
        // the rest unless the operation was cancelled.
        Vector threads = getApp().getThreadList().threads;
        if (threads == null) {
            return;
        }
        if (threads.size() == 0) {
            return;
        }
        for (int i = 0; i < threads.size(); i++) {
            try {
                ThreadEntry entry = (ThreadEntry) threads.elementAt(i);
                String board = entry.url;
                int readCount = entry.readedResNo;
                int type = entry.dataType;
                // State 2 is set below when the server returns no data or a 302 or 404. Such
                // entries are skipped on every later check.
                if (entry.state != 2) {
                    // Appends "&diff=1" only for entries with saved data, and only those entries
                    // load their stored file below for merging.
                    String url = buildDatUrl(board, entry.offset, 1001, type, readCount);
                    if (entry.hasDiff()) {
                        url += "&diff=1";
                    }
                    setFocus(i);
                    byte[] response = fetch(url, null);
                    int status = getResponseCode();
                    setFocus(i);
                    byte[] body = response;
                    // A 302 or 404 is treated like a missing body. The entry is marked state 2 and
                    // the list is committed through the store matching the layout setting.
                    if (status == 302 || status == 404) {
                        body = null;
                    }
                    if (body == null) {
                        ((ThreadEntry) getApp().getThreadList().threads.elementAt(i)).setState(2);
                        if (!getApp().isLayoutSet()) {
                            BoardData.commitBoards();
                        } else {
                            getApp().getThreadList().commitThreads();
                        }
                    } else if (body.length != 0) {
                        showStatus(new String[] { "スレ内容展開中" });
                        try {
                            ThreadEntry te = (ThreadEntry) getApp().getThreadList().threads.elementAt(i);
                            byte[] saved;
                            if (te.hasDiff()) {
                                String file = te.key + ".jar";
                                if (!getApp().isLayoutSet()) {
                                    saved = getApp().getStorage().read(file);
                                } else {
                                    saved = getApp().getBookmarks().read(file);
                                }
                            } else {
                                saved = null;
                            }
                            int added = 0;
                            if (getThreadSpeed() != null) {
                                te.speed = getThreadSpeed();
                            }
                            // Kept so the read count can be put back when the merged data does not
                            // fit in phone storage.
                            int oldReadCount = te.readedResNo;
                            if (getReadedMaxResNo() != null) {
                                te.readedResNo = Integer.parseInt(getReadedMaxResNo());
                            }
                            if (getMaxResNo() != null) {
                                // Compute the number of added posts before overwriting total.
                                // For example, an old count of 120 and a server count of 135 give
                                // +15.
                                added = Integer.parseInt(getMaxResNo()) - te.total;
                                te.total = Integer.parseInt(getMaxResNo());
                            }
                            if (body.length != 0) {
                                // Only dataType 1001 appends the new records to the stored ones.
                                // Any other type, or an entry with nothing stored, keeps just the
                                // new body.
                                if (saved != null) {
                                    if (te.dataType == 1001) {
                                        saved = ThreadBasePage.mergeRecords(saved, body);
                                    } else {
                                        saved = body;
                                    }
                                } else {
                                    saved = body;
                                }
                            }
                            byte[] merged = saved;
                            te.dataSize = saved.length;
                            // With no new posts the label is rebuilt plainly. Otherwise "+N" is
                            // appended.
                            if (added == 0) {
                                te.label = ThreadViewer.buildTitle(te);
                            } else {
                                // An entry already in state 1 adds its old count after the last
                                // '+', so a label ending "+3" with 5 new posts ends "+8". A
                                // non-numeric tail is ignored.
                                if (te.state == 1) {
                                    // 前回の新着数 (+N) を加算する
                                    String label = te.label;
                                    int plusIdx;
                                    if ((plusIdx = label.lastIndexOf('+')) >= 0) {
                                        String count = label.substring(plusIdx + 1);
                                        try {
                                            added += Integer.parseInt(count);
                                        } catch (Exception ignored) {}
                                    }
                                }
                                te.label = ThreadViewer.buildTitle(te) + "+" + added;
                            }
                            if (!getApp().isLayoutSet()) {
                                // The write is done inside a storage transaction. Any exception
                                // rolls it back and is rethrown to the per-entry catch below.
                                getApp().getStorage().beginTransaction();
                                try {
                                    String file = te.key + ".jar";
                                    int oldSize = 0;
                                    if (getApp().getStorage().find(file) >= 0) {
                                        oldSize = getApp().getStorage().read(file).length;
                                    }
                                    int newSize = merged.length;
                                    // The data is written only if the free space plus the size of
                                    // the file it replaces exceeds the new size. For example, 1000
                                    // free plus 400 old gives 1400, which fits 1300 bytes. When it
                                    // does not fit, the read count is restored, but the entry is
                                    // still marked state 1.
                                    if (getApp().getStorage().getFreeSpace() + oldSize > newSize) {
                                        getApp().getStorage().write(file, merged);
                                    } else {
                                        te.readedResNo = oldReadCount;
                                    }
                                    te.setState(1);
                                    getApp().getThreadList().setThreads(null);
                                    getApp().getStorage().commit();
                                } catch (Exception ex) {
                                    getApp().getStorage().rollback();
                                    throw ex;
                                }
                            } else {
                                // With a layout set, the data goes to the bookmark store and the
                                // thread list is saved for the current layout mode.
                                BookmarkStore store = getApp().getBookmarks();
                                store.write(te.key + ".jar", merged);
                                te.setState(1);
                                BoardData.saveThreads(getApp().getThreadList().threads,
                                        getApp().getLayoutMode());
                            }
                        } finally {
                            // The status message is cleared even when the merge or write throws.
                            clearStatus();
                        }
                    }
                    listState().reset();
                    setText(buildText());
                    paint(getGraphics());
                }
            } catch (Exception ex) {
                // Errors on one entry are swallowed so the loop moves on. Only a cancellation
                // stops the whole check.
                if (isCancelled()) {
                    throw ex;
                }
            }
        }
        int interval;
        // The wait is skipped when noWait is true or the configured interval is 0. The sleep is
        // bracketed by beginIdle and endIdle, and an interrupt only ends it early.
        if (!noWait && (interval = getApp().getUpdateInterval()) != 0) {
            BaseApp.beginIdle();
            try {
                Thread.sleep(interval);
            } catch (Exception ex) {}
            BaseApp.endIdle();
        }
    }

    protected final void handleSelect(int index, String label) {
        int displayMode = getMode();
        // Negative indices mean nothing selectable was chosen and are ignored.
        if (index >= 0) {
            if (displayMode == 2) {
                // The folder button sits past the entries, so its index never matches an entry.
                // Any other index opens that thread, browsing cached data when a layout is set.
                if (index == changeButtonIndex) {
                    changeFolder();
                } else {
                    W2Ch app = getApp();
                    boolean localMode = app.isLayoutSet();
                    openItemEditor(index, localMode);
                }
            }
            if (displayMode == 1) {
                BoardEntry bm = (BoardEntry) getApp().getThreadList().boards
                            .elementAt(index);
                ChoicePage choice;
                // Opens a choice page listing the board's id, host, title and path, with the path
                // as the preselected value.
                Display.setCurrent(choice = new ChoicePage(this, bm.title,
                        new String[] { bm.id, bm.host, bm.title, bm.path },
                        bm.path, -1));
                choice.open(true, null);
            }
            if (displayMode == 3) {
                // Web boards and categories are opened through the link text stored for the index,
                // not through the Vector entry.
                String url = listState().links[index];
                NavigatorScreen navigator;
                Display.setCurrent(navigator = new NavigatorScreen(this));
                navigator.load(url, (String) null);
            }
            if (displayMode == 0) {
                String selected = listState().links[index];
                Display.setCurrent(new BoardSource(this, selected));
            }
            if (displayMode == 4) {
                if (index == changeButtonIndex) {
                    changeFolder();
                } else {
                    FolderEntry fe = (FolderEntry) getApp().getThreadList().folders
                            .elementAt(index);
                    // Type 0 folders open their first part, "<baseName>.0", as a page. Type 2
                    // folders load every part into a media player that starts playing from segment
                    // 0. Other types do nothing.
                    if (fe.type == 0) {
                        NavigatorScreen navigator;
                        Display.setCurrent(navigator = new NavigatorScreen(this));
                        byte[] data = getApp().getBookmarks().read(fe.baseName + ".0");
                        navigator.loadSegment(fe.title, data);
                        navigator.paint(navigator.getGraphics());
                    }
                    if (fe.type == 2) {
                        byte[][] segData = fe.loadParts();
                        MediaPlayerScreen player;
                        Display.setCurrent(player = new MediaPlayerScreen(this, fe.title,
                                true));
                        player.segments = segData;
                        player.firstLoadedSegment = 0;
                        player.currentSegment = 0;
                        player.playCachedSegment();
                        System.gc();
                    }
                }
            }
        }
    }

    /** アイテムの詳細画面を開く。 */
    public final void openItemEditor(int idx, boolean browse) {
        ThreadEntry thread = (ThreadEntry) getApp().getThreadList().threads.elementAt(idx);
        byte[] data = null;
        // Without browse mode the data is downloaded; with it, cached data is loaded. If neither
        // yields data, an info page for the thread is shown instead of the viewer.
        if (!browse) data = ThreadViewer.downloadData(thread.key);
        if (browse) data = ThreadViewer.loadCachedData(thread.key);
        if (data != null) {
            String[] lines = ThreadBasePage.splitRecords(ThreadBasePage.unpackArchive(data));
            Display.setCurrent(new ThreadViewer(this, thread, lines, data));
        } else {
            Display.setCurrent(new ItemInfoPage(this, thread));
        }
    }

    public final void onOption() {
        int mode;
        // Modes 0 and 1 send owner info. Modes 2 to 4 start renaming the entry under the cursor,
        // but only when the cursor is on an entry rather than a folder control.
        if ((mode = getMode()) == 1 || mode == 0)
            sendOwnerInfo();
        if (mode == 2 || mode == 3 || mode == 4) {
            int displayMode = getMode(),
                    idx = listState().position;
            String title = null;
            int limit = moveLimit < 0 ? Integer.MAX_VALUE : moveLimit;
            if (0 <= idx && idx < limit) {
                if (displayMode == 2) {
                    ThreadEntry te = (ThreadEntry) getApp().getThreadList().threads
                                .elementAt(idx);
                    title = te.label;
                    // For example, "Foo(120)" is edited as "Foo" with "(120)" held back, and
                    // processIMEEvent puts the suffix back after the new name.
                    int parenIdx = title.lastIndexOf('(');
                    // A '(' at position 0 is not treated as a suffix, so the title is never
                    // reduced to empty. A label without a suffix keeps none.
                    pendingSuffix = "";
                    if (parenIdx > 0) {
                        pendingSuffix = title.substring(parenIdx);
                        title = title.substring(0, parenIdx);
                    }
                }
                if (displayMode == 3) {
                    WebBoardEntry board = (WebBoardEntry) getApp().getThreadList().webBoards
                                .elementAt(idx);
                    title = board.label;
                }
                if (displayMode == 4) {
                    FolderEntry fe = (FolderEntry) getApp().getThreadList().folders
                                .elementAt(idx);
                    title = fe.label;
                }
                if (title != null) {
                    // actionType 3 routes the edited text to the rename branch of processIMEEvent,
                    // prefilled with the current title.
                    actionType = 3;
                    startInput(title, 2);
                }
            }
        }
    }

    /** 現在のフォルダインデックスを返す。 */
    private int selectionIndex() {
        // Maps the layout mode to a slot in the SD folder names: SP_MODE gives 0, an empty string
        // gives 1, and a number n gives n + 1, so "2" gives 3. Any other non-numeric value throws
        // from parseInt.
        int idx = 0;
        String selected = getApp().getLayoutMode();
        if (!SP_MODE.equals(selected)) {
            if (selected.length() != 0)
                idx = Integer.parseInt(selected) + 1;
            else
                idx = 1;
        }
        return idx;
    }

    /** フォルダ表示名を入力して変更する。 */
    private void changeFolder() {
        W2Ch app = W2Ch.getInstance();
        String[] names = app.getSdFolderNames();
        actionType = 7;
        // Prefills the input with the current folder's name. actionType 7 makes processIMEEvent
        // store the new name back at the same slot.
        startInput(names[selectionIndex()], 2);
    }

    // ===== 検索 =====

    public final void onLoaded(String url, boolean overwrite,
            boolean skipMerge) {
        try {
            // The loaded string is used as a search keyword. It is added to the saved keywords,
            // then sent, URL-encoded, to the search service chosen by actionType 4, 5 or 6.
            // Failures are reported through showError.
            if (actionType == 4) {
                getApp().addSearchKeyword(url);
                openUrl("http://find.2ch.net/?BBS=ALL&TYPE=TITLE" +
                        "&ENCODING=SJIS&STR=" + BaseApp.urlEncode(url) +
                        "&COUNT=10");
            }
            if (actionType == 5) {
                getApp().addSearchKeyword(url);
                openUrl("http://www.google.co.jp/search?hl=ja&q=" +
                        BaseApp.urlEncode(url) +
                        "&ie=Shift_JIS&oe=Shift_J&lr=");
            }
            if (actionType == 6) {
                getApp().addSearchKeyword(url);
                openUrl("http://www.youtube.com/results?search_query=" +
                        BaseApp.urlEncode(url));
            }
        } catch (Exception ex) {
            showError(ex);
        }
    }

    // ===== IME =====

    /** 入力結果を処理する。 */
    public final void processIMEEvent(int status, String text) {
        try {
            String input;
            // Only status 0 is acted on. Any other status drops the input without changing
            // actionType.
            if (status == 0) {
                if (actionType == 0) {
                    input = text;
                    // A URL typed in place of import text is posted to the server's "imp"
                    // endpoint, and the response body becomes the text to import.
                    if (input.indexOf("http://") == 0) {
                        byte[] response = fetch(W2Ch.getServerUrl() + "imp", input.trim().getBytes());
                        input = new String(response);
                    }
                    importBoards(input);
                }
                if (actionType == 2) openUrl(text);
                if (actionType == 3) {
                    input = text;
                    int idx;
                    // Empty input or a negative cursor leaves the label unchanged. Otherwise the
                    // entry is relabelled, redrawn, and its list committed: threads in mode 2,
                    // folders in mode 4, boards otherwise.
                    if (input != null && input.length() != 0 && (idx = listState().position) >= 0) {
                        int displayMode = getMode();
                        if (displayMode == 2) {
                            ((ThreadEntry) getApp().getThreadList().threads
                                    .elementAt(idx)).label = input + pendingSuffix;
                        }
                        if (displayMode == 3) {
                            ((WebBoardEntry) getApp().getThreadList().webBoards
                                    .elementAt(idx)).label = input;
                        }
                        if (displayMode == 4) {
                            ((FolderEntry) getApp().getThreadList().folders
                                    .elementAt(idx)).label = input;
                        }
                        setText(buildText());
                        paint(getGraphics());
                        if (displayMode == 2)
                            getApp().getThreadList().commitThreads();
                        else if (displayMode == 4)
                            getApp().getThreadList().commitFolders();
                        else
                            BoardData.commitBoards();
                    }
                }
                if (actionType == 7) {
                    input = text;
                    // An empty name keeps the old one, but the list is still rebuilt so the header
                    // reflects the current names.
                    if (input.length() > 0) {
                        W2Ch app = W2Ch.getInstance();
                        int idx = selectionIndex();
                        String[] names = app.getSdFolderNames();
                        names[idx] = input;
                        getApp().saveConfig();
                        clearStatus();
                    }
                    refreshList();
                    paint(getGraphics());
                }
            }
        } catch (Exception ex) {
            showError(ex);
        }
    }

    /** インポートデータを取り込む。 */
    private void importBoards(String text) {
        String[][] lines = Csv.parse(text.getBytes());
        // The first field tells the two export formats apart. Phone-format data may only be
        // imported while no layout is set, and SD-format data needs a layout set or the folder
        // tab.
        if (!"SD".equals(lines[0][0])) {
            if (getApp().isLayoutSet()) {
                showDialog(new AlertPage("SPフォルダを選択してください", 1));
                return;
            } else {
                try {
                    // Rows from index k on, k coming from findEntryCount, are scanned as boards.
                    // Three-field rows are added as boards, and the first single-field row ends
                    // the scan and sets len just past it.
                    int k = getApp().getThreadList().findEntryCount(lines),
                            i = k,
                            len = lines.length;
                    while (i < lines.length) {
                        String[] fields = lines[i];
                        if (fields.length == 3) {
                            String id = BaseApp.urlDecode(fields[0]);
                            String host = BaseApp.urlDecode(fields[1]);
                            getApp().addBoard(id, host);
                        } else if (fields.length == 1) {
                            len = i + 1;
                            break;
                        }
                        i++;
                    }
                    // For example, with a "config" row at index 9, len is 10, and rows from 10 on
                    // are applied as settings before the layout switches to SP_MODE and the config
                    // is saved.
                    if (len < lines.length) {
                        getApp().applySettings(lines, len);
                        getApp().setLayoutMode(SP_MODE);
                        getApp().saveConfig();
                    }
                    // Threads are reset only when findEntryCount reported some entries before the
                    // board rows.
                    if (k > 0) {
                        Vector threads = getApp().getThreadList().threads;
                        for (int idx = 0; idx < threads.size(); idx++) {
                            ThreadEntry te = (ThreadEntry) threads.elementAt(idx);
                            te.readedResNo = 0;
                            // Rounds offset down to a multiple of 100 and adds 1, so 257
                            // becomes 201, and resets the read count so imported threads are read
                            // again.
                            te.offset = te.offset / 100 * 100 + 1;
                        }
                    }
                    getApp().getThreadList().setThreads(null);
                    getApp().saveOtherBoards();
                    getApp().buildCategories();
                } finally {
                    clearStatus();
                }
            }
        } else {
            int displayMode = getMode();
            if (!getApp().isLayoutSet() &&
                    displayMode != 4) {
                showDialog(new AlertPage("SDフォルダを選択してください", 1));
                return;
            } else {
                try {
                    showStatus(new String[] { "インポート中..." });
                    boolean inBoard = true;
                    BoardData list = getApp().getThreadList();
                    // Row 0 is the "SD" marker. Rows before the first single-field row are
                    // threads, added only with a layout set, and later rows are folders. Entries
                    // already present per findEntry are skipped.
                    for (int i = 1; i < lines.length; i++) {
                        String[] fields = lines[i];
                        if (fields.length == 1) {
                            inBoard = false;
                        } else if (inBoard) {
                            if (getApp().isLayoutSet()) {
                                ThreadEntry te = new ThreadEntry();
                                te.load(fields);
                                if (BoardData.findEntry(list.threads, te) == null) {
                                    te.readedResNo = 0;
                                    // New threads get the same read reset as the phone import,
                                    // plus a placeholder "<key>.jar" file holding "import".
                                    te.offset = te.offset / 100 * 100 + 1;
                                    list.threads.addElement(te);
                                    String file = te.key;
                                    getApp().getBookmarks()
                                            .write(file + ".jar", "import".getBytes());
                                }
                            }
                        } else {
                            FolderEntry fe = new FolderEntry();
                            fe.load(fields);
                            if (BoardData.findEntry(list.folders, fe) == null) {
                                list.folders.addElement(fe);
                                String base = fe.baseName;
                                // Writes one placeholder file per part, "<baseName>.0" up to count
                                // - 1, so the folder's parts exist in the store.
                                for (int x = 0; x < fe.count; x++)
                                    getApp().getBookmarks()
                                            .write(base + "." + x, "import".getBytes());
                            }
                        }
                    }
                    list.commitThreads();
                    list.commitFolders();
                } finally {
                    clearStatus();
                }
            }
        }
        // Runs after either import branch. The alert paths return before it.
        restoreCursor();
        updateView();
    }

    // ===== オプションメニュー =====

    protected final String[] getMenuItems() {
        // Setting items to defaultMenu makes runCommand pass these entries to the superclass.
        items = defaultMenu;
        menuTitles = new String[defaultMenu.length];
        for (int i = 0; i < menuTitles.length; i++)
            menuTitles[i] = defaultMenu[i];
        int displayMode;
        // Slot 8 becomes the move command in every mode except 0, slot 5 becomes rename in modes 2
        // to 4, and slot 10 loses its text outside thread mode.
        if ((displayMode = getMode()) == 2 ||
                displayMode == 1 || displayMode == 3 ||
                displayMode == 4)
            menuTitles[8] = "8:ﾌﾞｸﾏ移動";
        if (displayMode == 2 || displayMode == 3 ||
                displayMode == 4)
            menuTitles[5] = "5:ﾌﾞｸﾏ名変更";
        if (displayMode != 2)
            menuTitles[10] = "0:";
        return menuTitles;
    }

    protected final String getTitle() {
        return "←→で表示切替";
    }

    // ===== 設定ファイル初期化 =====

    /** ファイルが無ければ空行だけのファイルを作る。 */
    private void writeFileIfMissing(BookmarkStore store, String filename) {
        // The status line names the file while it is checked. A missing file is created holding
        // only CR LF, which importFromSd ignores as too short.
        showStatus(new String[] { filename + "チェック中" });
        if (!store.exists(filename)) store.write(filename, "\r\n".getBytes());
        clearStatus();
    }

    /**
     * Concatenates each entry's toRecord output. importFromSd reads the result back with Csv.parse
     * and each entry's load.
     */
    static byte[] serialize(Vector bookmarks) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bookmarks.size(); i++) {
            ThreadItem bm = (ThreadItem) bookmarks.elementAt(i);
            sb.append(bm.toRecord());
        }
        return sb.toString().getBytes();
    }

    /**
     * Linear sameAs scan, so a duplicate already in the list is not added twice.
     */
    private static void addIfAbsent(ThreadItem bm, Vector list) {
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            ThreadItem existing = (ThreadItem) list.elementAt(i);
            if (existing.sameAs(bm)) {
                found = true;
                break;
            }
        }
        if (!found) list.addElement(bm);
    }

    /** SDから設定とブックマークを取り込む。 */
    private void importFromSd() {
        String[][] lines;
        // Each SD file is applied only when it exists and holds more than 2 bytes. The CR LF
        // placeholders of 2 bytes from writeFileIfMissing are therefore skipped.
        showStatus(new String[] { "SDからｲﾝﾎﾟｰﾄ中" });
        try {
            MemoryMonitor monitor;
            monitor = getApp().getStorage();
            BookmarkStore store = getApp().getBookmarks();
            byte[] data;
            if (store.exists("otherbd")) {
                data = store.read("otherbd");
                if (data.length > 2) {
                    // Board list and config are copied into phone storage, then reloaded from
                    // there.
                    monitor.write("otherboard", data);
                    getApp().loadBoardList();
                }
            }
            if (store.exists("config")) {
                data = store.read("config");
                if (data.length > 2) {
                    monitor.write("config", data);
                    getApp().loadConfig();
                }
            }
            BoardData list = getApp().getThreadList();
            // Saved boards and web boards are merged into the current lists without duplicates,
            // then committed and shown.
            if (store.exists("boardbm")) {
                data = store.read("boardbm");
                if (data.length > 2) {
                    lines = Csv.parse(data);
                    for (int i = 0; i < lines.length; i++) {
                        BoardEntry bm = new BoardEntry();
                        bm.load(lines[i]);
                        addIfAbsent(bm, list.boards);
                    }
                }
            }
            if (store.exists("webbm")) {
                data = store.read("webbm");
                if (data.length > 2) {
                    lines = Csv.parse(data);
                    for (int i = 0; i < lines.length; i++) {
                        WebBoardEntry bm = new WebBoardEntry();
                        bm.load(lines[i]);
                        addIfAbsent(bm, list.webBoards);
                    }
                }
            }
            BoardData.commitBoards();
            refreshList();
            updateView();
        } finally {
            // The status is cleared even if a read or write throws.
            clearStatus();
        }
    }

    protected final void runCommand(String label) {
        // Default menu entries go to the superclass. Everything below handles the search menu by
        // the label's first character.
        if (items == defaultMenu) {
            super.runCommand(label);
            return;
        }
        // Prepares the SD store for importing: writes the server URL to "server.inf", ensures six
        // BOOKMARK and six MEDIAIDX files plus MEDIAIDX.SP exist, writes 100 numbered "__imp"
        // placeholders, and ensures the four settings files exist.
        if (label.charAt(0) == '4') {
            W2Ch app = W2Ch.getInstance();
            BookmarkStore store = app.getBookmarks();
            String serverUrl = W2Ch.getServerUrl();
            showStatus(new String[] { "サーバ情報出力中" });
            store.write("server.inf", serverUrl.getBytes());
            clearStatus();
            for (int i = 0; i < 6; i++) {
                String base = "BOOKMARK";
                if (i > 0) base = "BOOKMARK." + i;
                writeFileIfMissing(store, base);
            }
            writeFileIfMissing(store, "MEDIAIDX.SP");
            for (int i = 0; i < 6; i++) {
                String base = "MEDIAIDX";
                if (i > 0) base = "MEDIAIDX." + i;
                writeFileIfMissing(store, base);
            }
            for (int i = 0; i < 100; i++) {
                showStatus(new String[] { "" + (i + 1) + "/100件作成中" });
                store.write("__imp" + BaseApp.padNumber(i,
                        "000"), "import".getBytes());
                clearStatus();
            }
            writeFileIfMissing(store, "otherbd");
            writeFileIfMissing(store, "config");
            writeFileIfMissing(store, "boardbm");
            writeFileIfMissing(store, "webbm");
            return;
        }
        // Copies the board list (when present) and the config from phone storage to SD, and writes
        // the board and web bookmarks through serialize. importFromSd reads the same file names
        // back.
        if (label.charAt(0) == '5') {
            showStatus(new String[] { "SDにｴｸｽﾎﾟｰﾄ中" });
            try {
                W2Ch app = getApp();
                MemoryMonitor monitorHelper =
                        app.getStorage();
                BookmarkStore store = app.getBookmarks();
                // otherboard is copied only when it exists. config is always read and written.
                if (monitorHelper.find("otherboard") >= 0)
                    store.write("otherbd", monitorHelper.read("otherboard"));
                store.write("config", monitorHelper.read("config"));
                BoardData list = app.getThreadList();
                store.write("boardbm",
                        serialize(list.boards));
                store.write("webbm",
                        serialize(list.webBoards));
            } finally {
                clearStatus();
            }
            return;
        }
        if (label.charAt(0) == '6') {
            importFromSd();
            return;
        }
        if (label.charAt(0) == '7') {
            getApp().getThreadList().reload();
            clearStatus();
            return;
        }
        // Search entries 1 to 3 set actionType 4 to 6, which onLoaded uses to pick the search URL.
        // Other labels open nothing.
        actionType = -1;
        if (label.charAt(0) == '1') actionType = 4;
        if (label.charAt(0) == '2') actionType = 5;
        if (label.charAt(0) == '3') actionType = 6;
        if (actionType >= 0) Display.setCurrent(new OptionsPage(this));
    }

    // ===== リセット =====

    /** スレ・フォルダ表示ではカーソルを末尾付近に合わせる。 */
    protected final void resetScroll() {
        int displayMode = getMode();
        // In thread and folder modes the cursor then moves to three links before the end, so 10
        // links give position 7.
        super.resetScroll();
        if (displayMode == 2 || displayMode == 4) {
            listState().position = listState().links.length - 3;
            updateView();
        }
    }

    /**
     * Posts the list text to the server's "exp" endpoint and treats the response as a session id.
     * That id is built into a download URL, which is offered in the input field with actionType 1.
     * Any failure is shown on the given screen.
     */
    static void exportToServer(BoardMenuScreen view, String listText) {
        try {
            BoardMenuScreen self = view;
            byte[] response = self.fetch(W2Ch.getServerUrl() +
                    "exp", listText.getBytes());
            self.actionType = 1;
            String sessionId = new String(response);
            self.startInput(W2Ch.getServerUrl() + "expdat;jsessionid=" +
                    sessionId, 1);
        } catch (Exception ex) {
            view.showError(ex);
        }
    }
}

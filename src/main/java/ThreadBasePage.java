/*
 * Base screen for board and thread pages: it sets the two soft-key labels, opens a popup menu
 * whose actions are also bound to number keys, and either shuts the application down or returns to
 * the parent screen on close. Static helpers read a packed format in which the first 60 bytes are
 * ten six-character decimal sizes and the bodies follow in slot order; they unpack, merge and
 * split that data. Other helpers build server URLs, match URLs against the board list and apply a
 * color set. Instance fields hold the parent screen, the menu state and settings values that
 * loadSettings must fill before sendOwnerInfo or the getters can see them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import ralvato.Csv;

public class ThreadBasePage extends AppCanvas {
  /**
   * Set only when showMenu opens a popup of depth two or more; hideMenu reads it to decide whether
   * to close a popup and restore the label.
   */
  private boolean menuOpen = false;

  private AppCanvas parent = null;

  private boolean hasMenu = false;

  private W2Ch app = null;

  /**
   * Shared by every instance; getMenuItems returns it only when hasMenu is set.
   */
  private static String[] menuItems = { "1:先頭", "5:ﾘﾛｰﾄﾞ", "7:設定", "9:最後",
      "*:情報表示" };

  /**
   * Stays null until loadSettings runs; sendOwnerInfo treats only the exact string "true" as
   * owner.
   */
  private String owner = null;

  private String threadSpeed = null;

  private String readedMaxResNo = null;

  private String maxResNo = null;

  protected final W2Ch getApp() {
    return app;
  }

  public final AppCanvas getParent() {
    return parent;
  }

  public ThreadBasePage(final AppCanvas parent, final boolean hasMenu) {
    app = W2Ch.getInstance();
    this.parent = parent;
    this.hasMenu = hasMenu;
    init();
    setBackground(getColor(2));
  }

  protected String[] getMenuItems() {
    return hasMenu ? menuItems : null;
  }

  /**
   * BoardMenuScreen shows an exit label because close terminates the application there; other
   * pages go back to their parent.
   */
  protected void updateSoftLabels() {
    if (this instanceof BoardMenuScreen) {
      setSoftLabel(0, "終了");
    } else {
      setSoftLabel(0, "戻る");
    }
    if (hasMenu) {
      setSoftLabel(1, "MENU");
    } else {
      setSoftLabel(1, "");
    }
  }

  protected final String getSpUsage() {
    final MemoryMonitor mm = app.getStorage();
    final int maxSpSize = MemoryMonitor.getCapacity();
    // Multiplying before dividing keeps integer precision, e.g. capacity 10000 and free 2500 give
    // 100*7500/10000 = 75, so "SP:75%".
    final int usage = 100 * (maxSpSize - mm.getFreeSpace()) / maxSpSize;
    return "SP:" + usage + "%";
  }

  protected void close() {
    if (this instanceof BoardMenuScreen) {
      System.gc();
      app.saveState();
      app.releaseResources();

      final BookmarkStore bs = app.getBookmarks();
      if (bs != null) {
        final long timeout = 5000;
        final long now = (new Date()).getTime();
        // Waits until at least five seconds have passed since the bookmark timestamp: a timestamp
        // 2000 ms old sleeps 3000 ms, and one older than 5000 ms causes no wait.
        if ((now - bs.timestamp < timeout)) {
          try {
            Thread.sleep(timeout - (now - bs.timestamp));
          } catch (final InterruptedException e) {
            // The interrupt leaves as an unchecked throw through rethrow, so terminate is not
            // reached.
            throw rethrow(e);
          }
        }
      }

      app.terminate();
    } else {
      final AppCanvas parent = this.parent;
      parent.activate();
      Display.setCurrent(parent);
      // The parent takes over this page's layout mode and redraws before it is seen again.
      if (parent instanceof ThreadBasePage) {
        ((ThreadBasePage) parent).setLayoutMode(getLayoutMode());
        ((ThreadBasePage) parent).refresh();
      }
    }
  }

  protected void handleMenu() {
    if (hasMenu) {
      showMenu();
    }
  }

  public final void hideMenu() {
    if (menuOpen) {
      super.hideMenu();
      setSoftLabel(1, "MENU");
    }
    // The flag is cleared even when no popup was open, so repeated calls are harmless.
    menuOpen = false;
  }

  protected String getTitle() {
    return "";
  }

  protected void onOption() {
  }

  protected final void showMenu() {

    final String[] items = getMenuItems();
    int width = getMenuWidth(items);

    int height = 0;
    // Height is (items + 2) line heights plus 2, e.g. 5 items at 12 pixels give 86; it is capped
    // at screen height minus 2 so the popup fits.
    if ((height = (items.length + 2) * getLineHeight() + 2) >= getScreenHeight()) {
      height = getScreenHeight() - 2;
    }
    // The popup is anchored at the bottom right: x leaves a 2-pixel margin on the right and y
    // places its bottom edge near the screen bottom.
    openPopup(getTitle(), items, getScreenWidth() - 2 - width,
        getScreenHeight() + 1 - height, width, height - 3, 0);

    if (getMenuDepth() >= 2) {
      menuOpen = true;
      setSoftLabel(1, "回転");
    }
  }

  protected void openSettings() {
    final SettingsPage settings = new SettingsPage(this);
    Display.setCurrent(settings);
  }

  /**
   * Only events of type 0 are handled; the checks are independent, so each code runs only its own
   * action.
   */
  protected void handleKey(final int type, final int keyCode) {
    if (type != 0) {
      return;
    }
    if (keyCode == 21) {
      close();
    }
    if (keyCode == 22) {
      handleMenu();
    }
    if (keyCode == 24) {
      onSpecialKey();
    }

    // number keys match the menu entries
    if (keyCode == 1) {
      scrollToTop();
    }
    if (keyCode == 5) {
      onOption();
    }
    if (keyCode == 7) {
      openSettings();
    }
    if (keyCode == 9) {
      scrollToBottom();
    }

    if (keyCode == 10) {
      showMemoryInfo();
      // The status bar is updated after the dialog is opened so its display follows the garbage
      // collection that showMemoryInfo runs.
      getStatusBar().update();
    }
  }

  /**
   * Reads bytes 0 to 59 as ten six-character fields; input shorter than 60 bytes throws.
   */
  private static String[] splitFixedRecords(final byte[] data) {
    final String[] result = new String[10];
    for (int i = 0; i < result.length; i++) {
      result[i] = new String(data, i * 6, 6);
    }
    return result;
  }

  /**
   * Bodies are read one after another from offset 60, each as long as its header field; zero-size
   * slots are skipped, and the decompressed slots are joined in slot order. Example: fields
   * "000100","000040" take bytes 60 to 159, then 160 to 199.
   */
  public static byte[] unpackArchive(final byte[] data) {
    final String[] offsets = splitFixedRecords(data);
    W2Ch.getInstance();
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      try {
        W2Ch.showProgress("圧縮ファイル展開中");
        int offset = 60;
        for (int i = 0; i < 10; i++) {
          final int size = parseSize(offsets[i], offset, data.length);
          if (size > 0) {
            final byte[] buf = new byte[size];
            System.arraycopy(data, offset, buf, 0, size);
            bos.write((W2Ch.decompress(buf, "datfile")));
          }
          offset += size;
          System.gc();
        }
      } finally {
        ((AppCanvas) Display.getCurrent()).endProgress();
        bos.close();
      }
    } catch (final IOException e) {
      throw rethrow(e);
    }
    return bos.toByteArray();
  }

  /**
   * Rejects a negative size or offset and any size that runs past the data end, so arraycopy and
   * write stay in bounds; a field that is not a decimal integer makes parseInt throw.
   */
  private static int parseSize(final String field, final int offset,
      final int length) throws IOException {
    final int size = Integer.parseInt(field);
    if (size < 0 || offset < 0 || size > length - offset) {
      throw new IOException("invalid record size");
    }
    return size;
  }

  public static String[] splitRecords(final byte[] data) {
    final Vector result = new Vector();
    final String dataString = new String(data);
    StringBuffer record = new StringBuffer();
    for (int i = 0; i < dataString.length(); i++) {
      final char ch = dataString.charAt(i);
      if (ch == 0x1E) {
        result.addElement(record.toString());
        record = new StringBuffer();
      } else {
        record.append(ch);
      }
    }
    final String[] resultStrings = new String[result.size()];
    for (int i = 0; i < result.size(); i++) {
      resultStrings[i] = (String) result.elementAt(i);
    }
    return resultStrings;
  }

  public static byte[] mergeRecords(final byte[] oldDat, final byte[] newDat) {
    final String[] oldOffset = splitFixedRecords(oldDat);
    final String[] newOffset = splitFixedRecords(newDat);
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int oldPos = 60;
    int newPos = 60;
    try {
      try {
        // Each slot takes the new body where its new size is nonzero; a slot the new data leaves
        // empty keeps its old size in the header and its old body.
        for (int i = 0; i < newOffset.length; i++) {
          final int size = Integer.parseInt(newOffset[i]);
          if (size > 0) {
            bos.write((newOffset[i]).getBytes());
          } else {
            bos.write((oldOffset[i]).getBytes());
          }
        }
        // oldPos advances for every slot, while newPos advances only for slots whose new size is
        // nonzero, because only those have bodies in newDat. Example: new sizes 0 and 30 with old
        // sizes 50 and 20 copy old bytes 60 to 109, then new bytes 60 to 89.
        for (int i = 0; i < newOffset.length; i++) {
          // Every old size is bounds-checked, including slots that the new data replaces.
          final int oldSize = parseSize(oldOffset[i], oldPos, oldDat.length);
          if (Integer.parseInt(newOffset[i]) == 0) {
            if (oldSize > 0) {
              bos.write(oldDat, oldPos, oldSize);
            }
          } else {
            final int size = parseSize(newOffset[i], newPos, newDat.length);
            if (size > 0) {
              bos.write(newDat, newPos, size);
            }
            newPos += size;
          }
          oldPos += oldSize;
        }
      } finally {
        bos.close();
      }
    } catch (final IOException e) {
      throw rethrow(e);
    }
    return bos.toByteArray();
  }

  public final String getThreadSpeed() {
    return threadSpeed;
  }

  public final String getReadedMaxResNo() {
    return readedMaxResNo;
  }

  public final String getMaxResNo() {
    return maxResNo;
  }

  public final void loadSettings() {
    owner = getValue("isowner");
    threadSpeed = getValue("thread-speed");
    readedMaxResNo = getValue("readed-max-resno");
    maxResNo = getValue("max-resno");
  }

  public final byte[] fetchBoard() {
    final String url = W2Ch.getServerUrl() + "board?utn="
        + W2Ch.getUserId();
    return fetch(url, null);
  }

  /**
   * The board list is fetched before the owner info changes; endProgress sits in finally so the
   * progress display ends even if the board-list handler throws.
   */
  protected final void sendOwnerInfo() {
    final byte[] data = fetchBoard();
    final W2Ch app = W2Ch.getInstance();

    if ("true".equals(owner)) {
      app.saveOwnerInfo("", "sage");
    } else {
      app.getStorage().delete("ownerinf");
    }
    try {
      app.onBoardListReceived(data);
    } finally {
      endProgress();
    }
  }

  /**
   * Only the board URL is encoded; the four numbers are appended as plain decimals.
   */
  public static String buildDatUrl(String boardUrl, final int start,
      final int end, final int last, final int maxResNo) {
    final String url = (W2Ch.getServerUrl() + "dat" + "?url="
        + BaseApp.urlEncode(boardUrl) + "&start=" + start + "&finish=" + end
        + "&last=" + last + "&maxresno=" + maxResNo);
    return url;
  }

  /**
   * Returns the first board row whose second column contains the key, or null if none does.
   */
  protected static String[] findBoard(final String key) {
    String[] result = null;
    final W2Ch app = W2Ch.getInstance();
    final String[][] boards = app.getBoards();
    for (int i = 0; i < boards.length; i++) {
      final String url = boards[i][1];
      if (url.indexOf(key) >= 0) {
        result = boards[i];
        break;
      }
    }
    return result;
  }

  protected static boolean isReadUrl(final String url) {
    final W2Ch app = W2Ch.getInstance();
    boolean isReadUrl = false;
    if (url.indexOf("//be.2ch.net/test/p.php") >= 0) {
      return false;
    }
    // The host is the text between "://" and the next slash; the URL counts as a read URL when any
    // board URL contains that host.
    if(url.indexOf("/read.cgi/") >= 0){
       int hostSt = url.indexOf("://");
       if (hostSt >=0) {
          final String host = url.substring(hostSt  + 3, url.indexOf('/', hostSt + 3));
          final String[][] boards = app.getBoards();
          for (int i = 0; i < boards.length; i++) {
             final String boardUrl = boards[i][1];
             if (boardUrl.indexOf(host) >= 0) {
                isReadUrl = true;
                break;
             }
          }
       }
    }
    // A URL with this prefix counts as a read URL even if no board matched.
    if (url.indexOf("http://c-others.2ch.net") == 0) {
      isReadUrl = true;
    }
    return isReadUrl;
  }

  protected final void openMenuScreen() {
    final OptionsPage opts = new OptionsPage(this);
    Display.setCurrent(opts);
  }

  public void onLoaded(final String threadName, final boolean forceReload,
      final boolean timedReload) {
  }

  public final void openUrl(final String address) {
    final NavigatorScreen nav = new NavigatorScreen(this);
    Display.setCurrent(nav);
    nav.load(address, (String) null);
  }

  public final void showMemoryInfo() {
    // Collecting first makes the free-heap figure leave out garbage; e.g. 20480 free bytes show as
    // "20480(20KB)".
    System.gc();
    final int sp = app.getStorage().getFreeSpace();
    final long heap = (Runtime.getRuntime().freeMemory());
    final AlertPage dialog = new AlertPage("Heap Free:" + heap + "("
        + (heap / 1024) + "KB)\nSP Free:" + sp + "(" + (sp / 1024) + "KB)", 1);
    showDialog(dialog);
  }

  protected final void applyColors(final String picoColors) {
    // The trailing newline terminates the last line for Csv.parse; the first six characters
    // are a prefix skipped before parsing.
    final String colorData = picoColors + "\n";
    final String[][] parsedColor = Csv
        .parse(colorData.substring(6).getBytes());
    // The first CSV row holds eight RGB triples, 24 values; a triple with any part outside 0 to
    // 255 leaves that color as it was.
    for (int i = 0; i < 8; i++) {
      final int r = Integer.parseInt(parsedColor[0][i * 3]);
      final int g = Integer.parseInt(parsedColor[0][i * 3 + 1]);
      final int b = Integer.parseInt(parsedColor[0][i * 3 + 2]);
      if (0 <= r && r <= 255 && 0 <= g && g <= 255 && 0 <= b && b <= 255) {
        setColor(i, r, g, b);
      }

    }
    updateColors();
    refresh();
    final ColorPage colorPage = new ColorPage(this);
    showDialog(colorPage);
  }

  public static void showChoice(final AppCanvas parent, final String title,
      final String[] choices, final String payload) {
    final ChoicePage choiceScreen = new ChoicePage(parent, title, choices,
        payload, -1);
    Display.setCurrent(choiceScreen);
    choiceScreen.open(true, null);
  }

  // passes checked exceptions on without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(
      final Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call, so no throws clause is needed; the erased
    // cast throws the original throwable unchanged, and the return type lets callers write "throw
    // rethrow(e)".
    throw (T) thrown;
  }
}

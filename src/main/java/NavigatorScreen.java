/**
 * 内蔵ブラウザと文のページです。ページはサーバのwebでリンク付きの文にして表示します。
 */
public class NavigatorScreen extends ThreadBasePage {
	private String url = null;
	private boolean exportText = false;
	/** このページで開いた動画のプレイヤー。二度目からは受信状況(s)を尋ねます。 */
	private MediaPlayerScreen player = null;

	public NavigatorScreen(AppCanvas parent) {
		super(parent, true);
		updateSoftLabels();
	}

	/** 文を表示するページ。エクスポートの文なら5でサーバに送ります。 */
	public NavigatorScreen(AppCanvas parent, String text) {
		this(parent);
		exportText = true;
		setText(text);
	}

	public NavigatorScreen(AppCanvas parent, boolean textOnly) {
		this(parent);
	}

	/** URLの拡張子(.付き、小文字)。無ければ空です。 */
	public static String getExtension(String url) {
		String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot).toLowerCase() : "";
	}

	/** ページを開きます。サーバのURLも、webを通してリンク付きの文にします。 */
	public final void load(String address, String referer) {
		url = address;
		try {
			// Every address goes through the server's web endpoint with the user id and, if known,
			// the referer, both URL-encoded.
			byte[] data = fetch(W2Ch.getServerUrl() + "web?utn=" + W2Ch.getUserId() + "&url="
					+ BaseApp.urlEncode(address) + (referer == null ? "" : "&ref=" + BaseApp.urlEncode(referer)), null);
			String type = getValue("Content-Type");
			// A non-200 response shows only the address and status, and an image body shows only
			// its size. Other bodies are shown as text in the default charset.
			if (getResponseCode() != 200) {
				setText("【" + address + "】\n" + getResponseCode() + "\n");
			} else if (type != null && type.startsWith("image")) {
				setText("【" + address + "】\n[画像 " + data.length + "バイト]\n");
			} else {
				setText(new String(data));
			}
		} catch (RuntimeException e) {
			showError(e);
		}
	}

	/** 保存したページを表示します。 */
	public final void loadSegment(String title, byte[] part) {
		url = title;
		setText(part == null ? "" : new String(part));
	}

	protected final void handleSelect(int id, String label) {
		String link = listState().links[id];
		if ("movie".equals(link)) {
			// The player is reused across selections, and loadMedia's first argument is true only
			// the first time.
			boolean started = player != null;
			if (!started) {
				player = new MediaPlayerScreen(this, url, false);
			}
			player.nextUrl = url;
			Display.setCurrent(player);
			player.loadMedia(!started, false);
		} else if (link.indexOf("/read.cgi/") >= 0 || link.indexOf("/read.pl?") >= 0) {
			getApp().openThreadFromUrl(this, link, null);
		} else if (link.startsWith("http")) {
			NavigatorScreen next = new NavigatorScreen(this);
			Display.setCurrent(next);
			next.load(link, url);
		}
	}

	/** 5: ページを読み直す。エクスポートの文はサーバに送ります。 */
	protected final void onOption() {
		// Export text is sent only when the board menu is the parent; otherwise the page reloads
		// without a referer.
		if (exportText && getParent() instanceof BoardMenuScreen) {
			BoardMenuScreen.exportToServer((BoardMenuScreen) getParent(), getText());
		} else if (url != null) {
			load(url, null);
		}
	}
}

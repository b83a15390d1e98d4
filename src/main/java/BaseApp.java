/*
 * Application base that offers a storage object created on first use, a static server URL, the
 * device name and user ID, helpers that pull a tag's content or a jar entry out of bytes, ms932
 * URL coding, and a reversible escape for CSV fields. The server URL is static and set only by
 * setSourceUrl, so getServerUrl returns null until that has run. I/O and encoding errors are
 * rethrown as IllegalStateException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * アプリの基底クラスです。ストレージ、サーバURL、文字列とURLの変換、ログを提供します。
 */
public abstract class BaseApp extends PhoneApp {
	private static String serverUrl = null;
	private MemoryMonitor storage = null;

	/** スクラッチパッドを取得します。 */
	public final MemoryMonitor getStorage() {
		// The storage object is created on the first call and reused afterwards.
		if (storage == null) {
			storage = new MemoryMonitor();
		}
		return storage;
	}

	/** ログを出力します。 */
	public static void log(String message) {
		System.err.println("W2Ch: " + message);
	}

	/** ダウンロード元URLからサーバのURL(末尾は/)を設定します。 */
	public final void setSourceUrl(String url) {
		// Keeps everything up to and including the last slash, so "a/b/app.jar" gives "a/b/"; a
		// URL without a slash gives an empty string.
		serverUrl = url.substring(0, url.lastIndexOf('/') + 1);
	}

	/** サーバのURL(末尾は/) */
	public static String getServerUrl() {
		return serverUrl;
	}

	/** 端末ID(utn) */
	public static String getUserId() {
		return terminalId();
	}

	/** 端末の機種名 */
	public static String getDeviceName() {
		return deviceName();
	}

	/** SDカードが使えるか否か */
	public static boolean isSdAvailable() {
		return sdCard() != null;
	}

	public final boolean isBookmarkStoreAvailable() {
		return isSdAvailable();
	}

	/** &lt;tag&gt;～&lt;/tag&gt;の中身を取り出します。無ければ空です。 */
	public final byte[] extractTag(byte[] data, String tag) {
		// Looks for the first opening tag and the first closing tag in the whole data, decoded
		// with the platform charset; if either is missing or the closing tag comes first, the
		// result is empty, otherwise it is the trimmed content plus one newline.
		String text = new String(data);
		int s = text.indexOf("<" + tag + ">");
		int e = text.indexOf("</" + tag + ">");
		if (s < 0 || e < s) {
			return new byte[0];
		}
		return (text.substring(s + tag.length() + 2, e).trim() + "\n").getBytes();
	}

	/** jarから指定のエントリを展開します。 */
	public static byte[] decompress(byte[] jar, String entryName) {
		try {
			JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
			ZipEntry e;
			// Returns the first entry whose name matches exactly; if none matches, the result is
			// an empty array.
			while ((e = in.getNextEntry()) != null) {
				if (entryName.equals(e.getName())) {
					return in.readAllBytes();
				}
			}
			return new byte[0];
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 状況を表示中の画面に表示します。 */
	public static void showProgress(String message) {
		((AppCanvas) Display.getCurrent()).showStatus(new String[] { message });
	}

	/** 携帯のブラウザでURLを開きます。 */
	public static boolean browse(String url, boolean confirm) {
		launchBrowser(url);
		return true;
	}

	/** 携帯のブラウザでURLを開いてアプリを終了します。 */
	public static void openUrlAndExit(String url) {
		launchBrowser(url);
		getCurrentApp().terminate();
	}

	public final void enableTouchLayout() {
		AppCanvas.setLayoutType(1);
	}

	public final void applyFullScreen() {
		AppCanvas.setFullScreen(true);
	}

	public static void beginIdle() {
	}

	public static void endIdle() {
	}

	/** 0埋めします。padNumber(7, "000")は"007"です。 */
	public static String padNumber(int n, String zeros) {
		// Puts the zeros in front and keeps the last zeros.length() characters, so padNumber(1234,
		// "000") gives "234".
		String s = zeros + n;
		return s.substring(s.length() - zeros.length());
	}

	/** URLエンコード(Shift_JIS) */
	public static String urlEncode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "ms932");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecode(String s) {
		try {
			return java.net.URLDecoder.decode(s, "ms932");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** CSVの"…"の中に置けるように\ " 改行 , を置き換えます。unescapeで元に戻ります。 */
	public static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash is doubled, so an escaped backslash followed by q is not read back as a
			// quote; "a,b" becomes a\cb.
			if (c == '\\') sb.append("\\\\");
			else if (c == '"') sb.append("\\q");
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == ',') sb.append("\\c");
			else sb.append(c);
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				// Any other escaped character is kept as it is, which turns \\ back into \; a lone
				// trailing backslash is copied unchanged.
				sb.append(n == 'q' ? '"' : n == 'n' ? '\n' : n == 'r' ? '\r' : n == 'c' ? ',' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

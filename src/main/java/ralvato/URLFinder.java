package ralvato;

/**
 * テキストからURL文字列を取り出します。
 */
public class URLFinder {
	// 検索対象のテキスト
	private String text = null;
	// 解析位置
	private int pos = 0;
	// URL検索位置
	private int findPos = -1;
	// URLを認識する文字列
	private String urlChars = "-_.!~*'()abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789;/?:@&=+$,%#";

	/**
	 * URLFinderインスタンスを生成します。
	 * @param text 検索対象のテキスト
	 */
	public URLFinder(String text) {
		this.text = text;
		this.pos = 0;
	}

	/**
	 * URLの検索開始位置を検索します。
	 * @return URLの検索開始位置
	 */
	private int findURLStart() {
		int urlStart = text.length();
		int fs = 0;

		fs = text.indexOf("http://", pos);
		if (0 <= fs && fs < urlStart) {
			urlStart = fs;
		}

		fs = text.indexOf("ttp://", pos);
		if (0 <= fs && fs < urlStart) {
			urlStart = fs;
		}

		fs = text.indexOf("tp://", pos);
		if (0 <= fs && fs < urlStart) {
			urlStart = fs;
		}

		fs = text.indexOf("https://", pos);
		if (0 <= fs && fs < urlStart) {
			urlStart = fs;
		}

		fs = text.indexOf("ttps://", pos);
		if (0 <= fs && fs < urlStart) {
			urlStart = fs;
		}

		fs = text.indexOf("tps://", pos);
		if (0 <= fs && fs < urlStart) {
			urlStart = fs;
		}

		return urlStart;
	}

	/**
	 * テキストにあるURL文字列を検索します。
	 * @return URL文字列
	 */
	public String findURL() {
		String str = null;
		
		// Reset so getFindPos returns -1 whenever null is returned.
		findPos = -1;
		int urlStart = findURLStart();
		if (urlStart < text.length()) {
			// ss is just past "//". The returned URL keeps whatever prefix was found.
			int ss = text.indexOf("//", urlStart) + 2;
			// テキスト末尾まで続くURLも終端とする
			int es = text.length();
			for (int i = ss; i < text.length(); i++) {
				char c = text.charAt(i);
				if (urlChars.indexOf(c) < 0) {
					es = i;
					break;
				}
			}
			// With no URL characters after "//", the search moves to ss and starts again, each
			// skip adding one recursion level.
			if (ss < es) {
				str = text.substring(urlStart, es);
				pos = es;
				findPos = urlStart;
			} else {
				// URLの文字が続かないものは飛ばして次を探す
				pos = ss;
				str = findURL();
			}
		}
		return str;
	}

	/**
	 * 検索したURLの開始位置を取得します。
	 * @return URLの開始位置
	 */
	public int getFindPos() {
		return findPos;
	}
}

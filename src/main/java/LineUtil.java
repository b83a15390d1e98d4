/**
 * スレの行を扱います。
 */
public final class LineUtil {
	private LineUtil() {
	}

	/** 最初の行のレス番号(リンク1の「n/」)。分からなければ1です。 */
	public static int startNumber(String[] lines) {
		if (lines.length > 0) {
			String[] links = TextUtil.split(lines[0]);
			// Uses the second link's target, so "25/..." yields 25. A missing slash, or a slash at
			// position 0, falls back to 1.
			if (links.length > 1 && links[1].indexOf('/') > 0) {
				try {
					return Integer.parseInt(links[1].substring(0, links[1].indexOf('/')));
				} catch (NumberFormatException e) {
					return 1;
				}
			}
		}
		return 1;
	}
}

/*
 * Fetches まちBBS threads through offlaw.cgi and turns the parsed rows into dat lines encoded as
 * MS932. Those lines are cached and extended with only the responses after the cached maximum.
 * getDatFile records the url and start, computes the thread speed, gets the dat from the cache or
 * the network, sets the maximum response number from that dat, and passes it to getDatjar. On any
 * exception the cache file is deleted and the exception rethrown.
 */
package ralvato;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * まちBBSのBeanクラス.
 */
public class BBSMachiBean extends DatBean {

	private static final long serialVersionUID = -2545537474204998221L;

	/**
	 * ロガー.
	 */
	private static Log log = LogFactory.getLog(BBSMachiBean.class);

	/**
	 * まちBBSのURLを変換します.
	 *
	 * @param url
	 * @param from
	 * @param to
	 * @param resCount
	 * @return
	 */
	private String convertMachiUrl(String url, int from, int to, int resCount) {
		String[] token = url.split("/");
		String server = token[2];
		String bbs = token[3];
		String[] subjectToken = token[5].split("\\.");
		String subject = subjectToken[0];
		if (resCount == 1001) {
			return "http://" + server + "/bbs/offlaw.cgi/" + bbs + "/" + subject + "/" + from + "-" + to;
		}
		// The "last n" form asks for one more than resCount, so 50 becomes ".../l51".
		return "http://" + server + "/bbs/offlaw.cgi/" + bbs + "/" + subject + "/l" + (resCount + 1);
	}

	/**
	 * 取得したhtmlの内容をパースして、dat形式の文字列に変換します.
	 *
	 * @param html
	 *            取得した内容
	 * @return 変換後の文字列 内容が無い場合はnull
	 * @throws Exception
	 *             例外
	 */
	private String parseMachiHtml(String html) throws Exception {
		StringBuilder buffer = new StringBuilder();
		String[][] dat = DatParser.parse(html.getBytes("ms932"));
		// Starting at 10000 adds no filler before the first row, whatever its number. After each
		// row newResNo becomes resNo + 1, so a gap between rows, say 3 then 6, produces filler
		// lines for 4 and 5.
		int newResNo = 10000;
		for (int i = 0; i < dat.length; i++) {
			int resNo = Integer.parseInt(dat[i][0]);
			// 消えたレスを[あぼーん]に置き換えます.
			while (newResNo < resNo) {
				buffer.append("あぼーん");
				buffer.append("<>");
				buffer.append("あぼーん");
				buffer.append("<>");
				buffer.append("あぼーん");
				buffer.append("<>");
				buffer.append("あぼーん");
				buffer.append("<>");
				buffer.append("あぼーん");
				buffer.append("\n");
				newResNo++;
			}
			buffer.append(dat[i][1]);
			buffer.append("<>");
			buffer.append(dat[i][2]);
			buffer.append("<>");
			buffer.append(dat[i][3]);
			buffer.append("<>");
			buffer.append(dat[i][4]);
			// Only response 1 carries a sixth field. Every line ends with a trailing "<>".
			if ("1".equals(dat[i][0])) {
				buffer.append("<>");
				buffer.append(dat[i][5]);
			}
			buffer.append("<>");
			buffer.append('\n');
			newResNo = resNo + 1;
		}
		if (buffer.length() > 0) {
			return buffer.toString();
		}
		return null;
	}

	/**
	 * まちBBSからdatファイルを取得します.
	 *
	 * @param url
	 *            URL
	 * @param previewText
	 *            キャッシュの識別に使うテキスト
	 * @param from
	 *            スレの開始位置
	 * @param to
	 *            スレの終了位置
	 * @param resCount
	 *            取得するレス数
	 * @return リストを表すdatファイルの内容
	 * @throws Exception
	 *             例外または取得失敗
	 */
	private byte[] getMachiDatFile(String url, String previewText, int from, int to, int resCount) throws Exception {
		log.info("getMachiDatFile url=" + url);
		byte[] dat = null;
		// キャッシュにログが保存されているか確認
		byte[] cache = readCache(url, previewText);
		if (cache == null) {
			// 保存されていなければ取得
			byte[] viewHtml = getObject(convertMachiUrl(url, 1, to, resCount), true);
			String html = new String(viewHtml, "ms932");
			dat = parseMachiHtml(html).getBytes("ms932");
			writeCache(url, dat, previewText);
		} else {
			dat = cache;
			// キャッシュされたログの末尾が終了位置より前にある場合には続きを取得しに行く
			int start = getMaxResNo(cache) + 1;
			if (start < to) {
				byte[] viewHtml = getObject(convertMachiUrl(url, start, to, resCount), true);
				String html = new String(viewHtml, "ms932");
				html = parseMachiHtml(html);
				if (html != null) {
					byte[] newData = html.getBytes("ms932");
					// The cache is rewritten only when new bytes arrive, so its modification time
					// stays unchanged otherwise.
					if (newData.length > 0) {
						byte[] tmp = new byte[cache.length + newData.length];
						System.arraycopy(cache, 0, tmp, 0, cache.length);
						System.arraycopy(newData, 0, tmp, cache.length, newData.length);
						dat = tmp;
						// 更新されたデータをキャッシュに書き込む
						writeCache(url, dat, previewText);
					}
				}
			}
		}
		log.debug("dat size=" + dat.length);
		return dat;
	}

	/**
	 * まちBBSからdatファイルを取得します.
	 *
	 * @param url
	 *            URL
	 * @param from
	 *            スレの開始位置
	 * @param to
	 *            スレの終了位置
	 * @param resCount
	 *            取得するレス数
	 * @return リストを表すdatファイルの内容
	 * @throws Exception
	 *             例外または取得失敗
	 */
	@Override
	public byte[] getDatFile(String url, int from, int to, int resCount, String previewText) throws Exception {
		try {
			this.setThreadurl(url);
			this.setStart(from);
			this.setResCount(resCount);
			// The speed uses whatever maximum the bean already held, because the maximum for this
			// fetch is set only after the dat is read.
			this.setThreadSpeed(calcThreadSpeed(url, getMaxResNo()));
			from = adjustStart(from, resCount);
			this.setStart(from);
			// Forcing 1001 makes convertMachiUrl use the explicit from-to range.
			resCount = 1001;
			byte[] dat = getMachiDatFile(url, previewText, getStart(), to, resCount);
			// 総レス数を取得.
			this.setMaxResNo(getMaxResNo(dat));
			return getDatjar(url, getStart(), to, resCount, dat);
		} catch (Exception e) {
			File file = new File(getCacheFileName(url, previewText));
			if (file.exists()) {
				if (!file.delete()) {
					log.error("delete fail " + file.getAbsolutePath());
				}
			}
			// 例外を再送
			throw e;
		}
	}

}

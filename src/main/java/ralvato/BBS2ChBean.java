package ralvato;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 2ちゃんねるスレのBeanクラス
 */
public class BBS2ChBean extends DatBean {

	private static final long serialVersionUID = -1056853057939788318L;

	private static Log log = LogFactory.getLog(BBS2ChBean.class);

	/**
	 * リクエストの範囲が誤りを示す
	 */
	private static final int RC_REQUEST_RANGE_NOT_SATISFIABLE = 416;

	@Override
	public byte[] getObject(String url, boolean isHtml) throws Exception {
		// proxyUrl stays equal to url when no dat proxy is configured, so the request goes to the
		// thread URL unchanged.
		String proxyUrl = url;
		String proxy = BaseBean.getDatProxy(url);
		log.info("datproxy=" + proxy);
		if (proxy != null) {
			// datプロキシが設定されている場合はプロキシのURLに置き換えます
			String[] token = url.split("/");
			String host = token[2];
			String bbs = token[3];
			// Only the part before the first dot is kept, so "1234567890.dat" becomes the key
			// "1234567890".
			String subject = token[5].split("\\.")[0];
			// The proxy template uses $server, $bbs and $key; the dollar sign is escaped because
			// replaceAll takes a regular expression.
			proxyUrl = proxy.replaceAll("\\$server", host);
			proxyUrl = proxyUrl.replaceAll("\\$bbs", bbs);
			proxyUrl = proxyUrl.replaceAll("\\$key", subject);
			log.info("datproxyurl=" + proxyUrl);
		}
		return super.getObject(proxyUrl, isHtml);
	}

	/**
	 * datファイルを読みます.
	 *
	 * キャッシュされている場合、キャッシュモディファイドで取得しに行きます
	 * 新しいレスがある場合、RANGEヘッダでレスを取得してキャッシュに追加します
	 *
	 * @param url
	 *            URL
	 * @param previewText
	 *            板一覧からのプレビューテキスト
	 * @return datファイルの内容
	 * @throws Exception
	 *             例外
	 */
	private byte[] get2ChDatFile(String url, String previewText) throws Exception {
		log.info("get2ChDatFile url=" + url);
		byte[] dat = readCache(url, previewText);
		if (dat == null) {
			// 該当のdatキャッシュが存在しない場合
			dat = getObject(url, true);
			writeCache(url, dat, previewText);
		} else {
			// 該当のdatキャッシュが存在する場合
			long delay = BaseBean.getDatDelay(url) * 1000;
			log.debug(url + " delay is " + delay + "ms.");
			long mod = getCacheModified(url, previewText);
			if ((new Date().getTime() - mod) > delay) {
				// キャッシュは古いので再取得
				// キャッシュモディファイを設定します
				this.setIfModifiedSince(mod);
				// The range starts at the cached byte length, so a 206 reply carries only the
				// bytes appended since the cache was written.
				this.setRange(Integer.toString(dat.length));
				byte[] resp = null;
				try {
					resp = getObject(url, false);
				} catch (java.io.IOException e) {
					// 416はエラーとして例外になるので、下の416の処理に回す
					if (this.getResponseCode() != RC_REQUEST_RANGE_NOT_SATISFIABLE) {
						throw e;
					}
				}
				// レスポンスコードを確認します
				int responseCode = this.getResponseCode();
				if (resp != null) {
					// A 206 body is appended to the cache; a 200 body (the range was ignored) is the
					// whole file and replaces it. With any other code the cached bytes are kept
					// unchanged and rewritten, which also refreshes the cache time.
					if (responseCode == 206) {
						// Partial
						// 新しく取得できたレス部分をcacheに追加します
						byte[] tmp = new byte[dat.length + resp.length];
						System.arraycopy(dat, 0, tmp, 0, dat.length);
						System.arraycopy(resp, 0, tmp, dat.length, resp.length);
						dat = tmp;
					} else if (responseCode == 200) {
						dat = resp;
					}
					writeCache(url, dat, previewText);
				} else {
					if (responseCode == RC_REQUEST_RANGE_NOT_SATISFIABLE) {
						// 416 Request Range Not Satisfiableの場合
						// 全データを取得してcacheを上書き
						this.setIfModifiedSince(0L);
						this.setRange("0");
						dat = getObject(url, true);
						writeCache(url, dat, previewText);
					} else {
						// キャッシュの更新日時のみ更新します
						setCacheModified(url, previewText);
					}
				}
			} else {
				// キャッシュは新しいので取得しない
				log.info(url + " cache is still new.");
			}
		}
		log.debug("dat size=" + dat.length);
		return dat;
	}

	/**
	 * datファイルを取得します.
	 *
	 * @param url
	 *            URL
	 * @param from
	 *            スレの開始位置
	 * @param to
	 *            スレの終了位置
	 * @param resCount
	 *            取得するレス数
	 * @return datファイルの内容
	 * @throws Exception
	 *             例外
	 */
	@Override
	public byte[] getDatFile(String url, int from, int to, int resCount, String previewText) throws Exception {
		try {
			this.setThreadurl(url);
			byte[] dat = get2ChDatFile(url, previewText);
			this.setMaxResNo(getMaxResNo(dat));
			this.setThreadSpeed(calcThreadSpeed(url, getMaxResNo()));
			from = adjustStart(from, resCount);
			this.setStart(from);
			// 1001 is passed as the response count, the value the other boards use to ask for a
			// from-to range instead of only the latest responses.
			return getDatjar(url, getStart(), to, 1001, dat);
		} catch (Exception e) {
			// If any step fails, the cache file is deleted so the next request starts again from a
			// full download rather than reusing possibly damaged data.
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

	/**
	 * スレタイを取得します.
	 *
	 * @param url
	 *            URL
	 * @return スレタイ
	 */
	public String getThreadTitle(String url, String previewText) {
		String ret = "";
		try {
			File file = new File(getCacheFileName(url, previewText));
			if (file.exists()) {
				FileInputStream finp = new FileInputStream(file);
				try {
					// The first dat line holds the thread title as its fifth "<>" field; if the
					// file is missing or the line is shorter, an empty string is returned.
					BufferedReader reader = new BufferedReader(new InputStreamReader(finp, "ms932"));
					try {
						String line = reader.readLine();
						if (line != null) {
							String[] res = line.split("<>");
							if (res.length >= 5) {
								ret = res[4];
							}
						}
					} finally {
						reader.close();
					}
				} finally {
					finp.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return ret;
	}
}

/*
 * Fetches a livedoor-hosted thread through rawmode.cgi and turns the EUC-JP reply into dat lines
 * encoded as MS932, which are handed to getDatjar. getDatFile first asks for response 1 alone to
 * read the thread's total response count. It then sets the thread speed and the adjusted start,
 * and fetches and parses the range from that start to `to`. Parsing sets the start to the first
 * response number received. On any exception the cache file for the url and preview text is
 * deleted and the exception is rethrown.
 */
package ralvato;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * livedoor２ちゃんねる のBeanクラス.
 */
public class BBSLivedoorBean extends DatBean {

	private static final long serialVersionUID = 775729552389387956L;
	/**
	 * ロガー.
	 */
	private static Log log = LogFactory.getLog(BBSLivedoorBean.class);

	/**
	 * livedoor２ちゃんねるのURLを変換します.
	 *
	 * @param url
	 * @param from
	 * @param to
	 * @param resCount
	 * @return
	 */
	private String convertLivedoorUrl(String url, int from, int to, int resCount) {
		// Splitting on "/" makes token[0] the scheme, token[1] empty and token[2] the host, so the
		// url needs at least seven segments or this throws ArrayIndexOutOfBoundsException.
		String[] token = url.split("/");
		String server = token[2];
		String bbs = token[3];
		String category = token[4];
		String[] subjectToken = token[6].split("\\.");
		String subject = subjectToken[0];
		// Only 1001 selects the explicit range form, for example ".../5-1001". Any other count
		// gives the "last n" form, so resCount 1 yields ".../l1".
		if (resCount == 1001) {
			return "http://" + server + "/bbs/rawmode.cgi/" + bbs + "/" + category + "/" + subject + "/" + from + "-" + to;
		}
		return "http://" + server + "/bbs/rawmode.cgi/" + bbs + "/" + category + "/" + subject + "/l" + resCount;
	}

	/**
	 * 総レス数を取得します.
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private int getLivedoorMaxResNo(String url) throws Exception {
		int ret = 1;
		// The result stays 1 when the reply has fewer than two lines or its second line has no
		// '<'. Otherwise the text before the first '<' is parsed, so "250<>..." gives 250, and
		// non-numeric text throws NumberFormatException.
		byte[] data = getObject(convertLivedoorUrl(url, 1, 1001, 1), true);
		String html = new String(data, "euc_jp");
		String[] lines = html.split("\n");
		if (lines.length > 1) {
			int index = lines[1].indexOf('<');
			if (index >= 0) {
				ret = Integer.parseInt(lines[1].substring(0, index));
			}
		}
		return ret;
	}

	/**
	 * 文字列のfontタグを削除します.
	 *
	 * @param msg
	 *            文字列
	 * @return 変換後の文字列
	 */
	private String deleteFontTag(String msg) {
		// Removes opening and closing font tags, including a color attribute with exactly six
		// characters after '#', so "<font color=#ff0000>a</font>" becomes "a".
		return msg.replaceAll("</?font( color=#.{6})?>", "");
	}

	/**
	 * 取得したdatの内容をパースして、dat形式の文字列に変換します.
	 *
	 * @param html
	 *            取得した内容
	 * @return 変換後の文字列
	 * @throws Exception
	 *             例外
	 */
	private String parseLivedoorDat(String html) throws Exception {
		StringBuilder buffer = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(html));
		int firstResNo = -1;
		try {
			String line;
			int resNo = 1;
			int newResNo = 1;
			while ((line = reader.readLine()) != null) {
				String[] res = line.split("<>");
				// Each line needs at least five "<>"-separated fields. Fields 5 and 6 are
				// optional.
				resNo = Integer.parseInt(res[0]);
				if (firstResNo < 0) {
					firstResNo = resNo;
				}
				// 消えたレスを[あぼーん]に置き換えます.
				if (newResNo < resNo) {
					// Blank entries are filled with five-field placeholder lines so that line n
					// holds response n. If responses 1 and 4 arrive, two filler lines stand for 2
					// and 3. newResNo counts output lines, so a repeated or lower number adds no
					// filler.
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
				}
				buffer.append(deleteFontTag(res[1]));
				buffer.append("<>");
				buffer.append(res[2]);
				buffer.append("<>");
				buffer.append(res[3]);
				buffer.append(" ID:");
				// The " ID:" label is always written, even when the seventh field is absent.
				if (res.length >= 7) {
					buffer.append(res[6]);
				}
				buffer.append("<>");
				buffer.append(res[4]);
				if (res.length >= 6) {
					buffer.append("<>");
					buffer.append(res[5]);
				}
				buffer.append("\n");
				newResNo++;
			}
		} finally {
			reader.close();
		}
		// This replaces the start chosen in getDatFile, because getDatjar reads getStart() only
		// after the fetch. An empty reply leaves the start at -1.
		this.setStart(firstResNo);
		return buffer.toString();
	}

	/**
	 * livedoor２ちゃんねるからdatファイルを取得します.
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
	private byte[] getLivedoorDatFile(String url, int from, int to, int resCount) throws Exception {
		byte[] res = null;
		log.info("getLivedoorDatFile(String url url=" + url);
		byte[] viewHtml = getObject(convertLivedoorUrl(url, from, to, resCount), true);
		String html = new String(viewHtml, "euc_jp");
		String dat = parseLivedoorDat(html);
		res = dat.getBytes("ms932");
		log.debug("dat size=" + res.length);
		return res;
	}

	/**
	 * livedoor２ちゃんねるからdatファイルを取得します.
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
			// 総レス数を取得.
			this.setMaxResNo(getLivedoorMaxResNo(url));
			this.setThreadSpeed(calcThreadSpeed(url, getMaxResNo()));
			from = adjustStart(from, resCount);
			this.setStart(from);
			// Forcing 1001 makes the fetch use the explicit from-to range form.
			resCount = 1001;
			byte[] dat = getLivedoorDatFile(url, getStart(), to, resCount);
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

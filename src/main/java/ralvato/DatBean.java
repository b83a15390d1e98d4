/*
 * Converts the raw bytes of a thread's dat file into marked-up response text and packs that text
 * into jar blocks of one hundred responses. getDatjar drives the flow: getRange picks the wanted
 * lines and sets start and resCount, and getBinTagDat parses them with DatParser. getBinTagDat
 * then builds each response with getResString and runs the mark passes in a fixed order, after
 * which getDatBlock writes each block and blockSize records its length. Each link the passes
 * create is embedded as control-character markers that hold a four-digit index into a list shared
 * by all passes of one response.
 */
package ralvato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply getDatFile. Fields such as start, resCount and blockSize hold state from the
 * latest call, so calls on one instance overwrite each other's values.
 */
public abstract class DatBean extends BaseBean {
	private static final long serialVersionUID = -3390265998161367750L;
	private static Log log = LogFactory.getLog(DatBean.class);
	/**
	 * These marker characters are written into the text. An anchor is ANCHOR_BEGIN, a four-digit
	 * list index, the target, ANCHOR_TARGET_END, the visible label and ANCHOR_END. The highlight
	 * pairs wrap the name and the header block that getResString builds.
	 */
	public static final char ANCHOR_BEGIN = (char) 0x01;
	public static final char ANCHOR_TARGET_END = (char) 0x10;
	public static final char ANCHOR_END = (char) 0x02;
	public static final char FG_HILIGHT_BEGIN = (char) 0x03;
	public static final char FG_HILIGHT_END = (char) 0x04;
	public static final char BG_HILIGHT_BEGIN = (char) 0x05;
	public static final char BG_HILIGHT_END = (char) 0x06;

	// スレッドのdatのurl
	private String threadurl = null;
	/**
	 * 1-based number of the first response that getRange kept; getBinTagDat numbers response i as
	 * start + i.
	 */
	private int start = 0;
	/**
	 * Total line count of the whole dat, counted by getRange whatever range it keeps.
	 */
	private int resCount = 0;
	/**
	 * Read by adjustStart, not by getDatjar.
	 */
	private int maxResNo = 0;
	private String threadSpeed = null;
	/**
	 * Set to the number of each response getBinTagDat converts, so it ends at the last one.
	 */
	private int readedMaxResNo = 0;
	/**
	 * Exposed through getLivedoorStart and setLivedoorStart; getDatjar shifts the requested start
	 * by it for BBSTYPE_LIVEDOOR threads.
	 */
	private int offset = 1;
	private static final int COLOR_DIFF = 30; // カラーコンビネーション判定で色の差分

	public String getThreadurl() {
		return threadurl;
	}

	public void setThreadurl(String threadurl) {
		this.threadurl = threadurl;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getResCount() {
		return resCount;
	}

	public void setResCount(int resCount) {
		this.resCount = resCount;
	}

	public int getMaxResNo() {
		return maxResNo;
	}

	public void setMaxResNo(int maxResNo) {
		this.maxResNo = maxResNo;
	}

	public String getThreadSpeed() {
		return threadSpeed;
	}

	public void setThreadSpeed(String threadSpeed) {
		this.threadSpeed = threadSpeed;
	}

	public int getReadedMaxResNo() {
		return readedMaxResNo;
	}

	public void setReadedMaxResNo(int readedMaxResNo) {
		this.readedMaxResNo = readedMaxResNo;
	}

	/**
	 * Returns the array getDatjar fills with the byte length of each of its ten blocks; it is null
	 * before the first call.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public int[] getBlockSize() {
		return blockSize;
	}

	public int getLivedoorStart() {
		return offset;
	}

	public void setLivedoorStart(int start) {
		this.offset = start;
	}

	/**
	 * Redirects are not followed; getDatjar returns null when getResponseCode reports 302.
	 */
	public DatBean() {
		super();
		setFollowRedirects(false);
	}

	/**
	 * <br>タグは改行コードに置換
	 * <b>タグ除去
	 */
	public String convertTags(String str, boolean protect) {
		// The " <br>" form is replaced before "<br>", so "a <br>b" becomes "a\nb". Only the listed
		// lowercase and uppercase br spellings and "&gt;" are converted; other tags such as "<a
		// ...>" pass through unchanged.
		String dest = str;
		dest = replaceAll(dest, "<b>", "");
		dest = replaceAll(dest, "</b>", "");
		// 行末のbrは消したい
		dest = replaceAll(dest, " <br>", "\n");
		dest = replaceAll(dest, "<br>", "\n");
		dest = replaceAll(dest, "<BR>", "\n");
		dest = replaceAll(dest, "&gt;", ">");
		return dest;
	}


	public String convertTags(String str) {
		return convertTags(str, true);
	}

	/**
	 * widthが1001ならindexからtoまでの行を、それ以外なら末尾のwidth行を取り出す
	 */
	private byte[] getRange(byte[] dat, int index, int to, int width, String url) throws Exception {
		// The dat is decoded as ms932, or as euc_jp when the URL contains the host tested below.
		// Kept lines are always re-encoded as ms932 with "\n" endings, whatever the input charset
		// was.
		int buffSize = 0;
		String charset = "ms932";
		if (url.indexOf("be.2ch.net") >= 0) {
			charset = "euc_jp";
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(dat);

			try {
				LineNumberReader lr = new LineNumberReader(new InputStreamReader(bais, charset));

				try {
					String str;
					int counter = 0;

					// 1001 selects an explicit range: lines whose 0-based counter is in [index-1,
					// to) are kept, i.e. responses index..to. Other widths keep the last
					// width lines. resCount always ends as the total line count.
					if (width == 1001) {
						// 範囲指定
						start = index;
						resCount = 0;

						while ((str = lr.readLine()) != null) {
							resCount++;
							if (index - 1 <= counter && counter < to) {
								bs.write((str + "\n").getBytes("ms932"));
								buffSize++;
							}
							counter++;
						}
					} else {
						// The last width lines can only be known once all lines are read, so every
						// line is buffered.
						ArrayList<String> readed = new ArrayList<>();

						resCount = 0;

						while ((str = lr.readLine()) != null) {
							resCount++;
							str = str + "\n";
							readed.add(str);
							counter++;
						}

						// With 250 lines and width 100, startidx is 150 and start becomes 151, so
						// responses 151 to 250 are kept. A width larger than the line count keeps
						// everything from 1.
						int startidx = readed.size() - width;

						if (startidx < 0) {
							startidx = 0;
						}

						start = startidx + 1;

						for (int i = startidx; i < readed.size(); i++) {
							bs.write(readed.get(i).getBytes("ms932"));
							buffSize++;
						}
					}
				} finally {
					lr.close();
				}
			} finally {
				bais.close();
			}
		} finally {
			bs.close();
		}
		// Returns null when no line was kept, for example an empty dat or a range whose index lies
		// past the last line.
		return buffSize == 0 ? null : bs.toByteArray();
	}

	@Override
	protected String getCacheFileName(String url, String home) {
		// A cache path is root + host + board + file name. Split on "/", a dat URL yields the host
		// at 2, the board at size-2 and the file at size, so ".../board/dat/123.dat" maps to
		// "host/board/123.dat" under the root. A non-empty getDatCache replaces home + "dat/" as
		// the root.
		String cachehome = home + "dat/";
		String datCache = BaseBean.getDatCache();

		if ((datCache != null) && (datCache.length() > 0)) {
			cachehome = datCache +"/";
		}

		String[] sar = url.split("/");
		int size = sar.length - 1;

		return cachehome + sar[2] + "/" + sar[size - 2] + "/" + sar[size];
	}

	// cacheの時間を取得する
	protected long getCacheModified(String url, String home)
	throws Exception {
		// File.lastModified returns 0 when the file does not exist, so a missing cache reads as
		// the oldest possible time.
		String filename = getCacheFileName(url, home);
		File f = new File(filename);

		return f.lastModified();
	}

	protected void setCacheModified(String url, String home)
	throws Exception {
		String filename = getCacheFileName(url, home);
		File f = new File(filename);
		// Stamps the cache file with the current time; a failure is only logged, not thrown.
		if (!f.setLastModified(new Date().getTime())) {
			log.error("setLastModified fail " + f.getAbsolutePath());
		}
	}

	/**
	 * 先頭の日付"yy/MM/dd hh:mm"は "20yy/MM/dd hh:mm:00"に変換される
	 */
	private String convertDate(String dateStr) {
		// Only a match at the very start changes the string. "20" is put before the two-digit year
		// and ":00" after the minutes, and the rest follows unchanged; a date pattern later in the
		// string is ignored.
		String newDateStr = dateStr;
		String str = "[0-9][0-9]/[0-9][0-9]/[0-9][0-9] [0-9][0-9]:[0-9][0-9]";
		Pattern pattern = Pattern.compile(str);
		Matcher matcher = pattern.matcher(dateStr);
		if (matcher.find(0)) {
			int matchstart = matcher.start();
			if (matchstart == 0) {
				String aa = matcher.group();
				newDateStr = "20" + aa + ":00" + dateStr.substring(aa.length());
			}
		}

		return newDateStr;
	}

	/***
	 * @param resNo レス番号
	 * @param str[0] 名前
	 * @param str[1] メール
	 * @param str[2] 日付
	 * @param str[3] 本文
	 */
	public String getResString(String[] str, int resNo, int startResNo) {
		// Builds the header inside the background markers: two fixed anchors, the response number
		// followed by "/", the name, the mail in brackets (an empty mail shows as "[]") and the
		// converted date. The body follows after the closing marker. A name containing a URL is
		// appended as is for markURL, and an all-digit name becomes an "<a >" element for
		// markResno. Any other name is wrapped in the foreground markers for markResno3.
		StringBuilder resString = new StringBuilder();

		resString.append(BG_HILIGHT_BEGIN);
		resString.append("<a >\u623B</a>");
		resString.append("<a >" + Integer.toString(resNo) + "/" + "</a>:");

		// 「[」を全角に置き換える
		String href = this.convertTags(str[0], false).replaceAll("\\[", "\uFF3B");
		URLFinder urlFinder = new URLFinder(" " + href + " ");
		String url = urlFinder.findURL();

		// 名前が数字だけならリンクにする
		if (url == null) {
			String tstr = href;
			Pattern pattern = Pattern.compile("[0-9\uFF10-\uFF19]+");
			Matcher matcher = pattern.matcher(tstr);
			if (matcher.find()) {
				// The match must cover the whole name: "123" or full-width digits become a link,
				// while "123abc" does not.
				if (matcher.group().equals(tstr)) {
					href = "<a >" + href + "</a>";
				} else {
					resString.append(FG_HILIGHT_BEGIN + href + FG_HILIGHT_END);
					href = "";
				}
			} else {
				resString.append(FG_HILIGHT_BEGIN + href + FG_HILIGHT_END);
				href = "";
			}
		}

		resString.append(href);

		String mail = "[" + str[1] + "]";
		resString.append(mail + "\n");

		String dateStr = this.convertTags(this.convertDate(str[2]), false);
		resString.append(dateStr + "\n");

		resString.append(BG_HILIGHT_END);

		// 本文
		href = this.convertTags(str[3], false);
		// The body gets the same tag conversion, which leaves "<a ...>" elements in place for
		// markResno.
		resString.append(href + "\n");

		return resString.toString();
	}

	private String toAnchorIndex(int idx) {
		// Zero-pads to four characters: 7 gives "00007" and then "0007".
		String ret = "0000" + idx;
		return ret.substring(ret.length() - 4);
	}

	/**
	 * Rewrites each "<a ...>text</a>" element as its inner text, dropping the tag and its
	 * attributes. Text that passes checkAnchorRange becomes an anchor whose index is the list size
	 * before the add, so indexes stay unique across all passes of one response. Scanning stops at
	 * the first element missing ">" or "</a>", and the rest of the string is copied verbatim.
	 */
	private String markResno(String href, ArrayList<String> resnoList) {
		StringBuilder resString = new StringBuilder();

		String anchorString = "<a ";
		String anchorEndString = "</a>";
		int prevIndex = 0;
		int index = href.indexOf(anchorString, prevIndex);

		int endIndex = -1;
		int startIndex = -1;

		int readedMatchStart = -1;

		while (true) {
		if (index < 0) {
			resString.append(href.substring(prevIndex));
			break;
		}
		// 途中の文字をまず入れる
		resString.append(href.substring(prevIndex, index));

			// indexOf returns -1 when ">" is missing, so startIndex becomes 0, which the check
			// below treats as malformed.
			startIndex = href.indexOf(">", index)+1;
			endIndex = href.indexOf(anchorEndString, startIndex);
			if (endIndex <= 0 || startIndex <= 0 || startIndex >= endIndex) {
				resString.append(href.substring(index));
				break;
			}
			int listsize = resnoList.size();
			String resNo = href.substring(startIndex, endIndex);

			// アンカーの中にアンカーつき
			if (resNo.indexOf(">>") == 0 ) {
				// Text starting with ">>" is kept plain here; markResno2 then matches it as a
				// reply reference.
				resString.append(resNo);

			} else if ("\u682A".equals(resNo)) {
				// 株(U+682A)はスキップ
				resString.append(resNo);

			} else {
				if (checkAnchorRange(resNo)) {
					resString.append(ANCHOR_BEGIN);

					resString.append(toAnchorIndex(listsize));

					Pattern pattern = Pattern.compile("[0-9\uFF10-\uFF19]+");
					Matcher matcher = pattern.matcher(resNo);

					if (matcher.find()) {
						readedMatchStart = matcher.start();

						// Only all-digit text gets a target, which is ">>" plus its half-width
						// form. Other text is written as a marker with no ANCHOR_TARGET_END; for
						// example, "12-15" contains "-", so it gets no target.
						if (readedMatchStart == 0 && resNo.equals(matcher.group())) {
							resString.append(">>" + fullToHalf(resNo));
							resString.append(ANCHOR_TARGET_END);
							resString.append(resNo);
						} else {
							resString.append(resNo);
						}
					} else {
						// 数字を含まない
						resString.append(resNo);
					}
					// The text joins the list in every branch of this block, so the index written
					// above always matches its list position.
					resnoList.add(resNo);
					resString.append(ANCHOR_END);
				} else {
					resString.append(resNo);
				}
			}

			// 次の開始位置
			prevIndex = endIndex + anchorEndString.length();
			index = href.indexOf(anchorString, prevIndex);
		}

		return resString.toString();
	}

	/**
	 * Keeps ASCII digits, maps full-width digits and the full-width hyphen to ASCII, and drops
	 * every other character, so "＞＞１２－１５" becomes "12-15".
	 */
	private String fullToHalf(String str) {
		StringBuilder resString = new StringBuilder();
		for (int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ('0'<= c && c <= '9') {
				resString.append(c);
			}else if (c == '\uFF10') {
				resString.append('0');
			}else if (c == '\uFF11') {
				resString.append('1');
			}else if (c == '\uFF12') {
				resString.append('2');
			}else if (c == '\uFF13') {
				resString.append('3');
			}else if (c == '\uFF14') {
				resString.append('4');
			}else if (c == '\uFF15') {
				resString.append('5');
			}else if (c == '\uFF16') {
				resString.append('6');
			}else if (c == '\uFF17') {
				resString.append('7');
			}else if (c == '\uFF18') {
				resString.append('8');
			}else if (c == '\uFF19') {
				resString.append('9');
			} else if (c == '-' || c == '\uFF0D') {
				resString.append('-');
			}
		}

		return resString.toString();
	}

	/**
	 * Returns false only for a range with one to four digits on each side whose length, end -
	 * start + 1, is below 1 or at least 20. "10-28" (19) passes, while "10-29" (20) and "30-10"
	 * fail. Any other text passes, including single numbers and non-numeric text.
	 */
	private boolean checkAnchorRange(String resnoString) {
		String resNo = fullToHalf(resnoString);
		if (Pattern.matches("[0-9]{1,4}-[0-9]{1,4}", resNo)) {
			String[] sar = resNo.split("-");
			if (sar.length == 2) {
				int start = Integer.parseInt(sar[0]);
				int end = Integer.parseInt(sar[1]);
				int len = end - start + 1;
				if (len < 1 || 20 <= len) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Everything up to the first newline, the name line from getResString, is copied unscanned.
	 * The rest is searched for reply references matching regex, and each one becomes one or more
	 * anchors numbered from resnoList.
	 */
	private String markResno2(String regex, String h, ArrayList<String> resnoList) {
		StringBuilder buf = new StringBuilder();
		String head = null;
		String href = h;

		int index0 = href.indexOf('\n');
		if (index0 >= 0) {
			buf.append(href.substring(0, index0+1));
			head = href.substring(index0+1);
		} else {
			head = href;
		}

		Matcher matcher = Pattern.compile(regex).matcher(head);
		int match_start = 0;
		while (matcher.find(match_start)) {
			int index1 = matcher.start();
			String resStr = matcher.group();
			// 既にアンカーになっているかどうか調べる
			if (index1 - 6 >= 0
					&& (head.charAt(index1 - 6) == ANCHOR_BEGIN || head.charAt(index1 + resStr.length()) == ANCHOR_TARGET_END)) {
				// A match followed directly by ANCHOR_TARGET_END is the target of an anchor an
				// earlier pass built. A match six characters after an ANCHOR_BEGIN also counts as
				// already marked. Either way the text is copied unchanged, and the test runs only
				// when at least six characters precede the match.
				buf.append(head.substring(match_start, index1 + resStr.length()));
				match_start = index1 + resStr.length();
				continue;
			}

			buf.append(head.substring(match_start, index1));

			String resStrMax = resStr;
			int p1 = resStr.indexOf(',');
			int p2 = resStr.indexOf('\uFF0C');
			// Without a comma, the whole match becomes one anchor. For ">>12-15", fullToHalf drops
			// the ">" signs and ">>" is added back, giving target ">>12-15" and label ">>12-15".
			if (p1 < 0 && p2 < 0) { // , がない場合
				if (checkAnchorRange(resStrMax)) {
					int listSize = resnoList.size();
					buf.append(ANCHOR_BEGIN);

					buf.append(toAnchorIndex(listSize));
					resStrMax = resStr;
					buf.append(">>" + fullToHalf(resStrMax));
					buf.append(ANCHOR_TARGET_END);
					buf.append(resStr);
					buf.append(ANCHOR_END);
					resnoList.add(resStrMax);
				} else {
					buf.append(resStr);
				}
			} else { // , がある場合
				// Each comma-separated piece becomes its own anchor, with the comma kept between
				// them. ">>1,3" yields target ">>1" labelled ">>1", then ",", then target ">>3"
				// labelled "3".
				StringBuilder tbuf = new StringBuilder();
				// , もしくは 全角「，」 (ff0c)で区切られる
				for (int i = 0; i < resStr.length(); i ++) {
					char c = resStr.charAt(i);
					if (c == ',' || c == '\uFF0C') {
						resStrMax = tbuf.toString();
						if (checkAnchorRange(resStrMax)) {
							int listSize = resnoList.size();
							buf.append(ANCHOR_BEGIN);

							buf.append(toAnchorIndex(listSize));
							buf.append(">>" + fullToHalf(resStrMax));
							buf.append(ANCHOR_TARGET_END);
							buf.append(resStrMax);
							buf.append(ANCHOR_END);
							resnoList.add(resStrMax);
						} else {
							buf.append(resStrMax);
						}
						tbuf = new StringBuilder();
						buf.append(c);
					} else {
						tbuf.append(c);
					}
				}
				// The piece after the last comma has no trailing comma to trigger it, so it is
				// emitted here.
				if (tbuf.length() > 0) {
					resStrMax = tbuf.toString();
					if (checkAnchorRange(resStrMax)) {
						int listSize = resnoList.size();
						buf.append(ANCHOR_BEGIN);

						buf.append(toAnchorIndex(listSize));
						buf.append(">>" + fullToHalf(resStrMax));
						buf.append(ANCHOR_TARGET_END);
						buf.append(resStrMax);
						buf.append(ANCHOR_END);
						resnoList.add(resStrMax);
					} else {
						buf.append(resStrMax);
					}
				}
			}
			match_start = index1 + resStr.length();
		}
		buf.append(head.substring(match_start));
		return buf.toString();
	}

	/**
	 * Turns at most the first foreground-highlighted span that contains a ">" style reference into
	 * a single anchor; that span is a non-numeric name from getResString. The target is ">>" plus
	 * fullToHalf of the whole span, which keeps only digits and hyphens, so a name "abc>>12"
	 * targets ">>12".
	 */
	private String markResno3(String h, ArrayList<String> resnoList) {
		String href = h;
		Pattern pattern = Pattern.compile(FG_HILIGHT_BEGIN + ".*[>\uFF1E]{1,2}[0-9\uFF10-\uFF19]{1,4}[-\uFF0D]?[0-9\uFF10-\uFF19]{0,4}.*"+ FG_HILIGHT_END);

		Matcher matcher = pattern.matcher(href);
		if (matcher.find()) {
			int matchstart = matcher.start();
			String resno = matcher.group();
			StringBuilder tempbuf = new StringBuilder();
			String resnoMax;
			tempbuf.append(href.substring(0, matchstart));
			int size = resnoList.size();
			tempbuf.append(ANCHOR_BEGIN);

			tempbuf.append(toAnchorIndex(size));
			// Drops the one-character markers at both ends, so the label is the name without
			// highlighting.
			resnoMax = resno.substring(1,resno.length()-1);
			tempbuf.append(">>" + fullToHalf(resnoMax));
			tempbuf.append(ANCHOR_TARGET_END);
			tempbuf.append(resnoMax);
			tempbuf.append(ANCHOR_END);
			resnoList.add(resnoMax);
			tempbuf.append(href.substring(matchstart + resno.length()));
			href = tempbuf.toString();
		}

		return href;
	}

	public String markURL(String path_name, ArrayList<String> urlList) {
		StringBuilder buf = new StringBuilder();
		URLFinder tf = new URLFinder(path_name);

		int idx;
		String tstr;
		int prev_start = 0;
		String prev_str = path_name;
		while (true) {
			tstr = tf.findURL();
			if (tstr == null) {
				buf.append(prev_str.substring(prev_start));
				break;
			} else {
				idx = tf.getFindPos();
				buf.append(prev_str.substring(prev_start, idx));
			}
			int size = urlList.size();
			// The URL is added right after its index is taken, keeping the index equal to its list
			// position.
			urlList.add(tstr);
			String name = tstr;

			// プロトコルを修正
			if (name.indexOf("tp://") == 0) {
				name = "ht" + name;
			}

			// h から始まるようにする
			if (name.charAt(0) != 'h') {
				name = "h" + name;
			}

			buf.append(ANCHOR_BEGIN);

			buf.append(toAnchorIndex(size));
			buf.append(name);
			buf.append(ANCHOR_TARGET_END);
			buf.append(tstr);
			buf.append(ANCHOR_END);
			// 次の判定開始位置
			prev_start = idx + tstr.length();
		}

		return buf.toString();
	}

	/**
	 * datのurlからread.cgiのurlを作る
	 */
	private String convertCgiUrl(String h2chUrl) {
		// The file name is cut at its first dot, so "123.dat" gives "123".
		String[] sar = h2chUrl.split("/");
		// http: - (空) - ホスト - 板 - dat - xxx.dat
		// 0       1      2        3    4     5
		String ret = null;
		String[] sar2 = sar[5].split("\\.");
		ret = "http://" + sar[2] + "/test/read.cgi/" +
		sar[3] + "/" + sar2[0];
		return ret;
	}

	/**
	 * Handles only the first "BE:" followed by digits. It becomes an anchor labelled "?" whose
	 * target is a profile URL built from the digits and the read.cgi URL of threadurl, so
	 * threadurl must be set first. "?" is added to the list to keep the indexes in step.
	 */
	private String markBE(String path_name, ArrayList<String> beList) {
		String tstr;

		int matchstart;
		String sstb;
		int liststart = 0;
		String be;
		String besearch = "BE:[0-9]+";

		Pattern beSearchPattern = Pattern.compile(besearch);
		Matcher beSearchMatcher = beSearchPattern.matcher(path_name);
		if (beSearchMatcher.find()) {
			matchstart = beSearchMatcher.start();
			be = beSearchMatcher.group();

			StringBuilder buf = new StringBuilder();
			buf.append(path_name.substring(liststart, matchstart));

			int size = beList.size();
			buf.append(ANCHOR_BEGIN);

			buf.append(toAnchorIndex(size));
			sstb = be.substring(3);

			sstb = "http://be.2ch.net/test/p.php?i=" + sstb + "&u=d:" + this.convertCgiUrl(this.getThreadurl()) + "/l50";
			buf.append(sstb);
			buf.append(ANCHOR_TARGET_END);
			buf.append('?');
			buf.append(ANCHOR_END);
			beList.add("?");

			buf.append(path_name.substring(matchstart + be.length() + 1));
			tstr = buf.toString();
		} else {
			tstr = path_name;
		}
		return tstr;
	}

	/**
	 * Anchors every "ID:" followed by letters or by characters from '!' through '@' in ASCII,
	 * which include digits and most punctuation. The target and the label are both the whole
	 * "ID:..." text.
	 */
	private String markID(String path_name, ArrayList<String> idList) {
		String tstr;
		String sstb;
		String regex = "ID:[\\!-@A-Za-z]+";

		Pattern idSearchPattern = Pattern.compile(regex);
		Matcher idSearchMatcher = idSearchPattern.matcher(path_name);
		int matchstart;
		int liststart = 0;
		StringBuilder buf = new StringBuilder();
		String idStr;
		while (idSearchMatcher.find()) {
			matchstart = idSearchMatcher.start();
			idStr = idSearchMatcher.group();

			buf.append(path_name.substring(liststart, matchstart));

			int size = idList.size();
			buf.append(ANCHOR_BEGIN);

			buf.append(toAnchorIndex(size));
			sstb = idStr;
			buf.append(sstb);
			buf.append(ANCHOR_TARGET_END);
			buf.append(sstb);
			buf.append(ANCHOR_END);
			idList.add(idStr);
			// 次の開始点
			liststart = matchstart + idStr.length();
		}
		// buf is empty only when nothing matched, since each match appends a marker; in that case
		// the input is returned as is.
		if (buf.length() > 0) {
			//最後の一行を加える
			buf.append(path_name.substring(liststart));
			tstr = buf.toString();
		} else {
			tstr = path_name;
		}

		return tstr;
	}

	/**
	 * Parses three trimmed integers from each array and returns true when every channel differs by
	 * less than COLOR_DIFF. (0,0,0) and (29,10,0) match, while (0,0,0) and (30,0,0) do not. A
	 * parse error or an array shorter than three prints the stack trace and yields false.
	 */
	public boolean sameColor(String[] colorInt1str, String[] colorInt2str) {
		try {
			int r1 = Integer.parseInt(colorInt1str[0].trim());
			int g1 = Integer.parseInt(colorInt1str[1].trim());
			int b1 = Integer.parseInt(colorInt1str[2].trim());
			int r2 = Integer.parseInt(colorInt2str[0].trim());
			int g2 = Integer.parseInt(colorInt2str[1].trim());
			int b2 = Integer.parseInt(colorInt2str[2].trim());
			BigInteger rs = BigInteger.valueOf(r1 - r2);
			BigInteger bs = BigInteger.valueOf(b1 - b2);
			BigInteger gs = BigInteger.valueOf(g1 - g2);
			if (rs.abs().intValue() < COLOR_DIFF &&
					gs.abs().intValue() < COLOR_DIFF &&
					bs.abs().intValue() < COLOR_DIFF) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Turning all whitespace into newlines makes each RGB triple its own CSV row, with row 0
     * holding "color". The input needs at least nine rows, which markColor's pattern provides. The
     * method returns false when any of five pairs is too close; row 6 is not compared.
     */
    public boolean checkColorLink(String colorString) {
		boolean cflag = true;
		// 0 color 背景 文字 リンク 訪問リンク read changed 非アクティブ popup
		// 分割
		// 区切りの空白(改行、空白)はどれも行の終わり
		byte[] dat = colorString.replaceAll("\\s+", "\n").getBytes();

        String[][] colorar = Csv.parse(dat);
        String[] color1str = colorar[1]; // 背景
        String[] color2str = colorar[2]; // 文字
        String[] color3str = colorar[3]; // リンク
        String[] color4str = colorar[4]; // 訪問
        String[] color5str = colorar[5]; // read
        String[] color7str = colorar[7]; // 非アクティブ
        String[] color8str = colorar[8]; // popup

        if (sameColor(color1str, color3str)) {
    		// 背景とリンクが同じ
        	cflag = false;
        } else if (sameColor(color1str, color4str)) {
    		// 背景と訪問が同じ
        	cflag = false;
        } else if (sameColor(color2str, color3str)) {
    		// 文字とリンクが同じ
        	cflag = false;
        } else if (sameColor(color2str, color5str)) {
    		// 文字とreadが同じ
        	cflag = false;
        } else if (sameColor(color7str, color8str)) {
    		// 非アクティブとpopupが同じ
        	cflag = false;
        } else {
        	cflag = true;
        }
    	return cflag;
	}

	// カラー文字列をマーキング
	private String markColor(String h, ArrayList<String> ahAnchorList) {
		String href = h;
		StringBuilder buf = new StringBuilder();
		int searchStart = 0;

		// Matches "color" followed by eight comma-separated RGB triples, separated by line breaks or
		// spaces. checkColorLink reads rows 1..8 of the CSV parse, so row 0 must hold the "color"
		// keyword.
		Pattern pattern = Pattern.compile("color\\s{1,3}([0-9]{1,3},[0-9]{1,3},[0-9]{1,3}\\s{1,3}){8}", Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(href);
		while (matcher.find()) {
			int matchstart = matcher.start();
			buf.append(href.substring(searchStart, matchstart));
			String colorStr = matcher.group();
			// Whitespace becomes commas, so the target is one comma-separated list: "color 1,2,3
			// 4,5,6 ..." gives "color,1,2,3,4,5,6,...".
			String ahref = colorStr.replaceAll("\\s+", ",");
			if (this.checkColorLink(colorStr)) {
				// color判定
				int listSize = ahAnchorList.size();

				buf.append(ANCHOR_BEGIN);

				buf.append(toAnchorIndex(listSize));
				buf.append(ahref);
				buf.append(ANCHOR_TARGET_END);
				// Only the word "color" is the visible label; the numbers after its five
				// characters follow as plain text.
				buf.append("color");
				buf.append(ANCHOR_END);
				buf.append(colorStr.substring(5));
				ahAnchorList.add(colorStr);
			}else{
				// A combination that fails checkColorLink stays plain text and takes no index.
				buf.append(colorStr);
			}
			searchStart = matchstart + colorStr.length();
		}

		// As in markID, an empty buf means there was no match, and the input is returned
		// unchanged.
		if(buf.length() > 0){
			buf.append(href.substring(searchStart));
			href = buf.toString();
		}

		return href;
	}

	/**
	 * Parses the kept lines with DatParser and converts each response, numbering it start + i, so
	 * getRange must have run first. Each response gets a fresh list, so anchor indexes restart at
	 * 0000 per response but run on across all passes within it. markResno turns HTML anchors into
	 * markers before markResno2 scans, which lets markResno2 skip them, and convertAmp runs last
	 * on the finished text.
	 */
	private String[] getBinTagDat(byte[] b) throws Exception {
		String[][] result = null;

		result = DatParser.parse(b);
		String href=null;

		String[] resStrings = new String[result.length];
		for (int i = 0; i < result.length; i++) {
			String[] data1 = result[i];
			href = getResString(data1, start + i, resCount);

			ArrayList<String> urlList = new ArrayList<>();

			// 本文チェック
			String regex = "([>\uFF1E]{1,2}[0-9\uFF10-\uFF19]{1,4}([,\uFF0C][0-9\uFF10-\uFF19]{1,4})+)|" +
					"([>\uFF1E]{1,2}[0-9\uFF10-\uFF19]{1,4}[-\uFF0D]?[0-9\uFF10-\uFF19]{0,4})";

			// In regex, the comma-list alternative comes first, so ">>1,3" matches whole instead
			// of stopping at ">>1". The second alternative covers single numbers and ranges such
			// as ">>12-15".
			href = markResno(href, urlList);
			href = markResno2(regex, href, urlList);
			href = markResno3(href, urlList);
			href = markURL(href, urlList);
			href = markBE(href, urlList);
			href = markID(href, urlList);
			href = markColor(href, urlList);

			href = this.convertAmp(href);

			resStrings[i] = href;
			this.setReadedMaxResNo(start + i);
		}

		return resStrings;
	}

	// 速度を算出
	protected String calcThreadSpeed(String datPath, int resCount){
		// The file name between the last '/' and the last '.' is read as the thread's start time
		// in epoch seconds, and the speed is responses per hour. For example, 120 responses over
		// 7200 seconds give 120 / 7200 * 3600 = 60. The method returns "" when either character is
		// absent, and a non-numeric name throws NumberFormatException.
		String threadSpeed = "";

		int i = datPath.lastIndexOf('/');
		if(i >= 0){
			int c = datPath.lastIndexOf('.');
			if(c >= 0){
				String timeSpan = datPath.substring(i + 1, c);
				long datStart = Long.parseLong(timeSpan);
				long now = (new Date().getTime())/ 1000;

				double d = ((double) resCount) / (now - datStart) * 60.0 * 60.0;

				// Formats with up to four decimals and no grouping.
				threadSpeed = new DecimalFormat("#########0.####").format(d);
			}
		}

		return threadSpeed;
	}

	// max index
	protected int getMaxResNo(byte[] datData) {
		// Counts the parsed responses, capped at 1001.
		String[][] result = DatParser.parse(datData);
		int result_len = result.length;
		if (result_len > 1001) {
			result_len = 1001;
		}

		return result_len;
	}

	// 開始位置を補正する
	protected int adjustStart(int maxno, int resCount) {
		// A full-range request (resCount 1001) keeps maxno. Otherwise the start comes from the
		// maxResNo field, not from maxno, and a negative maxResNo - resCount, such as 50 - 100,
		// gives 1.
		int maxnoNew = maxno;
		int width = 1001;
		if (resCount == width) {
			return maxnoNew;
		} else {
			maxnoNew = this.maxResNo - resCount;
			if (maxnoNew < 0) {
				return 1;
			}
			// Rounds down to the start of a 100-response block, plus 1; maxResNo 350 and
			// resCount 100 give 201.
			return (maxnoNew / 100) * 100 + 1;
		}
	}

	public static DatBean newInstance(String st) {
		DatBean bb = null;
		int type = BaseBean.getBBSType(st);
		// Every other type falls back to BBS2ChBean.
		if (type == BBSTYPE_LIVEDOOR) {
			bb = new BBSLivedoorBean();
		} else if (type == BBSTYPE_MACHI) {
			bb = new BBSMachiBean();
		} else {
			bb = new BBS2ChBean();
		}

		return bb;
	}

	/**
	 * Implemented by each subclass that newInstance creates.
	 */
	public abstract byte[] getDatFile(String st, int idx, int len, int maxIdx, String home) throws Exception;

	// jarIdxから100件（901のときは101件）をjarに詰める
	private byte[] getDatBlock(int idx, String[] datArray, int jarIdx) throws Exception {
		// Writes one jar holding a single "datfile" entry, with each response followed by a
		// one-byte separator. datArray[0] is response idx, so response n sits at index n - idx;
		// with idx 201 and jarIdx 301, the indexes are 100 to 199. Returns null when the first
		// index is already past the end, even though an empty jar was built.
		int buffSize = 0;
		byte[] bOut = new byte[1];
		bOut[0] = (byte) 0x1E;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JarOutputStream jos = new JarOutputStream(bos);

			JarEntry ze = new JarEntry("datfile");
			jos.putNextEntry(ze);
			try {
				int loopend = 100;
				if (jarIdx == 901) loopend ++;
				int readed = 0;
				for (int i = 0; i < loopend; i++) {
					readed = jarIdx + i - idx;
					if (readed >= datArray.length) break;

					byte[] datByte = datArray[readed].getBytes("ms932");
					jos.write(datByte);
					jos.write(bOut);
					buffSize = 1;
				}

			} finally {
				jos.closeEntry();
				jos.close();
			}
		} finally {
			bos.close();
		}

		return buffSize == 0? null : bos.toByteArray();
	}

	// idx : 取得する位置
	// length : 取得する範囲の終わり
	// maxIdx : 1001なら範囲指定、それ以外は末尾から取得する件数
	// st : dat取得先URL

	private int[] blockSize = null;

	/**
	 * Returns null for a 302 or 404 response or an empty dat. Otherwise it returns the block jars
	 * concatenated in order, with blockSize giving each jar's byte length so the result can be
	 * split again. A maxIdx of 1001 asks getRange for responses idx to length; any other value
	 * takes the last maxIdx lines.
	 */
	public byte[] getDatjar(String st, int idx,
			int length, int maxIdx, byte[] dat) throws Exception {
		log.debug("getDatjar url=" + st);
		int i = idx;

		// A fresh array is made on each call, so getBlockSize reflects only the most recent call,
		// and an early null return leaves it all zeros.
		blockSize = new int[10];

		int rc = getResponseCode();
		if (rc == 302 || rc == 404) return null;

		if(dat == null || dat.length == 0){
			return null;
		}

		// This call must come before getBinTagDat, which reads the start and resCount it sets.
		byte[] b2chDat = getRange(dat, i, length, maxIdx, st);

		String[] resStrings = getBinTagDat(b2chDat);

		if(resStrings == null || resStrings.length == 0){
			return null;
		}

		if (BaseBean.getBBSType(st) == BBSTYPE_LIVEDOOR) {
			log.debug("start=" + i + ",livedoorstart=" + this.offset);
			// Shifts the start by the offset so it is 1-based: idx 501 with offset 501 gives 1.
			i = i - this.offset + 1;
			log.debug("start=" + i);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {

			// datファイル出力開始
			int datIdx;

			int j;
			for (j = 0; j < 10; j++) {
				// Blocks start at responses 1, 101, ... and 901; a block starting before i is
				// skipped with size 0.
				datIdx = 1 + j * 100;

				if (datIdx < i) {
					blockSize[j] = 0;
					continue;
				}
				byte[] buf = getDatBlock(i, resStrings, datIdx);

				if (buf != null) {
					blockSize[j] = buf.length;
					bos.write(buf);
				} else {
					blockSize[j] = 0;
				}

			}

			for (; j < 10; j++) {
				blockSize[j] = 0;
			}
		} finally {
			bos.close();
		}

		return bos.toByteArray();
	}
}

package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Movie File Bean.
 * 
 */
public class MediaBean extends BaseBean {

	private static final long serialVersionUID = -4221621176715932479L;

	private static Log log = LogFactory.getLog(MediaBean.class);

	/**
	 * 3 MB, 3,145,728 bytes.
	 */
	public static final int DEFAULT_MAX_MEDIA_SIZE = 3 * 1024 * 1024;

	/**
	 * In milliseconds: 10 s here and 20 s for the timeout.
	 */
	public static final int DEFAULT_CONVERT_INTERVAL = 10 * 1000;

	public static final int DEFAULT_CONVERT_TIMEOUT = 20 * 1000;

	/** Parameters of media conversion. */
	private static String ffmpegPath = null;
	private static String ffmpegOptions = null;
	/**
	 * Multipliers applied to the bit rates when the ffmpeg options are built.
	 */
	private static int videoBitrateUnit = 1;
	private static int audioBitrateUnit = 1;

	private static int maxMediaSize = DEFAULT_MAX_MEDIA_SIZE;
	private static int mediaConvertInterval = DEFAULT_CONVERT_INTERVAL;
	private static int mediaConvertTimeout = DEFAULT_CONVERT_TIMEOUT;

	/**
	 * Getter of ffmpegPath.
	 * 
	 * @return ffmpegPath
	 */
	public static String getFfmpegPath() {
		return ffmpegPath;
	}

	/**
	 * Setter of ffmpegPath.
	 * 
	 * @param ffmpegPath
	 *            ffmpegPath
	 */
	public static void setFfmpegPath(String ffmpegPath) {
		MediaBean.ffmpegPath = ffmpegPath;
	}

	/**
	 * Getter of ffmpegOptions.
	 * 
	 * @return ffmpegOptions
	 */
	public static String getFfmpegOptions() {
		return ffmpegOptions;
	}

	/**
	 * Setter of ffmpegOptions.
	 * 
	 * @param ffmpegOptions
	 *            ffmpegOptions
	 */
	public static void setFfmpegOptions(String ffmpegOptions) {
		MediaBean.ffmpegOptions = ffmpegOptions;
	}

	/**
	 * Getter of videoBitrateUnit.
	 * 
	 * @return videoBitrateUnit
	 */
	public static int getVideoBitrateUnit() {
		return videoBitrateUnit;
	}

	/**
	 * Setter of videoBitrateUnit.
	 * 
	 * @param videoBitrateUnit
	 *            videoBitrateUnit
	 */
	public static void setVideoBitrateUnit(int videoBitrateUnit) {
		MediaBean.videoBitrateUnit = videoBitrateUnit;
	}

	/**
	 * Getter of audioBitrateUnit.
	 * 
	 * @return audioBitrateUnit
	 */
	public static int getAudioBitrateUnit() {
		return audioBitrateUnit;
	}

	/**
	 * Setter of audioBitrateUnit.
	 * 
	 * @param audioBitrateUnit
	 *            audioBitrateUnit
	 */
	public static void setAudioBitrateUnit(int audioBitrateUnit) {
		MediaBean.audioBitrateUnit = audioBitrateUnit;
	}

	/**
	 * Getter of maxMediaSize.
	 * 
	 * @return maxMediaSize
	 */
	public static int getMaxMediaSize() {
		return maxMediaSize;
	}

	/**
	 * Setter of maxMediaSize.
	 * 
	 * @param maxMediaSize
	 *            maxMediaSize
	 */
	public static void setMaxMediaSize(int maxMediaSize) {
		MediaBean.maxMediaSize = maxMediaSize;
	}

	/**
	 * Getter of mediaConvertInterval.
	 * 
	 * @return mediaConvertInterval
	 */
	public static int getMediaConvertInterval() {
		return mediaConvertInterval;
	}

	/**
	 * Setter of mediaConvertInterval.
	 * 
	 * @param mediaConvertInterval
	 *            mediaConvertInterval
	 */
	public static void setMediaConvertInterval(int mediaConvertInterval) {
		MediaBean.mediaConvertInterval = mediaConvertInterval;
	}

	public static int getMediaConvertTimeout() {
		return mediaConvertTimeout;
	}

	public static void setMediaConvertTimeout(int mediaConvertTimeout) {
		MediaBean.mediaConvertTimeout = mediaConvertTimeout;
	}

	/** Media URL. */
	private String url = null;
	/** Media Trip. */
	private String utn = null;
	/** Media Save Path. */
	private String path = null;
	/** Media file Extension. */
	private String ext = null;

	/** Parameters of media encode. */
	private int frameRate = 8;
	private int bitRate = 50;
	private int qscale = 0;
	private int audioBitRate = 40;
	private String screenSize = null;
	private int volume = 256;

	/** Maximum number of split 3gp files. */
	public static final int MAX_DIVIDE = 64;

	/**
	 * Getter of url.
	 * 
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Setter of url.
	 * 
	 * @param url
	 *            url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Set frame rate for media encoding.
	 * 
	 * @param frameRate
	 *            frame rate.
	 */
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * Set video bit rate for media encoding.
	 * 
	 * @param bitRate
	 *            bit rate.
	 */
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setQscale(int qscale) {
		this.qscale = qscale;
	}

	/**
	 * Set audio bit rate for media encoding.
	 * 
	 * @param audioBitRate
	 *            audio bit rate.
	 */
	public void setAudioBitRate(int audioBitRate) {
		this.audioBitRate = audioBitRate;
	}

	/**
	 * Set screen size for media encoding.
	 * 
	 * @param screenSize
	 *            screen size
	 */
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	/**
	 * Set vol25(Volume 25%)/vol100/vol256(no change)/vol400 for media encoding.
	 * 
	 * @param volume
	 *            volume.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
	}

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            Movie File URL.
	 * @param utn
	 *            Movie File Trip.
	 * @param path
	 *            Movie Save Path.
	 */
	public MediaBean(String url, String utn, String path) {
		// When the conversion gives null the URL is kept as given. The extension comes from the
		// resulting URL, and it stays null when url is null.
		String u = convertNicovideo(url);
		if (u == null) {
			this.url = url;
		} else {
			this.url = u;
		}
		this.utn = utn;
		this.path = path;
		if (url != null) {
			if (isYoutube(this.url)) {
				ext = ".flv";
			} else {
				ext = getExt(this.url);
			}
		}
		String mfolder = getMediaPath(this.path, this.utn);
		File folder = new File(mfolder);
		// Only the last folder level is created, and a failure is only logged.
		if (!folder.exists()) {
			if (!folder.mkdir()) {
				log.error("mkdir fail " + folder.getAbsolutePath());
			}
		}
	}

	/**
	 * Check URL is Youtube.
	 * 
	 * @param url
	 *            URL
	 * @return true=Youtube/false=not Youtube
	 */
	public static boolean isYoutube(final String url) {
		boolean ret = false;
		// A match at index 0 is not counted; a URL with a scheme always puts the host later. A
		// null URL throws.
		int idx = url.indexOf("youtube.com/watch?v=");
		if (idx > 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Get YouTube params.
	 * 
	 * @param page
	 *            YouTube HTML Source.
	 * @param param
	 *            parameter name.
	 * @return params value.
	 * @throws Exception
	 *             exception.
	 */
	private String getYoutubeVideoParam(final String page, final String param)
									throws Exception {
		String ret = null;
		Pattern p = Pattern.compile("\"" + param + "\".*:.*\".+\"");
		Matcher m = p.matcher(page);
		if (m.find()) {
			String g = m.group();
			// The value is the third token after splitting on spaces, colons, braces and commas,
			// with quotes removed. It is null with fewer than four tokens.
			String[] args = g.split("[ \\s\\:\\{\\},]");
			if (args.length > 3) {
				ret = args[2].replaceAll("\"", "");
			}
		}
		return ret;
	}

	/**
	 * Get YouTube URL.
	 * 
	 * @param url
	 *            url
	 * @return youtube video URL.
	 * @throws Exception
	 *             Exception
	 */
	private String getYoutubeVideoURL(final String url) throws Exception {
		String ret = null;
		String baseurl = "http://www.youtube.com/";
		setFollowRedirects(true);
		byte[] data = getObject(url, true);
		String page = new String(data, "utf-8");
		String videoid = getYoutubeVideoParam(page, "video_id");
		String t = getYoutubeVideoParam(page, "t");
		if (videoid == null || t == null) {
			log.error("youtube flv URL not found.");
		} else {
			ret = baseurl + "get_video?video_id=" + videoid + "&t=" + t;
		}
		log.info("youtube url=" + ret);
		return ret;
	}

	/**
	 * Get URL of movie.
	 * 
	 * @param url
	 *            URL
	 * @return URL of movie.
	 * @throws Exception
	 *             Exception
	 */
	private String getMediaUrl(final String url) throws Exception {
		// The argument only decides the YouTube test; a non-YouTube argument still yields
		// this.url.
		String u = this.url;
		if (isYoutube(url)) {
			u = getYoutubeVideoURL(url);
		}
		return u;
	}

	/**
	 * 120 tries of 500 ms, so about 60 s at most before giving up.
	 */
	private static final long MEDIA_LOCK_WAIT = 500;
	private static final int MEDIA_LOCK_RETRY = 120;

	/**
	 * Lock Media Files.
	 * 
	 * @return true:lock/false:lock fail.
	 * @throws Exception
	 *             Exception
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	private synchronized boolean lockMedia() throws Exception {
		String lockfile = getMediaPath(this.path, this.utn)
				+ File.separator + this.utn + ".lck";
		File f = new File(lockfile);
		for (int i = 0; i < MEDIA_LOCK_RETRY; i++) {
			// ファイルを作れた方がロックを取る(作成は不可分)
			if (f.createNewFile()) {
				return true;
			}
			Thread.sleep(MEDIA_LOCK_WAIT);
		}
		log.error("createNewFile fail " + f.getAbsolutePath());
		return false;
	}

	/**
	 * Unlock Media Files.
	 * 
	 * @throws Exception
	 *             Exception
	 */
	private synchronized void unlockMedia() throws Exception {
		// The lock file is deleted without checking who made it, so call this only after
		// lockMedia() returned true.
		String lockfile = getMediaPath(this.path, this.utn)
				+ File.separator + this.utn + ".lck";
		File f = new File(lockfile);
		if (f.exists()) {
			if (!f.delete()) {
				log.error("delete fail " + f.getAbsolutePath());
			}
		}
	}

	/**
	 * Getter MediaSize.
	 * 
	 * @return Media Size.
	 * @throws Exception
	 *             Exception
	 */
	public int getMediaSize() throws Exception {
		String u = getMediaUrl(this.url);
		getObjectInfo(u, false);
		int len = getContentLength();
		log.debug("content-type=" + getContenttype());
		log.debug("content-length=" + len);
		return len;
	}

	/**
	 * Get a Media Block.
	 * 
	 * @param is
	 *            Input Stream.
	 * @param size
	 *            block size.
	 * @param mf
	 *            Media file.
	 * @return Media Block.
	 * @throws Exception
	 *             Exception
	 */
	private byte[] getMediaBlock(final InputStream is, final int size, final File mf)
										throws Exception {
		// Returns about size bytes, or more by up to one read's length. Returns null only when the
		// stream ends with nothing read. Throws when the media file is deleted mid-transfer.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
		try {
			byte[] buf = new byte[1024];
			while (true) {
				int len = is.read(buf);
				if (len <= 0) {
					break;
				}
				baos.write(buf, 0, len);
				if (baos.size() >= size) {
					break;
				}
				if (!mf.exists()) {
					throw new Exception("動画データ転送中断");
				}
			}
		} finally {
			baos.close();
		}
		byte[] ret = (byte[]) null;
		if (baos.size() > 0) {
			ret = baos.toByteArray();
		}
		return ret;
	}

	/**
	 * Receive media.
	 * 
	 * @throws Exception
	 *             Exception
	 */
	public void recvMedia() throws Exception {
		log.debug("start movie receiving.");
		File mf = new File(getMediaPath(this.path, this.utn)
                        + File.separator + this.utn + this.ext);
		log.debug("movie file=" + mf.getName());
		// Only the caller that creates the media file downloads; if the file already exists
		// nothing is fetched. Deleting the file cancels a running download.
		if (mf.createNewFile()) {
			String murl = getMediaUrl(this.url);
			URL u = new URL(murl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(getHttpConnectTimeout());
			conn.setReadTimeout(getHttpReadTimeout());
			conn.addRequestProperty("Accept", "*/*");
			conn.addRequestProperty("Accept-Language", "ja");
			conn.addRequestProperty("User-Agent", "Monazilla/1.00 (W2Ch/0.xx)");
			conn.setRequestMethod("GET");
			conn.connect();
			try {
				InputStream is = conn.getInputStream();
				try {
					while (true) {
						byte[] block = getMediaBlock(is, 1024 * 1024, mf);
						if (block == null) {
							break;
						}
						log.debug("received data size=" + block.length);
						if (!mf.exists()) {
							log.debug("canceled.");
							break;
						}
						// The lock is taken per block, so other holders of the lock never see half
						// a block. A lock failure ends receiving and leaves a partial file.
						if (!lockMedia()) {
							log.debug("lock fail");
							break;
						}
						try {
							// Blocks are appended, so the file grows in order of arrival.
							FileOutputStream os = new FileOutputStream(mf, true);
							try {
								os.write(block);
							} finally {
								os.close();
							}
						} finally {
							unlockMedia();
						}
					}
				} finally {
					is.close();
				}
			} finally {
				conn.disconnect();
			}
		}
		log.debug("finish movie receiving.");
	}

	/**
	 * Execute shell command.
	 * 
	 * @param cmd
	 *            command.
	 * @return result
	 * @throws Exception
	 *             Exception
	 */
	private String execCmd(final String cmd) throws Exception {
		ArrayList<String> args = splitArgs(cmd);
		return execCmd(args.toArray(new String[args.size()]));
	}

	/**
	 * Split a command line into arguments at white space.
	 * 
	 * @param cmd
	 *            command line.
	 * @return arguments.
	 */
	private static ArrayList<String> splitArgs(final String cmd) {
		ArrayList<String> args = new ArrayList<String>();
		// StringTokenizer splits at any white space and knows no quoting, so one argument can
		// never contain a space.
		StringTokenizer st = new StringTokenizer(cmd);
		while (st.hasMoreTokens()) {
			args.add(st.nextToken());
		}
		return args;
	}

	/**
	 * Execute command with arguments.
	 * 
	 * @param cmd
	 *            command and arguments.
	 * @return result
	 * @throws Exception
	 *             Exception
	 */
	private String execCmd(final String[] cmd) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cmd.length; i++) {
			if (i > 0) {
				line.append(' ');
			}
			line.append(cmd[i]);
		}
		log.debug(line.toString());
		Process p = Runtime.getRuntime().exec(cmd);
		String stderr = null;
		String stdout = null;
		try {
			InputStream wis = p.getErrorStream();
			try {
				byte[] err = getStream(wis);
				stderr = new String(err);
			} finally {
				wis.close();
			}
			InputStream ois = p.getInputStream();
			try {
				byte[] out = getStream(ois);
				stdout = new String(out);
			} finally {
				ois.close();
			}
			p.waitFor();
			log.debug("[STDERR]\n" + stderr);
			log.debug("[STDOUT]\n" + stdout);
		} finally {
			// destroy runs in finally, so the process is ended even if reading its output throws.
			p.destroy();
		}
		// stderr comes first in the result, then stdout.
		return stderr + stdout;
	}

	/**
	 * Getter 3GP Data.
	 * 
	 * @param idx
	 *            index of convertion.
	 * @return Media 3gp data
	 * @throws Exception
	 *             Exception
	 */
	public byte[] get3GP(final int idx) throws Exception {
		byte[] ret = (byte[]) null;
		String file = getMediaPath(this.path, this.utn) + File.separator
		                + this.utn + (idx >= 0 ? "_" + idx : "") + ".3gp";
		FileInputStream is = new FileInputStream(file);
		try {
			ret = getStream(is);
		} finally {
			is.close();
		}
		return ret;
	}

	/**
	 * Getter LastModified.
	 * 
	 * @param idx
	 *            index of convertion.
	 * @return LastModified of media 3gp data
	 * @throws Exception
	 *             Exception
	 */
	public long get3GPLastModified(final int idx) throws Exception {
		String file = getMediaPath(this.path, this.utn) + File.separator
                + this.utn + (idx >= 0 ? "_" + idx : "") + ".3gp";
        File f = new File(file);
        // Gives 0 when the file does not exist.
        return f.lastModified();
	}

	/**
	 * Convert Duration (hh:mm:ss) to seconds.
	 * 
	 * @param output
	 *            result.
	 * @return duration in seconds.
	 */
	private int getVideoTime(final String output) {
		int len = 0;
		String tag = "Duration: ";
		int idx = output.indexOf(tag);
		if (idx > 0) {
			// Reads the 8 characters after the tag as hh:mm:ss; "00:01:23" gives 83. A tag at
			// index 0 or "N/A" gives 0. Output cut short before 8 characters throws.
			String time = output.substring(idx + tag.length(),
					idx + tag.length() + 8);
			if (time.indexOf("N/A") < 0) {
				int h = Integer.parseInt(time.substring(0, 2));
				int m = Integer.parseInt(time.substring(3, 5));
				int s = Integer.parseInt(time.substring(6, 8));
				len = h * 60 * 60 + m * 60 + s;
			}
		}
		return len;
	}

	/**
	 * The csv's modification time marks the last conversion; a missing csv always allows one.
	 */
	public boolean convertAllowed(final int interval) throws Exception {
		boolean ret = true;
		String csvfile = getMediaPath(this.path, this.utn)
				+ File.separator + this.utn + ".csv";
		File f = new File(csvfile);
		if (f.exists()) {
			long lastmodified = f.lastModified();
			long now = new java.util.Date().getTime();
			log.debug("last convertion interval=" + (now - lastmodified));
			if (now - lastmodified < interval) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Convert Video File to 3gp file
	 * 
	 * @param kb0
	 *            File Size of converted 3gp file(Max)
	 * @param timeout
	 *            timeout time.
	 * @throws Exception
	 *             Exception
	 */
	public void convertTo3gp(final int kb0, final int timeout)
					throws Exception {
		log.debug("timeout=" + timeout);
		// ffmpeg is given 93% of kb0, e.g. 300 becomes 279. kb0 itself is what is stored in the
		// csv and compared on the next run.
		int kb = (int) (kb0 * 0.93);
		if (lockMedia()) {
			try {
				String[][] minfo = getMediaInfo();
				FFMpegOption p = new FFMpegOption();
				p.setCsvValues(minfo);
				long msize = p.getOrgFileSize();
				int fs = p.getDevSize();
				int fr = p.getFrameRate();
				int br = p.getBitRate();
				int qscale = p.getQscale();
				int abr = p.getAudioBitRate();
				String s = p.getScreenSize();
				int v = p.getVolume();
				ArrayList<String[]> list = new ArrayList<String[]>();
				// Finished parts are reused only when the stored target size and every encode
				// setting equal this bean's. Then only the leading rows after the header that are
				// flagged "1" are kept. A null screenSize throws here.
				if (kb0 == fs && this.frameRate == fr && this.bitRate == br
					&& this.qscale == qscale
					&& this.audioBitRate == abr
					&& this.screenSize.equals(s)
					&& this.volume == v) {
					for (int i = 1; i < minfo.length; i++) {
						if (!"1".equals(minfo[i][0])) {
							break;
						}
						list.add(minfo[i]);
					}
				}
				String infile = getMediaPath(this.path, this.utn)
	                      + File.separator + this.utn + this.ext;
				File mfile = new File(infile);
				long mlen = mfile.length();
				int t = 0;
				// The start offset in seconds is the sum of the kept parts' durations; the parts
				// 30 s and 25 s give $START 55.
				for (int i = 0; i < list.size(); i++) {
					String[] e = list.get(i);
					t += Integer.parseInt(e[2]);
				}
				long t0 = new java.util.Date().getTime();
				boolean istimeout = false;
				// Part numbers go on from the count of kept parts, up to MAX_DIVIDE parts in all.
				for (int i = list.size(); i < MAX_DIVIDE; i++) {
					String outfile = getMediaPath(this.path, this.utn)
							+ File.separator + this.utn + "_" + i + ".3gp";
					String options = ffmpegOptions;
					/* Replace Option. */
					options = options.replace("$FRAMERATE",
		                        Integer.toString(this.frameRate));
					options = options.replace("$BITRATE",
	                            Integer.toString(this.bitRate * videoBitrateUnit));
					options = options.replace("$QSCALE",
		                        (this.qscale == 0) ? "" : " -qscale "
	                                + this.qscale);
					options = options.replace("$VOLUME",
	                            Integer.toString(this.volume));
					options = options.replace("$AUDIOBITRATE",
	                            Integer.toString(this.audioBitRate * audioBitrateUnit));
					options = options.replace("$START",
	                            Integer.toString(t));
					options = options.replace("$FILESIZE",
	                            Integer.toString(kb));
					ArrayList<String> cmd = splitArgs(ffmpegPath + " " + options);
					for (int j = 0; j < cmd.size(); j++) {
						String arg = cmd.get(j);
						// Paths are put in after splitting on spaces, so a path that contains
						// spaces still stays one argument.
						arg = arg.replace("$INFILE", infile);
						arg = arg.replace("$SCREENSIZE", this.screenSize);
						arg = arg.replace("$OUTFILE", outfile);
						cmd.set(j, arg);
					}
					/* Convert Media File to 3GP */
					execCmd(cmd.toArray(new String[cmd.size()]));
					/* check converted file */
					ArrayList<String> chkcmd = splitArgs(ffmpegPath);
					chkcmd.add("-i");
					chkcmd.add(outfile);
					String res = execCmd(chkcmd.toArray(new String[chkcmd.size()]));
					log.debug("convert result information\n" + res);
					int len = getVideoTime(res);
					// A part with no readable duration is taken as the end of the input: it is
					// deleted and the loop stops.
					if (len <= 0) {
						File f = new File(outfile);
						if (!f.delete()) {
							log.error("delete fail " + f.getAbsolutePath());
						}
						break;
					}
					/* info of csv */
					File f = new File(outfile);
					// A row holds the flag, the size in bytes and the duration in seconds.
					String[] e = new String[]{
                           "1",
                           Long.toString(f.length()),
                           Integer.toString(len)};
					list.add(e);
					t += len;
					long t1 = new java.util.Date().getTime();
					// The timeout is checked only after a whole part, counting from before the
					// first one, so one part can run past it.
					if (t1 - t0 > timeout) {
						istimeout = true;
						break;
					}
				}
				// The last part is flagged "0" when the source is still shorter than the recorded
				// size or the time ran out. The reuse loop stops at the first row not flagged "1",
				// so the next run makes that part again.
				if (mlen < msize || istimeout) {
					int idx = list.size() - 1;
					if (idx >= 0) {
						String[] e = list.get(idx);
						e[0] = "0";
					}
				}
				/* write csv file */
				setMediaInfo(msize, this.url, kb0, this.frameRate,
						this.bitRate, this.qscale, this.audioBitRate, this.screenSize,
						this.volume);
				String csvfile =
					getMediaPath(this.path, this.utn) + File.separator
	                + this.utn + ".csv";
				FileOutputStream os = new FileOutputStream(csvfile, true);
				try {
					for (int i = 0; i < list.size(); i++) {
						String[] e = list.get(i);
						String line = e[0] + "," + e[1] + "," + e[2] + "\n";
						os.write(line.getBytes());
					}
				} finally {
					os.close();
				}
			} finally {
				unlockMedia();
			}
		}
	}

	/**
	 * Set video information for media.
	 * 
	 * @param size
	 *            size.
	 * @param url
	 *            URL.
	 * @throws Exception
	 *             Exception.
	 */
	public void setMediaInfo(final int size, final String url)
							throws Exception {
		String[][] minfo = getMediaInfo();
		FFMpegOption p = new FFMpegOption();
		p.setCsvValues(minfo);
		int fs = p.getDevSize();
		int fr = p.getFrameRate();
		int br = p.getBitRate();
		int qscale = p.getQscale();
		int abr = p.getAudioBitRate();
		String s = p.getScreenSize();
		int v = p.getVolume();
		setMediaInfo(size, url, fs, fr, br, qscale, abr, s, v);
	}

	/**
	 * Clean up all media files.
	 * 
	 * @throws Exception
	 *             Exception.
	 */
	public void cleanUp() throws Exception {
		// The empty suffix deletes the file named by utn alone. The csv and lock file are not
		// deleted here.
		final String[] delext = {"", ".mpg", ".mp3", ".flv", ".3gp", };
		if (!lockMedia()) {
			throw new Exception("lock fail " + this.utn);
		}
		try {
			for (int i = 0; i < delext.length; i++) {
				String infile = getMediaPath(this.path, this.utn)
						+ File.separator + this.utn + delext[i];
				File f0 = new File(infile);
				if (f0.exists()) {
					if (!f0.delete()) {
						log.error("detele fail " + f0.getAbsolutePath());
					}
				}
			}
			for (int i = 0; i < MAX_DIVIDE; i++) {
				String infile = getMediaPath(this.path, this.utn)
	                      + File.separator + this.utn + "_" + i + ".3gp";
				File f0 = new File(infile);
				if (f0.exists()) {
					if (!f0.delete()) {
						log.error("detele fail " + f0.getAbsolutePath());
					}
				}
			}
		} finally {
			unlockMedia();
		}
		// The csv is reset to size 0 with its stored encode settings after the lock is released,
		// which drops all part rows.
		this.setMediaInfo(0, this.url);
	}

	/**
	 * Set video information for media.
	 * 
	 * @param size
	 *            size.
	 * @param url
	 *            URL.
	 * @param fs
	 *            File Size.
	 * @param fr
	 *            Frame Rate.
	 * @param br
	 *            Bit Rate.
	 * @param qscale
	 *            Variable Quantizer.
	 * @param abr
	 *            Audio Bit Rate.
	 * @param s
	 *            Scseen Size.
	 * @param v
	 *            Voleme.
	 * @throws Exception
	 *             Exception.
	 */
	public void setMediaInfo(final long size, final String url, final int fs,
					final int fr, final int br, final int qscale,
					final int abr, final String s, final int v)
					throws Exception {
		File minf = new File(getMediaPath(this.path, this.utn)
                    + File.separator + this.utn + ".csv");
		// The file is truncated, so any part rows are lost.
		FileOutputStream os = new FileOutputStream(minf);
		try {
			FFMpegOption opt = new FFMpegOption(size, url, fs, fr, br,
					qscale, abr, s, v);
			String line = opt.getCsvLine();
			os.write(line.getBytes());
		} finally {
			os.close();
		}
	}

	/**
	 * Get media information.
	 * 
	 * @return media information.
	 * @throws Exception
	 *             Exception
	 */
	public String[][] getMediaInfo() throws Exception {
		FFMpegOption opt = new FFMpegOption();
		// With no csv the default values of FFMpegOption are returned.
		String[][] ret = opt.getValues();
		File minf = new File(getMediaPath(this.path, this.utn)
                    + File.separator + this.utn + ".csv");
		if (minf.exists()) {
			FileInputStream is = new FileInputStream(minf);
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					while (true) {
						byte[] buf = new byte[1024];
						int size = is.read(buf);
						if (size <= 0) {
							break;
						}
						os.write(buf, 0, size);
					}
				} finally {
					os.close();
				}
				ret = Csv.parse(os.toByteArray());
			} finally {
				is.close();
			}
		}
		return ret;
	}

	/**
	 * Get receive media size.
	 * @return receive media size
	 */
	public long getRecvMediaSize() {
		// -1 means no received file; 0 means the file exists but holds nothing yet.
		long size = -1L;
		File mf = new File(getMediaPath(this.path, this.utn)
                + File.separator + this.utn + this.ext);
		if (mf.exists()) {
			size = mf.length();
		}
		return size;
	}
}

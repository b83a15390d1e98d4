/*
 * Provides shared HTTP plumbing for fetching and posting to bulletin-board servers, plus per-site
 * delay and proxy lookups and helpers for the media and disk caches. Process-wide settings
 * (timeouts, cache folders, the delay list and the cookie manager) live in static fields.
 * Per-request results (status, length, encoding, content type, Last-Modified, Location) live in
 * instance fields that each request overwrites. getObject, getObjectInfo and post fill those
 * fields, and writeCache later reads lastModified to stamp the cached file. The delay lookups read
 * the list built by getDelayList, so that method must run first.
 */
package ralvato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseBean implements Serializable {
	private static final long serialVersionUID = 4033162947431894071L;
	private static Log log = LogFactory.getLog(BaseBean.class);
    public static final int BUFFER_SIZE=1024*10;
    public static final String USER_AGENT = "Monazilla/1.00 (W2Ch/0.xx)";
    public static final int BBSTYPE_2CH = 1;
    public static final int BBSTYPE_MACHI = 2;
    public static final int BBSTYPE_LIVEDOOR = 3;

    /**
     * Both timeouts are passed straight to HttpURLConnection, where the default of 0 means waiting
     * without limit.
     */
    private static int httpConnectTimeout = 0;
    private static int httpReadTimeout = 0;
    private static String serverName = null;
    /**
     * Stays null until getDelayList builds it; the four lookup methods read it directly.
     */
    private static ArrayList<DelayInfo> delayList = null;
    private static String subjectCache = null;
    private static String datCache = null;
    private static String mediaCache = null;

    private static CookieManager cookieManager = null;
    static {
        log.info("setup cookieManager");
        // Installing it as the JVM-wide default handler makes every HttpURLConnection in the
        // process store and send cookies through this one manager.
        cookieManager = new SetCookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }
    
	/**
	 * Each request overwrites these fields, so read them after a call and before the next request
	 * on the same instance.
	 */
	private long lastModified = 0;
	private long ifModifiedSince = 0;
	private String range = null;
	private int responseCode = 0;
	private int contentLength = 0;
	private String enctype = null;
	private String referer = null;
	private String location = null;
	private boolean followRedirects = true;
	private String contenttype = null;
	
	public static String getServerName() {
		return serverName;
	}

	public static void setServerName(String serverName) {
		BaseBean.serverName = serverName;
	}

	public static String getSubjectCache() {
		return subjectCache;
	}

	public static void setSubjectCache(String subjectCache) {
		BaseBean.subjectCache = subjectCache;
	}

	public static String getDatCache() {
		return datCache;
	}

	public static void setDatCache(String datCache) {
		BaseBean.datCache = datCache;
	}

	public static String getMediaCache() {
		return mediaCache;
	}

	public static void setMediaCache(String mediaCache) {
		BaseBean.mediaCache = mediaCache;
	}

	/**
	 * Builds the delay list only on the first call; later calls are ignored even if the text
	 * differs. If a number fails to parse, the NumberFormatException escapes and leaves the list
	 * non-null and partly filled, so no later call retries.
	 */
	static public synchronized void getDelayList(String l) throws Exception {
			if( delayList == null ) {
				delayList = new ArrayList<>();
				String[][] r = Csv.parse(l.getBytes());
				for( int i = 0 ; i < r.length ; i++ ) {
					// Columns are pattern, dat delay, subject delay and two optional proxies. For
					// example, a row with only three columns gives proxies of null.
					DelayInfo di = new DelayInfo(r[i][0], Integer.parseInt(r[i][1]),Integer.parseInt(r[i][2]),(r[i].length >= 4)?r[i][3]:null, (r[i].length >= 5)?r[i][4]:null);
					log.info("delay-list="+di.getUrl()+","+di.getDatDelay()+","+di.getSubjectDelay()+","+di.getDatProxy()+","+di.getSubjectProxy());
					delayList.add(di);
				}
			}
	}
	
	/**
	 * Patterns are tried in list order with find(), so a match anywhere in the URL counts and the
	 * first matching row wins; with no match the result is 0.
	 */
	static public int getDatDelay(String u) {
		int r = 0;
		for( int i = 0 ; i < delayList.size() ; i++ ) {
			DelayInfo di = delayList.get(i);
			if( di.getUrl().matcher(u).find() ) {
				r = di.getDatDelay();
				break;
			}
		}
		return r;
	}

	static public int getSubjectDelay(String u) {
		int r = 0;
		for( int i = 0 ; i < delayList.size() ; i++ ) {
			DelayInfo di = delayList.get(i);
			if( di.getUrl().matcher(u).find() ) {
				r = di.getSubjectDelay();
				break;
			}
		}
		return r;
	}

	/**
	 * Uses the same first-match rule as the delay lookups but returns null when no row matches or
	 * the matching row has no proxy column.
	 */
	static public String getDatProxy(String u) {
		String r = null;
		for( int i = 0 ; i < delayList.size() ; i++ ) {
			DelayInfo di = delayList.get(i);
			if( di.getUrl().matcher(u).find() ) {
				r = di.getDatProxy();
				break;
			}
		}
		return r;
	}

	static public String getSubjectProxy(String u) {
		String r = null;
		for( int i = 0 ; i < delayList.size() ; i++ ) {
			DelayInfo di = delayList.get(i);
			if( di.getUrl().matcher(u).find() ) {
				r = di.getSubjectProxy();
				break;
			}
		}
		return r;
	}
	
	// stores only Set-Cookie headers, with their expires attribute removed
	private static class SetCookieManager extends CookieManager {
		@Override
        public void put(URI u, Map<String, List<String>> m) throws IOException {
			// Any header other than Set-Cookie is dropped, so the base manager only ever stores
			// cookies.
			Map<String,List<String>> newMap = new HashMap<String,List<String>>();
			List<String> org = m.get("Set-Cookie");
			// With no Set-Cookie header, the base put is never called and nothing is stored for
			// this response.
			if( org == null ) {
				return;
			}
			List<String> newList = new ArrayList<String>();
			for( int i = 0 ; i < org.size() ; i++ ) {
				String o = org.get(i);
				// Removing expires makes the stored cookie a session cookie. Because .+ is greedy,
				// the match runs to the last semicolon in the header. For "a=1; expires=X; path=/"
				// the result is "a=1;  path=/".
				String n = o.replaceFirst("expires=.+;", "");
				newList.add(n);
			}
			newMap.put("Set-Cookie", newList);
			super.put(u,newMap);
		}
	}
	
	/**
	 * Logs every stored URI and then every stored cookie; it changes nothing.
	 */
	public void dumpCookie() throws Exception {
		log.info("dumpCookies");
		CookieStore cs = cookieManager.getCookieStore();
		List l = cs.getURIs();
		log.info("uri count="+l.size());
		for( int i = 0 ; i < l.size() ; i++ ) {
			log.info("uri="+l.get(i));
		}
		List cookies = cs.getCookies();
		log.info("cookie count="+cookies.size());
		for( int i = 0 ; i < cookies.size() ; i++ ) {
			HttpCookie c = (HttpCookie) cookies.get(i);
			log.info("Cookie["+i+"]: "+c);
		}
	}
	
	public void clearCookie(String a) {
		CookieStore cs = cookieManager.getCookieStore();
		for( URI u : cs.getURIs() ) {
			if( a.indexOf(u.toString()) == 0 ) {
				for( HttpCookie c : cs.get(u) ) {
					cs.remove(u,c);
				}
			}
		}
	}
	
	static public int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}

	static public void setHttpConnectTimeout(int httpConnectTimeout) {
		BaseBean.httpConnectTimeout = httpConnectTimeout;
	}

	static public int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	static public void setHttpReadTimeout(int httpReadTimeout) {
		BaseBean.httpReadTimeout = httpReadTimeout;
	}
		
	/**
	 * Uses plain substring tests with machi checked before livedoor; anything else counts as the
	 * default type.
	 */
	static public int getBBSType(String url) {
		if( url.indexOf(".machi.to") >= 0 ) {
			return BBSTYPE_MACHI;
		}
		if( url.indexOf(".livedoor.jp") >= 0 ) {
			return BBSTYPE_LIVEDOOR;
		}
		return BBSTYPE_2CH;
	}
	
	public long getIfModifiedSince() {
		return ifModifiedSince;
	}
	public void setIfModifiedSince(long ifModifiedSince) {
		this.ifModifiedSince = ifModifiedSince;
	}
	
	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getContenttype() {
		return contenttype;
	}

	public String getEnctype() {
		return enctype;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getLocation() {
		return location;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	/**
	 * Returns the extension with its dot and lower-cased, so "Photo.JPG" gives ".jpg"; a name with
	 * no dot gives null.
	 */
	protected String getExt(String fname) {
		String ext = null;
		int p = fname.lastIndexOf('.');
		if( p >= 0 ) {
			ext = fname.substring(p).toLowerCase();
		}
		return ext;
	}

    /**
     * Decompresses the whole stream into memory and closes the gzip wrapper, which also closes the
     * underlying stream.
     */
    private byte[] getGZipStream(InputStream is) throws Exception {
    	byte[] body = null;
    	GZIPInputStream gin = new GZIPInputStream(is);
    	try {
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    	try {
				byte[] b = new byte[BUFFER_SIZE];
				while( true ) {
					int cc = gin.read(b);
					// A read of 0 or less ends the loop, so -1 at end of stream stops it.
					if(cc <=0 ) {
						break;
					}
					baos.write(b,0,cc);
				}
	    	} finally {
	    		baos.close();
		    	// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
		    	// everything written.
		    	body = baos.toByteArray();
	    	}
		} finally {
			gin.close();
    	}
    	return body;
    }
    
    public byte[] getStream(InputStream is) throws Exception {
    	byte[] body = null;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    	try {
			byte[] b = new byte[BUFFER_SIZE];
			while( true ) {
				int cc = is.read(b);
				if(cc <=0 ) {
					break;
				}
				baos.write(b,0,cc);
			}
    	} finally {
    		baos.close();
	    	body = baos.toByteArray();
    	}
    	return body;
    }
    /**
     * Performs a GET and returns the whole body. On success it records status, length, encoding,
     * content type, Last-Modified and Location in the instance fields. A 304 reply yields null, so
     * callers can tell "not modified" apart from an empty body.
     */
    public byte[] getObject(String url,boolean gzip) throws Exception {
    	byte[] body = null;
    	log.info("getObject("+url+")");
    	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    	try {
     	   // When redirects are turned off, a 3xx reply stays visible, and its target can be read
     	   // from getLocation.
     	   conn.setInstanceFollowRedirects(followRedirects);
     	   log.debug("followRedirects="+followRedirects);
     	   conn.setConnectTimeout(getHttpConnectTimeout());
     	   conn.setReadTimeout(getHttpReadTimeout());
     	   conn.addRequestProperty("Accept", "*/*");
     	   conn.addRequestProperty("Accept-Language", "ja");
    	   log.debug("getObject Referer="+referer);
           if( referer != null ) {
        	   conn.setRequestProperty("Referer", referer);
           }
    	   if( gzip ) {
    		   conn.addRequestProperty("Accept-Encoding", "gzip");
    	   }
           // Zero means unset, so no If-Modified-Since header is sent.
           if( getIfModifiedSince() > 0 ) {
        	   conn.setIfModifiedSince(getIfModifiedSince());
           }
           if( getRange() != null ) {
         	   // The range is an offset string. For example, "1024" becomes "bytes=1024-", which
         	   // asks for everything from that byte on.
         	   conn.addRequestProperty("range", "bytes="+getRange()+"-");
           }
     	   conn.addRequestProperty("User-Agent", USER_AGENT);
     	   conn.setRequestMethod("GET");
     	   conn.connect();

     	   // All headers are captured before the body is read, so they are already stored even if
     	   // reading the body throws.
     	   contentLength = conn.getContentLength();
     	   enctype = conn.getContentEncoding();
     	   log.debug(contentLength+","+enctype);
     	   contenttype = conn.getContentType();
     	   log.debug("contenttype="+contenttype);
     	   
     	   lastModified = conn.getLastModified();
     	   
     	   location = conn.getHeaderField("location");
     	   
     	   InputStream is = conn.getInputStream();
     	   try {
     		   // Decoding follows the server's Content-Encoding, not the gzip argument, so a plain
     		   // reply is read as-is even when gzip was requested.
     		   if( "gzip".equals(enctype) ) {
     			   body = getGZipStream(is);
     		   } else {
     			   body = getStream(is);
     		   }
     	   } finally {
     		   is.close();
     	   }
    	} finally {
     		// Runs even when the request failed, so responseCode reflects the last reply whenever
     		// the server answered.
     		responseCode = conn.getResponseCode();
     		if( responseCode == 304 ) {
         		body = null;
     		}
 	    	log.debug("responseCode="+responseCode);
			conn.disconnect();
        }
    	return body;
    }
    
     /**
      * Sends a HEAD request with the same headers as getObject and records only the metadata. It
      * does not change the redirect setting and does not record Location.
      */
     public void getObjectInfo(String url,boolean gzip) throws Exception {
    	log.info("getObjectInfo("+url+")");
     	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
     	try {
     	   conn.setConnectTimeout(getHttpConnectTimeout());
     	   conn.setReadTimeout(getHttpReadTimeout());
     	   conn.addRequestProperty("Accept", "*/*");
     	   conn.addRequestProperty("Accept-Language", "ja");
    	   if( gzip ) {
    		   conn.addRequestProperty("Accept-Encoding", "gzip");
    	   }
           if( referer != null ) {
        	   log.debug("getObjectInfo Referer="+referer);
        	   conn.setRequestProperty("Referer", referer);
           }
           if( getIfModifiedSince() > 0 ) {
        	   conn.setIfModifiedSince(getIfModifiedSince());
           }
           if( getRange() != null ) {
         	   conn.addRequestProperty("range", "bytes="+getRange()+"-");
           }
     	   conn.addRequestProperty("User-Agent", USER_AGENT);
     	   conn.setRequestMethod("HEAD");
     	   conn.connect();

     	   contentLength = conn.getContentLength();
     	   enctype = conn.getContentEncoding();
     	   contenttype = conn.getContentType();
     	   log.debug("contenttype="+contenttype);     	   
     	   lastModified = conn.getLastModified();
     	} finally {
     		responseCode = conn.getResponseCode();
	    	log.debug("responseCode="+responseCode);
     		conn.disconnect();
     	}
     }

 

    public long getLastModified() {
		return lastModified;
	}

	/**
	 * Replaces every literal occurrence of key, with no regex handling. For s="a&b&c", key "&" and
	 * rep "+", it appends "a", "+", "b", "+" and then the tail "c", giving "a+b+c".
	 */
	public String replaceAll(String s,String key,String rep) {
		StringBuffer sb = new StringBuffer();
		int st = 0;
		while(true) {
			int p = s.indexOf(key,st);
			if( p < 0 ) {
				break;
			}
			sb.append(s.substring(st, p));
			sb.append(rep);
			// Resuming after the match keeps a replacement from being scanned again.
			st = p + key.length();
		}
		sb.append(s.substring(st));
		return sb.toString();
	}

	/**
	 * Holds one parsed row of the delay list.
	 */
	private static class DelayInfo {
		private Pattern url = null;
		private int datDelay = 0;
		private int subjectDelay = 0;
		private String datProxy = null;
		private String subjectProxy = null;
		public DelayInfo(String url, int datDelay, int subjectDelay,String datProxy,String subjectProxy) {
			super();
			// Compiles the pattern once here, so an invalid pattern fails while the list is being
			// built, not during lookups.
			this.url = Pattern.compile(url);
			this.datDelay = datDelay;
			this.subjectDelay = subjectDelay;
			this.datProxy = datProxy;
			this.subjectProxy = subjectProxy;
		}
		public Pattern getUrl() {
			return url;
		}
		public int getDatDelay() {
			return datDelay;
		}
		public int getSubjectDelay() {
			return subjectDelay;
		}
		public String getDatProxy() {
			return datProxy;
		}
		public void setDatProxy(String datProxy) {
			this.datProxy = datProxy;
		}
		public String getSubjectProxy() {
			return subjectProxy;
		}
		public void setSubjectProxy(String subjectProxy) {
			this.subjectProxy = subjectProxy;
		}
		
	}

	/**
	 * Swaps a fixed set of named entities for set characters first; the commons-lang unescape then
	 * handles all remaining entities. &nbsp; becomes an ordinary space.
	 */
	public String convertAmp(String dat) {
		dat = replaceAll(dat,"&nbsp;"," ");
		dat = replaceAll(dat,"&hearts;","\uE68D");
		dat = replaceAll(dat,"&spades;","\uE68E");
		dat = replaceAll(dat,"&diams;","\uE68F");
		dat = replaceAll(dat,"&clubs;","\uE690");
		dat = replaceAll(dat,"&copy;","\uE731");
		dat = replaceAll(dat,"&reg;","\uE736");
		dat = replaceAll(dat,"&trade;","\uE732");
		dat = replaceAll(dat,"&bull;","\uFF65");
		dat = replaceAll(dat,"&harr;","\uE73C");
		dat = replaceAll(dat,"&crarr;","\uE6DA");

		return StringEscapeUtils.unescapeHtml(dat);
	}

	/**
	 * Returns the folder for one media subdirectory and creates it when missing. A non-empty media
	 * cache setting replaces the default location.
	 */
	public String getMediaPath(String basePath,String subDir) {
		// basePath is joined without a separator, so it must already end with one.
		String path = basePath + "WEB-INF" + java.io.File.separator + "media";
		String cache = getMediaCache();
		if( cache != null && cache.length() > 0 ) {
			path = cache;
		}
		File cf = new File(path);
		if( !cf.exists() ) {
			// A failed mkdirs is only logged; the path is still returned.
			if( !cf.mkdirs() ) {
				log.error("cannot create folder "+cf.getPath());
			}
		}
		path = path + java.io.File.separator + subDir;
		cf = new File(path);
		if( !cf.exists() ) {
			if( !cf.mkdirs() ) {
				log.error("cannot create folder "+cf.getPath());
			}
		}
		return path;
	}
	
	/**
	 * Returns the rewritten address only for the two ut forms and null for everything else,
	 * including null input.
	 */
	public String convertNicovideo(String a) {
		String r = null;
		if( a == null ) {
			r = null;
		} else if( a.indexOf("nicovideo.jp/watch?v=ut") >= 0 ) {
			r = a.replace("nicovideo.jp/watch?v=ut", "youtube.com/watch?v=");
		} else if( a.indexOf("nicovideo.jp/watch/ut") >= 0 ) {
			// Unlike the branch above, this one uses replaceAll, so the dots are regex wildcards.
			// For example, "...watch/utAbc1" becomes "...watch?v=Abc1".
			r = a.replaceAll("nicovideo.jp/watch/ut", "youtube.com/watch?v=");
		} else {
			r = null;
		}
		return r;
	}

    /**
     * POSTs the body as ms932 bytes and reads the reply into memory. It skips any proxy and sends
     * no gzip, range or If-Modified-Since header. The result fields are filled the same way as in
     * getObject.
     */
    public byte[] post(String url,String body) throws Exception {
    	byte[] b = null;
    	log.info("getObject("+url+")");
    	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
    	try {
     	   conn.setConnectTimeout(getHttpConnectTimeout());
     	   conn.setReadTimeout(getHttpReadTimeout());
     	   conn.addRequestProperty("Accept", "*/*");
     	   conn.addRequestProperty("Accept-Language", "ja");
     	   conn.addRequestProperty("Connection", "close");
         	   conn.addRequestProperty("User-Agent", USER_AGENT);
     	   conn.setRequestMethod("POST");
           if( referer != null ) {
        	   conn.setRequestProperty("Referer", referer);
           }
     	   conn.setDoOutput(true);
     	   OutputStream os = conn.getOutputStream();
     	   try {
     		   // Opening the output stream already sends the request, so the later connect() call
     		   // does nothing.
     		   os.write(body.getBytes("ms932"));
     	   } finally {
     		   os.close();
     	   }
     	   conn.connect();

     	   contentLength = conn.getContentLength();
     	   enctype = conn.getContentEncoding();
     	   log.debug(contentLength+","+enctype);
     	   contenttype = conn.getContentType();
     	   log.debug("contenttype="+contenttype);
     	   
     	   lastModified = conn.getLastModified();
     	   
     	   location = conn.getHeaderField("location");
     	   
     	   InputStream is = conn.getInputStream();
     	   try {
     		   b = getStream(is);
     	   } finally {
     		   is.close();
     	   }
    	} finally {
     		responseCode = conn.getResponseCode();
     		if( responseCode == 304 ) {
     			b = null;
     		}
 	    	log.debug("responseCode="+responseCode);
			conn.disconnect();
        }
    	return b;
    }
    
    /**
     * readCache and writeCache both get their file path from this method, so the two use the same
     * file.
     */
    protected String getCacheFileName(String cacheFolder,String uri) {
    	return null;
    	
    }
    /**
     * Returns null when there is no cache file; otherwise it uses available() as the size and
     * reads until that many bytes arrive or the stream ends.
     */
    protected byte[] readCache(String cacheFolder,String c) throws Exception {
    	byte[] b = null;
    	File f = new File(getCacheFileName(cacheFolder,c));
    	if( f.exists() ) {
    		FileInputStream is = new FileInputStream(f);
    		try {
    			int s = is.available();
        		b = new byte[s];
        		for( int i = 0 ; i < s ; ) {
        			int cc = is.read(b,i,s-i);
        			if( cc < 0 ) {
        				break;
        			}
        			i += cc;
        		}
    		} finally {
    			is.close();
    		}
    	}
    	return b;
    }
    
    /**
     * Synchronized so that two threads using the same instance cannot interleave writes. A null
     * buffer writes nothing.
     */
    protected synchronized void writeCache(String cacheFolder,byte[] b,String c) throws Exception {
    	if( b == null ) {
    		return;
    	}
    	String fn = getCacheFileName(cacheFolder,c);
    	// Only '/' is treated as a folder separator when creating the parent folders.
    	int p = fn.lastIndexOf('/');
    	if( p >= 0 ) {
    		String folder = fn.substring(0,p);
    		File ff = new File(folder);
    		if( !ff.exists() ) {
    			if( !ff.mkdirs() ) {
    				log.error("cannot create folder "+ff.getPath());
    			}
    			log.debug("created cache folder="+folder);
    		}
    	}
    	log.info("cache="+fn);
    	FileOutputStream os = null;
       	File f = new File(fn);
   		os = new FileOutputStream(f);
   		try {
   			os.write(b);
   		} finally {
			os.close();
   		}
   		// Stamps the file with the Last-Modified time of this instance's most recent request, so
   		// write the cache right after the fetch it belongs to.
   		if( getLastModified() > 0 ) {
   			if( !f.setLastModified(getLastModified()) ) {
   				log.error("setLastModified fail "+f.getAbsolutePath());
   			}
   		}
 
    }
}

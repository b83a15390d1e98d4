/*
 * Keeps a .jam file's key/value settings in a Properties map and writes them back in ms932. Call
 * load first, because the constructor only creates an empty map. setupAppName then adds the server
 * name to AppName and saves the file in place. makeJam writes a copy of the settings, with display
 * and storage keys, beside the jam file.
 */
package ralvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * A Bean for Java Application Management Storage.
 */

public class JamBean extends BaseBean {
	private static final long serialVersionUID = 4058898372718196462L;

	// ログ出力
	private static Log log = LogFactory.getLog(JamBean.class);
	
	public final static String JAM_BASENAME = "w2ch_client";
	
	private String jamfile = null;
	private Properties jaminfo = null;
	
	public JamBean(String JamBaseName) {
		jamfile = JamBaseName + ".jam";
		jaminfo = new Properties();
	}
	
	/*
	 * jamファイル読み込み
	 */
	public void load() throws Exception {
		FileInputStream fisJam;
		fisJam = new FileInputStream(jamfile);
		try {
			InputStreamReader isrJam = new InputStreamReader(fisJam, "ms932");
			try {
				// A fresh map replaces the old one, so keys added by an earlier writeFile are
				// dropped.
				jaminfo = new Properties();
				jaminfo.load(isrJam);
			} finally {
				isrJam.close();
			}
		} finally {
			fisJam.close();
		}
	}
	
	/*
	 * AppNameにサーバ名を付加
	 */
	public void setupAppName() throws Exception {
		String appName = jaminfo.getProperty("AppName");
		log.info("AppName="+appName);
		
		String sName = getServerName();
		log.info("ServerName="+sName);
		
		// AppName must be present or this throws. For AppName "App@old" on server "srv", "@srv" is
		// missing, so "App" is kept and "App@srv" is saved. A value already holding "@srv" leaves
		// the file unwritten.
		if (appName.indexOf("@"+sName) < 0) {
			int at = appName.indexOf('@');
			if (at > 0) {
				appName = appName.substring(0,at);
			}
			jaminfo.setProperty("AppName", appName+"@"+sName);
			save();
		}
	
	}
	
	/*
	 * jamファイル保存
	 */
	public void save() throws Exception {
		FileOutputStream fosJam;
		fosJam = new FileOutputStream(jamfile);
		try {
			// SJISで保存
			Object[] keys = jaminfo.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
	    		fosJam.write((keys[i]+" = "+jaminfo.getProperty(keys[i].toString())+"\n").getBytes("ms932"));
			}
		} finally {
			fosJam.close();
		}
	}
	
	/*
	 * jamファイル生成
	 */
	public void writeFile(File fJam,String drawArea,String spSize,boolean useStorage) throws Exception {
		log.info("make jamfile="+fJam.getName());
		
		FileOutputStream fosJam;
		fosJam = new FileOutputStream(fJam);
		try {
			// These puts also change the shared map, so a later save writes them into the jam
			// file.
			jaminfo.put("DrawArea",drawArea);
			jaminfo.put("SPsize",spSize);
			jaminfo.put("AppParam",fJam.getName());
			if (useStorage) {
				jaminfo.put("UseStorage","ext");
			} else {
				jaminfo.remove("UseStorage");
			}

			// SJISで保存
			Object[] keys = jaminfo.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
	    		fosJam.write((keys[i]+" = "+jaminfo.getProperty(keys[i].toString())+"\n").getBytes("ms932"));
			}
		} finally {
			fosJam.close();
		}
	}

	/*
	 * jamファイル生成・更新
	 */
	public void makeJam(String strFile,String drawArea,String spSize,boolean useStorage) throws Exception {
		File fJam = new File(jamfile);
		String dir = fJam.getParent();
		
		File fJad = new File( dir, strFile );
		if (!fJad.exists()) {
			writeFile(fJad,drawArea,spSize,useStorage);
		} else if (fJad.lastModified() < fJam.lastModified()) {
			writeFile(fJad,drawArea,spSize,useStorage);
		} else {
			log.info("not update jamfile="+fJad.getName());
		}
	}
	
	/*
	 *  アプリバージョン
	 */
	public String getAppVersion() {
		return jaminfo.getProperty("AppVer");
	}
}

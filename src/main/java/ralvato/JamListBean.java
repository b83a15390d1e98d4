/*
 * Maps a site key to a jam file name using the table from BaseServlet. Each row holds a size in
 * bytes, a set id and then regular expressions.
 */
package ralvato;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * A Bean for Java Application Management Storage List.
 */

	public class JamListBean {

		private String[][] jamlist = null;
		
		/*
		 * 初期化
		 */
		public JamListBean() {
			jamlist = BaseServlet.getJamlist();
		}
		
		/*
		 * jamファイル名を取得
		 */
		public String getJamFile(String strSiteKey) {
			String strDefJamName = "w2ch_client.jam";
			// Rows are tried in order, and the first row with any pattern found in the key wins.
			// If no row matches, the default name is returned.
			for (int i = 0; i < jamlist.length; i++) {
				String[] site = jamlist[i];
				boolean fMatch = false;
				
				// マッチング
				for (int j = 2; j < site.length; j++) {
					Pattern p = Pattern.compile(site[j]);
					Matcher m = p.matcher(strSiteKey);
					if (m.find()) {
						fMatch = true;
						break;
					}
				}
				
				if (fMatch) {
					return getJamname(jamlist[i]);
				}
				
			}
			
			return strDefJamName;
		}
		
		@edu.umd.cs.findbugs.annotations.SuppressWarnings
		public String[][] getJamList() {
			return jamlist;
		}
		
		public String getJamname(String[] info) {
			int jamsize = Integer.parseInt( info[0] );
			String jamsetid = info[1];
			
			// The size becomes whole kilobytes by integer division, so {"102400","a"} gives
			// w2ch_client_100_a.jam.
			String strJamname = JamBean.JAM_BASENAME+"_"+(jamsize/1024)+"_"+jamsetid;
			
			return strJamname+".jam";
		}
	}

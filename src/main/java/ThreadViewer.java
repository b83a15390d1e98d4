/*
 * Shows one thread's posts one at a time, with navigation, filtering, search, replying and saving.
 * open or loadThread installs the post array and raw bytes, then calls indexLines to rebuild reply
 * and ID counts, updateWindow to set the post-number offset and parseFilters for the filter words,
 * before formatLine renders the post at state.cursor. Cursor moves push the previous index onto a
 * bounded history stack, and the first link of a post pops it. Menus set the mode field before
 * showMenu, and runCommand later dispatches the chosen item by that mode. isHidden and
 * isHiddenLine apply the parsed filters to decide which posts are skipped or shown only as a
 * placeholder.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class ThreadViewer extends ThreadBasePage {

	/**
	 * Working entry for this view: offset is the post number of lines[0] and cursor is an index
	 * into lines. open fills a fresh ThreadEntry by copyFrom instead of keeping the caller's
	 * object.
	 */
	private ThreadEntry   state = null;
	private String[]       lines = null;
	/**
	 * Entries are indexed by position in lines, so the cache is set to null whenever lines is
	 * replaced. appendReplies allocates it lazily.
	 */
	private String[][]     splitLines = null;   // TextUtil.split展開済みキャッシュ
	/**
	 * Downloaded thread data as fetched or merged by loadThread; it is what the save and SP
	 * commands store.
	 */
	private byte[]         rawData = null;
	/**
	 * Chooses how runCommand reads the next menu choice: 0 main menu, 1 link menu, 2 reply menu, 3
	 * save menu, 4 options menu.
	 */
	private int            mode = 0;
	/**
	 * Link text kept while threadMenu is open, consumed by runCommand in mode 1.
	 */
	private String         pendingText = null;

	/**
	 * Filter words in four lists, checked by isHidden: 0 against the name, 1 against the date
	 * field, 2 against the mail field and 3 against the body.
	 */
	private Vector[]       filterLists = new Vector[4];
	/**
	 * Set when the mail list held the word age. Every post not caught by a word filter is then
	 * hidden unless its mail field starts with sage.
	 */
	private boolean        hideAge = false;

	/**
	 * Set before the current post is opened for text input, so that processIMEEvent skips that
	 * result once instead of reading it as a post number.
	 */
	private boolean suppressIme = false;

	/**
	 * Cursor indices as Integer objects. pushHistory keeps at most the 10 newest, and the first
	 * link of a post pops them.
	 */
	private Stack history = new Stack();

	/**
	 * Maps each ID string to the number of posts carrying it, rebuilt by indexLines.
	 */
	private Hashtable idCounts = null;
	/**
	 * refCounts[n-1] is the number of anchors pointing at post n, with 1001 slots.
	 */
	private int refCounts[] = null;

	/**
	 * Offered for a selected link that is neither a read URL nor a board; runCommand mode 1
	 * handles choices 1 to 4.
	 */
	private String[] threadMenu   = new String[] {
			"1:W2CH内蔵\uFF8C\uFF9E\uFF97\uFF73\uFF7B\uFF9E",
			"2:i-mode\uFF8C\uFF9E\uFF97\uFF73\uFF7B\uFF9E",
			"3:i-mode\uFF8C\uFF9E\uFF97\uFF73\uFF7B\uFF9E(戻る)",
			"4:2ch互換BBS",
	};
	/**
	 * host, board and threadKey are filled by parseUrl and reset to null first, so a part the URL
	 * lacks stays null.
	 */
	private String   host      = null;
	private String   board     = null;
	private String   threadKey = null;
	/**
	 * In runCommand mode 2, choices 1 and 3 quote the current post, and choices 1 and 2 pick a
	 * different server write page from 3 and 4.
	 */
	private String[] replyMenu = new String[] {
			"1:返事を書く",
			"2:新規に書く",
			"3:返事を書く(お久)",
			"4:新規に書く(お久)"
	};

	/**
	 * showSaveMenu offers the fourth item only when the cache is enabled and in use.
	 */
	private static final String[] saveMenu  = new String[] {
			"1:保存する",
			"2:保存しない",
			"3:削除",
			"4:SPに保存する"
	};
	private static final String[] mainMenu  = new String[] {
			"\ue70c:MENU2",
			"1:先頭",
			"2:アンカーを表示",
			"3:ID抽出",
			"4:検索",
			"5:新着受信",
			"6:レスあぼーん",
			"7:設定",
			"8:AAモード",
			"9:最後",
			"0:書込",
			"*:情報表示",
			"#:レス番号指定",
	};

	/**
	 * Choices 1 to 7 are handled by runCommand in mode 4.
	 */
	private static final String[] optionsMenu = new String[] {
			"1:おすすめ2ch",
			"2:参照\uFF82\uFF98\uFF70表示",
			"3:次ｽﾚ検索",
			"4:関連ｷｰﾜｰﾄﾞ",
			"5:\uFF80\uFF9E\uFF73\uFF9D\uFF9B\uFF70\uFF84\uFF9E設定",
			"6:あぼーん設定",
			"7:一気読み"
	};

	////////////////////////////////
	private void pushHistory(int index) {
		// When 10 entries are already held, the oldest one at the bottom is dropped, so the stack
		// never grows past 10.
		if ( history.size() >= 10 ) {
			history.removeElementAt(0);
		}
		history.push(new Integer(index));
	}

	private static Vector splitWords(String currentValue) {
		Vector v = new Vector();
		StringBuffer buff = new StringBuffer();
		for ( int i = 0; i < currentValue.length(); i++ ) {
			char c;
			if ( (c = currentValue.charAt(i)) == ' ' || c == '　' ) {
				if ( buff.length() != 0 ) {
					v.addElement(buff.toString());
					buff = new StringBuffer();
				}
			} else {
				buff.append(c);
			}
		}
		if ( buff.length() != 0 ) {
			v.addElement(buff.toString());
		}
		return v;
	}

	/**
	 * The window holds post numbers start to start+lines.length-1, and index i is post offset+i.
	 * The absolute post under the cursor is kept when it still falls in the new range. Example:
	 * offset 1 and cursor 50 give post 51; a new start of 40 with 30 lines covers 40..69, so the
	 * cursor becomes 11. Otherwise the cursor returns to 0.
	 */
	private void updateWindow(int start) {
		int first = start;
		int last = start+lines.length-1;

		// 新しい範囲に現在位置が収まれば位置を保つ
		if ( (first <= state.offset+state.cursor) && (state.offset+state.cursor <= last) ) {
			state.cursor = state.offset+state.cursor - start;
		} else {
			state.cursor = 0;
		}
		state.offset = start;
	}

	private void parseFilters() {
		// Each list joins the application-wide fixed words with this thread's ngWords. The space
		// between them lets splitWords separate the last word of one from the first word of the
		// other.
		String[] out = getApp().getFixedNames();
		String[] in = state.ngWords;
		filterLists[0] = splitWords(out[0]+" "+in[0]);
		filterLists[1] = splitWords(out[1]+" "+in[1]);
		filterLists[2] = splitWords(out[2]+" "+in[2]);
		filterLists[3] = splitWords(out[3]+" "+in[3]);
		// Cleared first so that removing age from the settings takes effect when reset calls this
		// again.
		hideAge = false;
		for ( int i = 0; i < filterLists[2].size(); i++ ) {
			String ng = (String) filterLists[2].elementAt(i);
			if ( "age".equals(ng.toLowerCase()) ) {
				hideAge = true;
				// The word is removed from the mail list so it is not also used as a substring
				// filter, which would match every sage mail field. Only the first occurrence is
				// removed.
				filterLists[2].removeElement(ng);
				break;
			}
		}
	}

	/**
	 * Leaves state null. The first loadThread then calls open instead of updating an existing
	 * view.
	 */
	public ThreadViewer(AppCanvas parent) {
		super(parent, true);
	}

	public ThreadViewer(AppCanvas parent, ThreadEntry state, String[] lines, byte[] rawData) {
		super(parent, true);

		open(state, lines, rawData);
	}

	private void open(ThreadEntry statusInfo, String[] lines, byte[] rawData) {
		listState().active = true;

		this.state   = new ThreadEntry();
		state.copyFrom(statusInfo);
		this.lines = lines;
		// Must run before formatLine, because appendLine reads idCounts and refCounts.
		indexLines();
		splitLines = null;
		this.rawData = rawData;
		// Whatever number LineUtil.startNumber returns becomes state.offset. The copied cursor is
		// kept when its post still falls in the new window.
		updateWindow(LineUtil.startNumber(this.lines));
		parseFilters();
		updateSoftLabels();

		// Clamps a stored cursor that lies outside the loaded posts, which updateWindow alone does
		// not prevent.
		if ( state.cursor < 0 || state.cursor >= lines.length ) {
			state.cursor = 0;
		}
		setText(formatLine(state.cursor, true));
	}

	/**
	 * Returns the text after ID: up to the first character below space, so "ID:abc\n" gives abc.
	 * Returns null when the text holds no ID:.
	 */
	private static String extractId(String text) {
		String id = null;
		int p1;
		if ( (p1 = text.indexOf("ID:")) >= 0 ) {
			int p2 = p1;
			while (   p2 < text.length()
					&& (text.charAt(p2)>=' ')
					) {
				p2++;
			}
			id = text.substring(p1+3, p2);
		}
		return id;
	}

	/**
	 * Rebuilds the reply counts and ID counts from the current lines. It must run again whenever
	 * lines is replaced, as open and loadThread do before formatting a post. refCounts[n-1] counts
	 * anchors to post n, with only the first 1001 posts tracked.
	 */
	private void indexLines() {
		new TextUtil();
		refCounts = new int[1001];
		for ( int i = 0; i < refCounts.length; i++ ) {
			refCounts[i] = 0;
		}
		idCounts = new Hashtable();
		for ( int i = 0; i < lines.length; i++ ) {
			String[] line = TextUtil.split(lines[i]);
			for ( int j = 0; j < line.length; j++ ) {
				// Only tokens that begin with >> count as anchors. The range form ">>3-5" on line
				// index i adds to posts 3..min(5, i, 1001), while ">>7-" with nothing after the
				// dash counts like ">>7".
				if ( line[j].indexOf(">>") == 0 ) {
					try {
						int p;
						if ( (p = line[j].indexOf('-')) > 2 ) {
							if ( p < line[j].length()-1 ) {
								int s = Integer.parseInt(line[j].substring(2, p));
								int e = Integer.parseInt(line[j].substring(p+1));
								int from = Math.max(s, 1);
								int to = Math.min(e, Math.min(i, refCounts.length));
								for ( int k = from; k <= to; k++ ) {
									refCounts[k-1] += 1;
								}
							} else {
								int n = Integer.parseInt(line[j].substring(2, p));
								// A single anchor counts only for posts 1 to 1001 with n-1 below
								// the current line index.
								if ( n >= 1 && n-1 < i && n <= refCounts.length ) {
									refCounts[n-1] += 1;
								}
							}
						} else {
							int n = Integer.parseInt(line[j].substring(2));
							if ( n >= 1 && n-1 < i && n <= refCounts.length ) {
								refCounts[n-1] += 1;
							}
						}
					} catch (Throwable e) {
						// 数値でないアンカーは無視する
					}
				}
			}
			String id = extractId(lines[i]);
			// Empty IDs and IDs containing ??? are not counted.
			if ( id != null && id.length() > 0 && id.indexOf("???") < 0 ) {
				Integer c = (Integer) idCounts.get(id);
				if ( c == null ) {
					idCounts.put(id, new Integer(1));
				} else {
					int v = c.intValue()+1;
					idCounts.put(id, new Integer(v));
				}
			}
		}
	}

	public final void setText(String kw) {
		// The default link position comes from OptionMenu.defaultLink for the new text, before the
		// base class shows it.
		listState().position = OptionMenu.defaultLink(kw);

		super.setText(kw);
	}

	/**
	 * Copies the post up to and including its first '/', then the thread total, then the rest of
	 * the post. A post with no '/' appends nothing at all.
	 */
	private void appendLine(StringBuffer buff, String value, int lineNo) {
		String id = extractId(value);
		Integer idCount = null;
		if ( id != null ) {
			idCount = (Integer) idCounts.get(id);
		}

		int slash;
		if ( (slash = value.indexOf('/')) >= 0 ) {
			buff.append(value.substring(0, slash+1));
			int total;
			// A missing or zero total falls back to the last post number in the window,
			// offset+lines.length-1.
			if ( (total = state.total) <= 0 ) {
				total = state.offset+lines.length-1;
			}
			buff.append(Integer.toString(total));
			buff.append(value.substring(slash+1));
			int rc;
			int pos;
			// A post that is replied to gets a "(rc)" link inserted before the first ':' in the
			// buffer. The link index is the post's token count, so it comes after the post's own
			// links.
			if (   (lineNo-1 >= 0)
					&& (lineNo-1 < refCounts.length)
					&& ((rc = refCounts[lineNo-1]) > 0)
					&& ((pos = buff.toString().indexOf(':')) >= 0) ) {
				new TextUtil();
				String[] line = null;
				line = TextUtil.split(value);
				StringBuffer rcfield = new StringBuffer();
				OptionMenu.appendLink(line.length, "("+rc+")", rcfield);
				buff.insert(pos, rcfield.toString());
			}

			// An ID shared by more than one post gets "(n)" inserted just after the first
			// character with code 2 that follows ID:.
			if (   idCount != null
					&& (idCount.intValue() > 1)
					&& ((pos = buff.toString().indexOf("ID:")) >= 0)
					&& ((pos = buff.toString().indexOf(2, pos+1)) >= 0) ) {
				buff.insert(pos+1, "("+idCount.intValue()+")");
			}
		}
	}

	/**
	 * 行をフォーマットする。
	 * @param lineIndex ウィンドウ内オフセット
	 */
	private String formatLine(int lineIndex, boolean formatButton) {
		String value = lines[lineIndex];
		StringBuffer buff = new StringBuffer();
		// With formatButton set, a filtered post is replaced by a back link, "number/last:" and a
		// placeholder. Cursor moves pass false, so the full text is shown.
		if ( formatButton ) {
			if ( isHiddenLine(lineIndex) ) {
				OptionMenu.appendLink(0, "戻", buff);
				buff.append(Integer.toString(state.offset+lineIndex)+"/"+Integer.toString(state.offset+lines.length-1)+":");
				buff.append("あぼーん");
			} else {
				appendLine(buff, value, state.offset+lineIndex);
			}
		} else {
			appendLine(buff, value, state.offset+lineIndex);
		}

		return buff.toString();
	}

	/**
	 * Plain substring test that returns true on the first word found and false for an empty
	 * pattern list.
	 */
	private static boolean containsAny(String target, Vector pattern) {
		boolean t = false;
		for ( int i = 0; i < pattern.size(); i++ ) {
			if ( target.indexOf((String) pattern.elementAt(i)) >= 0 ) {
				t = true;
				break;
			}
		}
		return t;
	}

	/**
	 * [投稿名, mail, date, 本文]
	 */
	private static String[] splitFields(String value) {
		// Expects name between the first ':' and the first '[', mail up to the next ']', then date
		// from two characters after it up to a newline, then the body. For "1:Nm[sage] t\nbody"
		// this gives Nm, sage, t and body. Fields not found stay null.
		String[] e = new String[4];
		int p;
		int q;
		if (   (p = value.indexOf(':')) >= 0
				&& (q = value.indexOf('[')) >= 0) {
			// name
			e[0] = value.substring(p+1, q);
			int r;
			if ((r = value.indexOf(']', q+1)) >= 0) {

				e[1] = value.substring(q+1, r);
				int n;
				if ((n = value.indexOf('\n', r+2)) >= 0) {

					e[2] = value.substring(r+2, n);
					e[3] = value.substring(n+1);
				}
			}
		}
		return e;
	}

	/**
	 * 非表示にする条件を満たしているかどうか。
	 * ※範囲外の場合はfalseが帰る
	 */
	private boolean isHidden(int lineIndex) {
		boolean t = false;
		if ( 0 <= lineIndex && lineIndex < lines.length ) {
			String[] fields = splitFields(lines[lineIndex]);
			// The lists are tried in the order name, mail, date, body, and the first match hides
			// the post. The age rule applies only when none of them match.
			if ( !(t = containsAny(fields[0], filterLists[0])) ) {
				if ( !(t = containsAny(fields[1], filterLists[2])) ) {
					if ( !(t = containsAny(fields[2], filterLists[1])) ) {
						if ( !(t = containsAny(fields[3], filterLists[3])) ) {
							if ( hideAge ) {
								if ( fields[1].indexOf("sage") == 0 ) {
									t = false;
								} else {
									t = true;
								}
							}
						}
					}
				}
			}
		}
		return t;
	}

	public final void refresh() {
		// Fetches from state.nextIndex with checkTimestamp true, and without skipping hidden posts
		// after the reload.
		loadThread(state, state.nextIndex(), true, false);
	}

	public final String currentId() {
		String id = "";
		// The local lines here are the links of the displayed text, not the post array. The first
		// link starting with ID: wins, and "" is returned if there is none.
		String[] lines = listState().links;
		for ( int i = 0; i < lines.length; i++ ) {
			String line = lines[i];
			if ( line.indexOf("ID:") == 0 ) {
				id = line.substring(3);
				break;
			}
		}
		return id;
	}

	private String searchResults(String key) {
		int linesCount = 0;
		new TextUtil();
		if ( key != null ) {
			StringBuffer buff = new StringBuffer();
			// An empty key or one starting with ??? returns an empty result instead of matching
			// every post.
			if ( key.length() != 0 && key.indexOf("???") != 0 ) {
				for ( int i = 0; i < lines.length; i++ ) {
					String line = lines[i];
					int p = line.indexOf('\n');
					int q = line.indexOf('\n', p+1);
					if ( p >= 0 && q >= 0 ) {
						// Only the text between a post's first and second newline, the first
						// newline included, is searched for the key.
						if ( line.substring(p, q).indexOf(key) >= 0 ) {
							// linesCount is threaded through each TextUtil.append call, which
							// returns the updated count.
							linesCount = TextUtil.append(buff, formatLine(i, true), linesCount);
							buff.append('\n');
						}
					}
				}
			}
			return buff.toString();
		} else {
			return "\n";
		}
	}

	/**
	 * Collects the targets of the >> links in the displayed post, without the prefix, for example
	 * "12" or "3-5".
	 */
	private Vector collectReplyTargets() {
		Vector rexRefer = new Vector();
		for ( int i = 0; i < listState().links.length; i++ ) {
			String s = listState().links[i];
			if ( s.indexOf(">>") == 0 ) {
				rexRefer.addElement(s.substring(2));
			}
		}
		return rexRefer;
	}

	private String buildSelectedPosts() {
		StringBuffer buff = new StringBuffer();
		int linesCount = 0;
		new TextUtil();
		Vector rex = collectReplyTargets();
		Hashtable done = new Hashtable();
		for ( int i = 0; i < rex.size(); i++ ) {
			String number = (String) rex.elementAt(i);
			int dash = -1;
			if ( (dash = number.indexOf('-')) >= 0) {
				// Post numbers become window indices by subtracting offset. A range such as 3-5
				// expands, and a trailing dash as in 3- means just post 3.
				int first = Integer.parseInt(number.substring(0,dash))-state.offset;
				int last = first;
				String nl = number.substring(dash+1);
				if ( nl.length() != 0 ) {
					last = Integer.parseInt(number.substring(dash+1))-state.offset;
				}

				for ( int j = first; j <= last; j++ ) {
					if ( 0 <= j && j < lines.length ) {
						String key = Integer.toString(j);
						// done is keyed by index, so a post named by several anchors is printed
						// once. Indices outside the window are skipped.
						if ( done.get(key) == null ) {
							done.put(key, "");
							linesCount = TextUtil.append(buff, formatLine(j, true), linesCount);
							buff.append('\n');
						}
					}
				}
			} else {
				int index = -1;
				try {
					index = Integer.parseInt(number)-state.offset;
				} catch (Exception e) {
				}
				if ( 0 <= index && index < lines.length ) {
					String key = Integer.toString(index);
					if ( done.get(key) == null ) {
						done.put(key, "");
						linesCount = TextUtil.append(buff, formatLine(index, true), linesCount);
						buff.append('\n');
					}
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Depth-first listing of replies to window index start. For every later post with an anchor
	 * that hits post number c, it appends that post and then recurses on it, so with offset 1 and
	 * start 0, post 3 anchoring post 1 and post 7 anchoring post 3 print 3 and then 7.
	 */
	private int appendReplies(StringBuffer buff, int start, Hashtable done, int linesCount) {
		new TextUtil();
		int c = start+state.offset;	// 対象のレス番号
		// Only later indices are scanned, and done blocks a post from being added twice, so the
		// recursion ends even when anchors form loops.
		for ( int i = start+1; i < lines.length; i++ ) {
			String key = Integer.toString(i);
			String[] split = null;
			if ( splitLines == null ) {
				splitLines = new String[lines.length][];
			}
			new TextUtil();
			if ( (split = splitLines[i]) == null ) {
				split = TextUtil.split(lines[i]);
				splitLines[i] = split;
			}
			for ( int j = 0; j < split.length; j++ ) {
				boolean hit = false;
				if ( split[j].indexOf(">>") == 0 ) {
					try {
						int p;
						if ( (p = split[j].indexOf('-')) > 2 ) {
							if ( p < split[j].length()-1 ) {
								int s = Integer.parseInt(split[j].substring(2, p));
								int e = Integer.parseInt(split[j].substring(p+1));
								// A range anchor such as ">>2-6" hits every c from 2 to 6
								// inclusive.
								if ( s <= c && c <= e ) {
									hit = true;
								}
							} else {
								int n = Integer.parseInt(split[j].substring(2, p));
								if ( c == n ) {
									hit = true;
								}
							}
						} else {
							int n = Integer.parseInt(split[j].substring(2));
							if ( c == n ) {
								hit = true;
							}
						}
					} catch (Throwable e) {
						// 数値でないアンカーは無視する
					}
				}
				// Once a post is added, its other anchors are skipped by the done check. Returns
				// the running line count for the caller to carry on.
				if ( hit && done.get(key) == null ) {
					done.put(key, "dummy");
					linesCount = TextUtil.append(buff, formatLine(i, true), linesCount);
					buff.append('\n');
					linesCount = appendReplies(buff, i, done, linesCount);
				}
			}
		}
		return linesCount;
	}

	private String buildRepliesFor() {
		Hashtable done = new Hashtable();
		StringBuffer buff = new StringBuffer();
		// The post at the cursor is not included, only its replies and their replies in turn.
		appendReplies(buff, state.cursor, done, 0);
		return buff.toString();
	}

	private void showText(String value) {
		NavigatorScreen view = null;
		// The new screen is made current before its text is set and it is activated.
		Display.setCurrent(view = new NavigatorScreen(this, true));
		view.setText(value);
		view.activate();
	}

	public static String buildTitle(ThreadEntry statusInfo) {
		String title = statusInfo.label;
		int lp;
		// Replaces the last "(...)" with the current total, so "Topic(120)" with total 150 becomes
		// "Topic(150)". A label without '(' or starting with '(' is returned unchanged.
		if ( (lp = title.lastIndexOf('(')) > 0 ) {
			title = title.substring(0, lp)+"("+statusInfo.total+")";
		}
		return title;
	}

	public final void saveState() {
		state.label = buildTitle(state);
		// isUseCache chooses between the cache store and the record store, and commit is called in
		// both cases.
		if ( getApp().isUseCache() )
			getApp().saveThread(state, rawData);
		else
			getApp().saveThreadRecord(state, rawData);
		getApp().commit();
	}

	private void openUrl(boolean reload, String url) {
		if ( reload ) {
			saveState();
		}
		W2Ch.browse(url, false);
		endProgress();
	}

	private void openLink(String url, boolean secondary) {
		// The secondary path wraps the URL in the server's return page together with
		// W2Ch.getArgument, saves the thread and leaves through openUrlAndExit.
		if ( secondary ) {
			url = W2Ch.getServerUrl()+"return.jsp?u="+BaseApp.urlEncode(url)+"&jam="+W2Ch.getArgument();
			saveState();
			W2Ch.openUrlAndExit(url);
			endProgress();
		} else if ( W2Ch.browse(url, true) ) {
			// 処理済み
		} else if ( !secondary ) {
			startTask(new PostTask(this, url, false));
		} else {
			openUrl(true, url);
		}
	}

	/**
	 * One leading space is dropped from each text line of the displayed post, and each line ends
	 * with a newline.
	 */
	private StringBuffer currentLinesText() {
		Vector links = listState().textLines(0);
		StringBuffer buff = new StringBuffer();
		for ( int i = 0; i < links.size(); i++ ) {
			String link = (String) links.elementAt(i);
			if (   link.length() > 0
					&& link.charAt(0) == ' ' ) {
				link = link.substring(1);
			}
			buff.append(link);
			buff.append('\n');
		}
		return buff;
	}

	public final void jumpToAnchor(String value) {
		try {
			// Drops the >> prefix and any range end, so ">>12-15" jumps to post 12, index
			// 12-offset. Anchors outside the window are ignored, and parse errors are swallowed.
			String ls = value.substring(2);
			int p = -1;
			if ( (p = ls.indexOf('-')) >= 0 ) {
				ls = ls.substring(0, p);
			}
			int newIndex = Integer.parseInt(ls)-state.offset;
			if ( 0 <= newIndex && newIndex < lines.length ) {
				pushHistory(state.cursor);
				state.cursor = newIndex;
				listState().scroll = 0;
				setText(formatLine(state.cursor, true));
				paint(getGraphics());
			}
		} catch (Exception e) {
		}
	}

	public final void showSearch(String value) {
		// Drops the three-character ID: prefix from the link before searching.
		showText(searchResults(value.substring(3)));
	}

	private void refreshItems() {
		Vector linesElem = listState().textLines(0);
		// releaseAa and System.gc run before the new row arrays are allocated, which lowers peak
		// memory on the device.
		releaseAa();
		System.gc();
		Object[][] lc = new Object[linesElem.size()][];
		for ( int i = 0; i < linesElem.size(); i++ ) {
			String s = (String) linesElem.elementAt(i);
			lc[i] = toAaRow(s);
		}
		setAaItems(lc);
		paint(getGraphics());
	}

	/**
	 * URLから host, board, threadKeyを取り出す。
	 */
	private void parseUrl(String url) {
		host = null;
		board = null;
		threadKey = null;
		int p1 = -1;
		int p2 = -1;
		int p3 = -1;
		if ( (p1 = url.indexOf("//")) >= 0 ) {
			if ( (p2 = url.indexOf('/', p1+2)) >= 0 ) {
				host = url.substring(p1+2, p2);
				if ( (p3 = url.indexOf("/dat", p2+1)) >= 0 ) {
					board = url.substring(p2+1, p3);
					int p4 = -1;
					if ((p4 = url.indexOf('.', p3+4)) >= 0) {
						threadKey = url.substring(p3+5, p4);
					}
				}
			}
		}
	}

	/**
	 * parseUrl fills host, board and threadKey, which these URLs read. Two host families use their
	 * own read-page layouts, and every other host uses the test/read.cgi form.
	 */
	private String buildThreadUrl(String url) {
		String threadUrl = null;
		parseUrl(url);
		if ( host.indexOf("machi.to") >= 0 ) {
			threadUrl = "http://"+host+"/bbs/read.pl?BBS="+board+"&KEY="+threadKey+"";
		} else if ( host.indexOf("livedoor.jp") >= 0 ) {
			threadUrl = "http://"+host+"/bbs/read.cgi/"+board+"/"+threadKey;
		} else {
			threadUrl = "http://"+host+"/test/read.cgi/"+board+"/"+threadKey+"/";
		}
		return threadUrl;
	}

	/**
	 * フィルタを読み直して再表示する
	 */
	public final void reset() {
		// Re-reads the filters after a settings page changes them, then re-renders the current
		// post and rebuilds the AA rows when that panel is open.
		parseFilters();

		listState().scroll = 0;
		setText(formatLine(state.cursor, true));
		if ( aaPanel() != null ) {
			refreshItems();
		}
		paint(getGraphics());
	}

	public final void activate() {
		if ( aaPanel() != null ) {
			refreshItems();
		}
		super.activate();
	}

	public final void search(String key, boolean forward, boolean showText) {
		// Key and direction are stored on the app before the search runs.
		getApp().setSearchKey(key);
		getApp().setSearchForward(forward);
		int newIndex = -1;
		// Jump mode runs a case-insensitive match on the raw post text, starting next to the
		// cursor in the chosen direction. It does not wrap around, and a miss leaves the view
		// unchanged.
		if ( !showText ) {
			String lowerKey = key.toLowerCase();
			if ( forward ) {
				for ( int i = state.cursor+1; i < lines.length; i++ ) {
					String value = lines[i].toLowerCase();
					if ( value.indexOf(lowerKey) >= 0 ) {
						newIndex = i;
						break;
					}
				}
			} else {
				for ( int i = state.cursor-1; i >= 0; i-- ) {
					String value = lines[i].toLowerCase();
					if ( value.indexOf(lowerKey) >= 0 ) {
						newIndex = i;
						break;
					}
				}
			}
			if ( newIndex >= 0 ) {
				pushHistory(state.cursor);
				state.cursor = newIndex;
				listState().scroll = 0;
				setText(formatLine(state.cursor, true));
				listState().reset();
				if ( aaPanel() != null ) {
					refreshItems();
				}
				paint(getGraphics());
			}
		} else {
			setSoftLabel(1, "中断");
			String lowerKey = key.toLowerCase();
			int hitCount = 0;
			Hashtable done = new Hashtable();
			StringBuffer buff = new StringBuffer();
			int linesCount = 0;
			new TextUtil();
			// 中断キーが押されたら止める
			for ( int i = 0; i < lines.length && (getKeypadState() & 0x400000) == 0; i++ ) {
				String value = lines[i].toLowerCase();
				if ( value.indexOf(lowerKey) >= 0 ) {
					// done is filled by appendReplies, so a matching post already printed as a
					// reply to an earlier hit is not printed again.
					if ( done.get(Integer.toString(i)) == null ) {
						hitCount++;
						showStatus(new String[] { Integer.toString(hitCount)+"件Hit" });
						linesCount = TextUtil.append(buff, formatLine(i, true), linesCount);
						buff.append('\n');
						linesCount = appendReplies(buff, i, done, linesCount);
						endProgress();
					}
				}
			}
			updateSoftLabels();
			showText(buff.toString());
		}
	}

	/**
	 * A post is also hidden when any simple anchor in it points at a hidden post, one level deep
	 * only. Range anchors fail to parse and are ignored.
	 */
	private boolean isHiddenLine(int lineIndex) {
		boolean tag = false;
		tag = isHidden(lineIndex);
		if ( !tag ) {
			String line = lines[lineIndex];
			new TextUtil();
			String[] split = TextUtil.split(line);
			for ( int i = 0; i < split.length; i++ ) {
				String anchor = split[i];
				if ( anchor.indexOf(">>") == 0 ) {
					try {
						int num = Integer.parseInt(anchor.substring(2))-state.offset;
						tag = isHidden(num);
						if ( tag ) {
							break;
						}
					} catch (Throwable e) {
					}
				}
			}
		}
		return tag;
	}

	private int nextVisibleIndex(int i) {
		int k = -1;
		for ( int j = i+1; j < lines.length; j++ ) {
			if ( isHiddenLine(j) ) {
				continue;
			}
			k = j;
			break;
		}
		if ( k == -1 ) {
			// lines.length means no visible post follows, and moveCursor checks for that value.
			k = lines.length;
		}
		return k;
	}

	protected final void handleUp(boolean longType) {
		// Without the AA panel the base class scrolls. Otherwise an open sub-list pages first, and
		// failing that the AA panel pages by scrollUnit.
		if ( aaPanel() == null ) {
			super.handleUp(longType);
		} else {
			ListState listState = subList();
			if ( listState != null ) {
				listState.pageUp();
			} else {
				int keypadState = ThreadBasePage.scrollUnit();
				aaPanel().pageUp(keypadState);
			}
			paint(getGraphics());
		}
	}

	protected final void handleDown(boolean longType) {
		if ( aaPanel() == null ) {
			super.handleDown(longType);
		} else {
			ListState listState = subList();
			if ( listState != null ) {
				listState.pageDown();
			} else {
				int keypadState = ThreadBasePage.scrollUnit();
				aaPanel().pageDown(keypadState);
			}
			paint(getGraphics());
		}
	}

	private void moveCursor(boolean newThread) {
		int oldCursor = state.cursor;
		state.cursor = nextVisibleIndex(state.cursor);
		// When no visible post follows, the cursor stays on the last post, and unless newThread is
		// set new posts are fetched with skipHidden, which moves onto the first visible new post.
		if ( state.cursor >= lines.length ) {
			state.cursor = lines.length-1;
			if ( !newThread ) {
				loadThread(state, state.nextIndex(), true, true);
			}
		} else {
			// History is pushed only when the cursor actually moved.
			if ( oldCursor != state.cursor ) {
				pushHistory(oldCursor);
			}
			listState().scroll = 0;
			setText(formatLine(state.cursor, false));
		}
	}

	protected final void scrollDown(boolean newThread) {
		if ( !isBusy() ) {
			if ( aaPanel() == null ) {
				moveCursor(newThread);
				paint(getGraphics());
			} else {
				int keypadState = ThreadBasePage.scrollUnit();
				// In AA mode the panel scrolls by twice the unit. Only when it cannot scroll
				// further does the cursor move to the next post, with newThread true so that
				// nothing is downloaded, and the rows are rebuilt.
				if ( aaPanel().scrollDown(keypadState<<1) ) {
					paint(getGraphics());
				} else {
					moveCursor(true);
					refreshItems();
				}
			}
		}
	}

	private void moveToPreviousVisible() {
		int oldCursor = state.cursor;
		int newValue = state.cursor;
		// If no earlier visible post exists, newValue keeps the current cursor and nothing is
		// pushed.
		for ( int j = state.cursor-1; j >= 0; j-- ) {
			if ( isHiddenLine(j) ) {
				continue;
			}
			newValue = j;
			break;
		}
		state.cursor = newValue;
		if ( state.cursor < 0 ) {
			state.cursor = 0;
		}
		if ( state.cursor != oldCursor ) {
			pushHistory(oldCursor);
		}
		listState().scroll = 0;
		setText(formatLine(state.cursor, false));
	}

	/**
	 * Moves backwards: in AA mode it scrolls the panel up first, and moves to the previous visible
	 * post only when the panel is already at its top.
	 */
	protected final void actionNext() {
		if ( !isBusy() ) {
			if ( aaPanel() != null ) {
				if ( !isBusy() ) {
					int keypadState = ThreadBasePage.scrollUnit();
					if ( aaPanel().scrollUp(keypadState<<1) ) {
						paint(getGraphics());
					} else {
						moveToPreviousVisible();
						refreshItems();
					}
				}
			} else {
				moveToPreviousVisible();
				paint(getGraphics());
			}
		}
	}

	public final void showSaveMenu() {
		// Falls back to the base save menu until a thread with raw data is loaded.
		if ( rawData == null || lines == null || state == null ) {
			super.showSaveMenu();
		} else {
			mode = 3;
			String[] menu = new String[3];
			menu[0] = saveMenu[0];
			menu[1] = saveMenu[1];
			menu[2] = saveMenu[2];
			if (   getApp().cache().isEnabled()
				&& getApp().isUseCache() ) {
				menu = saveMenu;
			}
			showMenu(menu);
		}
	}

	private void reloadAndRefresh() {
		releaseAa();
		System.gc();
		listState().reset();
		paint(getGraphics());
	}

	protected final void handleKey(int keyCode) {
		// These key codes always reach the base handler, while 16 and 18 are passed on only when
		// no task is running.
		if (   keyCode == 17 ||
				keyCode == 19 ||
				keyCode == 30 ||
				keyCode == 31 ) {
			super.handleKey(keyCode);
		}

		if ( !isBusy() ) {
			if (   keyCode == 16 ||
					keyCode == 18 ) {
				super.handleKey(keyCode);
			}
		}
	}

	protected final void showOptions() {
		mode = 4;
		showMenu(optionsMenu);
	}

	protected final void handleKey(int index, int command) {
		// Only index 0 is handled. Command 8 toggles the AA view, building rows when there is no
		// panel and calling reloadAndRefresh when one exists.
		if ( index == 0 ) {
			if ( command == 21 ) {
				if ( aaPanel() == null ) {
					showSaveMenu();
				} else {
					reloadAndRefresh();
				}
			}
			if ( command == 22 ) {
				mode = 0;
				handleMenu();
			}
			if ( command == 24 ) {
				showOptions();
			}
			if ( command == 1 ) {
				pushHistory(state.cursor);
				listState().reset();
				state.cursor = 0;
				listState().scroll = 0;
				setText(formatLine(state.cursor, true));
				if ( aaPanel() != null ) {
					refreshItems();
				}
				paint(getGraphics());
			}
			if ( command == 2 ) {
				showText(buildSelectedPosts());
			}
			if ( command == 3 ) {
				showText(searchResults(currentId()));
			}
			if ( command == 4 ) {
				showSearchInput();
			}
			if ( command == 5 ) {
				refresh();
			}
			if ( command == 6 ) {
				// A post that is already filtered shows an alert. Otherwise NgPage gets the split
				// name, mail, date and body of the displayed text to pick filter words from.
				if ( isHidden(state.cursor) ) {
					showDialog(new AlertPage("すでにあぼーんされています", 1));
				} else {
					String ngAnchor = currentLinesText().toString();
					String[] ngValues = splitFields(ngAnchor);
					Display.setCurrent(new NgPage(this, state.ngWords, ngValues));
				}
			}
			if ( command == 7 ) {
				Display.setCurrent(new SettingsPage(this));
			}
			if ( command == 8 ) {
				if ( aaPanel() == null ) {
					refreshItems();
				} else {
					reloadAndRefresh();
				}
			}
			if ( command == 9 ) {
				pushHistory(state.cursor);
				listState().reset();
				state.cursor = lines.length-1;
				listState().scroll = 0;
				setText(formatLine(state.cursor, true));
				if ( aaPanel() != null ) {
					refreshItems();
				}
				paint(getGraphics());
			}
			if ( command == 0 ) {
				mode = 2;
				showMenu(replyMenu);
			}
			if ( command == 11 ) {
				startInput("", 0);
			}
			if ( command == 10 ) {
				String info = "【";
				info += state.boardName;
				info += "】\n";
				info += state.label;
				info += "\n";
				info += "スレ速度:"+state.speed+"件/時\n";
				long freemem = 0;
				// The collector runs before the heap is measured, so the free-heap figure does not
				// include garbage that could be reclaimed.
				System.gc();
				MemoryMonitor store = getApp().getStorage();
				int sp = store.getFreeSpace();
				freemem = Runtime.getRuntime().freeMemory();
				info += "Heap Free:"+freemem+"("+(freemem/1024)+"KB)";
				info += "\nSP Free:"+sp+"("+(sp/1024)+"KB)";
				showDialog(new AlertPage(info, 1));
			}
		}
	}

	protected final void runCommand(String value) {
		if ( mode == 0 ) {
			super.runCommand(value);
		}
		if ( mode == 1 ) {
			int cmd;
			// In mode 1, choice 1 opens pendingText in the built-in navigator, 2 and 3 go through
			// openLink without and with the secondary path, and 4 fetches it in-app.
			if ( (cmd = menuIndex(value)) == 1 ) {
				String text = pendingText;
				NavigatorScreen page = new NavigatorScreen(this);
				Display.setCurrent(page);
				page.load(text, (String) null);
			}
			if ( cmd == 2 ) {
				openLink(pendingText, false);
			}
			if ( cmd == 3 ) {
				openLink(pendingText, true);
			}
			if ( cmd == 4 ) {
				startTask(new PostTask(this, pendingText, true));
			}
		}
		if ( mode == 2 && !isRunning() ) {
			int cmd = menuIndex(value);
			if ( isRunning() ) {
				stopLoading();
			}
			// Mode 2 needs the host, board and threadKey of the current thread, and it saves
			// before leaving the view.
			parseUrl(state.url);
			saveState();
			endProgress();
			Display.setCurrent(this);
			String write = "";
			ReplyPage bv = null;
			if ( host.indexOf("machi.to") >= 0 ) {
				write = "http://"+host+"/bbs/read.pl?IMODE=TRUE&KEY="+threadKey+"&BBS="+board+"&WRITEBOX=TRUE";
			} else	if ( host.indexOf("livedoor.jp") >= 0 ) {
				write = "http://"+host+"/bbs/i.cgi/"+board+"/"+threadKey+"/w";
			} else {
				// With no saved owner info the reply goes through the server write page in the
				// browser. Choices 1 and 3 prefill an anchor to the current post plus two
				// newlines, so offset 1 and cursor 9 give ">>10".
				String[] nameMail = getApp().loadOwnerInfo();
				if ( nameMail == null ) {
					String writeApp = null;
					if ( cmd == 1 || cmd == 2 ) {
						writeApp = "write.jsp";
					} else {
						writeApp = "writeo.jsp";
					}
					write = W2Ch.getServerUrl()+writeApp+"?s="+BaseApp.urlEncode(host)+"&b="+board+"&k="+threadKey;
					write += "&jam="+W2Ch.getArgument();
					if (   cmd == 1
							|| cmd == 3 ) {
						write += "&m="+BaseApp.urlEncode(">>"+(state.offset+state.cursor)+"\n\n");
					}
				} else {
					String lineQuot = "";
					String lineNumber = "";
					if (   cmd == 1
							|| cmd == 3 ) {
						lineNumber = Integer.toString(state.offset+state.cursor);
						lineQuot = ">>"+lineNumber;
					}
					// With saved name and mail, an in-app ReplyPage opens instead, given the quote
					// and post number for choices 1 and 3.
					bv = new ReplyPage(this, state.label, host, board, threadKey, nameMail[0], nameMail[1], lineQuot, lineNumber);
				}
			}
			if ( bv == null ) {
				W2Ch.browse(write, false);
			} else {
				Display.setCurrent(bv);
			}
		}
		if ( mode == 3 ) {
			int cmd = 0;
			// Choice 2 saves nothing but still returns to the parent below. 1 saves to the store
			// chosen by isUseCache, 3 deletes from that store and 4 always saves as a record.
			if (   (cmd = menuIndex(value)) == 1
					|| cmd == 2
					|| cmd == 3
					|| cmd == 4 ) {
				if ( cmd == 1 ) {
					state.label = buildTitle(state);
					if ( cmd == 1 ) {
						if ( getApp().isUseCache() )
							getApp().saveThread(state, rawData);
						else
							getApp().saveThreadRecord(state, rawData);
					}
				}
				if ( cmd == 3 ) {
					if ( getApp().isUseCache() ) {
						getApp().threadStore().deleteCache(state.url);
					} else {
						getApp().threadStore().deleteSp(state.url);
					}
				}
				if ( cmd == 4 ) {
					getApp().saveThreadRecord(state, rawData);
				}

				// The parent must be a ThreadBasePage. It takes this view's layout and reloads its
				// list before it is shown again.
				ThreadBasePage view = (ThreadBasePage) getParent();
				view.setLayoutMode(getLayoutMode());
				view.listState().reset();
				view.refresh();

				Display.setCurrent(getParent());
			}
		}
		if ( mode == 4 ) {
			int cmd = 0;
			if ( (cmd = menuIndex(value)) == 1 ) {
				saveState();
				endProgress();
				// Choices 1 and 4 both save first and then load a page built from the plain read
				// URL of this thread in a new navigator.
				String wrapped = buildThreadUrl(state.url);
				wrapped = W2Ch.getServerUrl()+"osusume?url="+BaseApp.urlEncode(wrapped);
				NavigatorScreen textView = new NavigatorScreen(this);
				Display.setCurrent(textView);
				textView.load(wrapped, (String) null);
			}
			if ( cmd == 2 ) {
				showText(buildRepliesFor());
			}
			if ( cmd == 3 ) {
				searchSelectedWord();
			}
			if ( cmd == 4 ) {
				saveState();
				endProgress();
				String wrapped = "http://p2.2ch.io/getf.cgi?"+buildThreadUrl(state.url);
				NavigatorScreen textView = new NavigatorScreen(this);
				Display.setCurrent(textView);
				textView.load(wrapped, (String) null);
			}
			if ( cmd == 5 ) {
				ItemInfoPage infoView = new ItemInfoPage(this, state);
				Display.setCurrent(infoView);
			}
			if ( cmd == 6 ) {
				ThreadEntry rebuild = state;
				FixedNamesPage newThreads = new FixedNamesPage(this, rebuild.ngWords);
				Display.setCurrent(newThreads);
			}
			if ( cmd == 7 ) {
				showText(buildFromCurrent());
			}
		}
	}

	private String buildFromCurrent() {
		new TextUtil();
		int linesCount = 0;
		StringBuffer buff = new StringBuffer();
		// Lists every post from the cursor to the end of the window, filtered posts as
		// placeholders.
		for ( int i = state.cursor; i < lines.length; i++ ) {
			linesCount = TextUtil.append(buff, formatLine(i, true), linesCount);
			buff.append('\n');
		}
		return buff.toString();
	}

	private void searchSelectedWord() {
		saveState();
		// Derives a search word from the title by cutting the last "(...)", then the last run of
		// digits and everything after it, and taking the longest remaining word. "Foo Bar Part12
		// x(300)" becomes "Foo Bar Part", and the word is Part.
		String numbers = "01234567890１２３４５６７８９０";
		int p;
		String name = state.label;
		if ( (p = name.lastIndexOf('(')) >= 0 ) {
			name = name.substring(0, p);
		}
		int i = name.length()-1;
		for ( ; i >= 0; i-- ) {
			if ( numbers.indexOf(name.charAt(i)) >= 0 ) {
				break;
			}
		}
		// 末尾の番号部分を飛ばす
		for ( ; i >= 0; i-- ) {
			if ( numbers.indexOf(name.charAt(i)) < 0 ) {
				break;
			}
		}
		// With no digit i ends at -1 and the name is kept whole. When several words share the
		// greatest length, the first one wins.
		if ( i > 0 ) {
			name = name.substring(0, i+1);
		}
		Vector fields = splitWords(name);
		String max = "";
		for ( int j = 0; j < fields.size(); j++ ) {
			String field = (String) fields.elementAt(j);
			if ( max.length() < field.length() ) {
				max = field;
			}
		}
		String url = buildThreadUrl(state.url);
		getApp().openThreadFromUrl(null, url, max);
	}

	public final void processIMEEvent(int result, String str) {
		super.processIMEEvent(result, str);
		// A confirmed input is read as a post number, and only numbers inside the window move the
		// cursor. The skip set by onEnter is consumed once, and parse failures are ignored.
		if (result == 0) {
			try {
				if ( !suppressIme ) {
					int number = Integer.parseInt(str);
					if (state.offset <= number && number <= lines.length+state.offset-1) {
						pushHistory(state.cursor);
						state.cursor = number-state.offset;
						listState().scroll = 0;
						setText(formatLine(state.cursor, true));
						if ( aaPanel() != null ) {
							refreshItems();
						}
						paint(getGraphics());
					}
				}
				suppressIme = false;
			} catch (Exception e) {
			}
		}
	}

	protected final String[] getMenuItems() {
		return mainMenu;
	}

	protected final String getTitle() {
		return "←→:ﾚｽ切替";
	}

	protected final void onEnter() {
		if (   listState().links != null
				&& listState().position >= 0
				&& listState().position < listState().links.length ) {
			String keyword = listState().links[listState().position];
			int linkFlag = keyword.indexOf(">>");
			// Position 0 is treated as the back link and pops the history. An empty stack does
			// nothing.
			if ( listState().position == 0 ) {
				// 履歴を戻る
				int newIndex = -1;
				if ( history.size() > 0 ) {
					newIndex = ((Integer) history.pop()).intValue();
				} else {
					newIndex = -1;
				}
				if ( newIndex >= 0 ) {
					state.cursor = newIndex;
					listState().scroll = 0;
					setText(formatLine(state.cursor, true));
					if ( aaPanel() != null ) {
						refreshItems();
					}
					paint(getGraphics());
				}
			} else if ( listState().position == 1 ) {
				StringBuffer temp = currentLinesText();
				temp.append("--- 以下スレ情報 ---\n");
				temp.append(buildTitle(state)+"\n");
				temp.append(buildThreadUrl(state.url)+"\n");
				// Opens the post text with thread info appended for editing. suppressIme keeps
				// processIMEEvent from treating the result as a jump.
				suppressIme = true;
				startInput(temp.toString(), 1);
			}
			else if ( linkFlag == 0 ) {
				jumpToAnchor(keyword);
			} else if ( keyword.indexOf("ID:") == 0 ) {
				showSearch(keyword);
			} else if ( keyword.indexOf("color") == 0 ) {
				applyColors(keyword);
			} else if ( keyword.indexOf("(") == 0 ) {
				showText(buildRepliesFor());
			} else {
				String[] boardFields = findBoard(keyword);
				// Read URLs and recognised boards are fetched in-app. Any other link opens
				// threadMenu with the link kept in pendingText.
				if ( isReadUrl(keyword)
						|| boardFields != null ) {
					startTask(new PostTask(this, keyword, true));
				} else {
					mode = 1;
					pendingText = keyword;
					showMenu(threadMenu);
				}
			}
		}
	}

	// スレデータキャッシュ取得
	public static byte[] downloadData(String file) {
		W2Ch app = W2Ch.getInstance();
		byte[] bs = null;
		String fname = file+".jar";
		// Reads file+".jar" from storage only when it exists, otherwise returns null. endProgress
		// runs on the current canvas even if the read throws.
		boolean indexed = app.getStorage().find(fname)>=0;
		if ( indexed ) {
			try {
				W2Ch.showProgress("スレ内容取得中");
				bs = app.getStorage().read(fname);
			} finally {
				((AppCanvas) Display.getCurrent()).endProgress();
			}
		}
		return bs;
	}

	public static byte[] loadCachedData(String file) {
		W2Ch app = W2Ch.getInstance();
		boolean ok;
		byte[] rawData = null;
		W2Ch.showProgress("スレ内容取得中");
		try {
			String fname = file+".jar";
			ok = app.getBookmarks().exists(fname);
			if ( ok ) {
				rawData = app.getBookmarks().read(fname);
				// A six-byte entry holding import is treated as having no data, and null is
				// returned.
				if (   rawData.length == 6
						&& "import".equals(new String(rawData)) ) {
					rawData = null;
				}
			}
		} finally {
			((AppCanvas) Display.getCurrent()).endProgress();
		}
		return rawData;
	}

	/**
	 * スレッド読み込み。
	 */
	public final void loadThread(ThreadEntry statusInfo, int updateLines, boolean checkTimestamp, boolean skipHidden) {
		byte[] buff;

		try {
			String threadUrl = statusInfo.url;
			int offset = statusInfo.offset;
			int stopAt = statusInfo.dataType;
			// Past 1001 lines the diff download is turned off and the whole thread is fetched
			// again.
			if ( updateLines > 1001 ) {
				checkTimestamp = false;
			}
			// The read position is sent only when a diff is still wanted and earlier raw data
			// exists to merge with.
			threadUrl = buildDatUrl(threadUrl, offset, updateLines, stopAt, checkTimestamp&&rawData!=null?statusInfo.readedResNo:0);
			// A diff is requested only when dataType is 1001. In every other case checkTimestamp
			// is cleared so the download replaces rawData.
			if (   stopAt == 1001
					&& checkTimestamp ) {
				threadUrl += "&diff=1";
			} else {
				checkTimestamp = false;
			}

			buff = fetch(threadUrl, (byte[]) null);
			int code = getResponseCode();
			// 302 and 404 show an alert and leave the current data unchanged, and so does an empty
			// body.
			if ( code == 302 || code == 404 ) {
				showDialog(new AlertPage("DAT落ちかも", 1));
				return;
			}
			if ( buff.length != 0 ) {
				showStatus(new String[] { "スレ内容展開中" });
				try {
					if ( !checkTimestamp ) {
						rawData = buff;
					} else {
						rawData = ThreadBasePage.mergeRecords(rawData, buff);
					}
					String data = new String(ThreadBasePage.unpackArchive(rawData));
					lines = ThreadBasePage.splitRecords(data.getBytes());
					byte[] b = rawData;
					String threadSpeed = getThreadSpeed();
					String readedMaxResNo = getReadedMaxResNo();
					String maxResNo = getMaxResNo();
					if ( b == null ) {
						throw new Exception("スレッドが見つかりません。");
					}
					if ( threadSpeed != null ) {
						statusInfo.speed = threadSpeed;
					}
					if ( maxResNo != null ) {
						int step = Integer.parseInt(maxResNo);
						statusInfo.total = step;
					}
					if ( readedMaxResNo != null ) {
						int step = Integer.parseInt(readedMaxResNo);
						statusInfo.readedResNo = step;
					}
					if ( b.length != 0 ) {
						statusInfo.dataSize = b.length;
					}
					// When this view is already open, the new posts are indexed and the window is
					// reset in place. Otherwise open sets everything up from statusInfo.
					if ( state != null ) {
						this.lines = lines;
						this.splitLines = null;
						indexLines();
						if (lines != null && lines.length > 0) {
							updateWindow(LineUtil.startNumber(lines));
						}
						// With skipHidden the cursor moves to the first visible post after it, if
						// one exists.
						if ( skipHidden ) {
							int s = nextVisibleIndex(statusInfo.cursor);
							if (s < lines.length) {
								statusInfo.cursor = s;
							}
						}
						setText(formatLine(statusInfo.cursor, true));
						listState().scroll = 0;
						listState().position = 0;
						listState().reset();
						paint(getGraphics());
					} else {
						open(statusInfo, lines, rawData);
						paint(getGraphics());
					}
				} finally {
					endProgress();
				}
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	static void openBoardPage(ThreadViewer view, boolean saveState, String url) {
		if ( saveState ) {
			view.saveState();
		}
		view.getApp().openThreadFromUrl(null, url, null);
	}

	static void openThreadSearch(ThreadViewer view, boolean saveState, String value) {
		if ( saveState ) {
			view.saveState();
		}
		String[] fields;
		// A value that findBoard does not recognise becomes a search with an empty first field and
		// a fallback category label.
		if ( (fields = findBoard(value)) == null ) {
			fields = new String[3];
			fields[0] = "";
			fields[1] = value;
			fields[2] = "その他";
		}
		BoardSource dlg = new BoardSource(view.getApp().getBoardListView(), fields[2]);
		showChoice(dlg, fields[2], fields, "");
	}

	static void openPage(ThreadViewer view, boolean save, String url) {
		view.openUrl(save, url);
	}

}

/**
 * スレのブックマークと読み込み状態です。
 */
public class ThreadEntry extends ThreadItem {
	/** 表示名「タイトル(レス数)」、新着があれば「+新着数」 */
	public String label = "";
	/** datのURL */
	public String url = "";
	public String speed = "";
	public String boardName = "";
	/** 読み込み開始のレス番号 */
	public int offset = 1;
	/** 1001なら範囲指定(差分取得できる)、それ以外は末尾から取得する件数 */
	public int dataType = 1001;
	public int readedResNo = 0;
	public int total = 0;
	public int dataSize = 0;
	public int cursor = 0;
	/** 0:既読 1:新着あり 2:dat落ち */
	public int state = 0;
	/** 名前、日付、メール、本文のあぼーん語(空白区切り) */
	public String[] ngWords = { "", "", "", "" };

	public ThreadEntry() {
	}

	public final void setState(int state) {
		this.state = state;
	}

	/** 保存済みのデータに差分を足せるか否か */
	public final boolean hasDiff() {
		// Both conditions are needed: range mode and something already read.
		return dataType == 1001 && readedResNo > 0;
	}

	/** 次に取得する範囲の終わり */
	public final int nextIndex() {
		// Always 1001, the end used for full-range fetching.
		return 1001;
	}

	public final String format(int id) {
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendLink(id, label, sb);
		return sb.append('\n').toString();
	}

	public final void copyFrom(ThreadEntry o) {
		title = o.title;
		key = o.key;
		label = o.label;
		url = o.url;
		speed = o.speed;
		boardName = o.boardName;
		offset = o.offset;
		dataType = o.dataType;
		readedResNo = o.readedResNo;
		total = o.total;
		dataSize = o.dataSize;
		cursor = o.cursor;
		state = o.state;
		// The array is cloned, so editing the copy's lists leaves the source's lists alone.
		ngWords = (String[]) o.ngWords.clone();
	}

	public final String toRecord() {
		// Seventeen fields, whose order must match load's indices 0 to 16.
		return record(new String[] { key, title, label, url, speed, boardName, Integer.toString(offset),
				Integer.toString(dataType), Integer.toString(readedResNo), Integer.toString(total),
				Integer.toString(dataSize), Integer.toString(cursor), Integer.toString(state),
				ngWords[0], ngWords[1], ngWords[2], ngWords[3] });
	}

	public final void load(String[] f) {
		key = BaseApp.unescape(f[0]);
		title = BaseApp.unescape(f[1]);
		label = BaseApp.unescape(f[2]);
		url = BaseApp.unescape(f[3]);
		speed = BaseApp.unescape(f[4]);
		boardName = BaseApp.unescape(f[5]);
		// A non-numeric field throws NumberFormatException, and fewer than seventeen fields throw
		// ArrayIndexOutOfBoundsException.
		offset = Integer.parseInt(f[6]);
		dataType = Integer.parseInt(f[7]);
		readedResNo = Integer.parseInt(f[8]);
		total = Integer.parseInt(f[9]);
		dataSize = Integer.parseInt(f[10]);
		cursor = Integer.parseInt(f[11]);
		state = Integer.parseInt(f[12]);
		for (int i = 0; i < 4; i++) {
			// The lists refill the existing array in place, so any holder of that array sees the
			// loaded words.
			ngWords[i] = BaseApp.unescape(f[13 + i]);
		}
	}
}

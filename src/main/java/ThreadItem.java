/**
 * ブックマーク一件です。レコードは"…"で囲んだ項目を,で区切った1行です。
 */
public abstract class ThreadItem {
	public String title = "";
	public String key = null;

	/** 保存用の1行 */
	public abstract String toRecord();

	/** 一覧に表示する1行(リンクの番号id) */
	public abstract String format(int id);

	/** 保存した1行を読みます。 */
	public abstract void load(String[] fields);

	/** 同じブックマークか否か。キーがあればキー、無ければタイトルで比べます。 */
	public boolean sameAs(ThreadItem other) {
		// The key is compared only when both sides have one; otherwise the titles decide.
		if (key != null && other.key != null) {
			return key.equals(other.key);
		}
		return title.equals(other.title);
	}

	static String record(String[] fields) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// A null field is written as an empty quoted field.
			sb.append('"').append(BaseApp.escape(fields[i] == null ? "" : fields[i])).append('"');
		}
		// Each record ends in a newline, giving one item per line.
		return sb.append('\n').toString();
	}
}

/**
 * フォームの選択肢です。
 */
public class SegmentList {
	public String[] values;
	public String[] labels;
	public String value;
	/** 値が選択肢の番号か否か */
	private boolean indexed;

	SegmentList(String[] values, String[] labels, String value, boolean indexed) {
		this.values = values;
		this.labels = labels;
		this.value = value;
		this.indexed = indexed;
	}

	/** 次の選択肢に進めます。 */
	void next() {
		int i = 0;
		// Finds the current index. An unknown value stops the search at values.length.
		while (i < values.length && !value.equals(indexed ? Integer.toString(i) : values[i])) {
			i++;
		}
		// The index wraps to 0 after the last value. With values {"a","b","c"}, an unknown "x"
		// gives index 3, then 1, so the result is "b".
		i = (i + 1) % Math.max(1, values.length);
		value = values.length == 0 ? "" : indexed ? Integer.toString(i) : values[i];
	}

	/** 表示する現在の値 */
	String label() {
		if (indexed) {
			// Indexed values are label indices. Non-indexed values fall back to the raw value when
			// they are not listed.
			return value.length() == 0 ? "" : labels[Integer.parseInt(value)];
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return labels[i];
			}
		}
		return value;
	}
}

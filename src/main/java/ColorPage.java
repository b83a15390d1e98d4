/**
 * 配色を変えたことを知らせます。
 */
public class ColorPage extends ThreadBasePage {
	public ColorPage(ThreadBasePage parent) {
		super(parent, false);
		StringBuffer sb = new StringBuffer("配色を変更しました\n");
		for (int i = 0; i < 8; i++) {
			// Seven hex digits are forced and the first is dropped, so color 0xFF gives 10000ff
			// and is shown as 0000ff.
			sb.append(i).append(':').append(Integer.toHexString(0x1000000 | getColor(i)).substring(1)).append('\n');
		}
		setText(sb.toString());
		updateSoftLabels();
	}
}

/**
 * 設定です。W2Ch.saveConfigが保存する項目を選び、「保存」で適用して保存します。
 */
public class SettingsPage extends ThreadBasePage {
	private static final String[] ON_OFF = { "1", "0" };
	private static final String[] ON_OFF_LABELS = { "する", "しない" };

	public SettingsPage(ThreadBasePage parent) {
		super(parent, false);
		W2Ch app = getApp();
		String[] fonts = AppCanvas.getFontNames();
		// Font choices store the index as text, "0" up to the count minus one, and show the font
		// name.
		String[] fontValues = new String[fonts.length];
		for (int i = 0; i < fonts.length; i++) {
			fontValues[i] = Integer.toString(i);
		}
		String[] rows = { "8", "10", "12", "16", "20" };
		String[] spacing = { "0", "1", "2", "4" };
		String[] entries = { "100", "300", "500", "1000" };
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendTitle("設定", sb);
		sb.append("文字:");
		// Choice ids 0 to 8 must match the getValue indices in handleSelect; the buttons use 9 and
		// 10.
		OptionMenu.appendChoice(0, -1, Integer.toString(getFontType()), fontValues, fonts, sb);
		sb.append("\nメニュー文字:");
		OptionMenu.appendChoice(1, -1, Integer.toString(getMenuFontType()), fontValues, fonts, sb);
		sb.append("\n行数:");
		// A current value missing from the list, such as 14 rows, shows as "14" until it is
		// changed.
		OptionMenu.appendChoice(2, -1, Integer.toString(getRowCount()), rows, rows, sb);
		sb.append("\n行間:");
		OptionMenu.appendChoice(3, -1, Integer.toString(getLineSpacing()), spacing, spacing, sb);
		sb.append("\n最大取得数:");
		OptionMenu.appendChoice(4, -1, Integer.toString(app.getMaxEntries()), entries, entries, sb);
		sb.append("\nキャッシュ使用:");
		OptionMenu.appendChoice(5, -1, app.isUseCache() ? "1" : "0", ON_OFF, ON_OFF_LABELS, sb);
		sb.append("\n全画面:");
		OptionMenu.appendChoice(6, -1, isFullScreen() ? "1" : "0", ON_OFF, ON_OFF_LABELS, sb);
		sb.append("\n自動スクロール:");
		OptionMenu.appendChoice(7, -1, isAutoScroll() ? "1" : "0", ON_OFF, ON_OFF_LABELS, sb);
		sb.append("\nワイド:");
		OptionMenu.appendChoice(8, -1, isWideMode() ? "1" : "0", ON_OFF, ON_OFF_LABELS, sb);
		sb.append('\n');
		OptionMenu.appendButton(9, "保存", sb);
		sb.append(' ');
		OptionMenu.appendButton(10, "フォルダ解除", sb);
		sb.append('\n');
		setText(sb.toString());
		updateSoftLabels();
	}

	protected final void handleSelect(int id, String label) {
		W2Ch app = getApp();
		if (id == 10) {
			// Resetting the layout comes before the choices are applied, and saving comes after
			// all the setters.
			app.resetLayout(false);
		}
		// Choice values come back as strings. Numeric ones are parsed, and on/off ones are
		// compared with "1".
		setFontType(Integer.parseInt(getValue(0)));
		setMenuFontType(Integer.parseInt(getValue(1)));
		setRowCount(Integer.parseInt(getValue(2)));
		setLineSpacing(Integer.parseInt(getValue(3)));
		app.setMaxEntries(Integer.parseInt(getValue(4)));
		app.setUseCache("1".equals(getValue(5)));
		setFullScreen("1".equals(getValue(6)));
		setAutoScroll("1".equals(getValue(7)));
		setWideMode("1".equals(getValue(8)));
		app.saveConfig();
		// The page closes after saving, whichever id was chosen.
		close();
	}
}

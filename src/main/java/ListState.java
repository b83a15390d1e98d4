/*
 * Holds per-screen selection and scroll state over the shown lines and link targets. Moves keep
 * position inside the existing links and keep scroll inside the line range. textLines returns the
 * shown lines with link marks removed through OptionMenu.plain.
 */
import java.util.Vector;

/**
 * 画面のリンクと表示位置です。links[id]はリンク先(無ければリンクの文字)、positionは選択中のリンク、scrollは先頭の行です。
 */
public class ListState {
	public String[] links = new String[0];
	public int position = 0;
	public int scroll = 0;
	public boolean keepPosition = false;
	public boolean active = false;
	/** 表示中の文の行 */
	String[] lines = new String[0];
	/** 1画面の行数 */
	int pageLines = 12;

	public final void reset() {
		// Only the scroll returns to the top; the selected link is kept.
		scroll = 0;
	}

	public final void moveUp() {
		if (position > 0) {
			position--;
		}
	}

	public final void moveDown() {
		if (position < links.length - 1) {
			position++;
		}
	}

	public final void moveTo(int id) {
		if (0 <= id && id < links.length) {
			position = id;
		}
	}

	public final void pageUp() {
		scroll = Math.max(0, scroll - pageLines);
	}

	public final void pageDown() {
		// Example: with 30 lines, 12 per page and scroll 24, the result is 29, the last line. With
		// no lines, scroll stays 0.
		scroll = Math.max(0, Math.min(lines.length - 1, scroll + pageLines));
	}

	/** from行目からの表示中の行(リンクは文字だけ) */
	public final Vector textLines(int from) {
		Vector v = new Vector();
		for (int i = from; i < lines.length; i++) {
			v.addElement(OptionMenu.plain(lines[i]));
		}
		return v;
	}
}

/**
 * メッセージを表示するダイアログです。どのキーでも元の画面に戻ります。
 */
public class AlertPage extends AppCanvas {
	public AlertPage(String text, int type) {
		setText(text);
		setSoftLabel(0, "OK");
	}

	/**
	 * Any key closes the dialog and returns to the screen that opened it.
	 */
	protected void handleKey(int type, int code) {
		close();
	}

	protected void onEnter() {
		close();
	}
}

/**
 * 書き込みです。名前、メール、本文を入力し、サーバのwriteに送って結果を表示します。
 */
public class ReplyPage extends ThreadBasePage {
	private String host;
	private String board;
	private String threadKey;
	/**
	 * Name, mail and body, in link-id order. Quoted text starts the body and is followed by a
	 * newline.
	 */
	private String[] values;
	private int editing = -1;
	private String title;

	public ReplyPage(ThreadBasePage parent, String title, String host, String board, String threadKey, String name, String mail,
			String quote, String resNo) {
		super(parent, false);
		this.title = title;
		this.host = host;
		this.board = board;
		this.threadKey = threadKey;
		values = new String[] { name, mail, quote.length() > 0 ? quote + "\n" : "" };
		build();
		updateSoftLabels();
	}

	private void build() {
		StringBuffer sb = new StringBuffer();
		OptionMenu.appendTitle(title, sb);
		String[] names = { "名前:", "メール:", "本文:" };
		for (int i = 0; i < names.length; i++) {
			sb.append(names[i]);
			// An empty value is shown as a placeholder, so its link stays visible and can be
			// chosen.
			OptionMenu.appendLink(i, values[i].length() == 0 ? "(未入力)" : values[i], sb);
			sb.append('\n');
		}
		OptionMenu.appendButton(3, "書き込む", sb);
		sb.append('\n');
		setText(sb.toString());
	}

	protected final void handleSelect(int id, String label) {
		// Ids 0 to 2 edit a field, and id 3 is the post button.
		if (id < 3) {
			editing = id;
			startInput(values[id], 1);
		} else {
			// Every text field is URL-encoded except key, which goes in as given. utn carries the
			// user id.
			String body = "server=" + BaseApp.urlEncode(host) + "&bbs=" + BaseApp.urlEncode(board) + "&key=" + threadKey + "&name="
					+ BaseApp.urlEncode(values[0]) + "&mail=" + BaseApp.urlEncode(values[1]) + "&content=" + BaseApp.urlEncode(values[2])
					+ "&utn=" + W2Ch.getUserId();
			// The second argument is the request body, encoded in the default charset. The
			// server's reply is shown trimmed in a dialog.
			byte[] result = fetch(W2Ch.getServerUrl() + "write", body.getBytes());
			showDialog(new AlertPage(new String(result).trim(), 1));
		}
	}

	public final void processIMEEvent(int status, String text) {
		// Input is applied only on status 0, and only after a field has been chosen.
		if (status == 0 && editing >= 0) {
			values[editing] = text;
			build();
		}
	}
}

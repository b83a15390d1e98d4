/**
 * スレの中のBBSのリンクを開きます。スレのURLはスレ一覧、板のURLは板のスレ一覧、それ以外は携帯のブラウザで開きます。
 */
public class PostTask {
	private ThreadViewer view;
	private String url;
	private boolean asBbs;

	public PostTask(ThreadViewer view, String url, boolean asBbs) {
		this.view = view;
		this.url = url;
		this.asBbs = asBbs;
	}

	public final void run() {
		// Thread URLs take precedence over asBbs. Other URLs flagged asBbs go to openThreadSearch,
		// and the rest go to openPage with false.
		if (url.indexOf("/read.cgi/") >= 0 || url.indexOf("/read.pl?") >= 0) {
			ThreadViewer.openBoardPage(view, true, url);
		} else if (asBbs) {
			ThreadViewer.openThreadSearch(view, true, url);
		} else {
			ThreadViewer.openPage(view, false, url);
		}
	}
}

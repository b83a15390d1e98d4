/**
 * プレイヤーを持つ画面です。
 */
public interface PlayerHolder {
	/**
	 * Called to stop the playback held by the implementing screen.
	 */
	void stopPlayer();
}

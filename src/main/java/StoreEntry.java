/**
 * スクラッチパッドのファイル一つ(名前と大きさ)です。
 */
public class StoreEntry {
	public String name;
	public int size;
	byte[] data;

	StoreEntry(String name, byte[] data) {
		this.name = name;
		this.data = data;
		// size is set once here, and MemoryMonitor counts space and writes lengths from it.
		this.size = data.length;
	}
}

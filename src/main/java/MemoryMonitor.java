/*
 * Keeps named byte blobs in memory and mirrors them into the scratchpad file. The constructor
 * loads the file as a count, then for each entry a UTF name, a length and the bytes. flush writes
 * the whole list back in that layout after each write or delete. Free space is the capacity minus,
 * for each entry, its size plus a fixed overhead. Between beginTransaction and commit, flush
 * writes nothing, and rollback restores the list copied when the transaction began.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * スクラッチパッド(SP)上の名前付きファイルです。beginTransactionからcommitまでの変更はまとめて書き込まれ、
 * rollbackで元に戻ります。
 */
public class MemoryMonitor {
	// ファイル一つあたりの管理領域
	private static final int ENTRY_OVERHEAD = 16;
	private static boolean useGif87a = false;

	/**
	 * Entries stay in file order, and find returns the first entry with a matching name.
	 */
	private Vector entries = new Vector();
	/**
	 * Snapshot taken by beginTransaction; a non-null value means a transaction is open.
	 */
	private Vector saved = null;

	MemoryMonitor() {
		File f = PhoneApp.scratchpad();
		if (f.exists()) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try {
					int n = in.readInt();
					for (int i = 0; i < n; i++) {
						String name = in.readUTF();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						entries.addElement(new StoreEntry(name, data));
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// I/O failures become unchecked, so an unreadable file stops construction.
				throw new IllegalStateException(e);
			}
		}
	}

	/** SPの全容量 */
	public static int getCapacity() {
		return PhoneApp.scratchpadSize();
	}

	public final Vector getEntries() {
		return entries;
	}

	/** ファイルの番号、無ければ-1 */
	public final int find(String name) {
		for (int i = 0; i < entries.size(); i++) {
			if (((StoreEntry) entries.elementAt(i)).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** ファイルを読みます。無ければnullです。 */
	public final byte[] read(String name) {
		int i = find(name);
		return i < 0 ? null : ((StoreEntry) entries.elementAt(i)).data;
	}

	/** ファイルを書きます。空きが足りなければ例外です。 */
	public final void write(String name, byte[] data) {
		int i = find(name);
		// Space the existing entry already uses is credited back. With capacity 1000 and one
		// 100-byte entry "a", free space is 884; rewriting "a" with 900 bytes needs 916, which
		// fits within 884+116.
		int old = i < 0 ? 0 : ((StoreEntry) entries.elementAt(i)).size + ENTRY_OVERHEAD;
		if (data.length + ENTRY_OVERHEAD > getFreeSpace() + old) {
			throw new IllegalStateException("SPの空きが足りません: " + name);
		}
		if (i < 0) {
			entries.addElement(new StoreEntry(name, data));
		} else {
			// A new StoreEntry replaces the old one instead of changing it, so the snapshot in
			// saved keeps the old data.
			entries.setElementAt(new StoreEntry(name, data), i);
		}
		flush();
	}

	public final void replace(String name, byte[] data) {
		write(name, data);
	}

	public final void delete(String name) {
		int i = find(name);
		if (i >= 0) {
			entries.removeElementAt(i);
			flush();
		}
	}

	public final int getFreeSpace() {
		int used = 0;
		for (int i = 0; i < entries.size(); i++) {
			used += ((StoreEntry) entries.elementAt(i)).size + ENTRY_OVERHEAD;
		}
		return getCapacity() - used;
	}

	public final void beginTransaction() {
		// A shallow copy is enough because entries are only replaced or removed, never changed.
		saved = (Vector) entries.clone();
	}

	public final void commit() {
		// saved is cleared first; otherwise flush would still see an open transaction and skip
		// writing.
		saved = null;
		flush();
	}

	public final void rollback() {
		if (saved != null) {
			// Flushes were skipped during the transaction, so restoring the list needs no write.
			entries = saved;
			saved = null;
		}
	}

	public final void setUseGif87a(boolean use) {
		useGif87a = use;
	}

	public final boolean isUseGif87a() {
		return useGif87a;
	}

	// トランザクション中は書き込まない
	private void flush() {
		if (saved != null) {
			return;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(entries.size());
			for (int i = 0; i < entries.size(); i++) {
				StoreEntry e = (StoreEntry) entries.elementAt(i);
				out.writeUTF(e.name);
				out.writeInt(e.size);
				out.write(e.data);
			}
			out.close();
			// The whole image is built in memory first, so the file is opened only after every
			// entry has been serialized.
			FileOutputStream os = new FileOutputStream(PhoneApp.scratchpad());
			try {
				os.write(bos.toByteArray());
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

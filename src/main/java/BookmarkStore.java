/*
 * Reads, writes and deletes files in the directory that PhoneApp.sdCard returns, lower-casing each
 * name so lookups ignore case. Every availability check comes down to whether sdCard is non-null.
 * I/O failures on read and write are rethrown as IllegalStateException.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * SDカード上のブックマークと保存データです。ファイル名は大文字小文字を区別しません。
 */
public class BookmarkStore {
	/** 最後に書き込んだ時刻(ms) */
	public long timestamp = 0;

	private File file(String name) {
		return new File(PhoneApp.sdCard(), name.toLowerCase());
	}

	/** SDカードがあるか否か */
	public final boolean exists() {
		return PhoneApp.sdCard() != null;
	}

	public final boolean exists(String name) {
		return exists() && file(name).isFile();
	}

	public final boolean isOnSd() {
		return exists();
	}

	/** キャッシュとして使えるか否か */
	public final boolean isEnabled() {
		return exists();
	}

	/** ファイルを読みます。無ければnullです。 */
	public final byte[] read(String name) {
		try {
			// A missing file or card gives null rather than an error.
			return exists(name) ? Files.readAllBytes(file(name).toPath()) : null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void write(String name, byte[] data) {
		try {
			Files.write(file(name).toPath(), data);
			// The timestamp changes only after a write succeeds.
			timestamp = System.currentTimeMillis();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void delete(String name) {
		file(name).delete();
	}
}

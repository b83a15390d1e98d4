/**
 * 動画の変換をサーバが断ったときの例外です。
 */
public class ConvertException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The exception is unchecked, so it passes through methods that have no throws clause.
	 */
	public ConvertException(String message) {
		super(message);
	}
}

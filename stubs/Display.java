/**
 * スタンドイン: 携帯電話の実行環境の画面(画面サイズと表示中の画面)。
 */
public final class Display {
    /**
     * Fixed size rather than the handset's own screen size.
     */
    private static int width = 240;
    private static int height = 320;
    private static PhoneCanvas current = null;

    private Display() {
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static void setCurrent(Object page) {
        current = (PhoneCanvas) page;
    }

    public static Object getCurrent() {
        return current;
    }
}

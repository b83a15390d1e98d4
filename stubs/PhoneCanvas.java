/*
 * Draws into an off-screen image sized from Display at creation; play only reports the byte count
 * and queues start and end events instead of playing any sound.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * スタンドイン: 携帯電話の実行環境のキャンバス。java.awtの画像に描き、ソフトキーのラベル、キー状態、
 * 文字入力(IME)、メディア再生を受け持ちます。再生は報告して、終わったことを再生イベントで知らせます。
 */
public abstract class PhoneCanvas {
    private final BufferedImage image = new BufferedImage(Display.getWidth(), Display.getHeight(), BufferedImage.TYPE_INT_RGB);
    private final String[] softLabels = {"", ""};
    private int background = 0xffffff;

    public Graphics getGraphics() {
        return image.getGraphics();
    }

    public void paint(Graphics g) {
        g.setColor(new java.awt.Color(background));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label;
    }

    public String getSoftLabel(int key) {
        return softLabels[key];
    }

    public void setBackground(int color) {
        background = color;
    }

    /** 押されているキーのビット(1 &lt;&lt; キー番号) */
    public int getKeypadState() {
        return Phone.keypadState;
    }

    /** キーイベント(type 0 = 押下) */
    public abstract void processEvent(int type, int code);

    /** 文字入力の結果(0 = 確定) */
    public void processIMEEvent(int status, String text) {
    }

    /** 文字入力を始めます。結果はprocessIMEEventに届きます。 */
    public void imeOn(String text, int mode) {
        Phone.requestInput(this, text, mode);
    }

    /** メディアのイベント(1 = 再生開始、3 = 再生終了) */
    public void processMediaEvent(int event) {
    }

    /** メディアを再生します: 報告し、開始と終了のイベントを送ります。 */
    public void play(byte[] data) {
        Phone.report("[再生] " + (data == null ? 0 : data.length) + "バイト");
        Phone.post(() -> processMediaEvent(1));
        Phone.post(() -> processMediaEvent(3));
    }

    /** 端末のデータフォルダに保存します: 報告します。 */
    public void saveToDataFolder(byte[][] parts) {
        int n = 0;
        for (int i = 0; parts != null && i < parts.length; i++) {
            n += parts[i] == null ? 0 : 1;
        }
        Phone.report("[保存] " + n + "個");
    }

    /** 画面の文字(スタンドインの表示用) */
    public abstract String screenText();
}

/*
 * Fetches or loads images, shrinks them and encodes them as JPEG. getTargetImageSize works out a
 * size that fits a box while keeping the aspect ratio, and stores it in two fields that the reduce
 * methods read right after it, so those calls must not interleave on one instance. reduceImage
 * scales with area averaging into a three-byte BGR image. getImageBytes and getImagePart produce
 * JPEG bytes, the latter for one quarter of an image.
 */
package ralvato;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageBean extends BaseBean {

	private final static long serialVersionUID = 8346084400317761277L;

	private static Log log = LogFactory.getLog(ImageBean.class);
	
	private int targetImageWidth = 0;
	private int targetImageHeight = 0;

	/**
	 * Serves only as the observer for the width and height queries.
	 */
	private Canvas canvas = new Canvas();

	/**
	 * 画像取得
	 */
	public BufferedImage readImage(String url) throws Exception {
		ByteArrayInputStream bais = null;
		log.info("readImage url=" + url);
		byte[] data = getObject(url, false);
		log.info("size=" + data.length);

		bais = new ByteArrayInputStream(data);
		try {
			// ImageIO.read returns null when no installed reader accepts the bytes, so callers may
			// get null.
			BufferedImage image = ImageIO.read(bais);
			return image;
		} finally {
			bais.close();
		}
	}

	public int getInputImageWidth(BufferedImage image) {
		return image.getWidth(canvas);
	}

	public int getInputImageHeight(BufferedImage image) {
		return image.getHeight(canvas);
	}

	// AreaAveragingScaleFilterで縮小してBufferedImageに変換
	private BufferedImage reduceImage(BufferedImage image, int width,
			int height) {
		AreaAveragingScaleFilter filter = new AreaAveragingScaleFilter(width,
				height);
		FilteredImageSource filtersrc = new FilteredImageSource(image
				.getSource(), filter);
		Canvas canvas = new Canvas();
		Image destImage = canvas.createImage(filtersrc);
		// The destination has no alpha channel, which suits JPEG output.
		BufferedImage buffdestimg = new BufferedImage(width, height,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = buffdestimg.getGraphics();
		g.drawImage(destImage, 0, 0, null);
		return buffdestimg;
	}


	/*
	 * 縮小比率から送信画像サイズを算出
	 * 指定サイズより小さい画像は拡大しない
	 * 縮小時　縦長、横長に係らず指定比率に収まる大きさに縮小する
	 */
	private void getTargetImageSize(BufferedImage image, int width, int height) {
		double srcWidth = getInputImageWidth(image); // double型 整数の場合は切り捨てされないようにする
		double srcHeight = getInputImageHeight(image);
		
		// 設定サイズより小さいものはそのままのサイズ
		if (srcWidth < width && srcHeight < height) {
			targetImageWidth = getInputImageWidth(image);
			targetImageHeight = getInputImageHeight(image);
		} else {		
			targetImageWidth = width;
			targetImageHeight = height;
	
			if (srcWidth > srcHeight) {
				// 横長画像
				// 横幅を合わせて縦を縮小
				targetImageHeight = (int) (((double) width / srcWidth) * srcHeight);
				if (targetImageHeight >= height) {
					// 縦幅を合わせて横を縮小
					targetImageHeight = height;
					targetImageWidth = (int) ((double) height / srcHeight * srcWidth);
				}
			   
			} else {
				// 縦長画像
				// まず縦を合わせて横を縮小
				targetImageWidth = (int) (((double) height / srcHeight) * srcWidth);
				if (targetImageWidth >= width) {
					// 横幅を合わせて縦を縮小
					targetImageWidth = width;
					targetImageHeight = (int) (((double) width / srcWidth) * srcHeight);
				}
			}
		}
	}


	/*
	 * 指定されたサイズにした時のx4のjpeg画像を返す
	 * x4画像にするためwidthとheightをともに2倍で呼び出す
	 */
	public BufferedImage getX4ReducedJPEGImage(BufferedImage image,int width, int height) throws IOException {

		// targetImageの値を更新
		getTargetImageSize(image, width, height);

		// x4画像サイズ
		int x4Width = targetImageWidth * 2;
		// A 240x180 target yields 480x360, twice each side and four times the pixels.
		int x4Height = targetImageHeight * 2;

		BufferedImage x4image = reduceImage(image, x4Width, x4Height);
		return x4image;
	}

	/*
	 * 指定された縮小サイズにした時の画像を返す
	 */
	public BufferedImage getReducedJPEGImage(BufferedImage image,
			int width, int height) throws Exception {

		// targetImageの値を更新
		getTargetImageSize(image, width, height);

		BufferedImage reducedimage = reduceImage(image, targetImageWidth,
				targetImageHeight);

		return reducedimage;
	}

	public byte[] getImageBytes(BufferedImage image) throws Exception {
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "JPG", baos);
			return baos.toByteArray();
		} finally {
			baos.close();
		}
	}

	/**
	 * Decodes a local file. The stream is closed even when decoding throws.
	 */
	public BufferedImage loadImage(String path) throws Exception {
		FileInputStream fis = null;
		fis = new FileInputStream(path);
		try {
			BufferedImage image = ImageIO.read(fis);
			return image;
		} finally {
			fis.close();
		}
	}

	
	// 画像を縦横2分割した4つの部分のうちselect番目をjpegで返す
	public byte[] getImagePart(BufferedImage image, int select) throws Exception {
		// select 0,1,2,3
		ByteArrayOutputStream baos = null;
		// Halves round down, so a 481x360 image gives 240x180 parts, and the odd last column is
		// never copied.
		int width = image.getWidth() / 2;
		int height = image.getHeight() / 2;
		BufferedImage newimage = new BufferedImage(width,height, BufferedImage.TYPE_3BYTE_BGR);
		// select 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right. The matching source
		// rectangle is copied unscaled.
		int x = select % 2;
		int y = select / 2;
		newimage.getGraphics().drawImage(image, 0, 0, width,height,
				x * width, y * height, (x + 1) * width, (y + 1) * height, null);

		baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(newimage, "JPG", baos);
			return baos.toByteArray();
		} finally {
			baos.close();
		}
	}
}

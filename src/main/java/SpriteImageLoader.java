/*
 * Interface for fetching sprite graphics, either a whole image or a rectangular module, along with
 * the requested flipped copies.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public interface SpriteImageLoader {
	// transforms: bit 0 水平翻转, bit 1 垂直翻转; 返回的数组按翻转方式0-3取图
	public Image[] loadImage(String resource, int image, byte transforms) throws IOException;

	public Image[] loadModule(String resource, int image, int x, int y, int w, int h, byte transforms) throws IOException;
}

/*
 * Lazily created single loader that maps a sprite resource name and image number to a PNG path,
 * loads it, and returns the whole image or a cut-out region together with only the flipped copies
 * that the transform bits ask for.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements SpriteImageLoader {
	private static ResourceLoader instance;

	public static final ResourceLoader getInstance() {
		if(instance == null) {
			instance = new ResourceLoader();
		}

		return instance;
	}

	// "/cg/cg.anu" 的第 image 张图是 "/cg/cg_<image>.png"
	private static Image load(String resource, int image) throws IOException {
		return Image.createImage(resource.substring(0, resource.lastIndexOf('.')) + "_" + image + ".png");
	}

	public final Image[] loadImage(String resource, int image, byte transforms) throws IOException {
		Image img = load(resource, image);
		// The whole image is treated as one region starting at 0, 0.
		return flips(img, 0, 0, img.getWidth(), img.getHeight(), transforms);
	}

	public final Image[] loadModule(String resource, int image, int x, int y, int w, int h, byte transforms) throws IOException {
		// Every call decodes the PNG file again before cutting the module out.
		return flips(load(resource, image), x, y, w, h, transforms);
	}

	// [0] 原图, [1] 水平翻转, [2] 垂直翻转, [3] 两者; 只做用到的翻转
	private static Image[] flips(Image img, int x, int y, int w, int h, byte transforms) {
		// Slots whose flip was not requested stay null, so callers must check before drawing them.
		Image[] set = new Image[4];
		set[0] = Image.createImage(img, x, y, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE);
		if((transforms & 1) != 0) {
			set[1] = Image.createImage(img, x, y, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
		}

		if((transforms & 2) != 0) {
			// Mirror plus a 180-degree rotation amounts to a vertical flip.
			set[2] = Image.createImage(img, x, y, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180);
		}

		// Only an exact value of 3 fills this slot; a 180-degree rotation equals flipping both
		// ways.
		if(transforms == 3) {
			set[3] = Image.createImage(img, x, y, w, h, javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
		}

		return set;
	}
}

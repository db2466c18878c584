/*
 * Parses a binary map resource into a MapData in one pass, reading sections in a fixed order:
 * count-prefixed pairs, four-value records, frame parts with per-frame index ranges, per-image
 * module rectangles, four count-prefixed int tables, and a trailing pair table. When isLoad is set
 * each module is cut out through the SpriteImageLoader; otherwise one image per sheet is loaded.
 * In both cases the flag bits of the parts that use it are combined and passed on. The stream is
 * closed in finally, and the arrays are stored in the MapData only after every section has been
 * read.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class TileMapLoader {

	public static final MapData loadTileMap(String resourceName, boolean isLoad, SpriteImageLoader imgLoader) throws Exception {
		if(null == imgLoader) {
			throw new IllegalArgumentException("Image Loader cannot be null");
		} else {
			MapData mapSettings = new MapData(isLoad);
			// The stream comes from Class.getResourceAsStream on String, so resourceName needs to
			// be an absolute path; all values are read big-endian.
			DataInputStream dis = new DataInputStream((new String()).getClass().getResourceAsStream(resourceName));
			short[] pairs;
			short[] records;
			short[] frameParts;
			short[] frameRanges;
			short[] moduleRects;
			short[] moduleStarts;
			int[] rects;
			int[] points;
			int[] markers;
			int[] boxes;
			try {
				// Header fields, read and skipped
				dis.readShort();
				dis.readUTF();
				{
					byte count = dis.readByte();

					// Each pair sits at 2i and 2i+1.
					pairs = new short[count << 1];

					for(int i = 0; i < count; ++i) {
						pairs[i << 1] = dis.readShort();
						pairs[(i << 1) + 1] = dis.readShort();
					}
				}

				{
					short count = dis.readShort();

					// Each record takes four slots from 4i, and its second field is read from a
					// single byte.
					records = new short[count * 4];

					for(int i = 0; i < count; ++i) {
						records[i << 2] = dis.readShort();
						records[(i << 2) + 1] = dis.readByte();
						records[(i << 2) + 2] = dis.readShort();
						records[(i << 2) + 3] = dis.readShort();
					}
				}

				short partTotal = dis.readShort();
				// Every part takes four values
				int partCount = partTotal >> 2;
				frameParts = new short[partTotal];
				short frameCount = dis.readShort();
				short pos = 0;
				frameRanges = new short[frameCount << 1];

				for(int frame = 0; frame < frameCount; ++frame) {
					// frameRanges stores the index of the frame's first part value at 2f; a frame
					// with no parts ends up with its last index one below its first.
					frameRanges[frame << 1] = pos;
					short partsInFrame = dis.readShort();

					for(int part = 0; part < partsInFrame; ++part) {
						frameParts[pos++] = dis.readShort();
						frameParts[pos++] = dis.readShort();
						frameParts[pos++] = dis.readShort();
						// The fourth value is the flag byte: when bit 0 is set the part is skipped
						// by both transform scans below, bits 0 to 2 are masked into the
						// transforms, and bits 3 to 7 give the image index.
						frameParts[pos++] = dis.readByte();
					}

					// Index of the frame's last part value
					frameRanges[(frame << 1) + 1] = (short)(pos - 1);
				}

				short moduleCount = dis.readShort();
				byte imageCount = dis.readByte();
				moduleRects = new short[moduleCount << 2];
				short rectPos = 0;
				// moduleStarts[img] is the global index of the image's first module, so
				// subtracting it from a part's module id gives the module's local index.
				moduleStarts = new short[imageCount];
				short moduleBase = 0;

				for(int img = 0; img < imageCount; ++img) {
					moduleStarts[img] = moduleBase;
					short modulesInImage = dis.readShort();
					Image[][] images = new Image[modulesInImage][];

					for(int module = 0; module < modulesInImage; ++module) {
						// Module rectangles are stored whether or not images are loaded.
						short x = moduleRects[rectPos++] = dis.readShort();
						short y = moduleRects[rectPos++] = dis.readShort();
						short w = moduleRects[rectPos++] = dis.readShort();
						short h = moduleRects[rectPos++] = dis.readShort();
						if(isLoad) {
							// Collect the flag bits of every part that uses this module
							byte transforms = 0;

							for(int part = 0; part < partCount; ++part) {
								int base = part << 2;
								short moduleId = frameParts[base];
								short partFlags = frameParts[base + 3];
								byte partImage = (byte)((partFlags & 0xf8) >> 3);
								// For example, with moduleStarts[img] at 12, a part with module id
								// 15, bit 0 clear and this image index adds its bits to module 3.
								if(moduleId - moduleStarts[partImage] == module && (partFlags & 1) == 0 && partImage == img) {
									transforms |= (byte)(partFlags & 7);
								}
							}

							// Bit 0 of transforms is always clear here, so shifting right by one
							// passes bits 1 and 2 as a value from 0 to 3.
							images[module] = imgLoader.loadModule(resourceName, img, x, y, w, h, (byte)(transforms >> 1));
						}
					}

					moduleBase += modulesInImage;
					if(isLoad) {
						// With isLoad, one array of module images per sheet is added, indexed by
						// local module number.
						mapSettings.imageSets.addElement(images);
					} else {
						// Collect the flag bits of every part that uses this image
						byte transforms = 0;

						for(int part = 0; part < partCount; ++part) {
							short partFlags = frameParts[(part << 2) + 3];
							byte partImage = (byte)((partFlags & 0xf8) >> 3);
							if((partFlags & 1) == 0 && partImage == img) {
								transforms |= (byte)(partFlags & 7);
							}
						}

						// Without isLoad, the whole sheet is loaded once with the combined
						// transform bits of every part that uses it.
						mapSettings.imageSets.addElement(imgLoader.loadImage(resourceName, img, (byte)(transforms >> 1)));
					}
				}

				{
					short count = dis.readShort();

					// Five ints per entry: four values read as shorts, then an int.
					rects = new int[count * 5];

					for(int i = 0; i < count; ++i) {
						rects[i * 5] = dis.readShort();
						rects[(i * 5) + 1] = dis.readShort();
						rects[(i * 5) + 2] = dis.readShort();
						rects[(i * 5) + 3] = dis.readShort();
						rects[(i * 5) + 4] = dis.readInt();
					}
				}

				{
					short count = dis.readShort();
					// Points and markers take three ints each: two shorts and an int.
					points = new int[count * 3];

					for(int i = 0; i < count; ++i) {
						points[i * 3] = dis.readShort();
						points[(i * 3) + 1] = dis.readShort();
						points[(i * 3) + 2] = dis.readInt();
					}
				}

				{
					short count = dis.readShort();
					markers = new int[count * 3];

					for(int i = 0; i < count; ++i) {
						markers[i * 3] = dis.readShort();
						markers[(i * 3) + 1] = dis.readShort();
						markers[(i * 3) + 2] = dis.readInt();
					}
				}

				{
					short count = dis.readShort();
					boxes = new int[count * 5];

					for(int i = 0; i < count; ++i) {
						boxes[i * 5] = dis.readShort();
						boxes[(i * 5) + 1] = dis.readShort();
						boxes[(i * 5) + 2] = dis.readShort();
						boxes[(i * 5) + 3] = dis.readShort();
						boxes[(i * 5) + 4] = dis.readInt();
					}
				}

				{
					// Read to consume the stream; the values are not kept
					short count = dis.readShort();
					short[] trailing = new short[count << 1];

					for(int i = 0; i < count; ++i) {
						trailing[i << 1] = dis.readShort();
						trailing[(i << 1) + 1] = dis.readShort();
					}
				}
			} finally {
				// Closing here also runs when a read fails midway; the exception then propagates
				// and no MapData is returned.
				dis.close();
			}

			mapSettings.pairs = pairs;
			mapSettings.records = records;
			mapSettings.frameRanges = frameRanges;
			mapSettings.frameParts = frameParts;
			mapSettings.moduleRects = moduleRects;
			mapSettings.rects = rects;
			mapSettings.points = points;
			mapSettings.markers = markers;
			mapSettings.boxes = boxes;
			mapSettings.moduleStarts = moduleStarts;
			return mapSettings;
		}
	}
}

/*
 * Loads one map out of a packed resource and draws its tile layers through a movable viewport.
 * readIndex reads the table of map names and sizes and derives each map's byte offset. loadMapData
 * then skips to that offset and reads tile size, dimensions, background color, layer grids,
 * per-cell attributes, tile entries and animations. splitImages must be called after a map is
 * loaded, with the sheets, so that tiles can be cut at the map's tile size. setViewSize and
 * setViewPosition compute the visible cell range, and paint fills the background when there is
 * one, then either draws the prebuilt buffer when built is set or draws every layer directly. A
 * tile value of 0 is empty, 1 to spriteCount selects an entry one-based, and larger values select
 * an animation.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
	private String resourcePath;
	private byte entryCount;
	private byte mapIndex;
	private String[] names;
	private long[] sizes;
	private long[] offsets;
	private byte tileWidth;
	private byte tileHeight;
	public short cols;
	public short rows;
	private TileEntry[] entries;
	private FrameData[] animations;
	private Image[][] tileImages;
	private String[] layerNames;
	private short[][][] tiles;
	private byte[][] attributes;
	private short spriteCount;
	private short animCount;
	public byte layers;
	private byte imageCount;
	private int viewX;
	private int viewY;
	private int viewW;
	private int viewH;
	private int firstRow;
	private int firstCol;
	private int endRow;
	private int endCol;
	private int partialW;
	private int partialH;
	private boolean built;
	private int bufW;
	private int bufH;
	private int shiftX;
	private int shiftY;
	private int partW;
	private int partH;
	private byte maxLayer;
	private int startCol;
	private int startRow;
	private int endCol2;
	private int endRow2;
	private int offsetX;
	private int offsetY;

	private Image buffer;
	private Graphics bufferGraphics;
	private boolean ready;
	public boolean hasBackground;
	public int backgroundColor;

	/**
	 * ready is set after the attempt whether or not reading succeeded.
	 */
	public TileMapRenderer(String assetPath, byte idx) {
		resourcePath = assetPath;

		try {
			readIndex(resourcePath);
			loadMap(idx);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ready = true;
	}

	// Reads the table of maps: names and sizes, from which each map's offset in the file follows.
	private void readIndex(String indexPath) throws IOException {
		InputStream iStream = this.getClass().getResourceAsStream(indexPath);
		DataInputStream dataStream = new DataInputStream(iStream);
		int magic = dataStream.readInt();
		// A file without the expected leading int leaves the name, size and offset tables null.
		if(magic != 1396917574) {
			dataStream.close();
			return;
		}

		entryCount = dataStream.readByte();
		names = new String[entryCount];
		sizes = new long[entryCount];
		offsets = new long[entryCount];

		int i;
		for(i = 0; i < entryCount; ++i) {
			names[i] = dataStream.readUTF();
			sizes[i] = dataStream.readLong();
		}

		// The maps follow a 4-byte tag and a 1-byte count, and each index entry adds a 2-byte UTF
		// length, the name bytes and an 8-byte size; for two names of 3 and 5 bytes, the first map
		// starts at 5 + 13 + 15 = 33.
		long offset = 5L;

		for(i = 0; i < entryCount; ++i) {
			offset += 2L;
			offset += names[i].getBytes("UTF-8").length;
			offset += 8L;
		}

		// Maps are stored back to back in index order, so each offset is the previous offset plus
		// that map's size.
		for(i = 0; i < entryCount; ++i) {
			offsets[i] = offset;
			offset += sizes[i];
		}

		dataStream.close();
	}

	public final void loadMap(int idx) {
		try {
			mapIndex = (byte)idx;
			loadMapData(resourcePath, mapIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadMapData(String mapPath, byte idx) throws IOException {
		// A negative index prints a message and leaves the current map as it is.
		if(idx < 0) {
			System.out.println("未找到地图");
		} else {
			clear();
			InputStream iStream = this.getClass().getResourceAsStream(mapPath);
			DataInputStream dataStream = new DataInputStream(iStream);
			// A fresh stream is opened for every load, and discarding offsets[idx] bytes moves it
			// to the start of the chosen map.
			dataStream.readFully(new byte[(int)offsets[idx]]);
			byte tileW = dataStream.readByte();
			byte tileH = dataStream.readByte();
			short mCols = dataStream.readShort();
			short mRows = dataStream.readShort();
			int bg = dataStream.readInt();
			imageCount = dataStream.readByte();
			layerNames = new String[imageCount];

			int i;
			for(i = 0; i < imageCount; ++i) {
				layerNames[i] = dataStream.readUTF();
			}

			layers = dataStream.readByte();
			// Grids are stored layer by layer, then row by row, so the array is indexed
			// [layer][row][col]; here x walks rows and y walks columns.
			short[][][] tls = new short[layers][mRows][mCols];

			int x;
			int y;
			for(i = 0; i < layers; ++i) {
				for(x = 0; x < mRows; ++x) {
					for(y = 0; y < mCols; ++y) {
						tls[i][x][y] = dataStream.readShort();
					}
				}
			}

			byte[][] attrs = new byte[mRows][mCols];

			for(i = 0; i < mRows; ++i) {
				for(x = 0; x < mCols; ++x) {
					attrs[i][x] = dataStream.readByte();
				}
			}

			spriteCount = dataStream.readShort();
			TileEntry[] ets = new TileEntry[spriteCount];

			for(i = 0; i < spriteCount; ++i) {
				ets[i] = new TileEntry();
				ets[i].imageIndex = dataStream.readByte();
				ets[i].tileIndex = dataStream.readShort();
				// The two ints are read only to keep the stream aligned, and one unused byte
				// follows the flags.
				x = dataStream.readInt();
				y = dataStream.readInt();
				ets[i].transform = dataStream.readByte();
				ets[i].flags = dataStream.readByte();
				dataStream.readByte();
			}

			animCount = dataStream.readShort();
			FrameData[] afs = new FrameData[animCount];

			for(i = 0; i < animCount; ++i) {
				afs[i] = new FrameData();
				afs[i].frameCount = dataStream.readShort();
				// Each animation keeps parallel arrays of tile ids and durations, one entry per
				// frame.
				afs[i].tileIds = new short[afs[i].frameCount];
				afs[i].durations = new short[afs[i].frameCount];

				for(x = 0; x < afs[i].frameCount; ++x) {
					afs[i].tileIds[x] = dataStream.readShort();
					afs[i].durations[x] = dataStream.readShort();
				}
			}

			// Sizes and grids are applied only after the whole map has been read, so a read
			// failure leaves the previous sizes in place.
			setDimensions(names[idx], tileW, tileH, mCols, mRows);
			copyTiles(tls);
			attributes = attrs;
			entries = ets;
			animations = afs;
			// A background of -1 means no fill; any other value becomes the fill color.
			if(bg == -1) {
				hasBackground = false;
			} else {
				hasBackground = true;
				backgroundColor = bg;
			}

			dataStream.close();
		}
	}

	private void setDimensions(String mapName, byte w, byte h, short c, short r) {
		tileWidth = w;
		tileHeight = h;
		cols = c;
		rows = r;
	}

	private void copyTiles(short[][][] src) {
		tiles = new short[src.length][][];

		for(int i = 0; i < src.length; ++i) {
			tiles[i] = new short[src[i].length][src[i][0].length];
			// System.arraycopy copies row references, so tiles[i] ends up holding the same row
			// arrays as src[i].
			System.arraycopy(src[i], 0, tiles[i], 0, src[i].length);
		}

	}

	public final void splitImages(Image[] imgs) {
		imageCount = (byte)imgs.length;
		tileImages = new Image[imageCount][];
		int srcW = 0;
		int srcH = 0;
		int xCount = 0;
		int yCount = 0;
		int idx = 0;

		for(int i = 0; i < imageCount; ++i) {
			srcW = imgs[i].getWidth();
			srcH = imgs[i].getHeight();
			// Tiles are cut left to right, then top to bottom, so index = row * xCount + column; a
			// 50×32 sheet with 16-pixel tiles gives 3 × 2 = 6 tiles and drops the 2-pixel
			// remainder.
			xCount = srcW / tileWidth;
			yCount = srcH / tileHeight;
			idx = 0;
			tileImages[i] = new Image[xCount * yCount];

			for(int y = 0; y + tileHeight <= srcH; y += tileHeight) {
				for(int x = 0; x + tileWidth <= srcW; x += tileWidth) {
					tileImages[i][idx] = Image.createImage(imgs[i], x, y, tileWidth, tileHeight, 0);
					++idx;
				}
			}
		}

	}

	public final void setAttribute(int col, int row, int value) {
		// Attributes are indexed [row][col] even though the parameters come as column then row.
		attributes[row][col] = (byte)value;
	}

	public final int getPixelWidth() {
		return cols * tileWidth;
	}

	public final int getPixelHeight() {
		return rows * tileHeight;
	}

	public final short getTile(int layer, int col, int row) {
		return tiles[layer][row][col];
	}

	public final byte getAttribute(int col, int row) {
		return attributes[row][col];
	}

	public final void clear() {
		int i;
		// Only entries, animations and cut tile images are dropped; the grids and attributes are
		// replaced when the next map has been read.
		if(entries != null) {
			for(i = 0; i < entries.length; ++i) {
				entries[i] = null;
			}

			entries = null;
		}

		if(animations != null) {
			for(i = 0; i < animations.length; ++i) {
				animations[i] = null;
			}

			animations = null;
		}

		if(tileImages != null) {
			for(i = 0; i < tileImages.length; ++i) {
				tileImages[i] = null;
			}

			tileImages = null;
		}

		if(built) {
			resetBuffer();
		}

	}

	public final boolean hasFlag(int index, byte flag) {
		// index is one-based like tile values, so entry index - 1 holds the flags, and any bit
		// shared with flag gives true.
		if(index > entries.length) {
			return false;
		} else {
			byte b = entries[index - 1].flags;
			b = (byte)(b & flag);

			return b == 0?false:true;
		}
}

	private void recalcBounds() {
		boolean extraX = false;
		// A view that starts partway through a tile needs one more column or row to cover the
		// partial tile at its far edge.
		if(viewX % tileWidth != 0) {
			extraX = true;
		}

		boolean extraY = false;
		if(viewY % tileHeight != 0) {
			extraY = true;
		}

		// For example, with 16-pixel tiles, viewX 20 and viewW 100: firstCol is 1, 100 / 16 gives
		// 6, partialW is 1 because 100 % 16 = 4, and extraX is 1, so endCol = 1 + 6 + 1 + 1 = 9,
		// used as an exclusive bound.
		firstCol = viewX / tileWidth;
		endCol = firstCol + viewW / tileWidth + partialW + (extraX?1:0);
		firstRow = viewY / tileHeight;
		endRow = firstRow + viewH / tileHeight + partialH + (extraY?1:0);
	}

	public final void setViewPosition(int x, int y) {
		viewX = x;
		viewY = y;
		recalcBounds();
		if(built) {
			redrawBuffer();
		}

	}

	public final void setViewSize(int w, int h) {
		viewW = w;
		viewH = h;
		// A width or height that is not a multiple of the tile size adds one column or row to the
		// visible range.
		if(viewW % tileWidth != 0) {
			partialW = 1;
		}

		if(viewH % tileHeight != 0) {
			partialH = 1;
		}

		recalcBounds();
	}

	public final void resetBuffer() {
		bufW = 0;
		bufH = 0;
		startCol = 0;
		endCol2 = 0;
		startRow = 0;
		endRow2 = 0;
		shiftX = 0;
		shiftY = 0;
		partW = 0;
		partH = 0;
		offsetX = 0;
		offsetY = 0;
		buffer = null;
		bufferGraphics = null;
		built = false;
	}

	private void redrawBuffer() {
		// The buffer range starts one tile before the view on each axis, and its cells are drawn
		// at buffer coordinates.
		startCol = viewX / tileWidth - 1;
		endCol2 = startCol + bufW / tileWidth;
		startRow = viewY / tileHeight - 1;
		endRow2 = startRow + bufH / tileHeight;
		GfxUtil.fillRectangle(bufferGraphics, 0, 0, bufW, bufH, backgroundColor);

		for(int l = 0; l <= maxLayer; ++l) {
			for(int y = startRow; y <= endRow2; ++y) {
				for(int x = startCol; x <= endCol2; ++x) {
					if(y >= 0 && x >= 0 && y < rows && x < cols) {
						short idx = tiles[l][y][x];
						// Only static entries go into the buffer; drawScrolledBuffer draws
						// animated cells on top each time it runs.
						if(idx > 0 && idx <= spriteCount) {
							drawTile(bufferGraphics, (x - startCol) * tileWidth, (y - startRow) * tileHeight, idx);
						}
					}
				}
			}
		}

		// Shifts of 0 leave the buffer unwrapped, and offsetX and offsetY keep the scroll within a
		// tile for drawScrolledBuffer.
		shiftX = 0;
		shiftY = 0;
		partW = bufW;
		partH = bufH;
		offsetX = viewX % tileWidth;
		offsetY = viewY % tileHeight;
	}

	private final void drawTile(Graphics g, int x, int y, int idx) {
		// Transforms 5 and 7 are swapped before drawing
		byte tf = entries[idx - 1].transform;
		if(tf == 5) {
			tf = 7;
		} else if(tf == 7) {
			tf = 5;
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y are the tile's top-left
		// corner.
		GfxUtil.drawImageTransformed(g, tileImages[entries[idx - 1].imageIndex][entries[idx - 1].tileIndex], x, y, tf, 20);
	}

	// Tile values above the sprite count refer to animations.
	private final void drawAnimFrame(Graphics g, int x, int y, int idx) {
		// The value is turned into a zero-based animation index, so with 30 sprites a tile value
		// of 31 is animation 0; the frame's tile id then indexes entries directly, without the
		// minus one used by drawTile.
		idx = idx - spriteCount - 1;
		byte fm = entries[animations[idx].tileIds[animations[idx].currentFrame]].imageIndex;
		short ftX = entries[animations[idx].tileIds[animations[idx].currentFrame]].tileIndex;
		byte tf = entries[animations[idx].tileIds[animations[idx].currentFrame]].transform;
		if(tf == 5) {
			tf = 7;
		} else if(tf == 7) {
			tf = 5;
		}

		GfxUtil.drawImageTransformed(g, tileImages[fm][ftX], x, y, tf, 20);
	}

	private final void drawLayers(Graphics g) {
		// Every cell in the visible range is drawn straight to g, offset by the view position, and
		// later layers draw over earlier ones.
		for(int layer = 0; layer < tiles.length; ++layer) {
			for(int y = firstRow; y < endRow; ++y) {
				for(int x = firstCol; x < endCol; ++x) {
					if(y >= 0 && x >= 0 && y < rows && x < cols) {
						short idx = tiles[layer][y][x];
						if(idx > 0 && idx <= spriteCount) {
							drawTile(g, x * tileWidth - viewX, y * tileHeight - viewY, idx);
						}

						if(idx > spriteCount) {
							drawAnimFrame(g, x * tileWidth - viewX, y * tileHeight - viewY, idx);
						}
					}
				}
			}
		}

	}

	private final void drawScrolledBuffer(Graphics g) {
		// The buffer starts one tile above and to the left of the view, minus the scroll within a
		// tile, which gives a negative origin.
		int bx = -tileWidth - offsetX;
		int by = -tileHeight - offsetY;
		// With shiftX and shiftY at 0, as redrawBuffer leaves them, each of the last three calls
		// is passed a shift of 0 as a width or height.
		GfxUtil.drawImageAnchored(g, buffer, bx, by, shiftX, shiftY, partW, partH, 20);
		GfxUtil.drawImageAnchored(g, buffer, bx + partW, by, 0, shiftY, shiftX, partH, 20);
		GfxUtil.drawImageAnchored(g, buffer, bx, by + partH, shiftX, 0, partW, shiftY, 20);
		GfxUtil.drawImageAnchored(g, buffer, bx + partW, by + partH, 0, 0, shiftX, shiftY, 20);
		// Animated cells were left out of the buffer, so they are drawn over it here.
		if(animCount > 0) {
			for(int layer = 0; layer < tiles.length; ++layer) {
				for(int y = firstRow; y < endRow; ++y) {
					for(int x = firstCol; x < endCol; ++x) {
						if(y >= 0 && x >= 0 && y < rows && x < cols) {
							short idx = tiles[layer][y][x];
							if(idx > spriteCount) {
								drawAnimFrame(g, x * tileWidth - viewX, y * tileHeight - viewY, idx);
							}
						}
					}
				}
			}
		}

	}

	public final void paint(Graphics g) {
		if(ready) {
			// The fill covers the whole view first, so transparent tile pixels show the background
			// color.
			if(hasBackground) {
				GfxUtil.fillRectangle(g, 0, 0, viewW, viewH, backgroundColor);
			}

			if(built) {
				drawScrolledBuffer(g);
			} else {
				drawLayers(g);
			}

		}
	}
}

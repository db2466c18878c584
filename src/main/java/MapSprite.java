/**
 * Keeps a position on the given map data, starting at the constructor coordinates and shifted by
 * move.
 */
public final class MapSprite extends MapEntity {
	private int posX;
	private int posY;
	private byte flag;

	public MapSprite(MapData tiles, int x, int y) {
		super(tiles);
		posX = x;
		posY = y;
	}

	public final byte getFlag() {
		return flag;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	/**
	 * Offsets are relative, with no bounds check: (3,4) moved by (-1,2) gives (2,6).
	 */
	public final void move(int dx, int dy) {
		posX += dx;
		posY += dy;
	}
}

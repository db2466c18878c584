/**
 * Map cell data: image, tile number, transform and placement flags.
 */
public final class TileEntry {
	public byte imageIndex;
	public short tileIndex;
	public byte transform;
	public byte flags;//1: 可以放置部队, 64: 不可放置
}

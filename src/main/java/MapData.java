import java.util.Vector;

public final class MapData {
	public short[] baseLayer;
	public short[] collisionLayer;
	public short[] detailLayer;
	public short[] objectLayer;
	public int[] xCoords;
	public int[] yCoords;
	public int[] widths;
	public int[] heights;
	public short[] animFrames;
	public short[] animIndices;
	public boolean enabled;
	public Vector items = new Vector();

	public MapData(boolean load) {
		this.enabled = load;
	}
}

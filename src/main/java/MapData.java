/*
 * Container of short and int arrays plus a Vector of image sets. The constructor only records
 * perModule, so the arrays start null.
 */
import java.util.Vector;

public final class MapData {
	public short[] pairs;
	public short[] records;
	public short[] moduleRects;
	public short[] moduleStarts;
	public int[] rects;
	public int[] points;
	public int[] markers;
	public int[] boxes;
	public short[] frameParts;
	public short[] frameRanges;
	public boolean perModule;
	public Vector imageSets = new Vector();

	public MapData(boolean load) {
		this.perModule = load;
	}
}

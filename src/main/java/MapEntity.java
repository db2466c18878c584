/*
 * Subclasses supply the position and a flip flag. update moves the current action to its next
 * record once that record's duration in ticks has passed, and paint draws every visible part of
 * the record's frame at the entity's position plus the record's and the part's offsets. Call
 * setAction first, otherwise action 0 plays. After the last record the action restarts while
 * loopCount is non-zero, counting down positive values; at 0 it holds the last record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 播放TileMapLoader读出的动画(.anu)中的一个动作。
 * pairs: 每个动作两个值(第一条记录, 记录条数)；records: 每条记录(帧, 时间, x, y)；
 * frameRanges: 每帧(第一个部件值, 最后一个部件值)；frameParts: 每个部件(模块, x, y, 标志)，
 * 标志 bit 0 不画, bit 1-2 翻转(1 水平, 2 垂直), bit 3-7 图片。
 */
public abstract class MapEntity {
	protected MapData data;
	public int loopCount;//-1: 一直循环
	private int action;
	private int record;
	private int timer;

	public MapEntity(MapData data) {
		this.data = data;
	}

	public abstract int getPosX();

	public abstract int getPosY();

	public abstract byte getFlag();

	public final void setAction(int action) {
		this.action = action;
		record = 0;
		timer = 0;
	}

	public final void update() {
		// Record index times 4, plus 1, gives the duration: with pairs[2a] = 5 and record 1 it is
		// records[25].
		if(++timer < data.records[((data.pairs[action << 1] + record) << 2) + 1]) {
			return;
		}

		timer = 0;
		if(record + 1 < data.pairs[(action << 1) + 1]) {
			++record;
		} else if(loopCount != 0) {
			record = 0;
			if(loopCount > 0) {
				--loopCount;
			}
		}
	}

	public final void paint(Graphics g) {
		int r = (data.pairs[action << 1] + record) << 2;
		int frame = data.records[r];
		byte flip = getFlag();

		for(int p = data.frameRanges[frame << 1]; p < data.frameRanges[(frame << 1) + 1]; p += 4) {
			int flags = data.frameParts[p + 3];
			if((flags & 1) != 0) {
				continue;
			}

			int image = (flags & 0xf8) >> 3;
			// The entity's flip is XORed with the part's own flip, so a part that is already
			// mirrored is drawn unmirrored when the entity is flipped the same way.
			int transform = ((flags >> 1) & 3) ^ (flip & 3);
			int module = data.frameParts[p];
			int w = data.moduleRects[(module << 2) + 2];
			int h = data.moduleRects[(module << 2) + 3];
			int x = data.records[r + 2] + data.frameParts[p + 1];
			int y = data.records[r + 3] + data.frameParts[p + 2];
			// Mirroring about the origin keeps the part's span: x = 3 with w = 10 becomes -13,
			// covering -13 to -3.
			if((flip & 1) != 0) {
				x = -x - w;
			}

			if((flip & 2) != 0) {
				y = -y - h;
			}

			if(data.perModule) {
				// 每个模块单独载入
				Image img = ((Image[][])data.imageSets.elementAt(image))[module - data.moduleStarts[image]][transform];
				GfxUtil.drawImage(g, img, getPosX() + x, getPosY() + y, Graphics.TOP | Graphics.LEFT);
			} else {
				// 整张图载入，翻转过的图上模块的位置也翻转
				Image img = ((Image[])data.imageSets.elementAt(image))[transform];
				int sx = data.moduleRects[module << 2];
				int sy = data.moduleRects[(module << 2) + 1];
				if((transform & 1) != 0) {
					sx = img.getWidth() - sx - w;
				}

				if((transform & 2) != 0) {
					sy = img.getHeight() - sy - h;
				}

				GfxUtil.drawImageSubregion(g, img, getPosX() + x, getPosY() + y, sx, sy, w, h, (byte)0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}

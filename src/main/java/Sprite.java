/*
 * Reads a sprite's binary description from a resource into short tables, in a fixed order:
 * animation frame lists, then sequence lists, then four-value regions, keeping the given image for
 * drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite
{
	/* 摘要:
	 *	.sprite文件：动画（每帧的序列）、序列（每个部件的区域、位置、翻转）、图片上的区域
	 */
	public Image image;
	public int animationCount;
	public int sequenceCount;
	public short[][] frames;
	public short[][] sequences;
	public short[][] regions;

	public Sprite (String resource, Image image)
	{
		this.image = image;
		// DataInputStream reads each value as a big-endian 16-bit short.
		DataInputStream dis = new DataInputStream(Sprite.class.getResourceAsStream(resource));
		try
		{
			animationCount = dis.readShort();
			frames = readArrays(dis, animationCount);
			sequenceCount = dis.readShort();
			sequences = readArrays(dis, sequenceCount);
			int regionCount = dis.readShort();
			regions = new short[regionCount][4];
			for (int r = 0; r < regionCount; r++)
			{
				for (int i = 0; i < 4; i++)
				{
					regions[r][i] = dis.readShort();
				}
			}
			dis.close();
		}
		catch (IOException e)
		{
			// After a read error, the tables read so far are kept and the rest stay null or zero.
			e.printStackTrace();
		}
	}

	private static short[][] readArrays (DataInputStream dis, int count) throws IOException
	{
		short[][] arrays = new short[count][];
		for (int a = 0; a < count; a++)
		{
			// Each array is prefixed by its length, so the shorts 2, 10, 11 read as {10, 11}.
			arrays[a] = new short[dis.readShort()];
			for (int i = 0; i < arrays[a].length; i++)
			{
				arrays[a][i] = dis.readShort();
			}
		}
		return arrays;
	}
}

/*
 * Plays animations from a Sprite sheet. An animation is a row of sheet.frames in which element 1
 * is its frame count and elements from 4 on are sequence indices. A sequence is a row of
 * sheet.sequences in which element 1 counts its image regions, stored four ints per region from
 * element 8. setAnimation selects a row and its first frame (its last when reversed).
 * drawAndAdvance draws the current sequence and then steps the frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator
{
	/* 摘要: 
	 *	该类主要用于画面动画实现，传过来一个sheet对象
	 */
	private Sprite sheet;
	private boolean enabled;
	private byte flipCode;
	public int animIndex;
	private int sequenceIndex;
	private int frameIndex;
    public boolean finished;
    private boolean reversed;//判断是否需要倒序播放
	private boolean paused;//判断是否需要暂停

	public SpriteAnimator (Sprite source)
	{
		sheet = source;//传递一个动画对象
		enabled = true;//设置该成员初始状态,默认情况下动画播放
	}

	public final boolean setAnimation (int animationIndex)
	{
		// Out-of-range indices are rejected and leave the current animation unchanged.
		if (animationIndex >= 0 && animationIndex < sheet.animationCount)// 判断当前传递过来的参数是否小于Sprite对象的总共动画数量
		{
			this.animIndex = animationIndex;//将sheet对象的animationIndex设置为传递进来的值
			if (reversed)//倒序播放时从最后一帧开始
			{
				frameIndex = getFrameCount() - 1;//sheet对象当前动画的总图片张数
			}
			else
			{
				frameIndex = 0;//正序播放，从帧零开始播放
			}
			setSequence(getFrameAt(frameIndex));//设置当前帧对应的图片序列
			finished = false;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * An out-of-range sequence index is ignored and the previous sequence stays active.
	 */
	public final void setSequence (int sequenceIndex)
	{
		if (sequenceIndex >= 0 && sequenceIndex < sheet.sequenceCount)
		{
			this.sequenceIndex = sequenceIndex;
		}
	}

	public final int getSequenceCount ()
	{
		return sheet.sequenceCount;
	}

	public final int getWidth ()
	{
		return getRight() - getLeft();
	}

	public final int getFrameAt (int relativeIndex)
	{
		return sheet.frames[animIndex][4 + relativeIndex];
	}

	public final int getFrameCount ()
	{
		return sheet.frames[animIndex][1];
	}

	public final void nextFrame ()
	{
		// Playback wraps modulo the frame count; with 4 frames it goes 0,1,2,3,0. finished turns
		// true when playback wraps to 0 and false on the next step, so it lasts one step per loop.
		frameIndex = (frameIndex + 1) % getFrameCount();//得到下一帧的索引
		setSequence(getFrameAt(frameIndex));
		if (!finished)
		{
			if (frameIndex == 0)
			{
				finished = true;//动画结束
			}
		}
		else
		{
			finished = false;
		}
	}

	private void prevFrame ()
	{
		// Mirrors nextFrame: wrapping to the last frame raises finished for one step.
		if (frameIndex == 0)
		{
			frameIndex = getFrameCount() - 1;
		}
		else
		{
			frameIndex--;
		}
		setSequence(getFrameAt(frameIndex));
		if (!finished)
		{
			if (frameIndex == getFrameCount() - 1)
			{
				finished = true;
			}
		}
		else
		{
			finished = false;
		}
	}

	public final int getLeft ()
	{
		// A sequence with no regions reports bounds of 0, so getWidth returns 0. Otherwise
		// elements 4 and 5 hold the left and right edges.
		if( sheet.sequences[sequenceIndex][1] == 0 )
        {
            return 0;
        }
		return sheet.sequences[sequenceIndex][4];
	}

	public final int getRight ()
	{
		if (sheet.sequences[sequenceIndex][1] == 0)
        {
            return 0;
        }
		return sheet.sequences[sequenceIndex][5];
	}

	/**
	 * Translates a region's stored flip code 1–7 into the code GfxUtil uses; 0 and any other value
	 * map to 0.
	 */
	private byte mapFlip (int flipToMap)
	{
		byte result = 0;
		switch (flipToMap)
		{
		case 1:
			result = 6;
			break;
		case 2:
			result = 4;
			break;
		case 3:
			result = 2;
			break;
		case 4:
			result = 7;
			break;
		case 5:
			result = 1;
			break;
		case 6:
			result = 3;
			break;
		case 7:
			result = 5;
			break;
		}
		return result;
	}

	public final void drawAndAdvance (Graphics g, int x, int y)
	{
		if (!enabled)
        {
            return;
        }
		drawFrame(g, x, y, sequenceIndex, flipCode);//画效果
		if (!paused)
		{//不暂停
			if (reversed)//倒序播放
			{
				prevFrame();//播放上一帧
			}
			else
			{
				nextFrame();//播放下一帧
			}
		}
	}

	public final void drawStatic(Graphics g, int x, int y )
	{
		if( !enabled )
        {
            return;
        }
		drawFrame( g, x, y, sequenceIndex, flipCode );
	}

	/**
	 * For each region, the region index, x and y offset and flip code are read, and the source
	 * rectangle comes from sheet.regions. With a nonzero whole-sprite flipCode, the region's code
	 * is combined through GfxUtil.transformTable. Its offset is then transformed by
	 * ImageLoader.transformRect, with width and height swapped first for mapped codes 1, 3, 5 and
	 * 7.
	 */
	public final void drawFrame (Graphics g, int translationX, int translationY, int sequenceIndex, byte flipCode)
	{
		int i = 8;
		for (int regionCount = 0; regionCount < sheet.sequences[sequenceIndex][1]; regionCount++)
		{
			int regionIndex = sheet.sequences[sequenceIndex][i + 0];
			int regionOffsetX = sheet.sequences[sequenceIndex][i + 1];
			int regionOffsetY = sheet.sequences[sequenceIndex][i + 2];
			byte realFlipCode = mapFlip(sheet.sequences[sequenceIndex][i + 3]);
			int sourceX = sheet.regions[regionIndex][0];
			int sourceY = sheet.regions[regionIndex][1];
			int sourceWidth = sheet.regions[regionIndex][2];
			int sourceHeight = sheet.regions[regionIndex][3];
			int translatedX;
			int translatedY;
			if (flipCode == 0)
			{
				translatedX = regionOffsetX;
				translatedY = regionOffsetY;
			}
			else
			{
				int flippedWidth = sourceWidth;
				int flippedHeight = sourceHeight;
				switch (realFlipCode)
				{
				case 1:
				case 3:
				case 5:
				case 7:
					flippedWidth = sourceHeight;
					flippedHeight = sourceWidth;
					break;
				}
				realFlipCode = GfxUtil.transformTable[realFlipCode][flipCode];
				// 按整体翻转方式变换该区域的偏移
				int[] tOffsets = ImageLoader.transformRect(new int[]{regionOffsetX, regionOffsetY, flippedWidth, flippedHeight}, flipCode);
				translatedX = tOffsets[0];
				translatedY = tOffsets[1];
			}
			GfxUtil.drawImageSubregion(g, sheet.image, translationX + translatedX, translationY + translatedY, sourceX, sourceY, sourceWidth, sourceHeight, realFlipCode, Graphics.TOP | Graphics.LEFT);
			i += 4;
		}
	}
}

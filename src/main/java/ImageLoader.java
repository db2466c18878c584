/*
 * Static helpers for loading PNG images and UTF-8 text from the application's resources, wrapping
 * text into lines that fit a pixel width, cutting text between markers, random numbers, integer
 * square roots, point-in-rectangle tests and remapping a rectangle under one of eight sprite
 * transforms. An IOException while loading is printed and turned into a null result instead of
 * being thrown.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	private static Random rand = new Random();

	public static final Image loadImage (String name)
	{
		try
		{
			// The name is given without a leading slash or extension, so "bg" loads "/bg.png" from
			// the root of the resources.
			return Image.createImage("/" + name + ".png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final String readText (String name)
	{
		try
		{
			InputStream in = ImageLoader.class.getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoding happens only after every byte is collected, so a multibyte UTF-8 character
			// split across two 1024-byte reads still decodes correctly.
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	// 按像素宽度和换行符折行，中文任何字符后都可以断行
	public static final String[] splitLines (String text, Font font, int width)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				// A newline always ends the current line, even an empty one, so "a\n\nb" gives
				// "a", "", "b".
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			// The non-empty check keeps a glyph wider than width on a line of its own instead of
			// emitting an empty line first; with width 10 and a 12-pixel glyph, the result is a
			// one-character line.
			if (line.length() > 0 && lineWidth + font.charWidth(c) > width)
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += font.charWidth(c);
		}
		// A trailing partial line is kept, but a trailing newline adds no extra empty line, and
		// empty text yields an empty array.
		if (line.length() > 0)
		{
			lines.addElement(line.toString());
		}
		return toArray(lines);
	}

	// 对话框折行：尽量在分隔符处断行，过长的部分按字符断行
	public static final String[] split (String text, String delimiter, int width)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf(delimiter, start);
			// With no further delimiter, the last word runs to the end of the text.
			end = end < 0 ? text.length() : end;
			String word = text.substring(start, end);
			if (line.length() > 0)
			{//同一行的词之间保留分隔符，换行处去掉
				// Measures with the shared Balance font, not a parameter; when the word plus its
				// delimiter would overflow, the line is flushed and the delimiter dropped, and a
				// word still too long alone is broken by the character loop below.
				if (lineWidth + Balance.font.stringWidth(delimiter + word) > width)
				{
					lines.addElement(line.toString());
					line.setLength(0);
					lineWidth = 0;
				}
				else
				{
					line.append(delimiter);
					lineWidth += Balance.font.stringWidth(delimiter);
				}
			}
			for (int i = 0; i < word.length(); i++)
			{
				char c = word.charAt(i);
				if (line.length() > 0 && lineWidth + Balance.font.charWidth(c) > width)
				{
					lines.addElement(line.toString());
					line.setLength(0);
					lineWidth = 0;
				}
				line.append(c);
				lineWidth += Balance.font.charWidth(c);
			}
			// Skips past the delimiter; two delimiters in a row give an empty word, which still
			// adds one delimiter to a non-empty line.
			start = end + delimiter.length();
		}
		if (line.length() > 0)
		{
			lines.addElement(line.toString());
		}
		return toArray(lines);
	}

	private static String[] toArray (Vector lines)
	{
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// begin之后（从from开始查找）到下一个end之间的文字，end为空时取到末尾
	public static final String extract (String text, String begin, String end, int from)
	{
		// Example: extract("a[b]c", "[", "]", 0) gives start 2 and stop 3, returning "b".
		int start = text.indexOf(begin, from) + begin.length();
		int stop = end.length() == 0 ? text.length() : text.indexOf(end, start);
		return text.substring(start, stop);
	}

	public static final int random (int n)
	{
		// n must be positive; the result lies in 0 to n-1.
		return rand.nextInt(n);
	}

	public static final int isqrt (int n)
	{
		int root = 0;
		// Counts up until the next square exceeds n, so isqrt(10) is 3 because 16 > 10; negative n
		// returns 0, and the cost grows with the root.
		while ((root + 1) * (root + 1) <= n)
		{
			root++;
		}
		return root;
	}

	public static final boolean inRect (int px, int py, int x, int y, int w, int h)
	{
		// Half-open test: a point on the right or bottom edge is outside.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/*
	 * 整个精灵按transform翻转后，区域{x, y, w, h}（相对精灵原点）的新位置和大小。
	 * 编号同GfxUtil.transformTable：0不变，1顺时针90度，2转180度，3转270度，
	 * 4水平镜像，5镜像后转90度，6镜像后转180度，7镜像后转270度。
	 */
	public static final int[] transformRect (int[] rect, byte transform)
	{
		int x = rect[0];
		int y = rect[1];
		int w = rect[2];
		int h = rect[3];
		// Example for transform 1: rect {2, 3, 4, 5} becomes {-3-5, 2, 5, 4} = {-8, 2, 5, 4},
		// swapping width and height; any value outside 1 to 7 returns an unchanged copy.
		switch (transform)
		{
		case 1:
			return new int[]{-y - h, x, h, w};
		case 2:
			return new int[]{-x - w, -y - h, w, h};
		case 3:
			return new int[]{y, -x - w, h, w};
		case 4:
			return new int[]{-x - w, y, w, h};
		case 5:
			return new int[]{-y - h, -x - w, h, w};
		case 6:
			return new int[]{x, -y - h, w, h};
		case 7:
			return new int[]{y, x, h, w};
		default:
			return new int[]{x, y, w, h};
		}
	}
}

/*
 * Shared settings for the game: a medium plain system font and its line height, debug switches,
 * the dialogue break delimiter, and a logger that prints to standard output.
 */
import javax.microedition.lcdui.Font;

public final class Balance
{
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int fontHeight = font.getHeight();
	public static final Balance logger = new Balance();
	public static final boolean debug = false;
	public static final boolean debugOverlay = false;
	public static final String delimiter = " ";//对话中可以断行的位置

	public final void log (String s)
	{
		System.out.println(s);
	}

	// 每秒的逻辑帧数
	public static final int getTimeScale ()
	{
		return 10;
	}
}

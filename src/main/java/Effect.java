/*
 * Each effect sits in stage.effects and removes itself from there: a sprite effect once its
 * animator reports finished, the money number after 10 updates that lift it 2 pixels each, 20
 * pixels in all. draw turns map coordinates into screen ones by subtracting the camera, except for
 * kind 8, whose coordinates are already on the screen.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 战场上的效果：0 击中, 1 大爆炸, 2 巨大爆炸, 3 超大爆炸, 4 出售或拾取, 5 敌人死亡,
 * 8 失去生命（画在屏幕上生命值旁）：播放一次explodeSprites[kind]后消失；
 * 6 "+value"（金钱）上升后消失。
 */
public final class Effect
{
	private GameStage stage;
	private byte kind;
	private int x;
	private int y;
	private int value;
	private int ticks;
	private SpriteAnimator animator;

	public Effect (GameStage stage, byte kind, int x, int y)
	{
		this(stage, kind, x, y, 0);
	}

	public Effect (GameStage stage, byte kind, int x, int y, int value)
	{
		this.stage = stage;
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.value = value;
		// Only kind 6 goes without an animator, so update and draw test for 6 before touching it.
		if (kind != 6)
		{
			animator = new SpriteAnimator(stage.explodeSprites[kind]);
			animator.setAnimation(0);
		}
	}

	public final void update ()
	{
		if (kind == 6)
		{
			y -= 2;//数字上升
			if (++ticks >= 10)
			{
				stage.effects.remove(this);
			}
		}
		else if (animator.finished)
		{
			stage.effects.remove(this);
		}
	}

	public final void draw (Graphics g)
	{
		int drawX = x - stage.cameraX;
		int drawY = y - stage.cameraY;
		if (kind == 8)
		{//屏幕坐标
			drawX = x;
			drawY = y;
		}
		if (kind == 6)
		{
			GfxUtil.drawImage(g, stage.plusImg, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			GfxUtil.drawNumber(g, stage.yellowNumberImg, value, drawX + stage.plusImg.getWidth() + 1, drawY, 5, 7, 1, false, 20);
		}
		else
		{
			animator.drawAndAdvance(g, drawX, drawY);
		}
	}
}

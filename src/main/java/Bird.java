/*
 * Movement lives in draw, so the bird advances 5 pixels only when drawn; it enters at x = -32 at a
 * random height and is dropped once x passes the map width plus 32.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 装饰：一只鸟从地图左边飞到右边，飞出地图后从列表中删除。
 */
public final class Bird
{
	private GameStage stage;
	private SpriteAnimator animator;
	private int x;
	private int y;

	public Bird (Sprite sprite, GameStage stage)
	{
		this.stage = stage;
		animator = new SpriteAnimator(sprite);
		animator.setAnimation(0);
		x = -32;
		y = ImageLoader.random(stage.map.getPixelHeight());
	}

	public final void draw (Graphics g)
	{
		animator.drawAndAdvance(g, x - stage.cameraX, y - stage.cameraY);
		x += 5;
		if (x > stage.map.getPixelWidth() + 32)
		{
			stage.birds.remove(this);
		}
	}
}

/*
 * A tower's shot aimed at an enemy position captured when it is created. initialize takes damage
 * from the owner tower's kind and level and splits the straight path into equal per-update steps.
 * Kind 4 appears at the target point and waits 12 updates. Kind 5 moves, is drawn as a 2×2 yellow
 * square and hits only its target. Other kinds move and then damage every enemy within their blast
 * radius. A shot that lands adds an effect to world.effects and removes itself from world.bullets.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
	/* 子弹段 */
	private GameStage world;
	private Tower owner;
	private SpriteAnimator animator;
	private byte facing;
	private int posX;//子弹X坐标
	private int posY;//子弹中心点Y轴坐标
	private byte kind;//子弹类型
	private int stepLength;
	private int damage;//子弹伤害
	private int blastRadius;
	private int blastRadiusSquared;
	private Enemy target;//子弹对应的target
	private int targetX;
	private int targetY;
	private int stepCount;
    private int originX;
    private int originY;
    private int totalSteps;
    private int stepX;
    private int stepY;

	public Projectile (byte kind, GameStage world, int x, int y, Enemy target, byte facing, Tower owner)
	{
		this.world = world;
		this.kind = kind;
		this.target = target;
		this.owner = owner;
		if (target != null)
		{
			// The position is copied once, so the shot flies to where the enemy was and does not
			// follow it.
			targetX = target.posX;
			targetY = target.posY;
		}
		this.originX = x;
		this.originY = y;
		if (kind == 4/* 子弹类型为震爆弹向目标坐标发射 */)
		{
			posX = targetX;
			posY = targetY;
		}
		else
		{ // 根据x和y来制造一个子弹
			posX = x;
			posY = y;
			this.facing = facing;
		}
		initialize();
	}

	private void initialize ()
	{
		if (kind != 5 /*不是闪电类型的子弹*/)
		{
			animator = new SpriteAnimator(world.projSprites[kind]);
		}
		blastRadius = getBlastRadius();
		blastRadiusSquared = blastRadius * blastRadius;
		damage = Tower.getAttackPower(owner.kind, owner.level);
		stepCount = 0;
		if (kind != 4)
		{ // 不是震爆弹
			int distance;//子弹飞行距离
			stepLength = getStepLength();
			/* 计算子弹移动动画的效果 */
			distance = (originX - targetX) * (originX - targetX) + (originY - targetY) * (originY - targetY);
			// Steps are the square root of the squared distance over the squared step length. From
			// (0,0) to (90,120) with step 30, this gives 22500/900 = 25, so 5 steps of (18,24).
			// Integer division can leave the shot short by the remainder. When totalSteps is 0,
			// the step stays zero and the shot lands on its first update.
			totalSteps = ImageLoader.isqrt(distance / (stepLength * stepLength));
			if (totalSteps != 0)
			{
				stepX = (targetX - originX) / totalSteps;
				stepY = (targetY - originY) / totalSteps;
			}
			if (kind != 5)
			{
                animator.setAnimation( facing );
			}
		}
		else
		{
			totalSteps = 12;
		}
	}

	public final void render (Graphics g)
	{
		if (kind != 5)
		{
			animator.drawAndAdvance( g, posX - world.cameraX, posY - world.cameraY );
		}
		else
		{
			GfxUtil.fillRectangle( g, posX - world.cameraX, posY - world.cameraY, 2, 2, 0xffff00 );
		}
	}

	public final void update ()
	{
		if (kind == 4)
		{ // 如果子弹是震爆弹
			if (stepCount < totalSteps)
			{
				stepCount++;
			}
			checkArrival();
		}
		else if (kind == 5) { // 如果子弹是闪电类型
			advance();
			strike();
		}
		else
		{
			advance();
			checkArrival();
		}
	}

	private void advance ()
	{
		if (stepCount < totalSteps)
		{
			posX += stepX;
			posY += stepY;
			stepCount++;
		}
	}

	private void checkArrival ()
	{
		if (stepCount >= totalSteps)
		{ // 结束子弹
			damageArea(posX, posY);
			finish();
		}
	}

	/**
	 * The kill roll compares random(100) with the owner's kill chance; a chance of 10 kills on
	 * results 0–9. The effect is placed at the target's current position, not the landing point.
	 */
	private void strike ()
	{
		if (stepCount >= totalSteps)// 如果子弹已经到达目的地
		{
            if( Tower.killsOutright(owner.kind) ) {
				if (ImageLoader.random(100) < Tower.getKillChance(owner.kind) ) {
					target.killInstantly();
				} else {
					target.takeHitWithArmor( damage );
				}
				world.effects.add(new Effect( world, (byte) 0, target.posX, target.posY ));
            }
            else {
                target.takeHitWithArmor( damage );
                world.effects.add(new Effect( world, (byte) 0, target.posX, target.posY ));
            }
			world.bullets.remove(this);//删除子弹对象
		}
	}

	/**
	 * Enemies are gathered first and hit in a second pass, so the scan over world.enemies finishes
	 * before any hit is applied. The range test is inclusive on squared distance: with radius 60,
	 * an enemy offset by (36,48) gives 3600 and is hit.
	 */
	private void damageArea (int x, int y)
	{
		ObjectList enemiesInRange;
		Enemy e;
		int ex;
		int ey;
		enemiesInRange = new ObjectList();
        for( int eI = 0; eI < world.enemies.size; eI++ ) {
            e = (Enemy) world.enemies.get( eI );
            ex = e.posX;
            ey = e.posY;
            if( (x - ex) * (x - ex) + (y - ey) * (y - ey) <= blastRadiusSquared && world.enemies.contains( e ) ) {
                enemiesInRange.add( e ); //目标在范围内 加其入列表
            }
        }
		for (int eI = 0; eI < enemiesInRange.size; eI++)
		{ // 引用enemiesInRange的一个特殊的对象。
			e = (Enemy) enemiesInRange.get(eI);//e的引用指向范围内的enemy对象
			// Each Tower predicate for the owner's kind adds its own effect. Each random roll is
			// made separately for each enemy.
			if (Tower.ignoresArmor( owner.kind ) ) {
				e.applySlow(Tower.getSlowStrength(owner.kind), Tower.getSlowDuration(owner.kind));
            }
			if (Tower.stunsTargets(owner.kind) &&
                    ImageLoader.random(100) < Tower.getStunChance(owner.kind) )
            {
				e.applyFreeze( Tower.getStunDuration( owner.kind ) );
			}
			if (Tower.slowsTargets(owner.kind ) &&
                    ImageLoader.random(100) < Tower.getStunChance(owner.kind) ) {
				e.killInstantly();
			}
			if (Tower.reducesArmor(owner.kind)) {
				e.reduceArmor( owner.armorReduction);
			}
			if (Tower.killsOutright(owner.kind)) {
				e.takeDamage(damage);
			} else {
				e.takeHitWithArmor(damage);
			}
		}
	}

	/**
	 * The impact effect type depends on the projectile kind; kinds outside 0–4 add none.
	 */
	private void finish ()
	{
		switch (kind)
		{
		case 0:
			world.effects.add(new Effect( world, (byte) 1, posX, posY ));
			break;
		case 1:
			world.effects.add(new Effect( world, (byte) 2, posX, posY ));
			break;
		case 2:
			world.effects.add(new Effect( world, (byte) 1, posX, posY ));
			break;
		case 3:
			world.effects.add(new Effect( world, (byte) 1, posX, posY ));
			break;
		case 4:
			world.effects.add(new Effect( world, (byte) 3, posX, posY ));
			break;
		default:
			break;
		}
		world.bullets.remove( this );
	}

	/**
	 * Distance moved per update for each kind; kind 4 never moves.
	 */
	private int getStepLength ()
	{
		switch (kind)
		{
		case 0:
			return 30;
		case 1:
			return 20;
		case 2:
			return 20;
		case 3:
			return 30;
		case 5:
			return 30;
		default:
			return 0;
		}
	}

	/**
	 * Blast radius for each kind; kinds not listed get 0.
	 */
	private int getBlastRadius ()
	{
		switch (kind)
		{
		case 0:
			return 60;
		case 1:
			return 48;
		case 2:
			return 40;
		case 4:
			return 128;
		default:
			return 0;
		}
	}
}

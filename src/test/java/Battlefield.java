import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The rule tests' battle: a GameStage loaded the way GameScreen's loading steps load it (difficulty
 * "normal"), and a look at the private state the rules leave behind.
 */
final class Battlefield {

	/**
	 * The save's difficulty values are set before setStage and the loading steps, so the economy
	 * and the enemies these steps build can read them.
	 */
	static GameStage load(Phone phone, int stage) {
		GameProgress save = phone.game.saveData;
		save.enemyHealthPerWave = 30;
		save.enemyBaseHealth = 20;
		save.killReward = 9;
		save.startingGold = 280;
		GameStage battle = phone.game.screen.battle;
		battle.setStage((byte) stage);
		battle.tutorialShown = false;
		battle.loadStageMap();
		battle.loadHudImages();
		battle.loadTowerImages();
		battle.loadMenuImages();
		battle.createSprites();
		battle.bindSprites();
		battle.initMap();
		return battle;
	}

	/** The pixel position {x, y} of the first tile with this attribute. */
	static int[] find(TileMapRenderer map, int attribute) {
		// Scans row by row, so the first match in reading order wins. Tiles are 32 pixels square:
		// column 3, row 2 gives {96, 64}.
		for (int row = 0; row < map.rows; row++) {
			for (int col = 0; col < map.cols; col++) {
				if (map.getAttribute(col, row) == attribute) {
					return new int[] {col * 32, row * 32};
				}
			}
		}
		// An AssertionError rather than a return, so a caller searching several attributes can
		// catch it and try the next one.
		throw new AssertionError("no tile with attribute " + attribute);
	}

	/** An enemy on the battlefield, walking in direction dir (0: standing). */
	static Enemy enemy(GameStage battle, int type, int x, int y, int level, int dir) {
		// Added to battle.enemies by hand, so a death shows as its removal from that list.
		Enemy enemy = new Enemy((byte) type, battle, x, y, (byte) level, (byte) dir, battle.wave.sprite, battle.game.saveData.enemyHealthPerWave);
		battle.enemies.add(enemy);
		return enemy;
	}

	/** Private state: target is the object, or the class for a static field. */
	static Object get(Object target, String name) {
		try {
			// A Class target means a static field, read with no instance.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** A private method, found by its name and number of arguments. */
	static Object call(Object target, String name, Object... args) {
		// getDeclaredMethods sees only the object's own class, not inherited methods. The first
		// method with the right name and argument count is taken, whatever its parameter types.
		Method[] methods = target.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				try {
					methods[i].setAccessible(true);
					// An exception thrown inside the method arrives wrapped in
					// InvocationTargetException and is wrapped once more here.
					return methods[i].invoke(target, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) {
		try {
			// getDeclaredField finds only fields declared on that exact class, not those of a
			// superclass.
			Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
}

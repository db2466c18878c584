import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Finds the spawn and exit tiles, then runs the wait and spawn cycle of each wave. It updates
 * enemies and removes those that reach the exit.
 */
public final class EnemyWaveManager {

	public GameStage game = null; // reference to parent

	// animation fields
	private byte spawnGateTicks;
	private byte exitGateTicks;
	private SpriteAnimator spawnAnimation; // animation controller for
	// spawn
	private int spawnX; // enemy spawn x
	private int spawnY; // enemy spawn y
	private SpriteAnimator exitAnimation; // animation controller for
	// base
	private int exitX; // enemy exit x
	private int exitY; // enemy exit y

	// wave spawn fields
	public int waitTimer;
	public int stepCounter;
	public int waveCount; // total count of waves
	private int waveSize; // current wave size
	public int wave; // counter of current wave
	private int spawnedInWave; // enemies spawned in the current wave
	private int spawnDelay;
	private int spawnInterval;
	public boolean active;
	private byte mode;
	private byte spawnDirection;

	public boolean finished;

	// enemy fields
	public byte enemyId;

	// enemy type pickers
	private ShuffledByteCycle earlyGroundPicker;
	private ShuffledByteCycle earlyAirPicker;
	private ShuffledByteCycle lateGroundPicker;
	private ShuffledByteCycle lateAirPicker;

	public Image image;
	public Sprite sprite; // sprite of the current wave's enemy

	public EnemyWaveManager(GameStage game, GameController controller) {

		this.game = game;

		// start level
		initLevel();
	}

	private void initLevel() {

		// start animation
		if (game.teleporterSprite != null) {

			spawnAnimation = new SpriteAnimator(game.teleporterSprite);

			exitAnimation = new SpriteAnimator(game.teleporterSprite);

		}

		// Both animators exist only when teleporterSprite is non-null, and these calls rely on
		// them.
		spawnAnimation.setAnimation(1);

		exitAnimation.setAnimation(1);


		// init local vars
		exitGateTicks = spawnGateTicks = 0;
		wave = 0;
		spawnedInWave = 0;
		active = false;
		finished = false;
		// Attributes 5 to 8 mark the spawn and give directions 1 to 4, and 9 marks the exit. When
		// several exist, the last one in column-then-row order wins.
		for (int col = 0; col < game.map.cols; col++) {
			for (int row = 0; row < game.map.rows; row++) {
				if (game.map.getAttribute(col, row) == 5
						|| game.map.getAttribute(col, row) == 6
						|| game.map.getAttribute(col, row) == 7
						|| game.map.getAttribute(col, row) == 8) {


					spawnX = col * 32;
					spawnY = row * 32;

					if (spawnX < 160) {
						game.cameraX = 0;
					} else if (spawnX > game.map.getPixelWidth() - 160) {
						game.cameraX = (game.map.getPixelWidth() - 320) / 32 * 32; // camera x
					} else {
						// Centres the camera on the spawn, clamped to the map and snapped to 32,
						// e.g. spawnX 400 gives (400-160)/32*32 = 224.
						game.cameraX = (spawnX - 160) / 32 * 32;
					}

					if (spawnY < 120) {
						game.cameraY = 0;
					} else if (spawnY > game.map.getPixelHeight() - 120) {
						game.cameraY = (game.map.getPixelHeight() - 240) / 32 * 32;
					} else {
						game.cameraY = (spawnY - 120) / 32 * 32; // camera y
					}

					// The cursor starts on the tile at the screen centre.
					game.cursorX = (game.cameraX + 160) / 32 * 32;
					game.cursorY = (game.cameraY + 120) / 32 * 32;

					// spawn tile attribute gives the starting direction
					switch (game.map.getAttribute(col, row)) {
						case 5:
							spawnDirection = 1;
							break;
						case 6:
							spawnDirection = 2;
							break;
						case 7:
							spawnDirection = 3;
							break;
						case 8:
							spawnDirection = 4;
							break;
					}

				} else if (game.map.getAttribute(col, row) == 9) {

					exitX = col * 32; // enemy exit x
					exitY = row * 32; // enemy exit y
				}
			}
		}

		// if stage not survival
		mode = GameStage.stage;
		// Stages 0 to 7 run 10 + 5*stage waves, and stage 8 runs 99. The survival branch leaves
		// waveCount unchanged.
		if (mode != 8) {

			switch (game.game.saveData.stage) {

				case 0:
					this.waveCount = 10;
					this.waveSize = 15;
					// The pause before each wave, in updates, scaled by the time scale.
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 1:
					this.waveCount = 15;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 2:
					this.waveCount = 20;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 3:
					this.waveCount = 25;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 4:
					this.waveCount = 30;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 5:
					this.waveCount = 35;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 6:
					this.waveCount = 40;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 7:
					this.waveCount = 45;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;

				case 8:
					this.waveCount = 99;
					this.waveSize = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.spawnInterval = 20;
					break;
			}
		} else {
			// init survival
			this.waveSize = 15;
			this.spawnDelay = 10 * Balance.getTimeScale();
			this.spawnInterval = 20;
		}

		earlyGroundPicker = new ShuffledByteCycle((byte) 0);
		earlyAirPicker = new ShuffledByteCycle((byte) 1);
		lateGroundPicker = new ShuffledByteCycle((byte) 3);
		lateAirPicker = new ShuffledByteCycle((byte) 4);

		// The first wave always draws from the early ground picker.
		enemyId = earlyGroundPicker.next();
		loadEnemySprite(enemyId);
	}

	public final void draw(Graphics g) { // RENDER
		// draw spawn and base markers when they are near the screen
		if (spawnX >= game.cameraX - 32
				&& spawnX < game.cameraX + 32 + 320
				&& spawnY > game.cameraY - 32
				&& spawnY < game.cameraY + 32 + 240) {

			spawnAnimation.drawAndAdvance(g, spawnX - game.cameraX, spawnY - game.cameraY);
		}
		if (exitX >= game.cameraX - 32
				&& exitX < game.cameraX + 32 + 320
				&& exitY > game.cameraY - 32
				&& exitY < game.cameraY + 32 + 240) {

			exitAnimation.drawAndAdvance(g, exitX - game.cameraX, exitY - game.cameraY);
		}
	}

	public final int update() { // PROCESS

		// if stage not survival
		if (GameStage.stage != 8) {
			// for traditional levels
			if (wave < waveCount) {
				// While inactive, waitTimer counts up to spawnDelay. While active, one enemy
				// spawns every spawnInterval updates until waveSize is reached, e.g. with 20 and
				// 15 the last spawn is at step 300.
				if (active == true) { // if active

					// spawn an enemy every spawnInterval steps until the wave's limit
					stepCounter++;
					if (stepCounter % spawnInterval == 0 && spawnedInWave < waveSize) {
						spawnedInWave++;
						// The wave index becomes the enemy level, and under the byte cast waves
						// above 127 wrap to negative levels.
						spawnEnemy((byte) wave);

					}

					// if the whole wave is out and no enemies left, stop
					// this round
					if (game.enemies.isEmpty() && spawnedInWave >= waveSize) {
						active = false;
						// if last round finish the whole level
						if (wave == waveCount - 1) {

							if (!finished) {
								finished = true;
							}

						} else { // else start new round

							// increase round
							wave++;

							// restore spawner fields
							spawnedInWave = 0;
							stepCounter = 0;

							// change enemy
							chooseEnemyType();

							// increase interval frequency
							if (wave % 2 == 0 && spawnInterval - 1 > 10) {

								spawnInterval--;
							}
						}
					}
				} else { // pause before round start

					waitTimer++; // count delay before round

					// start round over delay
					if (waitTimer == spawnDelay) {
						active = true;
						waitTimer = 0;
					}
				}
			} else {
				if (!finished) {
					finished = true;
				}
			}
		} else {
			if (active == true) { // if active

				// spawn an enemy every spawnInterval steps until the wave's limit
				stepCounter++;
				if (stepCounter % spawnInterval == 0 && spawnedInWave < waveSize) {
					spawnedInWave++;
					spawnEnemy((byte) wave);

				}

				// if the whole wave is out and no enemies left, stop
				// this round
				if (game.enemies.isEmpty() && spawnedInWave >= waveSize) {
					active = false;
					// if last round finish the whole level
					if (wave == waveCount - 1) {

						if (!finished) {
							finished = true;

						}

					} else { // else start new round

						// increase round
						wave++;

						// restore spawner fields
						spawnedInWave = 0;
						stepCounter = 0;

						// change enemy
						chooseEnemyType();

						// increase interval frequency
						if (wave % 2 == 0 && spawnInterval - 1 > 10) {

							spawnInterval--;
						}
					}
				}
			} else { // pause before round start

				waitTimer++; // count delay before round

				// start round over delay
				if (waitTimer == spawnDelay) {
					active = true;
					waitTimer = 0;
				}
			}
		}

		// run enemy update
		if (!game.enemies.isEmpty()) {
			for (int i = 0; i < game.enemies.size; i++) {
				Enemy enemy = (Enemy) game.enemies.get(i);
				enemy.update();

			}
		}

		// check if enemies reached the base
		checkBaseHits();

		// update animation
		updateAnimations();

		// Stays 0 while a wave is running.
		return waitTimer;
	}

	private void spawnEnemy(byte wave) {

		game.enemies.add(new Enemy(enemyId, game, spawnX, spawnY, wave, spawnDirection, sprite,
				game.game.saveData.enemyHealthPerWave));

		if (spawnAnimation.animIndex != 0) {
			spawnAnimation.setAnimation(0);
		}
	}

	private void chooseEnemyType() {

		// change enemy type
		if (wave < 10) {
			// Every fifth wave (index 4, 9, 14 and so on) uses an air picker. Indices below 10 use
			// the early pickers.
			if ((wave + 1) % 5 == 0) {
				enemyId = earlyAirPicker.next();
				loadEnemySprite(enemyId);

			} else {
				enemyId = earlyGroundPicker.next();
				loadEnemySprite(enemyId);
			}
		} else {
			if ((wave + 1) % 5 == 0) {
				enemyId = lateAirPicker.next();
				loadEnemySprite(enemyId);
			} else {
				enemyId = lateGroundPicker.next();
				loadEnemySprite(enemyId);
			}
		}
	}


	private void loadEnemySprite(byte id) {

		image = ImageLoader.loadImage("enemy/" + id);
		// Only enemies spawned after this call get the new sprite, and existing ones keep theirs.
		sprite = new Sprite("/enemy/" + id + ".sprite", image);
	}

	// enemies that reach the base cost lives and are removed
	private void checkBaseHits() {

		if (game.enemies.isEmpty())
			return;

		for (int i = 0; i < game.enemies.size; i++) {
			Enemy enemy = (Enemy) game.enemies.get(i);

			// An enemy counts as arrived once it is within 32 px of the exit tile on both axes.
			if (Math.abs(enemy.posX - exitX) < 32
					&& Math.abs(enemy.posY - exitY) < 32) {

				game.loseLives(Enemy.getExitDamage(enemy.type));

				if (game.enemies.contains(enemy)) {

					game.enemies.remove(enemy);
				}
				if (exitAnimation.animIndex != 0) {
					exitAnimation.setAnimation(0);
				}
			}
		}
	}

	private void updateAnimations() {

		// After a spawn or exit hit, animation 0 holds for a few updates and then falls back to 1.
		if (spawnAnimation.animIndex == 0 && spawnGateTicks < 3) {
			spawnGateTicks++;
		} else {
			spawnGateTicks = 0;
			if (spawnAnimation.animIndex != 1) {
				spawnAnimation.setAnimation(1);
			}
		}

		if (exitAnimation.animIndex == 0 && exitGateTicks < 3) {
			exitGateTicks++;
		} else {
			exitGateTicks = 0;
			if (exitAnimation.animIndex != 1) {
				exitAnimation.setAnimation(1);
			}
		}
	}

}

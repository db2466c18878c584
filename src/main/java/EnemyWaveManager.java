import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyWaveManager {

	public GameStage game = null; // reference to parent

	// animation fields
	private byte frameA;
	private byte frameB;
	private SpriteAnimator animation; // animation controller for
	// spawn
	private int spawnX; // enemy spawn x
	private int spawnY; // enemy spawn y
	private SpriteAnimator secondAnimation; // animation controller for
	// base
	private int startX; // enemy base x
	private int startY; // enemy base y

	// wave spawn fields
	public int waitTimer;
	public int stepCounter;
	public int enemyCount; // total count of waves
	private int shotLimit; // current wave size
	public int wave; // counter of current wave
	private int shotsFired; // enemies spawned in the current wave
	private int spawnDelay;
	private int shotInterval;
	public boolean active;
	private byte mode;
	private byte enemyType;

	public boolean finished;

	// enemy fields
	public byte enemyId;

	// enemy type pickers
	private ShuffledByteCycle earlyPicker;
	private ShuffledByteCycle earlyEliteSpawner;
	private ShuffledByteCycle lateSpawner;
	private ShuffledByteCycle lateEliteSpawner;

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

			animation = new SpriteAnimator(game.teleporterSprite);

			secondAnimation = new SpriteAnimator(game.teleporterSprite);

		}

		animation.setAnimation(1);

		secondAnimation.setAnimation(1);


		// init local vars
		frameB = frameA = 0;
		wave = 0;
		shotsFired = 0;
		active = false;
		finished = false;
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
						game.cameraX = (spawnX - 160) / 32 * 32;
					}

					if (spawnY < 120) {
						game.cameraY = 0;
					} else if (spawnY > game.map.getPixelHeight() - 120) {
						game.cameraY = (game.map.getPixelHeight() - 240) / 32 * 32;
					} else {
						game.cameraY = (spawnY - 120) / 32 * 32; // camera y
					}

					game.cursorX = (game.cameraX + 160) / 32 * 32;
					game.cursorY = (game.cameraY + 120) / 32 * 32;

					// spawn tile attribute gives the starting direction
					switch (game.map.getAttribute(col, row)) {
						case 5:
							enemyType = 1;
							break;
						case 6:
							enemyType = 2;
							break;
						case 7:
							enemyType = 3;
							break;
						case 8:
							enemyType = 4;
							break;
					}

				} else if (game.map.getAttribute(col, row) == 9) {

					startX = col * 32; // enemy base x
					startY = row * 32; // enemy base y
				}
			}
		}

		// if stage not survival
		mode = GameStage.stage;
		if (mode != 8) {

			switch (game.game.saveData.stage) {

				case 0:
					this.enemyCount = 10;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 1:
					this.enemyCount = 15;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 2:
					this.enemyCount = 20;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 3:
					this.enemyCount = 25;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 4:
					this.enemyCount = 30;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 5:
					this.enemyCount = 35;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 6:
					this.enemyCount = 40;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 7:
					this.enemyCount = 45;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;

				case 8:
					this.enemyCount = 99;
					this.shotLimit = 15;
					this.spawnDelay = 10 * Balance.getTimeScale();
					this.shotInterval = 20;
					break;
			}
		} else {
			// init survival
			this.shotLimit = 15;
			this.spawnDelay = 10 * Balance.getTimeScale();
			this.shotInterval = 20;
		}

		earlyPicker = new ShuffledByteCycle((byte) 0);
		earlyEliteSpawner = new ShuffledByteCycle((byte) 1);
		lateSpawner = new ShuffledByteCycle((byte) 3);
		lateEliteSpawner = new ShuffledByteCycle((byte) 4);

		enemyId = earlyPicker.next();
		loadEnemySprite(enemyId);
	}

	public final void draw(Graphics g) { // RENDER
		// draw spawn and base markers when they are near the screen
		if (spawnX >= game.cameraX - 32
				&& spawnX < game.cameraX + 32 + 320
				&& spawnY > game.cameraY - 32
				&& spawnY < game.cameraY + 32 + 240) {

			animation.drawAndAdvance(g, spawnX - game.cameraX, spawnY - game.cameraY);
		}
		if (startX >= game.cameraX - 32
				&& startX < game.cameraX + 32 + 320
				&& startY > game.cameraY - 32
				&& startY < game.cameraY + 32 + 240) {

			secondAnimation.drawAndAdvance(g, startX - game.cameraX, startY - game.cameraY);
		}
	}

	public final int update() { // PROCESS

		// if stage not survival
		if (GameStage.stage != 8) {
			// for traditional levels
			if (wave < enemyCount) {
				if (active == true) { // if active

					// spawn an enemy every shotInterval steps until the wave's limit
					stepCounter++;
					if (stepCounter % shotInterval == 0 && shotsFired < shotLimit) {
						shotsFired++;
						spawnEnemy((byte) wave);

					}

					// if shots fired equal shot limit and no enemies left, stop
					// this round
					if (game.enemies.isEmpty() && shotsFired >= shotLimit) {
						active = false;
						// if last round finish the whole level
						if (wave == enemyCount - 1) {

							if (!finished) {
								finished = true;
							}

						} else { // else start new round

							// increase round
							wave++;

							// restore spawner fields
							shotsFired = 0;
							stepCounter = 0;

							// change enemy
							chooseEnemyType();

							// increase interval frequency
							if (wave % 2 == 0 && shotInterval - 1 > 10) {

								shotInterval--;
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

				// spawn an enemy every shotInterval steps until the wave's limit
				stepCounter++;
				if (stepCounter % shotInterval == 0 && shotsFired < shotLimit) {
					shotsFired++;
					spawnEnemy((byte) wave);

				}

				// if shots fired equal shot limit and no enemies left, stop
				// this round
				if (game.enemies.isEmpty() && shotsFired >= shotLimit) {
					active = false;
					// if last round finish the whole level
					if (wave == enemyCount - 1) {

						if (!finished) {
							finished = true;

						}

					} else { // else start new round

						// increase round
						wave++;

						// restore spawner fields
						shotsFired = 0;
						stepCounter = 0;

						// change enemy
						chooseEnemyType();

						// increase interval frequency
						if (wave % 2 == 0 && shotInterval - 1 > 10) {

							shotInterval--;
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

		return waitTimer;
	}

	private void spawnEnemy(byte wave) {

		game.enemies.add(new Enemy(enemyId, game, spawnX, spawnY, wave, enemyType, sprite,
				game.game.saveData.lives));

		if (animation.animIndex != 0) {
			animation.setAnimation(0);
		}
	}

	private void chooseEnemyType() {

		// change enemy type
		if (wave < 10) {
			if ((wave + 1) % 5 == 0) {
				enemyId = earlyEliteSpawner.next();
				loadEnemySprite(enemyId);

			} else {
				enemyId = earlyPicker.next();
				loadEnemySprite(enemyId);
			}
		} else {
			if ((wave + 1) % 5 == 0) {
				enemyId = lateEliteSpawner.next();
				loadEnemySprite(enemyId);
			} else {
				enemyId = lateSpawner.next();
				loadEnemySprite(enemyId);
			}
		}
	}


	private void loadEnemySprite(byte id) {

		image = ImageLoader.loadImage("enemy/" + id);
		sprite = new Sprite("/enemy/" + id + ".sprite", image);
	}

	// enemies that reach the base cost money and are removed
	private void checkBaseHits() {

		if (game.enemies.isEmpty())
			return;

		for (int i = 0; i < game.enemies.size; i++) {
			Enemy enemy = (Enemy) game.enemies.get(i);

			if (Math.abs(enemy.posX - startX) < 32
					&& Math.abs(enemy.posY - startY) < 32) {

				game.spendMoney(Enemy.getCost(enemy.type));

				if (game.enemies.contains(enemy)) {

					game.enemies.remove(enemy);
				}
				if (secondAnimation.animIndex != 0) {
					secondAnimation.setAnimation(0);
				}
			}
		}
	}

	private void updateAnimations() {

		if (animation.animIndex == 0 && frameA < 3) {
			frameA++;
		} else {
			frameA = 0;
			if (animation.animIndex != 1) {
				animation.setAnimation(1);
			}
		}

		if (secondAnimation.animIndex == 0 && frameB < 3) {
			frameB++;
		} else {
			frameB = 0;
			if (secondAnimation.animIndex != 1) {
				secondAnimation.setAnimation(1);
			}
		}
	}

}

/**
 * Tracks a stage's gold and its population against a capacity. initStats sets the starting values
 * from save data, and spendGold, tryStore and tryRelease return false and change nothing when a
 * limit would be broken.
 */
public final class Economy {

	public GameStage game = null;

	public int gold;
	public int population;
	public int capacity;
	public int populationPrice;

	public Economy(GameStage game) {

		this.game = game;

		initStats();
	}

	public final void initStats() { // INITIALIZE and SETTINGS

		// Stage 8 gets a fixed capacity of 150. Other stages read it from the save level, and a
		// level outside 0 to 9 leaves capacity unchanged.
		if (GameStage.stage != 8) {
			switch (game.game.saveData.level) {
				case 0:
					capacity = 10;
					break;
				case 1:
					capacity = 15;
					break;
				case 2:
					capacity = 20;
					break;
				case 3:
					capacity = 35;
					break;
				case 4:
					capacity = 50;
					break;
				case 5:
					capacity = 70;
					break;
				case 6:
					capacity = 90;
					break;
				case 7:
					capacity = 115;
					break;
				case 8:
					capacity = 140;
					break;
				case 9:
					capacity = 170;
					break;
			}
		} else {
			capacity = 150;
		}

		// init starting resources
		this.gold = game.game.saveData.startingGold;
		this.population = 0;

		this.populationPrice = 5000;

	}

	public final void addGold(int amount) { // add money
		gold += amount;
	}

	public final boolean spendGold(int costs) { // charge money

		if (gold >= costs) {
			gold -= costs;
			return true;
		}
		return false;
	}

	/**
	 * Each upgrade also adds 500 to populationPrice, so the second upgrade leaves it at 6000.
	 */
	public final void upgradeCapacity(int amount) {

		capacity += amount;
		raisePopulationPrice();
	}

	public final void raisePopulationPrice() {

		populationPrice += 500;
	}

	public final boolean tryStore(int amount) {

		if (amount + population <= capacity) {
			population += amount;
			return true;
		} else
			return false;
	}

	public final boolean tryRelease(int amount) {

		if (population - amount >= 0) {
			population -= amount;
			return true;
		} else
			return false;
	}

}

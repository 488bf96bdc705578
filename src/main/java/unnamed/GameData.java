package unnamed;

/**
 * The game's tables. Weapon tables are indexed by weapon, 0-13; the others by stage group, 0-4
 * (stages[stage][3]). A story round lasts 600 ticks at 25 a second.
 */
public interface GameData {

	// swings a challenge round starts with
	int[] weaponAmmo = {6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 10, 10, 11, 12};

	// money the shop asks for crafting each weapon
	int[] weaponPrice = {200, 300, 400, 600, 700, 800, 1000, 1100, 1200, 1500, 1800, 2000, 2200, 2500};

	// progress that wins a story round; each zombie hit adds Actor.HIT_PROGRESS and 10 a combo step
	int[] progressGoal = {1200, 1500, 1800, 2100, 2400};

	// progress lost every tick
	int[] progressDecay = {1, 1, 2, 2, 3};

	// ticks between two figures rising in story rounds
	int[] spawnDelay = {16, 14, 12, 10, 8};

	// ticks between two figures rising in arcade rounds
	int[] arcadeSpawnDelay = {14, 12, 10, 8, 6};

	// ticks without a hit before the combo ends
	int[] comboTimeout = {60, 55, 50, 45, 40};
}

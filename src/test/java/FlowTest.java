import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the triggers and the world decide after a fight: the next level, the ending, game over. */
public class FlowTest {

	/**
	 * Both tests start and end at the main menu, so either may run first.
	 */
	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = GameHarness.toMenu();
	}

	/** Fights until no enemy stands and the level's last dialog is open. */
	static void clearLevel() throws Exception {
		GameHarness.fight(game, () -> game.enemiesLeft(-1) == 0);
		GameHarness.waitUntil(() -> game.dialogActive, 2000, "the level's closing dialog");
	}

	@Test
	public void aFinishedLevelIsSavedAndTheNextOneIsPlayed() throws Exception {
		game.selection = 0;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 3, 5000);
		// the opening dialog holds the world: the enemies wait
		GameHarness.waitUntil(() -> game.dialogActive, 2000, "the opening dialog");
		// The enemy's x staying the same over 300 ms shows the world is held.
		int x = game.getActor(1).x;
		Thread.sleep(300);
		assertEquals(x, game.getActor(1).x);
		clearLevel();
		// Three enemies at 100 each.
		assertEquals(300, game.score);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 20, 2000);
		SplashCanvas save = game.readList(GameBase.SAVE);
		assertEquals("s/school2.s", save.getString(0));
		assertEquals(300, save.getInt(1));
		// The third entry is what Continue restores as the hero's speed.
		assertEquals(4, save.getInt(2));
		// the second level: the hero, the sword and the red soldier
		GameHarness.waitUntil(() -> game.state == 3 && game.getActorCount() == 3 && game.getActor(1) != null
				&& game.getActor(1).type == 6, 5000, "the second level");
		assertEquals(300, game.score);
		// the interlude's text stays open over the new level until fire
		assertTrue(game.dialogActive);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(game.dialogActive);
		// the position trigger speaks once the hero walks past x 120
		GameHarness.display().keyPressed(GameHarness.RIGHT);
		GameHarness.waitUntil(() -> game.dialogActive, 3000, "the position trigger's dialog");
		GameHarness.display().keyReleased(GameHarness.RIGHT);
		assertTrue(game.hero.x >= 120);
		GameHarness.press(GameHarness.FIRE);

		// the last level's end leads to the ending and the rank, where the score takes its place
		clearLevel();
		GameHarness.press(GameHarness.FIRE);
		// State 19 is the ending. Fire leads on to the rank, state 6.
		GameHarness.waitState(game, 19, 2000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 6, 2000);
		// 300 from the first level plus the second level's two enemies at 100 each.
		assertEquals(500, game.rankScores[game.rankNewest]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(game, 2, 2000);
	}

	@Test
	public void theHerosDeathShowsGameOverThenTheMenu() throws Exception {
		game.selection = 0;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 3, 5000);
		GameHarness.press(GameHarness.FIRE);
		// At health 1 the next blow kills the hero. The 15 s lets the enemies reach him.
		game.hero.health = 1;
		GameHarness.waitState(game, 18, 15000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 2, 2000);
	}
}

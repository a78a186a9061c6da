import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Continue with no saved game and with one, and a quit in play kept for Continue by the exit hook. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

	static GameScreen game;

	@Test
	public void a_continueWithNoSavedGameStartsANewOne() throws Exception {
		game = GameHarness.toMenu();
		assertFalse(game.hasSave(GameBase.SAVE));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 3, 5000);
		// A new game's first level: the hero and three enemies.
		assertEquals(4, game.getActorCount());
		assertEquals(0, game.score);
	}

	@Test
	public void b_continueLoadsTheSavedGameThroughTheTransition() throws Exception {
		// a game saved at the start of the second level, as GAME_SAVE leaves it
		SplashCanvas save = new SplashCanvas();
		save.add("s/school2.s");
		save.add("700");
		save.add("5");
		GameHarness.storeRecord(GameBase.SAVE, save);
		// the level's opening dialog first, then the in-game menu back to the main menu
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(game, 10, 1000);
		// Item 2 of the in-game menu leads back to the main menu, state 2.
		game.selection = 2;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 2, 2000);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// State 21 is the transition. The soft key pressed during it is handled only once it ends.
		GameHarness.waitState(game, 21, 1000);
		// keys wait while the transition runs
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(game, 3, 5000);
		assertEquals(700, game.score);
		assertEquals(5, game.hero.speed);
		// The second level: hero, sword soldier and red soldier.
		assertEquals(3, game.getActorCount());
		assertEquals(null, game.currentDialog);
	}

	@Test
	public void c_quitInPlayKeepsTheLevelForContinue() throws Exception {
		// The saved 700 plus one fallen enemy at 100 each.
		GameHarness.fight(game, () -> game.score == 800);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(game, 10, 1000);
		// Item 3 asks first. The second fire confirms the quit.
		game.selection = 3;
		GameHarness.press(GameHarness.FIRE);
		assertTrue(game.confirmingQuit);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitUntil(() -> Mi.instance.canvas == null, 2000, "quit");
		// the next start's game screen finds the level, with the score it had
		SplashCanvas save = new GameScreen().readList(GameBase.SAVE);
		assertEquals("s/school2.s", save.getString(0));
		assertEquals(800, save.getInt(1));
	}
}

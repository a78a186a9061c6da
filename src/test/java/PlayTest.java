import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing a level: the fight, pause, the in-game menu and the touch keypad. */
public class PlayTest {

	/**
	 * Shared by all tests. newGame starts a fresh level from whatever state the last test left.
	 */
	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = GameHarness.toMenu();
	}

	/** A new game from the main menu, leaving any level in play through the in-game menu. */
	static void newGame() throws Exception {
		// State 9 is paused. The right soft key resumes into play, which is then left through the
		// in-game menu.
		if (game.state == 9) {
			GameHarness.press(GameHarness.SOFT_RIGHT);
		}
		if (game.state == 3) {
			GameHarness.press(GameHarness.SOFT_LEFT);
			GameHarness.waitState(game, 10, 1000);
			game.selection = 2;
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.waitState(game, 2, 2000);
		game.selection = 0;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 3, 5000);
		// the level opens with a dialog, which holds the world until fire closes it
		GameHarness.waitUntil(() -> game.dialogActive, 2000, "the level's first dialog");
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void theSceneScriptLoadsInStagesWithItsNamesResolved() throws Exception {
		newGame();
		// Stage 5 is reached once the script has fully loaded.
		assertEquals(5, game.loadingStage);
		int[] types = new int[game.getActorCount()];
		for (int i = 0; i < types.length; i++) {
			types[i] = game.getActor(i).type;
		}
		// LEI, then the red, blue and sword soldiers
		assertArrayEquals(new int[] { 1, 4, 5, 6 }, types);
		assertEquals(game.hero, game.getActor(0));
		assertEquals(40, game.hero.x);
		assertEquals(150, game.hero.z);
	}

	@Test
	public void fireFellsAnEnemyAndTheScoreRises() throws Exception {
		newGame();
		assertEquals(0, game.score);
		int count = game.getActorCount();
		for (int i = 0; i < 80 && game.score == 0; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(100, game.score);
		// others still stand: the level's ALL_DEAD trigger waits
		assertFalse(game.dialogActive);
		// The fallen enemy is removed from the actors.
		GameHarness.waitUntil(() -> game.getActorCount() == count - 1, 3000, "the fallen enemy leaving");
		// the others come on and strike: the hero loses health and blinks
		GameHarness.waitUntil(() -> game.hero.health < game.hero.frame.health && game.flashing, 8000, "a blow on the hero");
	}

	@Test
	public void theHeroWalksWhileAKeyIsHeldAndStaysInTheWorld() throws Exception {
		newGame();
		GameHarness.display().keyPressed(GameHarness.LEFT);
		// Held left walks the hero to x 0. He stays there 200 ms later: the world's edge holds
		// him.
		GameHarness.waitUntil(() -> game.hero.x == 0, 3000, "the hero at the left edge");
		Thread.sleep(200);
		assertEquals(0, game.hero.x);
		assertEquals(1, game.hero.flags & 1);
		GameHarness.display().keyReleased(GameHarness.LEFT);
		Thread.sleep(200);
		// Action 0 after the release: the hero stops walking.
		assertEquals(0, game.hero.action);
		// The keypad's '6' walks right and clears the facing-left bit.
		GameHarness.press('6');
		assertTrue(game.hero.x > 0);
		assertEquals(0, game.hero.flags & 1);
	}

	@Test
	public void pauseByTheRightSoftKeyAndByTheHostResumes() throws Exception {
		newGame();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(game, 9, 1000);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(game, 3, 1000);
		// A pause from the host also leads to state 9.
		MIDletBridge.getMIDletAccess().pauseApp();
		GameHarness.waitState(game, 9, 1000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(game, 3, 1000);
	}

	@Test
	public void theInGameMenuResumesTogglesSoundAndAsksBeforeQuitting() throws Exception {
		newGame();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(game, 10, 1000);
		// Item 1 toggles sound between 0 and 1.
		int choice = game.choice;
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1 - choice, game.choice);
		// Two more downs reach quit. The right soft key then cancels and stays in the menu.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(game.confirmingQuit);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(game.confirmingQuit);
		assertEquals(10, game.state);
		// From quit, down wraps to resume.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 3, 1000);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(game, 10, 1000);
		// The menu reopens at its first item, so two downs reach the main menu item.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 2, 2000);
	}

	@Test
	public void theTouchKeypadSendsItsCellsKeys() throws Exception {
		newGame();
		int x = game.hero.x;
		// the cell of '6', held: the hero walks right until it is let go
		GameHarness.display().pointerPressed(200, 250);
		GameHarness.waitUntil(() -> game.hero.x > x, 2000, "the hero walking");
		GameHarness.display().pointerReleased(200, 250);
		Thread.sleep(200);
		assertEquals(0, game.hero.action);
		// the cell of '5' strikes a blow
		GameHarness.touch(120, 250);
		assertEquals(GameBase.ATT, game.hero.action);
		// the bottom left cell pauses
		GameHarness.touch(40, 305);
		GameHarness.waitState(game, 9, 1000);
	}

	@Test
	public void actorsAreDrawnFarthestFirstWithTiesInOrder() throws Exception {
		int[] keys = { 5, 3, 5, 1 };
		int[] order = { 0, 1, 2, 3 };
		// Keys ascend and ties keep their order: key 1 (index 3), key 3 (1), key 5 (0), key 5 (2).
		game.sortDrawOrder(keys, order);
		assertArrayEquals(new int[] { 3, 1, 0, 2 }, order);
	}
}

/*
 * Runs the main menu's pages on one game started for the whole class, with no fixed test order.
 * Each test calls choose, which first waits for the menu (state 2), so every test must leave the
 * game back on the menu. The rank tests write the RANK record first, so the rank page reads
 * exactly those scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's pages: help, about, sound, rank and exit, by keys and by touch. */
public class MenuPagesTest {

	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = GameHarness.toMenu();
	}

	/** Moves the main menu to item and chooses it. */
	static void choose(int item, int state) throws Exception {
		GameHarness.waitState(game, 2, 2000);
		// Each DOWN press moves the selection by one until it reaches the requested item.
		while (game.selection != item) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, state, 3000);
	}

	@Test
	public void helpScrollsWithinItsTextAndGoesBack() throws Exception {
		choose(4, 7);
		int lines = game.helpLines.length;
		// 319 is the bottom row of the 320-pixel-tall device the harness starts, so the help text
		// must be long enough to scroll.
		assertTrue("help is taller than the screen", lines * game.lineHeight > 319);
		assertEquals("", game.helpLines[1]);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, game.scrollOffset);
		int last = 1;
		// Offsets are zero or negative, so starting last at 1 forces at least one DOWN press. The
		// loop ends when a press no longer moves the text.
		while (game.scrollOffset != last) {
			last = game.scrollOffset;
			GameHarness.press(GameHarness.DOWN);
		}
		// For example, 30 lines of 12 pixels give 372 - 319 = 53, so the final offset must land
		// between -53 and -42.
		int bottom = (lines + 1) * game.lineHeight - 319;
		assertTrue(-last <= bottom && -last > bottom - game.lineHeight);
		GameHarness.press(GameHarness.UP);
		assertEquals(last + game.lineHeight, game.scrollOffset);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(game, 2, 1000);
		assertNull(game.helpLines);
	}

	@Test
	public void aboutShowsItsLinesAndTheFooterTouchGoesBack() throws Exception {
		choose(5, 8);
		assertEquals(8, game.aboutLines.length);
		// A touch on the footer row at the right goes back to the menu.
		GameHarness.touch(200, 315);
		GameHarness.waitState(game, 2, 1000);
	}

	@Test
	public void soundTogglesByFireAndTouchAndTheMusicFollows() throws Exception {
		game.choice = 1;
		choose(3, 5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, game.choice);
		GameHarness.waitUntil(() -> game.volume == 0, 1000, "music off");
		GameHarness.touch(20, 315);
		assertEquals(1, game.choice);
		GameHarness.waitUntil(() -> game.volume > 0, 1000, "music on");
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(0, game.choice);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(game, 2, 1000);
	}

	static void storeRank(String... scores) throws Exception {
		SplashCanvas list = new SplashCanvas();
		for (String score : scores) {
			list.add(score);
		}
		GameHarness.storeRecord(GameBase.RANK, list);
	}

	@Test
	public void rankShowsTheStoredScoresAndGoesBack() throws Exception {
		storeRank("900", "500", "20");

		choose(2, 6);
		assertArrayEquals(new int[] { 900, 500, 20 }, game.rankScores);
		// -1 means no score was placed during this visit.
		assertEquals(-1, game.rankNewest);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(game, 2, 1000);
	}

	@Test
	public void rankingKeepsTheBestFiveBestFirst() throws Exception {
		storeRank();
		int[] scores = { 300, 100, 700, 300, 50, 900, 10 };
		// where each score lands: a tie goes below the scores already there, and 10 is left out
		int[] places = { 0, 1, 0, 2, 4, 0, -1 };
		for (int i = 0; i < scores.length; i++) {
			game.score = scores[i];
			// State 19 is the ending. Fire moves on to the rank page (state 6), which places
			// game.score. In the sequence, 300 lands at place 0, the second 300 lands at place 2
			// below the first, and 900 pushes out 50.
			game.setState(19);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitState(game, 6, 2000);
			assertEquals(places[i], game.rankNewest);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.waitState(game, 2, 1000);
		}
		assertArrayEquals(new int[] { 900, 700, 300, 300, 100 }, game.rankScores);
	}
}

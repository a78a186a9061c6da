import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit keeps the settings and ends the MIDlet; the next game reads them back. */
public class ExitTest {

	@Test
	public void exitSavesTheSoundChoiceAndEndsTheMidlet() throws Exception {
		GameScreen game = GameHarness.toMenu();
		assertEquals(1, game.choice);
		// Up from the first item wraps round to the last, 6, which is exit.
		while (game.selection != 6) {
			GameHarness.press(GameHarness.UP);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitUntil(() -> Mi.instance.canvas == null, 2000, "quit");
		// Quitting from the main menu leaves no exitData behind.
		assertNull(GameScreen.exitData);
		// a new game screen, as the next start makes, reads the choice back from the store
		assertEquals(1, new GameScreen().choice);
	}
}

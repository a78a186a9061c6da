import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.Test;

/** The first job: start, splash, sound prompt, title story, main menu. */
public class StartTest {

	@Test
	public void startGoesThroughSplashPromptAndStoryToTheMenu() throws Exception {
		GameHarness.launch();
		// the window minimized and restored during the splash, before the game screen exists
		assertNull(Mi.instance);
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp();
		host.startApp();
		GameScreen game = GameHarness.waitForGame();
		GameHarness.waitState(game, 0, 20000);
		GameHarness.waitState(game, 1, 15000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(game, 22, 3000);
		// Fire on the prompt chose sound on.
		assertEquals(1, game.choice);
		int lines = game.dialogTexts.length;
		// dialogIndex is i while line i is shown.
		for (int i = 1; i <= lines; i++) {
			final int shown = i;
			GameHarness.waitUntil(() -> game.dialogIndex == shown && game.dialogActive, 2000, "dialog line " + i);
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.waitState(game, 2, 2000);

		// seven items, moved by up/down, '2'/'8' and the menu's touch zones, wrapping round
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press('8');
		assertEquals(2, game.selection);
		GameHarness.press('2');
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		assertEquals(6, game.selection);
		// The lower touch zone steps down, wrapping 6 to 0. The upper zone steps up, back to 6.
		GameHarness.touch(120, 290);
		assertEquals(0, game.selection);
		GameHarness.touch(120, 250);
		assertEquals(6, game.selection);
		assertTrue(game.state == 2);
	}
}

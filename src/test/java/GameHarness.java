import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner inside this JVM, from Mi.startApp and
 * through its splash, and presses keys and touches the screen as the emulator does.
 */
public class GameHarness {

	/** The default device's key codes. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	public static GameScreen start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "240", "320", "Mi" });
		long end = System.currentTimeMillis() + 20000;
		while (Mi.instance == null || Mi.instance.canvas == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not start");
			}
			Thread.sleep(50);
		}
		return Mi.instance.canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, a few frames apart. */
	public static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(200);
		display().keyReleased(key);
		Thread.sleep(100);
	}

	public static void touch(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		Thread.sleep(200);
		display().pointerReleased(x, y);
		Thread.sleep(100);
	}

	/** Waits until the game shows state, or fails. */
	public static void waitState(GameScreen game, int state, int millis) throws InterruptedException {
		waitUntil(() -> game.state == state, millis, "state " + state);
	}

	public static void waitUntil(BooleanSupplier condition, int millis, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " in " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** From the start to the main menu: splash, sound prompt (fire: sound on), title story. */
	public static GameScreen toMenu() throws Exception {
		GameScreen game = start();
		waitState(game, 1, 20000);
		press(FIRE);
		waitState(game, 22, 3000);
		while (game.state == 22) {
			press(FIRE);
		}
		waitState(game, 2, 1000);
		return game;
	}
}

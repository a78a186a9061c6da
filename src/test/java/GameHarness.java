import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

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
		launch();
		return waitForGame();
	}

	/** Runs Mi.startApp in the headless runner; the splash is then showing. */
	public static void launch() {
		// Records live in memory for this JVM, so records stored by one test are seen by later
		// games in the same run.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "240", "320", "Mi" });
	}

	public static GameScreen waitForGame() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Both checks are needed: the instance exists before its canvas does.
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
		// Held 200 ms so the game loop sees the key over several frames.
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

	/** Leaves a record in the game's store, in its format, as an earlier run would. */
	public static void storeRecord(int id, SplashCanvas list) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The store's format: the entry count, then each entry as UTF.
		out.writeInt(list.size);
		for (int i = 0; i < list.size; i++) {
			out.writeUTF(list.getString(i));
		}
		RecordStore store = RecordStore.openRecordStore(GameBase.STORE, true);
		// setRecord needs the id to exist. Ids are handed out in order, so empty records are added
		// until id is taken.
		while (store.getNextRecordID() <= id) {
			store.addRecord(null, 0, 0);
		}
		store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	/** Turns to the first enemy standing and strikes, until done, or fails. */
	public static void fight(GameScreen game, BooleanSupplier done) throws Exception {
		// At most 300 rounds of at least 300 ms each, so about 90 s.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Actor enemy = null;
			// Going down to 1 leaves the lowest-indexed enemy still standing. Slot 0 is the hero.
			for (int j = game.getActorCount() - 1; j > 0; j--) {
				if (game.getActor(j).action != GameBase.DEAD) {
					enemy = game.getActor(j);
				}
			}
			// Bit 1 of flags set means the hero faces left.
			boolean facingLeft = (game.hero.flags & 1) != 0;
			// Turn when the enemy is on the other side. Otherwise strike.
			if (enemy != null && (enemy.x < game.hero.x) != facingLeft) {
				press(facingLeft ? RIGHT : LEFT);
			} else {
				press(FIRE);
			}
		}
		// A 1 ms wait fails at once, with a message, if done never held.
		waitUntil(done, 1, "the fight's end");
	}

	/** From the start to the main menu: splash, sound prompt (fire: sound on), title story. */
	public static GameScreen toMenu() throws Exception {
		GameScreen game = start();
		// State 1 is the sound prompt and 22 the title story. Fire steps through the story's
		// lines.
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

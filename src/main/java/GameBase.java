import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's base: the frame loop, screens and state, resources, drawing, input, dialogs, sound,
 * saving and the world. GameScreen fills in what each screen draws and does.
 */
public abstract class GameBase extends Canvas implements Runnable {

	/** About 15 frames a second. */
	static final int FRAME_TIME = 66;
	/** Record ids of the store: the saved game, the settings and the rank. */
	static final int SAVE = 1, SETTINGS = 2, RANK = 3;
	static final String STORE = "game";
	static final int RANK_LENGTH = 5;

	// Screens and state

	public int state;
	public int previousState;
	public int returnScreen;
	public boolean transitioning;
	public Transition currentDialog;

	// Resources

	public String[] texts;
	private Object[] cache = new Object[100];
	private int textMode;

	// Drawing

	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public int lineHeight = font.getHeight();
	public Image panelImage;
	public int animFrame;

	// Input

	public int action;
	public int keyCode;
	public int pointerX, pointerY;
	public int touchState;
	public boolean locked;
	public boolean confirmingQuit;
	public int choice;
	public int selection;

	// Dialogs

	public boolean dialogActive;
	public String dialogText;
	public int dialogTimer;
	private String dialogName;
	private SplashCanvas dialogLines;
	private int dialogRows, dialogPage;

	// Sound

	public Player soundPlayer;
	public int volume;

	// Saving

	public String levelName;
	/** Set while a level is in play, so that quitting keeps it in record exitArg. */
	public static Object exitData;
	public static int exitArg = SAVE;
	public int[] rankScores = new int[0];
	public int rankNewest = -1;

	public GameBase() {
		panelImage = loadImage("panel.png");
	}

	public abstract void renderScreen(Graphics g);

	public abstract void enterScreen(int scrId);

	// Frame loop

	public void run() {
		// Ends once Mi.instance is gone or its canvas is another one, and the music is then
		// stopped.
		while (Mi.instance != null && Mi.instance.canvas == this) {
			long start = SplashCanvas.now();
			animFrame++;
			repaint();
			serviceRepaints();
			// Keeps the music in step with the sound setting on every frame outside states 0, 1
			// and 9. Choice 1 plays it at level 100; choice 0 sets volume 0 and stops it.
			if (state > 1 && state != 9 && (choice == 1) != (volume > 0)) {
				volume = choice * 100;
				setMusicState(volume, choice == 1 ? 1 : -1);
			}
			// Sleeps out the rest of the 66 ms frame, but at least 1 ms so other threads get to
			// run: a frame that took 20 ms waits 46.
			long wait = FRAME_TIME - (SplashCanvas.now() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		setMusicState(0, -1);
	}

	protected void paint(Graphics g) {
		// action as it was before the screen ran. If rendering set a new one, it is kept for the
		// next frame, unless this frame came from a touch.
		int handled = action;
		// A pointer position without touchState counts as a new touch. A touch exactly at 0, 0
		// cannot be told from none.
		if (touchState == 0 && (pointerX | pointerY) != 0) {
			touchState = 1;
		}
		int touched = touchState;
		renderScreen(g);
		// A key or a touch, and the action a touch gave, act in one frame only.
		if (action == handled || touched != 0) {
			action = 0;
		}
		if (touched != 0) {
			clearTouch();
		}
	}

	final public void setState(int s) {
		state = s;
	}

	/**
	 * Enters a screen and shows it; unless keepMusic, the music stops, and starts over on the new
	 * screen when sound is on.
	 */
	final public void setScreen(int scrId, boolean keepMusic) {
		// enterScreen runs before state changes, so code run from it still sees the screen being
		// left as state.
		enterScreen(scrId);
		if (!keepMusic) {
			// With volume at 0 the frame loop finds the music off. If sound is chosen (choice 1),
			// it starts the music again at level 100 on the next frame.
			volume = 0;
			setMusicState(0, -1);
		}
		setState(scrId);
	}

	/**
	 * Shows the transition screen 21 while screen scrId is entered, then plays in screen next.
	 */
	final public void switchScreen(int scrId, int next, boolean keepMusic) {
		// The screen is not entered here; Transition.prepare enters it.
		currentDialog = new Transition(scrId);
		returnScreen = next;
		transitioning = true;
		if (!keepMusic) {
			// Stops the music but leaves volume as it was, so the frame loop sees nothing to
			// change and does not restart it.
			setMusicState(volume, -1);
		}
		setState(21);
	}

	/** The transition screen's page: what it shows while its screen loads. */
	final class Transition {
		public Object content;
		private final int screen;
		private int frames;

		Transition(int screen) {
			this.screen = screen;
		}

		public void prepare() {
			content = texts[16];
			enterScreen(screen);
		}
	}

	final public void drawDialogScreen(Graphics g) {
		fillBackground(g, 0);
		drawPanel(g, 120, 160, 240, lineHeight + 4, null, panelImage, true, 8, 8,
				Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0xFFFFFF);
		drawText(g, (String) currentDialog.content, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		// frames counts draws, and transitioning ends on the 16th, about a second.
		if (++currentDialog.frames > 15) {
			transitioning = false;
		}
	}

	// Resources

	/** Lines of a text resource; encoding 2 is UTF-8. */
	final public String[] readLines(String name, int encoding) {
		SplashCanvas lines = new SplashCanvas();
		try {
			String text = new String(readBytes(name), encoding == 2 ? "UTF-8" : "ISO-8859-1");
			// Drops a leading byte-order mark.
			if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
				text = text.substring(1);
			}
			int from = 0;
			while (from < text.length()) {
				int end = text.indexOf('\n', from);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(from, end);
				// Lines ending in CR LF lose the CR too.
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				lines.add(line);
				// A final newline adds no empty line, but blank lines inside are kept as "", and
				// level scripts use one to end the enemy list.
				from = end + 1;
			}
		} catch (Exception e) {
			logError(e, name);
		}
		String[] out = new String[lines.size];
		lines.copyTo(out);
		return out;
	}

	private byte[] readBytes(String name) throws java.io.IOException {
		InputStream in = SplashCanvas.getResourceStream(getClass(), name);
		if (in == null) {
			throw new java.io.IOException("no resource " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at the end, and 0 also ends the loop.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** An image under res/, by its file name. */
	final public Image loadImage(String name) {
		try {
			byte[] data = readBytes("/res/" + name);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			logError(e, name);
			return null;
		}
	}

	/** Loads numbered resource id now: res/id.png, or the lines of res/id.txt. */
	final public void loadSprite(int id) {
		// Tried as an image first. A text resource is cached as a String[], to be fetched with
		// getObject, not getImage. id must be below 100, the cache's length.
		Object o = loadImage(id + ".png");
		if (o == null) {
			o = readLines("/res/" + id + ".txt", 2);
		}
		cache[id] = o;
	}

	final public Image getImage(int id) {
		if (cache[id] == null) {
			loadSprite(id);
		}
		return (Image) cache[id];
	}

	final public Object getObject(int id) {
		if (cache[id] == null) {
			loadSprite(id);
		}
		return cache[id];
	}

	final public int getImageWidth(int id) {
		return getImage(id).getWidth();
	}

	/** The height of image id. */
	final public int getImageHeight(int id) {
		return getImage(id).getHeight();
	}

	/** Lets what the last loads dropped be collected. */
	final public void flush() {
		System.gc();
	}

	/** Drops the loaded resources; getImage loads them again when asked. */
	final public void clearCache() {
		// The same length, so ids 0 to 99 stay valid; entries come back on the next getImage or
		// getObject.
		cache = new Object[cache.length];
	}

	/** Text mode 1 draws text with a dark outline, to stand out over pictures. */
	final public void setMode(int mode) {
		textMode = mode;
	}

	// Drawing

	final public void fillBackground(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * A box of w x h placed by anchor at x, y: filled, with the texture tiled over it, and
	 * rounded by arcW, arcH when asked. background, if given, is drawn in its middle.
	 */
	final public void drawPanel(Graphics g, int x, int y, int w, int h, Image background,
			Image texture, boolean rounded, int arcW, int arcH, int anchor) {
		// Turns the anchor into the top left corner: a 240-wide box anchored HCENTER at 120 starts
		// at x 0.
		x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
		// The texture loop narrows the clip to the box, so the caller's clip is saved here and put
		// back after.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setColor(0x1B2A4A);
		if (rounded) {
			g.fillRoundRect(x, y, w, h, arcW, arcH);
		} else {
			g.fillRect(x, y, w, h);
		}
		if (texture != null) {
			g.clipRect(x, y, w, h);
			for (int ty = y; ty < y + h; ty += texture.getHeight()) {
				for (int tx = x; tx < x + w; tx += texture.getWidth()) {
					g.drawImage(texture, tx, ty, 0);
				}
			}
			g.setClip(cx, cy, cw, ch);
		}
		if (background != null) {
			g.drawImage(background, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0xC0C0C0);
		if (rounded) {
			// Drawn one pixel smaller, since drawRect covers w + 1 by h + 1 pixels.
			g.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
		} else {
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** drawString in the game's font; VCENTER, which drawString refuses, centres the line. */
	final public void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			// Moves the line up half its height so TOP centres it on y: with lineHeight 16, y 160
			// draws from 152.
			y -= lineHeight >> 1;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setFont(font);
		// Four black copies one pixel off each way make the outline, and the text goes on top in
		// the caller's colour.
		if (textMode == 1) {
			int colour = g.getColor();
			g.setColor(0);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.setColor(colour);
		}
		g.drawString(s, x, y, anchor);
	}

	final public int textWidth(String s) {
		return font.stringWidth(s);
	}

	/** The lines of text that fit in width, breaking also at every separator. */
	final public SplashCanvas wrapText(String text, Font f, int width, char separator) {
		SplashCanvas lines = new SplashCanvas();
		int start = 0;
		// i also reaches text.length(), so the last line is emitted without a trailing separator.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				// An empty piece is kept only when a separator ends it: "a^^b" gives "a", "", "b",
				// while empty text gives no lines.
				if (i > start || i < text.length()) {
					lines.add(text.substring(start, i));
				}
				start = i + 1;
			} else if (i > start && f.substringWidth(text, start, i - start + 1) > width) {
				lines.add(text.substring(start, i));
				start = i;
			}
		}
		return lines;
	}

	/**
	 * The soft-key labels at the bottom of the screen, ending at y: the left one answers fire,
	 * the right one back. Type 1 has only the left, 2 only the right, 3 9 and 12 both.
	 */
	final public void drawFooter(Graphics g, int type, Image icon, int y) {
		int left = -1, right = -1;
		switch (type) {
		case 1:
			left = 4;
			break;
		case 2:
			right = 5;
			break;
		case 3:
			left = 4;
			right = 5;
			break;
		case 9:
		case 12:
			left = 6;
			right = 8;
			break;
		}
		g.setColor(0xFFFFFF);
		if (left >= 0) {
			// Centres the icon on the text line that ends at y. icon must not be null when a left
			// label is drawn, as its width places the text.
			drawSprite(g, icon, 2, y - (lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
			drawText(g, texts[left], 4 + icon.getWidth(), y, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right >= 0) {
			// 238 leaves two pixels at the right of the 240-wide screen.
			drawText(g, texts[right], 238, y, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	final public void drawAnchored(Graphics g, Image img, int x, int y, int transform, int anchor) {
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Frame i of a strip of w x h frames, read left to right, then top to bottom. */
	final public void drawFrame(int i, Image strip, int x, int y, int anchor, Graphics g, int w, int h) {
		drawCell(g, strip, i, w, h, Sprite.TRANS_NONE, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	private static void drawCell(Graphics g, Image strip, int i, int w, int h, int transform, int x, int y,
			int anchor) {
		// At least one column, so a strip narrower than w does not divide by zero. A 96-wide strip
		// of 24-wide frames has 4 columns, and frame 5 is read from 24, h.
		int columns = Math.max(1, strip.getWidth() / w);
		g.drawRegion(strip, i % columns * w, i / columns * h, w, h, transform, x, y, anchor);
	}

	final public void drawSprite(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	final public void drawBox(Graphics g, int x, int y, int w, int h, int colour, boolean filled, int arc) {
		g.setColor(colour);
		if (filled) {
			g.fillRoundRect(x, y, w, h, arc, arc);
		} else {
			g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
		}
	}

	/**
	 * Digits of text from a strip of w x h digit frames, padded with zeros to minDigits, gap
	 * pixels apart.
	 */
	final public void drawLabel(Image digits, String text, int x, int y, int anchor, Graphics g, int w,
			int h, int gap, int minDigits) {
		while (text.length() < minDigits) {
			text = "0" + text;
		}
		for (int i = 0; i < text.length(); i++) {
			// Meant for digits only, since each character minus '0' picks the frame: "7" with
			// minDigits 3 draws 007.
			drawFrame(text.charAt(i) - '0', digits, x + i * (w + gap), y, anchor, g, w, h);
		}
	}

	// Input

	/** At a yes/no prompt '*' answers yes, as fire does, and '#' no, as the right soft key. */
	final public void onKey(int key) {
		if (key == '*') {
			action = 5;
		} else if (key == '#') {
			action = 7;
		}
	}

	final public boolean isSelect(int key) {
		return key == 5 || key == '5';
	}

	final public boolean isBack(int key) {
		return key == 7;
	}

	final public boolean isNavigate(int key) {
		return key == 6;
	}

	/** Up and down move selection by step through 0..max, wrapping round. */
	final public void moveSelection(int key, int max, int step) {
		// Code 1 or key '2' moves up; code 2 or key '8' moves down. Past an end it jumps to the
		// other end, not by the remainder: from 0, step 2 up goes to max.
		if (key == 1 || key == '2') {
			selection -= step;
			if (selection < 0) {
				selection = max;
			}
		} else if (key == 2 || key == '8') {
			selection += step;
			if (selection > max) {
				selection = 0;
			}
		}
	}

	final public void resetInput() {
		action = 0;
		keyCode = 0;
		clearTouch();
	}

	final public void clearTouch() {
		pointerX = 0;
		pointerY = 0;
		touchState = 0;
	}

	/** True once for a touch inside the region. */
	final public boolean hitRegion(int x, int y, int w, int h) {
		// The touch is used up, so one touch answers at most one region.
		if (touchState != 0 && hitTest(pointerX, pointerY, 1, 1, x, y, w, h)) {
			clearTouch();
			return true;
		}
		return false;
	}

	final public boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict comparisons, so boxes that only share an edge do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** A touch on the left soft-key label. */
	final public boolean isFireHeld() {
		// A band lineHeight + 4 tall at the bottom of a 320-high screen. The left label takes x 0
		// to 80, the right 160 to 240.
		return hitRegion(0, 320 - lineHeight - 4, 80, lineHeight + 4);
	}

	/** A touch on the right soft-key label. */
	final public boolean isMenuHeld() {
		return hitRegion(160, 320 - lineHeight - 4, 80, lineHeight + 4);
	}

	// Dialogs

	/** Opens a dialog box of text, width pixels wide, showing rows lines a page. */
	final public void showDialog(String name, String text, int width, int rows) {
		dialogName = name;
		// 8 pixels less than the box, for the 4-pixel margin drawDialogBox leaves on each side;
		// '^' forces a new line.
		dialogLines = wrapText(text, font, width - 8, '^');
		dialogRows = rows;
		dialogPage = 0;
		dialogActive = true;
	}

	final public void openDialog() {
		showDialog("", dialogText, 236, 3);
	}

	/** Fire turns the page, closing the box after the last; true once no dialog is open. */
	final public boolean advanceDialog(int key) {
		if (dialogActive && (isSelect(key) || isFireHeld())) {
			// With seven lines at three rows a page, fire turns to pages 1 and 2. The third press
			// makes 3 x 3 >= 7 and closes the box.
			if (++dialogPage * dialogRows >= dialogLines.size) {
				dialogActive = false;
			}
		}
		return !dialogActive;
	}

	/** The open dialog box, its top left at x, y. */
	final public void drawDialogBox(Graphics g, int x, int y) {
		if (!dialogActive) {
			return;
		}
		// Reaches the right edge of the 240-wide screen, whatever x is.
		drawPanel(g, x, y, 240 - x, dialogRows * lineHeight + 4, null, panelImage, true, 8, 8, 0);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < dialogRows; i++) {
			drawText(g, dialogLines.getString(dialogPage * dialogRows + i), x + 4, y + 2 + i * lineHeight, 0);
		}
	}

	/** The speaker's name over the open dialog. */
	final public void drawOverlay(Graphics g) {
		if (dialogActive && dialogName.length() > 0) {
			drawPanel(g, 0, 0, textWidth(dialogName) + 8, lineHeight + 4, null, panelImage, true, 8, 8, 0);
			g.setColor(0xFFFF00);
			drawText(g, dialogName, 4, 2, 0);
		}
	}

	// Sound

	/** onOff 1 plays the music at level vol, -1 stops it. */
	final public void setMusicState(int vol, int onOff) {
		try {
			if (onOff > 0 && vol > 0) {
				// The player is built once and kept; stop and start reuse it.
				if (soundPlayer == null) {
					soundPlayer = Manager.createPlayer(SplashCanvas.getResourceStream(getClass(), "/res/music.mid"),
							"audio/midi");
					// -1 loops the music without end.
					soundPlayer.setLoopCount(-1);
					soundPlayer.prefetch();
				}
				setSoundLevel(vol);
				soundPlayer.start();
			} else if (soundPlayer != null) {
				soundPlayer.stop();
			}
		} catch (Exception e) {
			// No audio device: the game goes on without music.
			logError(e, "music");
			// Dropped so that the next call tries to build a new player.
			soundPlayer = null;
		}
	}

	final public void setSoundLevel(int level) {
		if (soundPlayer != null) {
			// The control may be missing; levels run from 0 to 100.
			VolumeControl control = (VolumeControl) soundPlayer.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	/** The music is loaded and waiting to start. */
	final public boolean isSoundReady() {
		return soundPlayer != null && soundPlayer.getState() == Player.PREFETCHED;
	}

	// Saving

	private static SplashCanvas readRecord(int id) {
		SplashCanvas list = new SplashCanvas();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				// Ids not yet reached read as an empty list, since getRecord would throw for them.
				if (id < store.getNextRecordID()) {
					byte[] data = store.getRecord(id);
					// getRecord gives null for a record with no data, like writeRecord's filler
					// records. The layout is an int count, then that many UTF strings.
					if (data != null) {
						DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
						for (int n = in.readInt(); n > 0; n--) {
							list.add(in.readUTF());
						}
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			logError(e, "read " + id);
		}
		return list;
	}

	private static void writeRecord(int id, SplashCanvas list) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(list.size);
			for (int i = 0; i < list.size; i++) {
				out.writeUTF(list.getString(i));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				// Record ids are handed out in turn from 1, and setRecord needs an existing id, so
				// empty records fill the gap. Writing RANK into a store holding only record 1 adds
				// records 2 and 3.
				while (store.getNextRecordID() <= id) {
					store.addRecord(null, 0, 0);
				}
				store.setRecord(id, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			logError(e, "write " + id);
		}
	}

	final public boolean hasSave(int id) {
		return !readRecord(id).isEmpty();
	}

	final public SplashCanvas readList(int id) {
		return readRecord(id);
	}

	/** Keeps the settings and, with a level in play, the game in record SAVE. */
	final public void saveGame() {
		SplashCanvas settings = new SplashCanvas();
		settings.add(String.valueOf(choice));
		writeRecord(SETTINGS, settings);
		if (hero != null) {
			writeRecord(SAVE, saveList());
		}
	}

	private SplashCanvas saveList() {
		SplashCanvas list = new SplashCanvas();
		list.add(currentLevel);
		list.add(String.valueOf(score));
		list.add(String.valueOf(hero.speed));
		return list;
	}

	/** Runs at quit: keeps the level in play, where exitData holds it, in record arg. */
	public static void onExit(int arg) {
		// Holds only while exitData is a GameBase. Loading stage 4 sets it, and resetGame clears
		// it.
		GameBase game = (GameBase) exitData;
		if (game.hero != null) {
			writeRecord(arg, game.saveList());
		}
	}

	public static void logError(Exception e, String where) {
		System.out.println("error " + where + ": " + e);
	}

	/**
	 * Reads the stored ranking, best first. Coming from the ending (state 19), the game's score
	 * first takes its place in it, which keeps at most RANK_LENGTH scores; that entry is the
	 * newest.
	 */
	final public void loadRankPage() {
		SplashCanvas list = readRecord(RANK);
		rankNewest = -1;
		if (state == 19) {
			int place = 0;
			// >= places a score below equal ones: 300 into 500, 300, 300 goes to place 3.
			while (place < list.size && list.getInt(place) >= score) {
				place++;
			}
			// A place of RANK_LENGTH or more leaves the list unchanged and rankNewest at -1.
			if (place < RANK_LENGTH) {
				list.insert(String.valueOf(score), place);
				rankNewest = place;
			}
			// Trims to RANK_LENGTH, dropping the lowest.
			while (list.size > RANK_LENGTH) {
				list.removeAt(list.size - 1);
			}
			writeRecord(RANK, list);
		}
		rankScores = new int[list.size];
		for (int i = 0; i < list.size; i++) {
			rankScores[i] = list.getInt(i);
		}
	}

	/** The title, a row for each score with its place marker, the newest in newColour. */
	final public void drawRankPage(Graphics g, Image title, Image row, Image marker, int newColour) {
		drawSprite(g, title, 120, 20, Graphics.TOP | Graphics.HCENTER);
		int top = 40 + title.getHeight();
		for (int i = 0; i < rankScores.length; i++) {
			int y = top + i * (row.getHeight() + 4);
			drawSprite(g, row, 120, y, Graphics.TOP | Graphics.HCENTER);
			drawSprite(g, marker, 30, y, 0);
			g.setColor(i == rankNewest ? newColour : 0xFFFFFF);
			drawText(g, (i + 1) + ".", 40 + marker.getWidth(), y, 0);
			drawText(g, String.valueOf(rankScores[i]), 200, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	final public void handleRankPageKey(int key) {
		if (isBack(key)) {
			selection = 0;
			setState(2);
			resetInput();
		}
	}

	// The world

	/** Actions: STAND, WALK (ACT_FOOT0), ATT and DEAD, as the scene scripts name them. */
	static final int STAND = 0, WALK = 15, ATT = 512, DEAD = 3840;
	/** The ground band the actors walk on, and how far a blow reaches. */
	static final int GROUND_TOP = 110, GROUND_BOTTOM = 180, REACH = 40;

	public Actor hero;
	public Actor popup;
	public int popupTimer;
	public int score;
	public boolean flashing;
	public int flashTimer;
	public int cameraX, cameraY;
	public int spriteLimit = 8;
	public int loadingStage;
	public boolean needsReset;
	public String[] pendingMenu;
	/** The trigger kind that fires when no enemy is left. */
	public int allDead = 6;
	public int worldWidth;
	private Hashtable config = new Hashtable();
	private String currentLevel;
	private String[] script;
	private int scriptLine;
	/** The level's triggers: kind, its value, the event, the dialog line, and whether it fired. */
	private SplashCanvas triggers = new SplashCanvas();
	private int pendingEvent;
	private int levelTicks;
	private SplashCanvas actors = new SplashCanvas();
	private SplashCanvas scene = new SplashCanvas();
	private SplashCanvas messages = new SplashCanvas();
	private Hashtable types;
	private boolean animate;

	/** Registers a name that scene scripts may use for a number. */
	final public void setConfig(String name, String value) {
		config.put(name, value);
	}

	/** The numbers of a script line: each word a registered name or a number. */
	final int[] scriptValues(String line) {
		SplashCanvas words = new SplashCanvas();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			// Words split at spaces and tabs; runs of them make no empty words.
			if (i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
				if (i > start) {
					words.add(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		int[] values = new int[words.size];
		for (int i = 0; i < values.length; i++) {
			Object value = config.get(words.get(i));
			// A registered name wins over reading the word as a number. Any other word that is not
			// an integer throws NumberFormatException.
			values[i] = Integer.parseInt(value != null ? (String) value : words.getString(i));
		}
		return values;
	}

	final public void initGame() {
		SplashCanvas settings = readRecord(SETTINGS);
		if (!settings.isEmpty()) {
			// choice 1 means sound on, as the frame loop reads it.
			choice = settings.getInt(0);
		}
	}

	/** Empties the world. */
	final public void resetGame() {
		actors.clear();
		scene.clear();
		messages.clear();
		triggers.clear();
		pendingEvent = 0;
		// Stays null until loading stage 4 sets it again.
		exitData = null;
		hero = null;
		popup = null;
		popupTimer = 0;
		flashing = false;
		flashTimer = 0;
		dialogActive = false;
		pendingMenu = null;
		needsReset = false;
	}

	/** Names the level to play, a scene script under res/; returns what setLevel reads. */
	final public String loadScene(String name) {
		currentLevel = name;
		return "/res/" + name;
	}

	final public void setLevel(String path) {
		script = readLines(path, 2);
	}

	/** Starts loading the level that setLevel read, from an empty world when asked. */
	final public void startGame() {
		if (needsReset) {
			resetGame();
		}
		loadingStage = 0;
	}

	/** Plays the level that GAME_SAVE went on to; the interlude's text stays open over it. */
	final public void startLevel() {
		// resetGame, run by startGame, closes the dialog, so its state is kept here and put back
		// after.
		boolean interlude = dialogActive;
		clearCache();
		needsReset = true;
		setLevel(loadScene(currentLevel));
		startGame();
		// Runs loading stages 0 to 4 at once; each call moves one stage on.
		while (loadingStage != 5) {
			updateWorld();
		}
		dialogActive = interlude;
	}

	/** The level after this one in res/s/levels.txt. */
	private String nextLevel() {
		String[] levels = readLines("/res/s/levels.txt", 2);
		int i = 0;
		// currentLevel must be a line of the list, and not its last.
		while (!levels[i].equals(currentLevel)) {
			i++;
		}
		return levels[i + 1];
	}

	/**
	 * Loads the level a stage a call until loadingStage is 5: the sprite types, the hero, the
	 * other actors, the triggers and the world's width, and the camera. Then each call is one tick
	 * of play, or the event of a trigger whose dialog has closed; an open dialog holds the world.
	 */
	final public void updateWorld() {
		switch (loadingStage) {
		case 0:
			// The types are read once and kept for later levels; clearCache does not drop them.
			if (types == null) {
				loadTypes();
			}
			break;
		case 1:
			hero = newActor(scriptValues(script[0]), 0);
			actors.add(hero);
			scriptLine = 1;
			break;
		case 2:
			for (; scriptLine < script.length && script[scriptLine].length() > 0; scriptLine++) {
				actors.add(newActor(scriptValues(script[scriptLine]), 1));
			}
			break;
		case 3:
			// scriptLine++ steps over the blank line that ended the enemies.
			for (scriptLine++; scriptLine < script.length; scriptLine++) {
				int[] t = scriptValues(script[scriptLine]);
				triggers.add(new int[] { t[0], t[1], t[2], t[3], 0 });
			}
			// At least the screen's 240, and 60 past the actor that starts farthest right: an
			// enemy at 500 makes it 560.
			worldWidth = 240;
			for (int i = 0; i < actors.size; i++) {
				worldWidth = Math.max(worldWidth, getActor(i).x + 60);
			}
			break;
		case 4:
			updateCamera();
			levelTicks = 0;
			exitData = this;
			break;
		default:
			// An open dialog holds the world, so a trigger's event waits until its dialog closes.
			if (dialogActive) {
				return;
			}
			if (pendingEvent != 0) {
				runEvent(pendingEvent);
			} else {
				tick();
			}
			// Play does not advance loadingStage, which stays at 5.
			return;
		}
		loadingStage++;
	}

	/** Reads res/s/types.txt: type, image, frame width and height, frames, portrait, health, speed. */
	private void loadTypes() {
		types = new Hashtable();
		String[] lines = readLines("/res/s/types.txt", 2);
		for (int i = 0; i < lines.length; i++) {
			int[] v = scriptValues(lines[i]);
			Actor.Frame f = new Actor.Frame();
			f.image = loadImage(v[1] + ".png");
			f.frameWidth = v[2];
			f.frameHeight = v[3];
			f.count = v[4];
			f.portrait = v[5];
			f.health = v[6];
			f.speed = v[7];
			// Keyed by Integer, as Hashtable holds only objects.
			types.put(new Integer(v[0]), f);
		}
	}

	/** An actor of kind from a script line: type, x, z. */
	private Actor newActor(int[] v, int kind) {
		Actor a = new Actor();
		a.kind = kind;
		a.type = v[0];
		// The type must be listed in types.txt, or frame is null.
		a.frame = (Actor.Frame) types.get(new Integer(a.type));
		a.x = v[1];
		// It starts standing on its ground line, so y equals z.
		a.z = a.y = v[2];
		a.health = a.frame.health;
		a.speed = a.frame.speed;
		a.portrait = a.frame.portrait;
		// An actor right of the hero starts facing left. The hero itself is made first, so it
		// faces right.
		if (hero != null && a.x > hero.x) {
			a.flags = 1;
		}
		return a;
	}

	/** One step of play: the hero, the enemies, blows, deaths and the score. */
	private void tick() {
		// Runs backwards so that removeAt(i) does not skip the next actor.
		for (int i = actors.size - 1; i >= 0; i--) {
			Actor a = getActor(i);
			a.timer++;
			if (a.action == DEAD) {
				// A fall lasts 15 ticks. Then the hero's fall ends the level on screen 18, and an
				// enemy's removes it.
				if (a.timer > 15 && a == hero) {
					setScreen(18, false);
					return;
				} else if (a.timer > 15) {
					actors.removeAt(i);
				}
				continue;
			}
			// Enemies stop chasing while mid-blow and once the hero has fallen.
			if (a != hero && a.action != ATT && hero.action != DEAD) {
				chase(a);
			}
			if (a.action == WALK) {
				// x stays within 0..worldWidth and z within the ground band, with y following z.
				// At speed 3, a step left from x 2 stops at 0.
				a.x = Math.max(0, Math.min(worldWidth, a.x + a.dx * a.speed));
				a.z = a.y = Math.max(GROUND_TOP, Math.min(GROUND_BOTTOM, a.z + a.dz * a.speed));
				// Moving only in depth keeps the facing.
				if (a.dx != 0) {
					a.flags = a.dx < 0 ? a.flags | 1 : a.flags & ~1;
				}
			} else if (a.action == ATT) {
				// The blow lands on its third tick and ends after the seventh, back to STAND.
				if (a.timer == 3) {
					strike(a);
				} else if (a.timer > 6) {
					a.action = STAND;
					a.timer = 0;
				}
			}
		}
		for (int i = messages.size - 1; i >= 0; i--) {
			// m holds x, y, age and points; a message lives 16 ticks.
			if (++((int[]) messages.get(i))[2] > 15) {
				messages.removeAt(i);
			}
		}
		levelTicks++;
		for (int i = 0; i < triggers.size; i++) {
			int[] t = (int[]) triggers.get(i);
			// At most one trigger fires a tick, the first in script order, and each fires only
			// once.
			if (t[4] == 0 && triggerMet(t[0], t[1])) {
				t[4] = 1;
				// pendingEvent 0 means none pending, so 0 cannot serve as a trigger's event.
				pendingEvent = t[2];
				// A dialog line below 0 means the trigger opens no dialog.
				if (t[3] >= 0) {
					dialogText = texts[t[3]];
					openDialog();
				}
				return;
			}
		}
	}

	/**
	 * Trigger kinds: 0 at once, 1 the hero at x value or beyond, 2 the hero on ground line value
	 * or nearer, 3 after value ticks, 4 no enemy of type value left, 5 at most value enemies left,
	 * allDead none left.
	 */
	private boolean triggerMet(int kind, int value) {
		switch (kind) {
		case 0:
			return true;
		case 1:
			return hero.x >= value;
		case 2:
			return hero.z >= value;
		case 3:
			return levelTicks >= value;
		case 4:
			return enemiesLeft(value) == 0;
		case 5:
			return enemiesLeft(-1) <= value;
		default:
			// Any other kind never fires.
			return kind == allDead && enemiesLeft(-1) == 0;
		}
	}

	/**
	 * Events are the screens they show: GAME_SAVE keeps the game, as at the start of the next
	 * level, and shows the interlude; GAME_END the ending.
	 */
	private void runEvent(int event) {
		pendingEvent = 0;
		// Event 20 moves currentLevel on before saving, so the save resumes at the next level.
		if (event == 20) {
			currentLevel = nextLevel();
			saveGame();
		}
		dialogTimer = 0;
		setScreen(event, true);
	}

	/** An enemy walks to the hero's side and, there, attacks once it has rested. */
	private void chase(Actor a) {
		int dx = hero.x - a.x, dz = hero.z - a.z;
		// In place within 32 pixels across and 4 of depth, which is inside a blow's 40 across and
		// 12 deep.
		if (Math.abs(dx) > REACH - 8 || Math.abs(dz) > 4) {
			a.action = WALK;
			// Each axis moves only while it is still off, so the enemy can stop on one and keep
			// going on the other.
			a.dx = Math.abs(dx) > REACH - 8 ? (dx > 0 ? 1 : -1) : 0;
			a.dz = Math.abs(dz) > 4 ? (dz > 0 ? 1 : -1) : 0;
		} else {
			a.flags = dx < 0 ? a.flags | 1 : a.flags & ~1;
			// Arriving resets the timer through STAND, and an attack follows after 13 ticks
			// standing. With the 7 ticks of the blow, an enemy strikes every 20 ticks, about every
			// 1.3 seconds.
			if (a.action != STAND) {
				interact(a, STAND);
			} else if (a.timer > 12) {
				interact(a, ATT);
			}
		}
	}

	/** A blow of attacker hits each foe in front of it within reach. */
	private void strike(Actor attacker) {
		int facing = (attacker.flags & 1) != 0 ? -1 : 1;
		for (int i = actors.size - 1; i >= 0; i--) {
			Actor a = getActor(i);
			int ahead = (a.x - attacker.x) * facing;
			// The hero's blows hit every other actor; anyone else's hit only the hero. ahead >= 0
			// also hits a foe at the same x, whichever way the attacker faces.
			if ((a == hero) != (attacker == hero) && a.action != DEAD && ahead >= 0 && ahead <= REACH
					&& Math.abs(a.z - attacker.z) <= 12) {
				hurt(a);
			}
		}
	}

	private void hurt(Actor a) {
		a.health--;
		if (a == hero) {
			flashing = true;
			flashTimer = 30;
		} else {
			popup = a;
			popupTimer = 0;
		}
		if (a.health <= 0) {
			interact(a, DEAD);
			if (a != hero) {
				score += 100;
				messages.add(new int[] { a.x, a.y - a.frame.frameHeight, 0, 100 });
			}
		}
	}

	/** Enemies standing, of one type, or of any for -1. */
	final int enemiesLeft(int type) {
		int n = 0;
		for (int i = 0; i < actors.size; i++) {
			Actor a = getActor(i);
			// Falling enemies no longer count, though they stay in the list for 15 ticks.
			if (a.kind == 1 && a.action != DEAD && (type < 0 || a.type == type)) {
				n++;
			}
		}
		return n;
	}

	final public int getActorCount() {
		return actors.size;
	}

	final public Actor getActor(int i) {
		return (Actor) actors.get(i);
	}

	/** Props and effects, of which a frame draws at most spriteLimit. */
	final public boolean isSpecial(int kind) {
		return kind == 2;
	}

	/** Keeps the hero in the middle of the screen, within the world. */
	final public void updateCamera() {
		if (hero != null) {
			// Clamped to 0..worldWidth - 240: with a world of 560 and the hero at 500, this gives
			// 320, not 380. worldWidth is at least 240 after loading, so the range is never empty.
			cameraX = Math.max(0, Math.min(worldWidth - 240, hero.x - 120));
		}
	}

	final public void clearFrame() {
		scene.clear();
	}

	/** Moves the shown frames on every other frame. */
	final public void prepareRender() {
		// Walking frames advance every other frame, about 7 a second.
		animate = (animFrame & 1) == 0;
	}

	final public void addToScene(Actor actor) {
		scene.add(actor);
	}

	/** Each actor in the scene shows the frame of its action: walking cycles, a blow or a fall shows the last. */
	final public void updateAnimations() {
		for (int i = 0; i < scene.size; i++) {
			Actor a = (Actor) scene.get(i);
			if (a.action == WALK) {
				if (animate) {
					// Walking cycles frames 0..count - 2, keeping the last frame for a blow or a
					// fall: count 5 walks 0 to 3. Math.max keeps count 1 from a modulo by zero.
					a.step = (a.step + 1) % Math.max(1, a.frame.count - 1);
				}
			} else {
				a.step = a.action == STAND ? 0 : a.frame.count - 1;
			}
		}
	}

	/** The ground, its stripes moving with the camera. */
	final public void drawScene(Graphics g) {
		g.setColor(0x3A5A8A);
		g.fillRect(0, 0, 240, GROUND_TOP - 40);
		g.setColor(0x7A6A4A);
		g.fillRect(0, GROUND_TOP - 40, 240, 320);
		g.setColor(0x6A5A3A);
		// Starts at or left of 0 so the stripes scroll: cameraX 95 puts them at -15, 25, 65 and
		// on.
		for (int x = -(cameraX % 40); x < 240; x += 40) {
			g.drawLine(x, GROUND_TOP - 40, x, 320);
		}
	}

	/** Sorts order by keys, smallest (farthest) first; equal keys keep their order. */
	final public void sortDrawOrder(int[] keys, int[] order) {
		for (int i = 1; i < order.length; i++) {
			int o = order[i];
			int j = i - 1;
			// order holds indexes into keys, and only order is rearranged. The strict > leaves
			// equal keys unmoved.
			while (j >= 0 && keys[order[j]] > keys[o]) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = o;
		}
	}

	/** The actor's frame standing on x, y (hanging from it when fromTop), mirrored and flipped when asked. */
	final public void drawActor(Graphics g, Actor actor, int x, int y, boolean fromTop, boolean mirrored,
			boolean flipped) {
		Actor.Frame f = actor.frame;
		if (f == null || f.image == null) {
			return;
		}
		// Mirrored and flipped together is a half turn; flipped alone uses TRANS_MIRROR_ROT180, an
		// upside-down image.
		int transform = mirrored ? (flipped ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
				: (flipped ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		drawCell(g, f.image, actor.step, f.frameWidth, f.frameHeight, transform, x, y,
				(fromTop ? Graphics.TOP : Graphics.BOTTOM) | Graphics.HCENTER);
	}

	/** The actor's health bar on its plate (image 19), its top left at x, y. */
	final public void drawActorInfo(Graphics g, Actor actor, int x, int y) {
		if (actor == null) {
			return;
		}
		Image plate = getImage(19);
		g.drawImage(plate, x, y, 0);
		int full = plate.getWidth() - 8;
		g.setColor(0x400000);
		g.fillRect(x + 4, y + 4, full, 6);
		g.setColor(0xFF0000);
		// The bar's length is health over the type's full health: a plate 108 wide gives 100
		// pixels, and health 3 of 5 fills 60. Health below 0 shows empty.
		g.fillRect(x + 4, y + 4, Math.max(0, actor.health) * full / actor.frame.health, 6);
	}

	final public int getFrameCount(int type) {
		return ((Actor.Frame) types.get(new Integer(type))).count;
	}

	/** How many enemies are left. */
	final public void drawHud(Graphics g) {
		g.setColor(0xFFFFFF);
		drawText(g, texts[24] + " " + enemiesLeft(-1), 236, 188 - lineHeight, Graphics.TOP | Graphics.RIGHT);
	}

	/** The points of each enemy felled, rising where it fell. */
	final public void drawMessages(Graphics g) {
		g.setColor(0xFFFF00);
		for (int i = 0; i < messages.size; i++) {
			int[] m = (int[]) messages.get(i);
			// Rises 2 pixels a tick of age, up to 30.
			drawText(g, "+" + m[3], m[0] - cameraX, m[1] - m[2] * 2 - cameraY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** A direction key held walks the hero that way until it is released. */
	final public void pressKey(int key) {
		if (hero == null || hero.action == DEAD) {
			return;
		}
		// Code 3 or key '4' is left and 4 or '6' right; 1 or '2' lowers z, and 2 or '8' raises it.
		int dx = key == 3 || key == '4' ? -1 : key == 4 || key == '6' ? 1 : 0;
		int dz = key == 1 || key == '2' ? -1 : key == 2 || key == '8' ? 1 : 0;
		if (dx != 0 || dz != 0) {
			hero.dx = dx;
			hero.dz = dz;
			// A direction pressed mid-blow cuts the blow short, as only STAND waits for a blow to
			// end.
			interact(hero, WALK);
		}
	}

	/** Fire strikes a blow. */
	final public void handleGameKey(int key) {
		// No new blow until the current one ends.
		if (isSelect(key) && hero.action != DEAD && hero.action != ATT) {
			interact(hero, ATT);
		}
	}

	/** Sets what actor does, from its start; a fallen actor stays down, and a blow is finished first. */
	final public void interact(Actor actor, int act) {
		// The timer restarts even when the action is unchanged.
		if (actor.action != DEAD && !(actor.action == ATT && act == STAND)) {
			actor.action = act;
			actor.timer = 0;
		}
	}

	final public void selectMenu(int key) {
		pendingMenu = null;
	}
}

/*
 * Runs the game's screens as a state machine held in the inherited state field. Each frame
 * renderScreen draws the current state and also reads the latched action code, so a screen's
 * drawing and its input handling sit together in one case. enterScreen loads or frees the
 * resources a screen needs when it is entered. The key and pointer callbacks turn device keys and
 * on-screen keypad taps into small action codes in the shared keyCode and action fields, which
 * renderScreen reads on the next frame. hideNotify parks the game in state 9, and keyPressed later
 * restores previousState from there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameBase, which supplies the inherited fields and helpers used here, such as state,
 * action, texts, choice, selection and the drawing and loading calls.
 */
final public class GameScreen extends GameBase {

	// State (Fields)

	public int animTick = 0;
	/**
	 * Vertical pixel offset of the help or about text. It stays at or below 0 and moves in steps
	 * of lineHeight.
	 */
	public int scrollOffset = 0;

	/**
	 * Built by enterScreen(7) for helpLines and enterScreen(8) for aboutLines. clearTextPages sets
	 * both to null.
	 */
	public String[] helpLines;
	public String[] aboutLines;
	public String[] storyLines;

	/**
	 * Position in the title sequence. Value n shows title frame n-1 and dialog text n-1, and 0
	 * also shows frame 0.
	 */
	public int dialogIndex;
	public Image[] titleFrames;
	public String[] dialogTexts;
	/**
	 * Loaded on the first gameplay frame that needs them and then kept.
	 */
	public Image bottomBarImage;
	public Image topBarImage;
	public Image keypadImage;
	/**
	 * Set to true only while gameplay state 3 renders, and to false by most other states. The
	 * pointer handlers treat taps as keypad keys only while it is true.
	 */
	public static boolean overlayVisible = false;

	// Constructor

	public GameScreen() {
		super();
		// Full-screen mode makes the 240×320 layout used throughout cover the whole display.
		this.setFullScreenMode(true);
		// Preloads the three splash images that state 0 cycles through.
		loadSprite(62);
		loadSprite(63);
		loadSprite(64);
		keypadImage = loadImage("keypad.png");
		initGame();

		// Load global texts
		texts = readLines("/res/l_ch.txt", 2);

		// Load detailed help
		String[] helpList = readLines("/res/help.txt", 2);

		// Store in index 25 (Loaded Help Text)
		texts[25] = "";
		// Help lines are joined with no separator. enterScreen(7) later wraps the result to width
		// 235 and passes '^' to wrapText.
		for (int i = 0; i < helpList.length; i++) {
			texts[25] += helpList[i];
		}

		// Load about info from about.txt and store in index 26
		String[] aboutList = readLines("/res/about.txt", 2);
		texts[26] = "";
		for (int i = 0; i < aboutList.length; i++) {
			texts[26] += aboutList[i];
		}

		// Registers named numeric values that scripted scenes can look up by name.
		setConfig("GAME_SAVE", "20");
		setConfig("GAME_END", "19");
		// Maps names to numeric strings. Several names share a value, for example 533 for two
		// names and 15 for three.
		setConfig("joinL", "2312");
		setConfig("joinR", "2313");
		setConfig("\u81ea\u52a8\u89e6\u53d1", "0");
		setConfig("\u5750\u6807\u89e6\u53d1", "1");
		setConfig("\u884c\u5217\u89e6\u53d1", "2");
		setConfig("\u65f6\u95f4\u89e6\u53d1", "3");
		setConfig("\u7cbe\u7075\u89e6\u53d1", "4");
		setConfig("\u4eba\u6570\u89e6\u53d1", "5");
		setConfig("ROLL", "7");
		setConfig("DEAD", "3840");
		setConfig("STAND", "0");
		setConfig("\u7ea2\u5175", "4");
		setConfig("\u84dd\u5175", "5");
		setConfig("\u5200\u5175", "6");
		setConfig("\u95e8", "21");
		setConfig("JA", "7");
		setConfig("MM", "11");
		setConfig("MM1", "12");
		setConfig("AI1", "13");
		setConfig("AI2", "14");
		setConfig("AI3", "15");
		setConfig("AI4", "16");
		setConfig("\u706b", "22");
		setConfig("\u96f7", "1");
		setConfig("AI", "8");
		setConfig("CAI", "14");
		setConfig("JIN", "15");
		setConfig("LEI", "1");
		setConfig("\u827e\u7279\u6b8a\u649e\u51fb", "533");
		setConfig("\u827e\u7279\u6b8a\u8df3", "534");
		setConfig("\u95e8\u88ab\u649e\u51fb", "533");
		setConfig("\u8eb2\u95ea", "2560");
		setConfig("ATT", "512");
		setConfig("ACT_FOOT0", "15");
		setConfig("ACT_FOOT2", "15");
		setConfig("ACT_\u827e\u649e\u51fb", "2");
		setConfig("SPT_LIE_STILL", "1794");
		// Records allDead as it is at construction time. String.valueOf copies the current number,
		// so later changes to allDead do not reach this entry.
		setConfig("ALL_DEAD", String.valueOf(allDead));
	}

	// Lifecycle

	private void loadLevelAssets() {
		// Loads the main-menu assets: drawMainMenu draws sprite 34 as the backdrop and sprite 9 as
		// the item strip. The flush calls separate the load batches.
		flush();

		loadSprite(34);
		loadSprite(9);

		loadSprite(35);
		loadSprite(36);
		loadSprite(37);

		flush();

		getImageWidth(35);
		getImageWidth(36);

		flush();
	}

	/**
	 * Frees both text pages and resets the scroll, so the next page opened starts at its top.
	 */
	private void clearTextPages() {
		helpLines = null;
		aboutLines = null;
		scrollOffset = 0;
	}

	/**
	 * Called on entry to state 22. It loads the twelve title frames and the dialog lines that the
	 * title sequence steps through.
	 */
	private void loadTitleAssets() {
		this.setMode(1);
		dialogIndex = 0;
		titleFrames = new Image[12];

		dialogTexts = readLines("/res/title/dialog.txt", 2);

		for (int i = 0; i < titleFrames.length; i++) {
			String num = (i + 1) + ".png";

			// Pads the number to three digits: i=0 gives "001.png", i=9 gives "010.png" and i=11
			// gives "012.png".
			if (i < 9)
				num = "00" + (i + 1) + ".png";
			else
				num = "0" + (i + 1) + ".png";
			titleFrames[i] = loadImage("title/" + num);
		}
	}

	/**
	 * Called on entry to the main menu, once the title sequence is finished with these arrays.
	 */
	private void unloadTitleAssets() {
		dialogTexts = null;
		titleFrames = null;
	}

	// Render / Draw

	final public void renderScreen(Graphics g) {
		// Each case draws one screen and then acts on the latched action, often through setScreen
		// or setState, which changes what the next frame draws.
		switch (state) {
		case 0: {

			fillBackground(g, 0x00FFFFFF);

			// With animTick running 0 to 90, each splash image stays up for 30 frames.
			if (animTick < 30) {
				g.drawImage(getImage(63), 120, 160, Graphics.HCENTER
						| Graphics.VCENTER);
			} else if (animTick < 60) {
				g.drawImage(getImage(62), 120, 160, Graphics.HCENTER
						| Graphics.VCENTER);
			} else {
				g.drawImage(getImage(64), 120, 160, Graphics.HCENTER
						| Graphics.VCENTER);
			}

			animTick++;
			// Once animTick reaches 91 it is reset and screen 1 is entered, so the splash lasts 91
			// frames.
			if (animTick > 90) {
				animTick = 0;
				setScreen(1, true);
			}
		}
			break;
			case 1: {
				fillBackground(g, 0x00000000);
				g.drawImage(getImage(33), 0, 0, 0);
				drawPanel(g, 120, 104,
						240, lineHeight + 4, null, panelImage,
						true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);

				g.setColor(0xFFFFFF);
				drawText(g, texts[2], 120, 104,
						Graphics.HCENTER | Graphics.VCENTER);
				drawFooter(g, 12, getImage(1), 320);

				onKey(action);

				// Either answer stores 1 or 0 in choice, which states 5 and 10 later show as
				// texts[2] or texts[3], and then moves on to the title sequence.
				if (isSelect(action) || isFireHeld()) {
					choice = 1;
					setScreen(22, false);
					return;
				} else if (isBack(action) || isMenuHeld()) {
					choice = 0;
					setScreen(22, false);
					return;
				}
			}
				break;
			case 2: {
				overlayVisible = false;
				fillBackground(g, 0x00000000);
				drawMainMenu(g);
				drawFooter(g, 1, getImage(1), 320);
			}
				break;

			case 3: {
				overlayVisible = true;

				g.setFont(font);
				// Gameplay draws in order: top bar, world update, camera, scene and actors, then
				// HUD, popups, dialog and messages on top.
				g.setClip(0, 0, 240, 320);
				if (overlayVisible) {
					if (topBarImage == null)
						topBarImage = loadImage("bt.png");
					g.drawImage(topBarImage, 0, 0, 0);
					// Shifts the world below the top bar. The shift is undone at the end by the
					// bottom bar's height, so the net translation is zero only when bt.png and
					// bb.png are equally tall.
					g.translate(0, topBarImage.getHeight());
				}
				updateWorld();
				updateCamera();
				clearFrame();
				prepareRender();
				addToScene(hero);
				{
					Actor actor;
					// SplashCanvas serves here as a list of actors to draw, with the hero always
					// at index 0.
					SplashCanvas drawn = new SplashCanvas();
					drawn.add(hero);
					int specialCount = 0;

					// Actors from index 1 on are added every frame, except those for which
					// isSpecial is true; at most spriteLimit of those get in per frame.
					for (int i = 1; i < getActorCount(); i++) {
						if (isSpecial((actor = getActor(i)).kind)) {
							if (specialCount < spriteLimit) {
								addToScene(actor);
								drawn.add(actor);
								specialCount++;
							}
						} else {
							addToScene(actor);
							drawn.add(actor);
						}
					}

					updateAnimations();
					drawScene(g);

					{
						int[] keys = new int[drawn.size];
						int[] order = new int[keys.length];

						// Sort actors by depth before drawing
						for (int i = 0; i < order.length; i++) {
							actor = (Actor) drawn.get(i);
							// The depth key is z shifted left by the actor's depthShift. For
							// example, z=100 with shift 2 gives 400.
							keys[i] = actor.z << actor.depthShift;
							order[i] = i;
						}

						// Bumps the hero's key by one, which breaks ties with actors at the same
						// depth; a hero at 400 gets 401.
						keys[0]++;
						sortDrawOrder(keys, order);

						for (int i = 0; i < order.length; i++) {
							actor = (Actor) drawn.get(order[i]);

							switch (actor.kind) {
							// Kind 0 gets a dark rounded shadow at (x, z) and a sprite anchored at
							// y plus half its height. Bit 0 of flags is passed as the mirror
							// argument.
							case 0: {
								if (!actor.hidden) {
									g.setColor(0x2E2E2E);
									g.fillRoundRect(actor.x
											- (actor.width >> 1) - cameraX, actor.z
											- (actor.height >> 1) - cameraY,
											actor.width, actor.height, 8, 8);
								}

								// While flashing, flashTimer drops by one every frame and the
								// sprite is skipped whenever the value before the drop divides by
								// 3. From 6, it is hidden at 6, 3 and 0; at 0 the timer becomes
								// -1, and if isSoundReady() is false, flashing ends and the timer
								// resets to 0.
								if (flashing && flashTimer-- % 3 == 0) {
									if (!isSoundReady()) {
										if (flashTimer <= 0) {
											flashing = !flashing;
											flashTimer = 0;
										}
									}
								} else {
									drawActor(g, actor, actor.x - cameraX, actor.y
											+ (actor.height >> 1) - cameraY, false,
											(actor.flags & 1) != 0, false);
								}

								// The attached actor is drawn 15 px below its own y with the
								// carrier's mirror flag. Its trigger is latched into triggered
								// once, so it fires only once.
								if (actor.attached != null) {
									drawActor(g, actor.attached, actor.x
											- cameraX, actor.attached.y + 15
											- cameraY, false, (actor.flags
											& 1) != 0,
											false);
									if ((actor.attached.trigger)
											&& (!actor.attached.triggered)) {
										actor.attached.triggered = true;
									}
								}

							}
								break;
							// Kind 40 has no shadow and is lifted by half its current frame
							// height.
							case 40: {
								drawActor(g, actor, actor.x - cameraX, actor.y
										- (actor.frame.frameHeight >> 1)
										- cameraY, false, (actor.flags & 1) != 0,
										false);
							}
								break;
							default: {
								if (actor == null) {
									break;
								}

								if (!actor.hidden) {
									g.setColor(0x2E2E2E);
									g.fillRoundRect(actor.x
											- (actor.width >> 1) - cameraX, actor.z
											- (actor.height >> 1) - cameraY,
											actor.width, actor.height, 8, 8);
								}

								drawActor(g, actor, actor.x - cameraX, actor.y
										+ (actor.height >> 1) - cameraY, false,
										(actor.flags & 1) != 0, false);

								if (actor.attached != null) {
									drawActor(g, actor.attached, actor.x
											- cameraX, actor.attached.y + 15
											- cameraY, false, (actor.flags & 1) != 0,
											false);
									if ((actor.attached.trigger)
											&& (!actor.attached.triggered)) {
										actor.attached.triggered = true;
									}
								}
							}
								break;
							}
						}
					}
				}

				// Hero info sits just above y=208, less the height of image 19.
				drawActorInfo(g, hero, 0, 208
						- (getImage(19).getHeight()));

				drawLabel(getImage(3), Integer
						.toString(score), 10, 10, 0, g, 10, 10,
						1, 6);
				// A popup stays for 32 frames, since popupTimer runs from 0 to 31 before the check
				// clears it. When its type has 15 frames, the popup is skipped on every third
				// frame, which makes it blink.
				if (popup != null) {

					int w1 = getImageHeight(32);
					int h1 = getImageHeight(32);

					if (!(
							(getFrameCount(popup.type) == 15)
							&& (popupTimer % 3 == 0)
							)) {
						drawFrame(popup.portrait, getImage(32), 320 - 146,
								5, 0, g, w1, h1);

						drawBox(g, 320 - 146 - 1, 4, w1 + 2, h1 + 2, 0xFFFFFF,
								false, 0);
						drawActorInfo(g, popup, 320 - 146 + w1 + 4, 5 + h1 - 5);
					}

					if (popupTimer++ > 30) {
						popup = null;
						popupTimer = 0;
					}

				}
				drawHud(g);
				drawOverlay(g);
				// The dialog box sits three lines above y=208; with lineHeight 16 that is y=160.
				drawDialogBox(g, 0, (208 - (3 * lineHeight)));
				drawMessages(g);

				g.setColor(0xFF0000);
				if (overlayVisible) {
					if (bottomBarImage == null)
						bottomBarImage = loadImage("bb.png");
					g.translate(0, -bottomBarImage.getHeight());
					g.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
				}
			}
				break;
			// Toggle screen. Select, fire or code 6 flips choice with XOR (1 becomes 0, 0 becomes
			// 1). Code 7 or a held menu key returns to the main menu with the cursor on its first
			// item.
			case 5: {
				overlayVisible = false;
				fillBackground(g, 0x00000000);

				g.drawImage(getImage(33), 0, 0, 0);

				drawPanel(g, 120, 104,
						240, lineHeight + 4, null,
						panelImage, true, 8, 8, Graphics.HCENTER
								| Graphics.VCENTER);

				g.setColor(0x99, 0x99, 0x99);
				String msg = texts[3];
				if (choice == 1) {
					g.setColor(0xFF, 0xFF, 0xFF);
					msg = texts[2];
				}

				drawText(g, msg, 120, 104,
						Graphics.HCENTER | Graphics.VCENTER);
				drawFooter(g, 3, getImage(1), 320);

				if (isSelect(action) || action == 6 || isFireHeld()) {
					choice ^= 1;
					resetInput();
				} else if (action == 7 || isMenuHeld()) {
					selection = 0;
					setState(2);
					resetInput();
				}
			}
				break;

			case 6: {
				overlayVisible = false;
				fillBackground(g, 0x16594A);

				g.drawImage(getImage(33), 0, 0, 0);

				drawRankPage(g, getImage(49), getImage(48), getImage(47), 0xFF0000);
				drawFooter(g, 2, getImage(1), 320);

				// A held menu key becomes code 7, the same code the help and about pages use to
				// leave.
				if (isMenuHeld()) {
					action = 7;
				}
				handleRankPageKey(action);
			}
				break;

			case 7:
			case 8: {
				overlayVisible = false;
				String[] lines = helpLines;
				if (state == 8) {
					lines = aboutLines;
				}
				g.setClip(0, 0, 240, 320);

				int contentTop = 0;
				int contentHeight = 320;

				// Content height includes one extra blank line. With 20 lines of 16 px,
				// totalHeight = 336 and thumbHeight = 320 * 319 / 336 = 303.
				int totalHeight = (lines.length + 1) * lineHeight;
				// thumbHeight is used both for the thumb's length and for the offset of the blue
				// bar.
				int thumbHeight = (contentHeight) * (contentHeight - 1) / totalHeight;
				int scrollStep = lineHeight;

				fillBackground(g, 0x00000000);
				g.drawImage(getImage(33), 0, 0, 0);
				g.setColor(0xFF, 0xFF, 0xFF);

				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], 0, 0
							+ scrollOffset + (i * lineHeight), 0);
				}

				// Scroll bar when the text is taller than the screen
				if (lines.length * lineHeight > contentHeight - 1) {

					g.setColor(0xFF, 0x00, 0x00);

					g.fillRect(238, contentTop, 1, contentHeight);

					g.setColor(0x0, 0x0, 0xFF);

					// The thumb's top is (contentHeight-1) * -scrollOffset / totalHeight. At
					// scrollOffset -16 with the 336 px example, that is 319*16/336 = 15.
					g.fillRect(238, contentTop
							+ ((contentHeight - 1) * -scrollOffset / totalHeight)
							+ (thumbHeight >> 1), 1, thumbHeight);

					g.setColor(0xFF, 0xFF, 0x0);

					g.fillRect(238, contentTop
							+ ((contentHeight - 1) * -scrollOffset / totalHeight),
							1, thumbHeight);
				}

				g.setClip(0, 0, 240, 340);
				drawFooter(g, 2, getImage(1), 320);

				if (isMenuHeld()) {
					action = 7;
				}

				switch (action) {
				case 1:
					// Scrolling up is undone if it would push the offset above 0, so the text
					// never starts below the top.
					scrollOffset += scrollStep;
					if (scrollOffset > 0) {
						scrollOffset -= scrollStep;
					}
					break;
				case 2:
					// Scrolling down is undone once the offset's size exceeds totalHeight-319. In
					// the 20-line example the limit is 17, so -16 is allowed and -32 is undone.
					scrollOffset -= scrollStep;
					if (Math.abs(scrollOffset) > (totalHeight - (contentHeight - 1))) {
						scrollOffset += scrollStep;
					}
					break;
				case 7:
					clearTextPages();
					setState(2);
					resetInput();
					break;
				}
			}
				break;

			// Suspended screen showing texts[7]. Its input is handled in keyPressed, which returns
			// to previousState, and not here.
			case 9: {
				overlayVisible = false;
				fillBackground(g, 0x00000000);

				drawPanel(g, 120, 104,
						240, lineHeight + 4, null,
						panelImage, true, 8, 8, Graphics.HCENTER
								| Graphics.VCENTER);

				g.setColor(0xFF, 0xFF, 0xFF);
				drawText(g, texts[7], 120, 104,
						Graphics.HCENTER | Graphics.VCENTER);

				drawFooter(g, 3, getImage(1), 320);

			}
				break;
			case 10: {
				overlayVisible = false;
				fillBackground(g, 0x00000000);
				// Quit confirmation: select or fire calls quit on Mi.instance, and any other
				// action or a held menu key cancels. Either way the rest of the menu is skipped
				// this frame.
				if (confirmingQuit) {
					fillBackground(g, 0x00000000);

					drawPanel(g, 120, 104,
							240, lineHeight + 4, null,
							panelImage, true, 8, 8, Graphics.HCENTER
									| Graphics.VCENTER);

					g.setColor(0xFF, 0xFF, 0xFF);
					drawText(g, texts[15], 120, 104,
							Graphics.HCENTER | Graphics.VCENTER);

					drawFooter(g, 9, getImage(1), 320);
					if (isSelect(action) || isFireHeld()) {
						confirmingQuit = false;
						action = 0;
						Mi.instance.quit();
					} else if (action != 0 || isMenuHeld()) {
						confirmingQuit = false;
					}
					return;
				}

				// The rows are: return to play, the choice toggle, leave to the main menu, and ask
				// to quit, matching selection cases 0–3 below.
				String[] items = { texts[13],
						choice == 1 ? texts[2] : texts[3], texts[14],
						texts[15] };

				int itemHeight = items.length * lineHeight;

				// Centers the list vertically: 4 items at lineHeight 16 give 64 px and startY =
				// (320-64)/2 = 128.
				int startY = (320 - itemHeight) >> 1;

				drawPanel(g, 120, startY, 240, itemHeight + 8,
						null, panelImage, true, 8, 8, Graphics.TOP
								| Graphics.HCENTER);

				g.setColor(0xFF, 0xFF, 0xFF);

				for (int i = 0; i < items.length; i++) {
					// Compares references, so the toggle row turns grey exactly when it holds the
					// texts[3] string, that is when choice is 0.
					if (items[i] == texts[3]) {
						g.setColor(0x99, 0x99, 0x99);
					} else {
						g.setColor(0xFF, 0xFF, 0xFF);
					}

					int indent = (240 - textWidth(items[i])) >> 1;
					int y = startY + (i * lineHeight) + 4;

					drawText(g, items[i], indent, y, 0);

					// A tap on a row selects it and sets code 5, the code keyPressed maps the
					// select keys to.
					if (hitRegion(indent, y, 240, lineHeight)) {
						selection = i;
						action = 5;
					}

					if (i == selection) {

						// The cursor sits left of the row and shifts by 0–3 px with animFrame,
						// which makes it bob.
						drawSprite(g, getImage(1), indent
								- getImage(1).getHeight() + 2
								- (animFrame % 4), startY - 4 + selection
								* lineHeight + (lineHeight >> 1),
								0);
					}
				}

				drawFooter(g, 3, getImage(1), 320);

				moveSelection(action, items.length - 1, 1);

				if (isBack(action) || isMenuHeld()) {
					state = 3;
					resetInput();
				} else if (isSelect(action) || isFireHeld()) {
					switch (selection) {
					case 0:
						state = 3;
						resetInput();
						break;
					case 1:
						if (choice == 1) {
							choice = 0;
							break;
						}
						if (choice == 0) {
							choice = 1;
						}
						break;
					case 2:
						setScreen(2, false);
						break;
					case 3:
						confirmingQuit = true;
						break;
					}
					// Clears the action so one press triggers only one menu choice.
					action = 0;
				}
			}
				break;
			case 11:
				break;
			case 14:
				break;
			case 15:
				break;
			case 16:
				break;
			case 17:
				break;
			case 18: {
				overlayVisible = false;
				fillBackground(g, 0);

				drawAnchored(g, getImage(43), 120, 104, 0, 3);

				drawFooter(g, 1, getImage(1), 320);

				// Any key or fire leaves image 43 for the main menu.
				if (action != 0 || isFireHeld()) {
					setScreen(2, false);
					return;
				}
			}
				break;
			// Shows image 42, loaded by enterScreen(19), then goes on to the rank screen on any
			// key.
			case 19: {
				overlayVisible = false;
				fillBackground(g, 0);

				drawAnchored(g, getImage(42), 120, 104, 0, 3);

				drawFooter(g, 1, getImage(1), 320);
				if (isSelect(action) || isFireHeld()) {
					setScreen(6,
							true);
					return;
				} else if (action != 0) {
					setScreen(6,
							true);
					return;
				}
			}
				break;
			case 20:

				overlayVisible = false;
				// Timed level intro: frame 0 sets the text, frame 2 opens the dialog, and on the
				// frame the timer passes 30, gameplay starts. Because of the increment that
				// follows, the timer is left at 1.
				if (dialogTimer == 0) {
					dialogText = texts[19];

				} else if (dialogTimer == 2) {
					openDialog();

				} else if (dialogTimer > 30) {
					fillBackground(g, 0x00000000);
					dialogTimer = 0;
					setState(3);
					startLevel();
				}
				dialogTimer++;

				drawPanel(g, 120, 104,
						240, lineHeight + 4, null, panelImage, true,
						8, 8, Graphics.HCENTER | Graphics.VCENTER);

				g.setColor(0xFF, 0xFF, 0xFF);

				drawText(g, dialogText, 120, 104,
						Graphics.HCENTER | Graphics.VCENTER);

				break;

			case 21: {
				overlayVisible = false;
				// The dialog content is prepared once, on first display. When the transition ends,
				// control returns to returnScreen and music is set with -1 if volume is 0,
				// otherwise with 1.
				if (currentDialog.content == null) {
					currentDialog.prepare();
				}
				drawDialogScreen(g);
				if (!transitioning) {

					setState(returnScreen);

					setMusicState(volume, volume == 0 ? -1 : 1);
					currentDialog = null;
				}
			}
				break;

			case 22: {
				fillBackground(g, 0x00000000);

				// Clamps dialogIndex 0 to frame 0, so the first frame shows before any text.
				int renderFrame = dialogIndex == 0 ? 0 : dialogIndex - 1;

				// Centers the frame in the space above two text lines. A 200 px image with
				// lineHeight 16 lands at (320-32-200)/2 = 44.
				drawAnchored(g, titleFrames[renderFrame], 0, (320 - (lineHeight * 2) - titleFrames[renderFrame].getHeight()) >> 1, 0, 0);

				drawOverlay(g);

				drawDialogBox(g, 0, (320
						- (lineHeight * 2) - 2));

				boolean nextKey = advanceDialog(action);

				if (nextKey) {
					dialogIndex++;
				}

				// Waits while a dialog is open. After it closes, the text for the current index is
				// shown, or the main menu opens once the texts run out.
				if (dialogActive) {
					break;
				}

				if (dialogIndex - 1 < dialogTexts.length) {
					showDialog("", dialogTexts[dialogIndex - 1], 238, 2);
				} else {
					setScreen(2,
							true);
				}
			}
				break;
			default:
				break;
		}
	}

	final public void enterScreen(int scrId) {

		// When SplashCanvas.isBadString14Again() returns true, no setup runs for any screen.
		if (SplashCanvas.isBadString14Again()) {
			return;
		}

		switch (scrId) {
		case 1:

			clearCache();
			break;
		case 2:

			// Entering the main menu drops the title assets and the hero, resets the game and then
			// loads the menu sprites.
			unloadTitleAssets();
			flush();

			needsReset = true;
			hero = null;

			clearCache();
			flush();
			resetGame();

			flush();
			loadLevelAssets();

			selection = 0;

			break;

		case 3: {

			clearCache();

			needsReset = true;
			score = 0;
			setLevel(loadScene("s/school.s"));
			startGame();
			// Blocks, running world updates until loading reaches stage 5. If the level never
			// reaches that stage, this loop does not return.
			while (loadingStage != 5) {
				updateWorld();
			}
		}
			break;
		case 4: {

			resetGame();
			clearCache();

			// The save list holds the level name at 0, the score at 1 and the hero speed at 2.
			SplashCanvas saveGameList = readList(SAVE);

			levelName = saveGameList.getString(0);
			score = saveGameList.getInt(1);

			flush();
			setLevel(loadScene(levelName));

			startGame();
			while (loadingStage != 5) {
				updateWorld();
			}
			flush();

			// Runs only after loading finishes, since hero must be set by then.
			hero.speed = saveGameList.getInt(2);

			levelName = null;
		}

			break;

		case 5:

			break;
		case 6:
			clearCache();
			loadSprite(47);
			loadSprite(48);
			flush();
			loadSprite(49);
			loadRankPage();
			flush();
			break;

		case 7: {
			// Wraps to width 235, which keeps the text left of the scroll bar drawn at x=238.
			SplashCanvas wrapped = wrapText(texts[25], font, 235,
				      '^');

			helpLines = new String[wrapped.size];
			wrapped.copyTo(helpLines);
			scrollOffset = 0;
		}
			break;

		case 8: {
			SplashCanvas wrapped = wrapText(texts[26], font, 235,
				      '^');

			aboutLines = new String[wrapped.size];
			wrapped.copyTo(aboutLines);
			scrollOffset = 0;
		}
			break;

		case 9:
			break;
		case 10:
			break;
		case 11: {
			loadSprite(44);
			loadSprite(45);
			loadSprite(46);
			flush();
			// The object stored under id 46 must be a String array, and the first entry opens as a
			// dialog.
			storyLines = (String[]) getObject(46);
			flush();

			showDialog("", storyLines[0], 236,
				      3);
		}
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 19: {
			clearCache();
			loadSprite(42);
		}
			break;
		case 22:

			loadTitleAssets();

			break;
		default:
			break;
		}

	}

	private void drawMainMenu(Graphics g) {
		int w = getImageWidth(9);
		// Sprite 9 is a vertical strip of 7 equal frames, one per menu item, with frame selection
		// highlighted.
		int h = getImageHeight(9) / 7;

		drawAnchored(g, getImage(34), 0, 0, 0, 0);

		drawFrame(selection, getImage(9), 120, 280 - 15, 17, g, w, h);

		// Touch zones map to number-key codes, KEY_NUM2 for up, KEY_NUM8 for down and KEY_NUM5 for
		// select, so touch runs through the same path as the keypad.
		if (hitRegion(120 - 10, 240, 20, 20)) {
			action = KEY_NUM2;
		} else if (hitRegion(120 - 10, 282, 20, 20)) {
			action = KEY_NUM8;
		} else if (hitRegion(120 - 10, 260, 20, 25)) {
			action = KEY_NUM5;
		}

		// Keeps selection within items 0–6.
		moveSelection(action, 6, 1);

		if (isSelect(action) || isFireHeld()) {
			switch (selection) {
			case 0:

				setScreen(3, false);
				break;
			case 1:
				try {
					// Continue loads the save through screen 4 when one exists. Otherwise, or if
					// checking throws, it logs the error and starts a new game.
					if (hasSave(SAVE)) {
						switchScreen(4,
								3, false);
					} else {

						setScreen(3, false);
					}
				} catch (Exception ce) {
					logError(ce, "load");
					setScreen(3, false);
				}
				break;
			case 2:
				setScreen(6, true);
				break;
			case 3:
				setScreen(5, true);
				break;
			case 4:
				setScreen(7, true);
				break;
			case 5:
				setScreen(8, true);
				break;
			case 6:

				saveGame();

				Mi.instance.quit();

				break;
			}

			// Returning to this menu later starts on the first item.
			selection = 0;
		}

	}

	// Keys
	public final void keyPressed(int key) {
		// Negative device key codes are folded to positive, and the raw value is kept for the
		// number-key check below.
		keyCode = Math.abs(key);
		int orgKeyCode = keyCode;

		try {
			// Directions become codes 1 up, 2 down, 3 left and 4 right. MIDP's getGameAction
			// throws for codes it does not know, and the catch keeps the raw code in that case.
			int navigationAction = this.getGameAction(key);

			switch (navigationAction) {
			case Canvas.UP:
				keyCode = 1;
				break;
			case Canvas.LEFT:
				keyCode = 3;
				break;
			case Canvas.RIGHT:
				keyCode = 4;
				break;
			case Canvas.DOWN:
				keyCode = 2;
				break;
			}
		} catch (Exception ex) {
		}

		// Folds codes 20, 22 and 21 into 5, 6 and 7.
		switch (keyCode) {
		case 5:
		case 20:
			keyCode = 5;
			break;
		case 6:
		case 22:
			keyCode = 6;
			break;
		case 7:
		case 21:
			keyCode = 7;
			break;
		}

		if (state == 9) {

			// While suspended, only these keys resume play, and every other key is ignored. Music
			// is restored with -1 only when volume is 0 and the saved state is not 21.
			if (isNavigate(keyCode) || isBack(keyCode) || isFireHeld() || isMenuHeld()) {
				if ((volume == 0) && previousState != 21) {
					setMusicState(volume, -1);
				}
				setState(previousState);

				if (previousState == 21) {
					flush();

				}

			}
			return;
		}

		// Keys are discarded while input is locked or a transition runs.
		if (locked || transitioning) {
			keyCode = 0;
			return;
		}

		// Number keys keep their own codes even when mapped to a game action
		switch (orgKeyCode) {
		case KEY_NUM2:
			keyCode = KEY_NUM2;
			break;
		case KEY_NUM4:
			keyCode = KEY_NUM4;
			break;
		case KEY_NUM6:
			keyCode = KEY_NUM6;
			break;
		case KEY_NUM8:
			keyCode = KEY_NUM8;
			break;

		}

		action = keyCode;

		// During play a key goes first to an open dialog, then to a pending menu, and only then to
		// hero control.
		if (state == 3) {
			this.pressKey(keyCode);

			action = keyCode;

			if (dialogActive) {
				advanceDialog(action);
				return;
			}

			if (pendingMenu != null) {
				selectMenu(action);
				return;
			}

			if (hero != null) {
				// Navigate opens the in-game menu and back suspends the game. handleGameKey still
				// receives the key in both cases.
				if (isNavigate(action)) {
					setState(10);

					setSoundLevel(0);

					pointerY = 0;
					pointerX = 0;
				} else if (isBack(action)) {
					setState(9);

					previousState = 3;
					setSoundLevel(0);

					pointerY = 0;
					pointerX = 0;

				}

				handleGameKey(action);
			}
		}
	}

	public final void keyReleased(int key) {
		// Clearing keyCode ends any held key.
		keyCode = 0;

		if (touchState != 0) {
			clearTouch();
		}

		switch (state) {
		case 3:
			if (hero != null) {
				// Hero types 1 and 2 are sent STAND as soon as a key is released.
				if (hero.type == 1 || hero.type == 2) {
					interact(hero, STAND);
				}
			}

			break;
		default:
			break;
		}
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;

		// On-screen keypad: 3 columns by 4 rows
		if (overlayVisible) {
			if (keypadImage != null) {
				int i = 0;
				int w = 80, h = keypadImage.getHeight() / 4;
				int keypadKeys = 12;
				while (i < keypadKeys) {
					int col = i % 3;
					int row = i / 3;
					int tx = col * w;
					int ty = 208 + row * h + 6;
					if (hitTest(x, y, 1, 1, tx, ty, 80, 28)) {
						int key = '1' + i;
						if (i == 9) {
							key = 7;
						} else if (i == 11) {
							key = 6;
						} else if (i == 10) {
							key = '0';
						}
						keyPressed(key);
						return;
					}
					i++;
				}
			}
		}

		// Taps off the keypad call keyPressed(0), which resets keyCode and, unless input is locked
		// or the game is suspended, the action. The stored pointer position is kept for hit
		// checks.
		keyPressed(0);

		System.out.println("x " + pointerX + " y " + pointerY);
	}

	public final void pointerReleased(int x, int y) {
		// Uses the same grid as pointerPressed, so the key a tap pressed is released. Releases off
		// the keypad do nothing.
		if (overlayVisible) {
			if (keypadImage != null) {
				int i = 0;
				int w = 80, h = keypadImage.getHeight() / 4;
				int keypadKeys = 12;
				while (i < keypadKeys) {
					int col = i % 3;
					int row = i / 3;
					int tx = col * w;
					int ty = 208 + row * h + 6;
					if (hitTest(x, y, 1, 1, tx, ty, 80, 28)) {
						int key = '1' + i;
						if (i == 9) {
							key = 7;
						} else if (i == 11) {
							key = 6;
						} else if (i == 10) {
							key = '0';
						}
						keyReleased(key);
						return;
					}
					i++;
				}
			}
		}
	}

	/**
	 * Called when the canvas is hidden. The state is saved and switched to 9, but only when not
	 * already in 9, so previousState is never overwritten with 9 itself.
	 */
	public final void hideNotify() {
		if (soundPlayer != null) {
			setSoundLevel(volume);
		}
		if (state != 9) {
			previousState = state;
			state = 9;
		}
	}

}

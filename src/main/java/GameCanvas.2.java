import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Single canvas that runs every screen: paint handles one frame of the screen chosen by
 * currentScreen, and all state is static so screens hand values to each other through these
 * fields.
 */
public final class GameCanvas extends Canvas implements java.lang.Runnable, PlayerListener {
	public static int clipHeight;

	public static int defaultTimer;

	public static boolean paused = false;

	public static int currentScreen = -1;

	public static boolean isPaused;

	public static int frameCounter;

	public static int[] activeMenuItems;

	public static int selectedIndex;

	public static int frameCounter2;

	public static int cursorRow;

	public static int animTick2;

	public static Sprite[] fonts = new Sprite[2];

	public static Sprite[] sprites = new Sprite[60];

	public static byte[][][] tileData;

	public static Sprite[] layers = new Sprite[3];

	public static Sprite[] effectSlots = new Sprite[3];

	public static byte[] activeTiles;

	public static int tick;

	public static int cameraY3;

	public static Hero player;

	public static int lastCreatedId = -1;

	public static int alertTimer;

	public static int cursorX = -1;

	public static int attempts;

	public static String[] labels;

	public static int[] cooldowns = new int[16];

	public static int drawArgCount;

	public static Graphics screenGraphics;

	public static DirectGraphics directGraphics;

	public static char[] nameChars;

	public static String currentText;

	public static char[] alphabet;

	/**
	 * Entry 3 is overwritten with 1008 or 1009 when sound is chosen on screen 7, the same ids
	 * written into activeMenuItems when the pause menu opens.
	 */
	public static int[] alternateSoundIds = new int[] { 1098, 1097, 1099, 1008, 1275, 1101, 1003 };

	public static boolean cheatEnabled;

	public static int[] counters = new int[5];

	public static long startTime;

	public static int frame;

	public static Image[][] glyphImages = new Image[glyphCount][];

	public static int levelIndex2;

	public static int counter;

	/**
	 * Level sequence walked by levelIndex2. Each value becomes counter, which indexes
	 * animFrameIds[counter - 1], so values must stay in 1..33.
	 */
	public static byte[] menuOrder = new byte[] { 1, 4, 5, 25, 6, 16, 7, 30, 1, 2, 3, 17, 33, 26, 8, 9, 10, 21, 19, 11, 12, 13, 14, 22, 23, 24 };

	public static int[] animFrameIds = new int[] { 1322, 1323, 1324, 1319, 1320, 1321, 1318, 1325, 1326, 1327, 1334, 1335, 1336, 1337, 1412, 1328, 1329, -1, 1331, -1, 1333, 1338, 1339, 1340, 1155, 1342, -1, -1, -1, 1346, 1347, 1143, 1358 };

	public static int lastKey = -1;

	public static int loadStep;

	public static DataInputStream dataStream;

	public static Image backgroundImage;

	public static Image bgImage;

	public static int[] flags = new int[256];

	public static boolean[] loadedFlags = new boolean[10];

	public static int historyTop;

	/**
	 * The same mask is tested for confirm in name entry and in the intro text.
	 */
	public static int confirmKeys = 16416;

	public static boolean exitRequested;

	public static int frameTick;

	public static int frameCount;

	public static int gcCounter;

	public static long frameDurationMillis;

	public static Graphics[] bufferGraphics = new Graphics[2];

	public static int cameraMode;

	public static int extraFlags;

	public static int mode;

	private static int holdTicks;

	public static int fadeAlpha;

	public static int lastButton = -1;

	public static boolean autoPlay;

	public static boolean fireLatch;

	public static int noticeDuration;

	public static int[] damageTable = new int[4];

	/**
	 * Byte 0 is set to 1 before writeRecords on screen 27. Byte 1 + counter holds a per-level flag
	 * (counter 33 reaches byte 34). An int is read from offset 41.
	 */
	public static byte[] cellBuffer = new byte[1600];

	public static byte[] mapData = new byte[7268];

	public static int delayFrames;

	private static boolean soundOn2 = true;

	private static Player musicPlayer;

	private static int currentSound = -1;

	private static int lastScreen = -1;

	/**
	 * Line heights: index 1 places the chapter number one line above the title, and index 0 is the
	 * row height of the intro text cover.
	 */
	public static final int[] fontSizes = new int[] { 12, 24 };

	/**
	 * Any exception ends this frame silently. Fields already changed before the throw keep their
	 * new values.
	 */
	public final void paint(Graphics gc) {
		try {
			updateKeys();
			GameCanvas.screenGraphics = gc;
			// Fetched on every call because gc can differ between paints. The ARGB fills below
			// draw through this wrapper.
			GameCanvas.directGraphics = DirectUtils.getDirectGraphics(GameCanvas.screenGraphics);
			switch (GameCanvas.currentScreen) {
			case 0:
				loadSplash();
				drawMenu(gc);
				checkCheatCode();
				GameCanvas.isPaused = false;
				break;
			case 1: {
				// level intro: title fades in, loading bar runs, then fades out
				GameCanvas.lastButton = bytesToInt(GameCanvas.cellBuffer, 41);
				if (GameCanvas.lastButton <= 0) {
					// Fallback text id when the stored int is not positive. counter is 1-based
					// here.
					GameCanvas.lastButton = GameCanvas.animFrameIds[GameCanvas.counter - 1];
				}
				gc.setColor(0);
				gc.fillRect(0, 0, 320, 240);
				int chapterTitleId = -1;
				if (GameCanvas.counter == 15) {
					if (GameCanvas.loadStep == 0) {
						// Built only on the first loading step. For example, flags[14] = 2 gives
						// the text under id 1041 with " 3" appended.
						setString(1041, new StringBuffer().append(getString(1104)).append(" ").append(GameCanvas.flags[14] + 1).toString());
					}
					chapterTitleId = 1115 + GameCanvas.flags[15];
					GameCanvas.lastButton = 1041;
				} else if (GameCanvas.cellBuffer[1 + GameCanvas.counter] == 0) {
					if (GameCanvas.counter == 1) {
						chapterTitleId = 1378;
					}
					if (GameCanvas.counter == 4) {
						chapterTitleId = 1379;
					}
					if (GameCanvas.counter == 25) {
						chapterTitleId = 1380;
					}
					if (GameCanvas.counter == 8) {
						chapterTitleId = 1382;
					}
					if (GameCanvas.counter == 19) {
						chapterTitleId = 1383;
					}
					if (GameCanvas.counter == 22) {
						chapterTitleId = 1384;
					}
				} else if (GameCanvas.cellBuffer[1 + GameCanvas.counter] == 1 && GameCanvas.counter == 1) {
					chapterTitleId = 1381;
				}
				if (chapterTitleId >= 0) {
					if (GameCanvas.counter != 15) {
						// Chapter number is the id's offset from 1378, so 1380 shows 2. Level 15
						// uses ids from 1115 and skips this heading.
						drawText(gc, new StringBuffer().append(getString(1417)).append(" ").append(chapterTitleId - 1378).toString(),
								160, 80 - fontSizes[1], 17, 1, 0);
					}
					drawWrapped(GameCanvas.screenGraphics, getString(chapterTitleId), 160, 80, 17, 1, 0, 320, 0, 255);
				}
				drawWrapped(GameCanvas.screenGraphics, getString(GameCanvas.lastButton), 160, 138, 17, 0, 0, 320, 0, 255);
				if (GameCanvas.loadStep < 100 && GameCanvas.fadeAlpha < 255) {
					// Subtraction binds before the shift, so this is (255 - fadeAlpha) << 24:
					// black with falling alpha. Starting from 0, fadeAlpha takes 7 frames to reach
					// 255 (280 clamped).
					GameCanvas.directGraphics.setARGBColor(255 - GameCanvas.fadeAlpha << 24);
					gc.fillRect(0, 0, 320, 240);
					GameCanvas.fadeAlpha += 40;
					if (GameCanvas.fadeAlpha > 255) {
						GameCanvas.fadeAlpha = 255;
					}
					// Loading starts only once the fade-in is complete. Once loadStep reaches 100,
					// the fade-in is skipped.
					break;
				}
				gc.setColor(-1);
				drawText(gc, getString(1047), 160, 180, 17, 0, 0);
				gc.drawLine(0, 190, 320, 190);
				gc.setColor(-16776961);
				// Bar width scales with progress: loadStep 50 draws to x = 160.
				gc.drawLine(0, 190, 320 * GameCanvas.loadStep / 100, 190);
				if (GameCanvas.loadStep < 100) {
					// One step per frame, so the bar is repainted between steps.
					runLoadStep();
					break;
				}
				if (GameCanvas.lastButton >= 0 && GameCanvas.fadeAlpha > 0) {
					GameCanvas.fadeAlpha -= 40;
					if (GameCanvas.fadeAlpha < 0) {
						// The screen switches on the frame that fadeAlpha goes below 0. That frame
						// still draws a fully opaque cover.
						GameCanvas.fadeAlpha = 0;
						GameCanvas.lastButton = -1;
						GameCanvas.currentScreen = 2;
						GameCanvas.loadStep = 0;
					}
					GameCanvas.directGraphics.setARGBColor(255 - GameCanvas.fadeAlpha << 24);
					gc.fillRect(0, 0, 320, 240);
					break;
				}
				GameCanvas.currentScreen = 2;
				GameCanvas.loadStep = 0;
				break;
			}
			case 3:
				paintScene(gc);
				break;
			case 23:
				drawPageSelector(gc);
				break;
			case 25:
				gc.setClip(0, 0, 320, 240);
				// -553648128 is 0xDF000000, which dims the background with black at alpha 223.
				GameCanvas.directGraphics.setARGBColor(-553648128);
				gc.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
				gc.fillRect(0, 0, 320, 240);
				setLayoutValue(53, 1, 1, 1386);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + GameCanvas.selectedIndex, 3));
				drawCommands(gc, echo(53));
				drawFooterLabels(gc, 1077, 1058);
				if (isPressed(3332)) {
					// Pre-increment, then mod 2, so the two options alternate 0 and 1.
					GameCanvas.selectedIndex = ++GameCanvas.selectedIndex % 2;
					break;
				} else if (isPressed(49184))
					if (GameCanvas.selectedIndex == 0) {
						GameCanvas.currentScreen = 16;
					} else
						GameCanvas.currentScreen = 0;
				break;
			case 27:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				drawWrapped(gc, getString(1439), 160, 120, 17, 0, 0, 280, 0, 10);
				drawFooterLabels(gc, 1097, 1058);
				if (isPressed(49184)) {
					if (MenuScreen.hasSave) {
						GameCanvas.currentScreen = 18;
						GameCanvas.cellBuffer[0] = 1;
						writeRecords();
						MenuScreen.showMessage(getString(1047));
					} else {
						GameCanvas.backgroundImage = null;
						GameCanvas.currentScreen = 0;
						GameCanvas.frameCounter = 0;
						GameCanvas.selectedIndex = 0;
					}
					GameCanvas.frameCounter2 = 0;
				}
				break;
			case 19:
				// name entry: character grid of 6 rows, the last row holds the edit keys
				gc.setColor(0);
				gc.fillRect(0, 0, 320, 240);
				drawSnow(gc, -1);
				drawCommands(gc, echo(54));
				// The alphabet has 54 characters: rows 0 to 4 hold 10 cells each, and row 5 holds
				// only the four edit symbols at indices 50 to 53, so on row 5 frameCounter2 must
				// stay within 0..3.
				int n1;
				if (GameCanvas.currentText == null)
					GameCanvas.currentText = new String(GameCanvas.nameChars);
				drawText(gc, GameCanvas.currentText, 128, 88, 20, 0, 6);
				drawText(gc, GameCanvas.currentText, 127, 87, 20, 0, 2);
				if (GameCanvas.alphabet == null)
					GameCanvas.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    0123456789.,-+!*?:  \u2190\u2192\u2640\u2642".toCharArray();
				for (n1 = 0; n1 < 6; n1++)
					drawCharRow(GameCanvas.alphabet, n1, 64, 121 + n1 * 13, 20, true);
				// Text cursor x is 131 plus the width of the first selectedIndex characters.
				setLayoutValue(55, 0, 4, 131 + measureRange(GameCanvas.currentText, 0, GameCanvas.selectedIndex, 0));
				setLayoutValue(55, 1, 4, 60 + 20 * GameCanvas.frameCounter2);
				if (GameCanvas.cursorRow == 5) {
					// Row 5 cells are spread wider: columns 0 to 3 land at x 120, 140, 220 and
					// 240.
					addLayoutValue(55, 1, 4, 60 * (GameCanvas.frameCounter2 / 2 + 1));
				} else if (GameCanvas.frameCounter2 > 4) {
					// Columns 5 to 9 shift 12 pixels right.
					addLayoutValue(55, 1, 4, 12);
				}
				// Highlight sits 2 pixels below the row text drawn at 121 + 13 * row.
				setLayoutValue(55, 1, 5, 123 + 13 * GameCanvas.cursorRow);
				drawCommands(gc, echo(55));
				drawFooterLabels(gc, 1018, 1061);
				if (isPressed(1028)) {
					if (GameCanvas.cursorRow == 5)
						GameCanvas.frameCounter2 = GameCanvas.frameCounter2 / 2 * 5 + (GameCanvas.frameCounter2 % 2 + 3);
					GameCanvas.cursorRow = (GameCanvas.cursorRow - 1 + 6) % 6;
					if (GameCanvas.cursorRow == 5) {
						// Entering row 5 maps the column back: 3→0, 4→1, 9→3, and columns 0 to 2
						// and 5 to 7 land on 0 or 2.
						GameCanvas.frameCounter2 = GameCanvas.frameCounter2 / 5 * 2 + (GameCanvas.frameCounter2 % 5 > 3 ? 1 : 0);
					}
				} else if (isPressed(2304)) {
					if (GameCanvas.cursorRow == 5)
						GameCanvas.frameCounter2 = GameCanvas.frameCounter2 / 2 * 5 + (GameCanvas.frameCounter2 % 2 + 3);
					GameCanvas.cursorRow = (GameCanvas.cursorRow + 1) % 6;
					if (GameCanvas.cursorRow == 5) {
						GameCanvas.frameCounter2 = GameCanvas.frameCounter2 / 5 * 2 + (GameCanvas.frameCounter2 % 5 > 3 ? 1 : 0);
					}
				} else if (isPressed(4112)) {
					// Adding the row width before the modulo keeps the wrap from going negative.
					GameCanvas.frameCounter2 = GameCanvas.cursorRow != 5 ? (GameCanvas.frameCounter2 - 1 + 10) % 10 : (GameCanvas.frameCounter2 - 1 + 4) % 4;
				} else if (isPressed(8256)) {
					GameCanvas.frameCounter2 = GameCanvas.cursorRow != 5 ? (GameCanvas.frameCounter2 + 1) % 10 : (GameCanvas.frameCounter2 + 1) % 4;
				} else {
					char ch;
					if (isPressed(16416)) {
						ch = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    0123456789.,-+!*?:  \u2190\u2192\u2640\u2642".charAt(GameCanvas.cursorRow * 10 + GameCanvas.frameCounter2);
						if (ch == '\u2190') {
							if (--GameCanvas.selectedIndex < 0) {
								GameCanvas.selectedIndex = 0;
							}
						} else if (ch == '\u2192') {
							// Name is 8 characters long, so the edit position is clamped to 0..7.
							if (++GameCanvas.selectedIndex == 8)
								GameCanvas.selectedIndex = 7;
						} else if (ch == '\u2640') {
							GameCanvas.nameChars[GameCanvas.selectedIndex] = ' ';
							// Deletes at the cursor by shifting the tail left and blanking slot 7.
							// At position 7 the copy length is 0.
							System.arraycopy(GameCanvas.nameChars, GameCanvas.selectedIndex + 1, GameCanvas.nameChars, GameCanvas.selectedIndex, 8 - GameCanvas.selectedIndex - 1);
							GameCanvas.nameChars[7] = ' ';
							GameCanvas.currentText = new String(GameCanvas.nameChars);
						} else if (ch == '\u2642') {
							// Confirm symbol: resets the grid, then returns to the menu if
							// cheatEnabled, otherwise starts the first level in menuOrder.
							GameCanvas.selectedIndex = 0;
							GameCanvas.frameCounter2 = 0;
							GameCanvas.cursorRow = 0;
							GameCanvas.animTick2 = 0;
							clearGameVars();
							if (cheatEnabled) {
								GameCanvas.currentScreen = 0;
								GameCanvas.frameCounter = 2;
							} else {
								releaseSplash();
								GameCanvas.levelIndex2 = 0;
								GameCanvas.counter = menuOrder[GameCanvas.levelIndex2];
								GameCanvas.currentScreen = 1;
								playSound(2);
							}
						} else {
							GameCanvas.nameChars[GameCanvas.selectedIndex++] = ch;
							GameCanvas.currentText = new String(GameCanvas.nameChars);
							// When full, the position stays at 7, so further letters overwrite the
							// last one.
							if (GameCanvas.selectedIndex == 8)
								GameCanvas.selectedIndex = 7;
						}
					} else if (isPressed(32768)) {
						ch = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    0123456789.,-+!*?:  \u2190\u2192\u2640\u2642".charAt(GameCanvas.cursorRow * 10 + GameCanvas.frameCounter2);
						if (ch == '\u2642') {
							GameCanvas.selectedIndex = 0;
							GameCanvas.frameCounter2 = 0;
							GameCanvas.cursorRow = 0;
							GameCanvas.animTick2 = 0;
							clearGameVars();
							if (cheatEnabled) {
								GameCanvas.currentScreen = 0;
								GameCanvas.frameCounter = 2;
							} else {
								releaseSplash();
								GameCanvas.levelIndex2 = 0;
								GameCanvas.counter = menuOrder[GameCanvas.levelIndex2];
								GameCanvas.currentScreen = 1;
								playSound(2);
							}
						} else {
							// Any other cell jumps the cursor to the confirm symbol (row 5, column
							// 3).
							GameCanvas.frameCounter2 = 3;
							GameCanvas.cursorRow = 5;
						}
					} else if (isPressed(65536)) {
						GameCanvas.currentScreen = 0;
						GameCanvas.selectedIndex = 0;
						GameCanvas.frameCounter2 = 0;
						GameCanvas.cursorRow = 0;
						GameCanvas.animTick2 = 0;
					}
				}
				break;
			case 2:
				System.currentTimeMillis();
				if (GameCanvas.fireLatch && GameCanvas.cameraMode == 1 && isPressed(1)) {
					GameCanvas.autoPlay = true;
					// Runs updates without rendering until cameraMode changes or the screen leaves
					// 2. Nothing is painted during the loop.
					while(GameCanvas.cameraMode == 1 && GameCanvas.currentScreen == 2) {
						updateState();
						GameCanvas.drawArgCount = 0;
					}
					GameCanvas.autoPlay = false;
				} else if (GameCanvas.mode != 11) {
					if (isPressed(2162688)) {
						openScreen(0);
						if (currentSound >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
							// The playing sound id is kept in lastScreen before it is stopped.
							lastScreen = currentSound;
							stopSound();
						}
						GameCanvas.frameCounter2 = 0;
						if (soundOn2) {
							// Slot length - 3 of the pause menu shows the sound state label.
							GameCanvas.activeMenuItems[GameCanvas.activeMenuItems.length - 3] = 1008;
						} else {
							GameCanvas.activeMenuItems[GameCanvas.activeMenuItems.length - 3] = 1009;
						}
					} else if (isPressed(32768) && GameCanvas.counter != 31 && GameCanvas.levelIndex2 != 0) {
						// flags[215..219] are copied into the 5 counters before screen 13 opens.
						System.arraycopy(GameCanvas.flags, 215, GameCanvas.counters, 0, GameCanvas.counters.length);
						openScreen(13);
					}
				}
				updateState();
				// updateState may switch screens. In that case the frame is not rendered.
				if (GameCanvas.currentScreen != 2)
					break;
				System.currentTimeMillis();
				renderFrame();
				System.currentTimeMillis();
				break;
			case 5:
				gc.setClip(0, 0, 320, 240);
				gc.fillRect(0, 0, 320, 240);
				if (GameCanvas.bgImage == null)
					GameCanvas.bgImage = Image.createImage("/logo.png");
				if (GameCanvas.bgImage != null)
					gc.drawImage(GameCanvas.bgImage, 160, 120, 3);
				if (++GameCanvas.frameTick > 20) {
					GameCanvas.currentScreen = 7;
					// Counter 31 is also the value for which the in-game key at 32768 is ignored.
					GameCanvas.counter = 31;
					GameCanvas.frameTick = 0;
					GameCanvas.bgImage = null;
				}
				break;
			case 8:
				loadSplash();
				gc.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
				// Blinks: shown on 3 of every 8 frames (remainders 5 to 7).
				if (++GameCanvas.frameTick % 8 > 4)
					drawText(gc, getString(1066), 160, 208, 17, 0, 0);
				if (anyPressed()) {
					GameCanvas.currentScreen = 0;
					GameCanvas.frameCounter = 0;
					// Screen 17 sets this to -1 before readRecords, so it stays negative unless
					// the records replaced it.
					if (GameCanvas.mapData[1] >= 0) {
						GameCanvas.frameCounter2 = 1;
					} else
						GameCanvas.frameCounter2 = 0;
				}
				break;
			case 4:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				gc.setColor(-1);
				drawText(gc, getString(1047), 160, 180, 17, 0, 0);
				gc.drawLine(0, 190, 320, 190);
				gc.setColor(-16776961);
				gc.drawLine(0, 190, 320 * GameCanvas.loadStep / 100, 190);
				if (GameCanvas.loadStep < 100) {
					runLoadStep();
				} else {
					GameCanvas.loadStep = 0;
					GameCanvas.currentScreen = 2;
					// Forty frames of delay before play resumes.
					GameCanvas.delayFrames = 40;
				}
				break;
			case 17:
				try {
					GameCanvas.mapData[1] = -1;
					readRecords();
					sprites[58] = new Sprite(58);
					fonts[0] = sprites[58];
					Sprite font0Sprite = GameCanvas.fonts[0];
					// The stream holds three sprites in fixed order (font 0, font 1, sprite 16),
					// each preceded by an int passed to load. Reordering breaks every load after
					// it.
					GameCanvas.dataStream = new DataInputStream(openCompressedResource("/fonts"));
					font0Sprite.load(GameCanvas.dataStream, GameCanvas.dataStream.readInt());
					fonts[1] = new Sprite(59);
					Sprite font1Sprite = fonts[1];
					font1Sprite.load(GameCanvas.dataStream, GameCanvas.dataStream.readInt());
					sprites[16] = new Sprite(16);
					Sprite sprites16Sprite = GameCanvas.sprites[16];
					sprites16Sprite.load(GameCanvas.dataStream, GameCanvas.dataStream.readInt());
					GameCanvas.dataStream.close();
					GameCanvas.dataStream = null;
					// Both fonts are also reachable as sprites 58 and 59.
					sprites[59] = fonts[1];
					while (GameCanvas.loadStep < 100) {
						loadConfig();
					}
					GameCanvas.loadStep = 0;
				} catch (Exception ex) {
					;
				}
				// Reached even after an exception, so the logo screen always follows.
				GameCanvas.currentScreen = 5;
				break;
			case 14: {
				// intro text revealed line by line with a fading cover
				gc.setColor(-1);
				gc.fillRect(0, 0, 320, 240);
				// drawWrapped gets frameCounter2 + 1 as its last argument. A false result is taken
				// here to mean the last line is shown.
				boolean lastLineShown = !drawWrapped(gc, getString(0), 160, 80, 17, 0, 2, 280, 0, GameCanvas.frameCounter2 + 1);
				// Each new line's cover fades in 5 frames: 255, 192, 129, 66, 3, then below 0.
				GameCanvas.fadeAlpha -= 63;
				if (isPressed(16416)) {
					GameCanvas.fadeAlpha = 0;
					// Confirm removes the cover at once and adds 12 hold ticks, which passes the
					// 10-tick wait in one press.
					GameCanvas.holdTicks += 12;
				}
				if (GameCanvas.fadeAlpha <= 0) {
					if (++GameCanvas.holdTicks > 10) {
						if (lastLineShown) {
							// After the last line the text holds until tick 36, then blanks to
							// white until tick 60.
							if (GameCanvas.holdTicks > 36) {
								gc.setColor(-1);
								gc.fillRect(0, 0, 320, 240);
								if (GameCanvas.holdTicks > 60) {
									GameCanvas.fadeAlpha = 255;
									GameCanvas.holdTicks = 0;
									if (GameCanvas.levelIndex2 == 0) {
										loadSplash();
										GameCanvas.currentScreen = 15;
										GameCanvas.damageTable[0] = 196;
										GameCanvas.damageTable[1] = 198;
										GameCanvas.damageTable[2] = 199;
										GameCanvas.damageTable[3] = 200;
										for (int n = 0; n < 4; n++) {
											Actor actor = (Actor) getEntity(GameCanvas.damageTable[n]);
											// The four actors listed in damageTable get flag 0x800
											// and a fixed action before screen 15.
											actor.flags |= 0x800;
											actor.action = actor.actions[8];
											actor.setAction(175);
										}
										break;
									}
									GameCanvas.currentScreen = 2;
								}
							}
							break;
						}
						GameCanvas.holdTicks = 0;
						GameCanvas.fadeAlpha = 255;
						GameCanvas.frameCounter2++;
					}
					break;
				}
				int lineHeight = fontSizes[0];
				// White cover over the newest line row, with alpha taken from fadeAlpha.
				GameCanvas.directGraphics.setARGBColor(GameCanvas.fadeAlpha << 24 | 0xFFFFFF);
				GameCanvas.screenGraphics.fillRect(0, 80 + GameCanvas.frameCounter2 * lineHeight, 320, lineHeight);
				break;
			}
			case 22:
				loadSplash();
				gc.setColor(0);
				gc.setClip(0, 0, 320, 240);
				gc.fillRect(0, 0, 320, 240);
				// The back buffer is cleared only on the first frame of this screen.
				if (GameCanvas.frameTick == 0) {
					GameCanvas.bufferGraphics[0].setColor(0);
					GameCanvas.bufferGraphics[0].setClip(0, 0, 320, 240);
					GameCanvas.bufferGraphics[0].fillRect(0, 0, 320, 240);
				}
				++GameCanvas.frameTick;
				gc.setClip(0, 28, 320, GameCanvas.clipHeight);
				// Scroll offset is noticeDuration / 1000, which drops by 25 × frameDurationMillis
				// each frame.
				boolean ended = drawTextScroll(GameCanvas.screenGraphics, getString(1389), GameCanvas.noticeDuration / 1000, 300, 0, 28, GameCanvas.clipHeight);
				GameCanvas.noticeDuration = (int) (GameCanvas.noticeDuration - 25L * GameCanvas.frameDurationMillis);
				gc.setClip(0, 0, 320, 240);
				if (GameCanvas.isPaused) {
					drawFooterLabels(gc, 1058, 1440);
					if (isPressed(65536) || ended) {
						GameCanvas.isPaused = false;
						GameCanvas.currentScreen = MenuScreen.hasSave ? 27 : 0;
						GameCanvas.frameCounter = 0;
						GameCanvas.backgroundImage = null;
						GameCanvas.selectedIndex = 0;
					}
				} else {
					drawFooterLabels(gc, 1058, 1061);
					if (isPressed(65536)) {
						GameCanvas.backgroundImage = null;
						GameCanvas.currentScreen = 0;
						GameCanvas.selectedIndex = 0;
					}
					if (ended) {
						// Not paused: the scroll restarts from defaultTimer when it ends.
						GameCanvas.noticeDuration = defaultTimer * 1000;
					}
				}
				break;
			case 10:
				gc.setColor(0);
				gc.fillRect(0, 0, 320, 240);
				sprites[16].draw(gc, 86, 0, 160, 140, 0, 0, 0);
				sprites[11].draw(gc, 57, 0, 160, 150, 0, 0, 0);
				// Static direction is set before drawing sprite 0 so it faces the player's way.
				Sprite.direction = GameCanvas.player.direction;
				sprites[0].draw(gc, 187, 0, 160, 160, 0, 0, 0);
				drawText(gc, getString(1391), 160, 60, 17, 1, 0);
				drawFooterLabels(gc, 1002, 1001);
				if (isPressed(49184)) {
					GameCanvas.currentScreen = 9;
				} else if (isPressed(65536)) {
					unloadLevel();
					loadSplash();
					playSound(18);
					GameCanvas.currentScreen = 0;
					GameCanvas.frameCounter = 0;
					GameCanvas.frameCounter2 = 1;
				}
				break;
			case 11:
				unloadLevel();
				// Past the last entry of menuOrder, the game returns to the menu. Otherwise the
				// next level intro starts.
				if (GameCanvas.levelIndex2 >= GameCanvas.menuOrder.length) {
					loadSplash();
					playSound(18);
					GameCanvas.currentScreen = 0;
					GameCanvas.frameCounter = 0;
					GameCanvas.frameCounter2 = 0;
				} else {
					GameCanvas.currentScreen = 1;
				}
				break;
			case 18:
				int action = 0;
				// First matching key wins, so this order sets priority.
				if (isPressed(1028))
					action = 21;
				else if (isPressed(2304))
					action = 32;
				else if (isPressed(4112))
					action = 23;
				else if (isPressed(8256))
					action = 24;
				else if (isPressed(65536)) {
					action = 26;
					GameCanvas.backgroundImage = null;
				} else if (isPressed(49184))
					action = 25;
				else if (isPressed(524288))
					action = 11;
				else if (isPressed(1023))
					action = 1 + firstPressedBit();
				if (MenuScreen.handleAction(action)) {
					GameCanvas.currentScreen = 0;
					GameCanvas.frameCounter = 0;
				} else
					MenuScreen.render(gc);
				break;
			case 15:
				GameCanvas.holdTicks++;
				gc.setColor(-1);
				gc.fillRect(0, 0, 320, 240);
				gc.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
				break;
			case 16:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				gc.setColor(-1);
				gc.drawString(getString(1351), 160, 160, 17);
				GameCanvas.exitRequested = true;
				break;
			case 7:
				gc.setColor(-16777216);
				gc.fillRect(0, 0, 320, 240);
				setLayoutValue(53, 1, 1, 1010);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + GameCanvas.selectedIndex, 3));
				drawCommands(gc, echo(53));
				drawFooterLabels(gc, 1077, 1058);
				if (isPressed(3332)) {
					GameCanvas.selectedIndex = ++GameCanvas.selectedIndex % 2;
				} else if (isPressed(49184)) {
					soundOn2 = (GameCanvas.selectedIndex == 0);
					alternateSoundIds[3] = (soundOn2 ? 1008 : 1009);
					GameCanvas.currentScreen = 4;
				} else if (GameCanvas.loadStep < 100)
					runLoadStep();
				break;
			case 24:
				gc.setClip(0, 0, 320, 240);
				GameCanvas.directGraphics.setARGBColor(-553648128);
				gc.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
				gc.fillRect(0, 0, 320, 240);
				setLayoutValue(53, 1, 1, 1385);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + GameCanvas.selectedIndex, 3));
				drawCommands(gc, echo(53));
				drawFooterLabels(gc, 1077, 1058);
				if (isPressed(3332)) {
					GameCanvas.selectedIndex = ++GameCanvas.selectedIndex % 2;
				} else if (isPressed(49184)) {
					if (GameCanvas.selectedIndex == 0) {
						resetMenuState();
					} else {
						GameCanvas.currentScreen = 0;
					}
				}
				break;
			case 9:
				GameCanvas.lastButton = -1;
				loadGame();
				GameCanvas.delayFrames = 40;
				GameCanvas.currentScreen = 2;
				clearKeys();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}
}

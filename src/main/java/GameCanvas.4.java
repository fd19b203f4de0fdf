import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static boolean isPaused = false;
	public static int currentScreen = -1;
	public static int scrFrame;
	public static int[] menuList;
	public static int scrCursor;
	public static int scrBtnNum;
	public static int scrArgList0;
	public static int scrArgList1;
	public static Sprite[] fonts = new Sprite[2];
	public static Sprite[] sprites = new Sprite[60];
	public static byte[][][] tileData;
	public static Sprite[] layers = new Sprite[3];
	public static Sprite[] overlays = new Sprite[3];
	public static int frameTick;
	public static boolean soundEnabled;
	public static int playerCamX;
	public static Hero player;
	public static Character activeSprite;
	public static Random random = new Random();
	public static int alertTextId = -1;
	public static int spriteTextId = -1;
	public static String alertText;
	public static String spriteText;
	public static int alertTimer;
	public static int btnFocusX = -1;
	public static int btnFocusY = -1;
	public static int alertFlags;
	public static int[] btnState = new int[GameCanvas.itemTable.length];
	public static String[] scrBtnText;
	public static int[] layoutArgs = new int[16];
	public static int layoutArgCount;
	public static Graphics gGraphics;
	public static DirectGraphics gDG;
	public static char[] text0;
	public static int[] defaultMenuList = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
	public static long elapsedMS;
	public static int currentMusic;
	public static final short[][][] equipTable = new short[5][][];
	public static short[][][] stageTable;
	public static int scrSelItem = -1;
	public static int keyFlags;
	public static int[] gameState = new int[256];
	public static byte[] choiceHistory = new byte[10];
	public static int choiceHistoryTop;
	public static int gameTime;
	public static int levelIndex;
	public static int viewX;
	public static int viewY;
	public static int screenFlags;
	public static int mode;
	public static int[] dialogArgs = new int[4];
	public static byte[] progressFlags = new byte[1600];
	private static boolean atkScreenActive = true;
	private static int pendingSound = -1;
	public static final int[][] equipSlots;

	/** Draws the current menu screen and handles its input. */
	private static void paintScene(Graphics graphics)
	{
		updateFlags();
		// This counts paint calls. The "elapsedMS > 4" and "> 8" checks below wait on it before
		// accepting a key.
		elapsedMS += 1L;
		// Frame 8 draws nothing. Frames 15, 19 and 22 draw layout 48 first and dim over it
		// themselves, so they are excluded here.
		if (8 != scrFrame && 15 != scrFrame && 19 != scrFrame && 22 != scrFrame)
		{
			// dim the scene behind the menu
			graphics.setClip(0, 0, 320, 240);
			// Frame 20 uses its own dim colour. Outside mode 6 it leaves the top 40 rows undimmed.
			if (20 == scrFrame)
			{
				gDG.setARGBColor(-553648128);
				if (mode != 6)
				{
					graphics.setClip(0, 40, 320, 200);
				}
			}
			else
			{
				gDG.setARGBColor(-1627389952);
			}
			graphics.fillRect(0, 0, 320, 240);
		}
		switch (scrFrame)
		{
			case 1:
			case 2:
			case 21:
			{
				boolean selling = getLayoutValue(33, 0, 5) == 1;
				// In sell mode the cursor must rest on an owned item. If slots 230 to 237 are all
				// empty, the shop closes. Otherwise the cursor steps back until it reaches an item
				// with a count above zero.
				if (selling && gameState[scrBtnNum + 230] <= 0)
				{
					boolean anyOwned = false;
					for (int slot = 230; slot <= 237; slot++)
					{
						if (gameState[slot] > 0)
						{
							anyOwned = true;
							break;
						}
					}
					if (!anyOwned)
					{
						currentScreen = 2;
						scrFrame = 0;
						return;
					}
					// This loop ends because the scan above found at least one owned slot.
					do
					{
						if (--scrBtnNum < 0)
						{
							scrBtnNum = itemTable.length - 1;
						}
					}
					while (gameState[scrBtnNum + 230] <= 0);
				}
				// When soundEnabled is set, the price is 80% of the table price, truncated. For
				// example, 125 * 8 / 10 = 100. Selling then pays a fifth of that: 100 / 5 = 20.
				int price = itemTable[scrBtnNum][2] * (soundEnabled ? 8 : 10) / 10;
				if (selling)
				{
					price /= 5;
				}
				layoutArgs[layoutArgCount++] = itemTable[scrBtnNum][7];
				layoutArgs[layoutArgCount++] = itemTable[scrBtnNum][0];
				layoutArgs[layoutArgCount++] = itemTable[scrBtnNum][6];
				layoutArgs[layoutArgCount++] = gameState[scrBtnNum + 230];
				setTextSlot(0, new StringBuffer().append("").append(price).append(" ").append(getString(1442)).toString());
				drawCommands(graphics, getLayout(3));
				if (scrFrame == 21)
				{
					if (anyPressed())
					{
						scrFrame = 1;
					}
					drawCommands(graphics, getLayout(57));
				}
				else if (scrFrame == 2)
				{
					setTextSlot(1, new StringBuffer().append("").append(price).append(" ").append(getString(1442)).append(", ")
							.append(getString(1035)).toString());
					drawCommands(graphics, getLayout(4));
					// The cursor x position is scaled from a 220-wide layout to 320. Option 0
					// gives 20 * 320 / 220 = 29, and option 1 gives 90 * 320 / 220 = 130.
					setLayoutValue(4, 5, 4, (20 + scrArgList0 * 70) * 320 / 220);
					if (isPressed(4112))
					{
						if (--scrArgList0 < 0)
						{
							scrArgList0 = 1;
						}
						playSound(1);
					}
					else if (isPressed(8256))
					{
						if (++scrArgList0 > 1)
						{
							scrArgList0 = 0;
						}
						playSound(1);
					}
					else if (isPressed(49184))
					{
						if (scrArgList0 == 0)
						{
							if (selling)
							{
								// btnState is reduced along with the count so the item list stays
								// in step with what is held.
								btnState[scrBtnNum]--;
								gameState[scrBtnNum + 230]--;
								// Money is gameState[210], which is compared against price below.
								// The sign of the amount passed decides the direction: plus price
								// when selling, minus price when buying.
								player.trigger(null, 23, 210, 0, price);
							}
							else
							{
								gameState[scrBtnNum + 230]++;
								player.trigger(null, 23, 210, 0, -price);
								// The first purchase becomes the selected item if none is selected
								// yet.
								if (Hero.selectedSlot < 0)
								{
									Hero.selectedSlot = scrBtnNum + 230;
								}
							}
							playSound(11);
						}
						scrFrame = 1;
					}
					else if (isPressed(65536))
					{
						scrFrame = 1;
						playSound(2);
					}
				}
				else
				{
					int previous = scrBtnNum;
					if (isPressed(4112))
					{
						do
						{
							if (--scrBtnNum < 0)
							{
								scrBtnNum = itemTable.length - 1;
							}
						}
						while (btnState[scrBtnNum] == 0);
						if (scrBtnNum != previous)
						{
							// This value starts the slide animation, and its sign follows the
							// direction of the cursor move.
							setLayoutValue(33, 0, 4, 3);
							playSound(1);
						}
					}
					else if (isPressed(8256))
					{
						do
						{
							if (++scrBtnNum > itemTable.length - 1)
							{
								scrBtnNum = 0;
							}
						}
						while (btnState[scrBtnNum] == 0);
						if (scrBtnNum != previous)
						{
							setLayoutValue(33, 0, 4, -3);
							playSound(1);
						}
					}
					else if (isPressed(49184))
					{
						if (getLayoutValue(33, 0, 5) == 1)
						{
							if (gameState[scrBtnNum + 230] > 0)
							{
								scrFrame = 2;
							}
						}
						else if (gameState[210] < price)
						{
							scrFrame = 21;
							setLayoutValue(57, 2, 1, 1354);
						}
						else if (gameState[scrBtnNum + 230] >= itemTable[scrBtnNum][6])
						{
							scrFrame = 21;
							setLayoutValue(57, 2, 1, 1355);
						}
						else
						{
							scrFrame = 2;
						}
						// Opening the confirm box always starts on the first option.
						scrArgList0 = 0;
						playSound(2);
					}
					else if (isPressed(65536))
					{
						currentScreen = 2;
						scrFrame = 0;
						playSound(1);
					}
				}
				drawFooterLabels(graphics, 1077, 1061);
				return;
			}
			case 3:
			case 17:
			{
				// Frame 17 equips from the player's inventory and is never a purchase. The shop
				// frames also skip row 0 of each equipment table.
				boolean buying = getLayoutValue(48, 0, 5) == 0 && scrFrame != 17;
				int firstRow = 0;
				if (scrFrame != 17)
				{
					firstRow = 1;
					if (buying)
					{
						setLayoutValue(35, 1, 1, 1023);
					}
					else
					{
						setLayoutValue(35, 1, 1, 1024);
					}
					if (isPressed(4112))
					{
						setLayoutValue(48, 0, 4, 3);
						do
						{
							if (--scrBtnNum < 0)
							{
								scrBtnNum = equipSlots.length - 1;
							}
						}
						while (btnState[scrBtnNum] == 0);
						scrArgList0 = 0;
						scrArgList1 = 0;
						playSound(1);
					}
					else if (isPressed(8256))
					{
						setLayoutValue(48, 0, 4, -3);
						do
						{
							if (++scrBtnNum > equipSlots.length - 1)
							{
								scrBtnNum = 0;
							}
						}
						while (btnState[scrBtnNum] == 0);
						scrArgList0 = 0;
						scrArgList1 = 0;
						playSound(1);
					}
				}
				// count the rows that can be listed and find the equipped one
				int count = 0;
				for (int row = firstRow; row < equipTable[scrBtnNum].length; row++)
				{
					short itemId;
					// A row is listed when buying if the player's level is at least row field 13.
					// Otherwise it is listed if the player owns the item. In the shop's sell list,
					// the equipped copy is hidden unless more than one is owned.
					if ((itemId = equipTable[scrBtnNum][row][0]) > 0 && (buying && player.level >= equipTable[scrBtnNum][row][13]
							|| !buying && gameState[itemId] > 0 && (scrFrame == 17 || gameState[215 + scrBtnNum] != itemId || gameState[itemId] > 1)))
					{
						// A negative scrArgList0 means the cursor should start on the equipped
						// item. The window top moves so that item is on the fourth visible line or
						// above. For example, index 5 gives top 2.
						if (scrArgList0 < 0 && gameState[215 + scrBtnNum] == itemId)
						{
							scrArgList0 = count;
							scrArgList1 = Math.max(0, scrArgList0 - 3);
						}
						count++;
					}
				}
				// The list shows four lines. scrArgList1 is the top row, and the cursor
				// scrArgList0 stays within top to top + 3.
				if (isPressed(1028))
				{
					if (scrArgList0 > 0)
					{
						scrArgList0--;
						if (scrArgList0 < scrArgList1)
						{
							scrArgList1 = scrArgList0;
						}
					}
					playSound(1);
				}
				else if (isPressed(2304))
				{
					if (scrArgList0 < count - 1)
					{
						scrArgList0++;
						if (scrArgList0 > scrArgList1 + 3)
						{
							scrArgList1++;
						}
					}
					playSound(1);
				}
				int row = firstRow;
				int matchIndex = -1;
				int selectedRow = -1;
				setLayoutValue(37, 1, 2, 1421);
				setLayoutValue(37, 3, 5, 1426);
				int line = 0;
				while (line < 4)
				{
					short itemId = 0;
					// This skips to the first matching row at or after the window top. matchIndex
					// counts matches across calls, so it identifies the cursor row.
					for (; row < equipTable[scrBtnNum].length; row++)
					{
						if ((itemId = equipTable[scrBtnNum][row][0]) > 0 && (buying && player.level >= equipTable[scrBtnNum][row][13]
								|| !buying && gameState[itemId] > 0 && (scrFrame == 17 || gameState[215 + scrBtnNum] != itemId || gameState[itemId] > 1)))
						{
							matchIndex++;
							if (matchIndex >= scrArgList1)
							{
								break;
							}
						}
					}
					if (row < equipTable[scrBtnNum].length)
					{
						setLayoutValue(37, 4 + line, 1, equipTable[scrBtnNum][row][3]);
						// The price is read unsigned. A stored short of -25536 shows as 40000.
						// Sell lists show a fifth of it.
						setLayoutValue(37, 8 + line, 1, (equipTable[scrBtnNum][row][4] & 0xffff) / (buying ? 1 : 5));
						setLayoutValue(37, 8 + line, 6, 1);
						// In the shop's sell list, the equipped copy is not counted as sellable.
						setLayoutValue(37, 12 + line, 1, !buying && scrFrame != 17 && gameState[215 + scrBtnNum] == itemId ? gameState[itemId] - 1 : gameState[itemId]);
						setLayoutValue(37, 12 + line, 6, 1);
						setLayoutValue(37, 16 + line, 6, 1);
						if (matchIndex == scrArgList0)
						{
							selectedRow = row;
							setLayoutValue(37, 1, 2, 21 + 14 * line);
							setLayoutValue(37, 3, 5, 26 + 14 * line);
						}
					}
					else
					{
						// A -1 blanks lines past the end of the list.
						setLayoutValue(37, 4 + line, 1, -1);
						setLayoutValue(37, 8 + line, 6, -1);
						setLayoutValue(37, 12 + line, 6, -1);
						setLayoutValue(37, 16 + line, 6, -1);
					}
					line++;
					// Advance past the row just shown so the next line searches from the following
					// row.
					row++;
				}
				int equippedRow = -1;
				for (int index = 0; index < equipTable[scrBtnNum].length; index++)
				{
					if (equipTable[scrBtnNum][index][0] == gameState[215 + scrBtnNum])
					{
						equippedRow = index;
						break;
					}
				}
				// stat differences between the equipped and the selected item
				for (int stat = 0; stat < 3; stat++)
				{
					// With nothing selected, the selected value equals the equipped value, so
					// every difference shows as zero.
					short equippedValue = equippedRow >= 0 ? equipTable[scrBtnNum][equippedRow][5 + stat] : (short) 0;
					short selectedValue = selectedRow >= 0 ? equipTable[scrBtnNum][selectedRow][5 + stat] : equippedValue;
					int diff = selectedValue - equippedValue;
					int cell = stat * 2;
					if (diff == 0)
					{
						setLayoutValue(38, cell, 1, 32);
						setLayoutValue(38, cell + 1, 6, -1);
					}
					else if (diff < 0)
					{
						setLayoutValue(38, cell, 1, 45);
						setLayoutValue(38, cell, 6, 3);
						setLayoutValue(38, cell + 1, 6, 3);
					}
					else
					{
						setLayoutValue(38, cell, 1, 43);
						setLayoutValue(38, cell, 6, 1);
						setLayoutValue(38, cell + 1, 6, 1);
					}
					setLayoutValue(38, cell + 1, 1, Math.abs(diff));
				}
				if (selectedRow >= 0)
				{
					// preview the counters with the selected item equipped
					int slot = 215 + scrBtnNum;
					int saved = gameState[slot];
					gameState[slot] = equipTable[scrBtnNum][selectedRow][0];
					updateCounters();
					gameState[slot] = saved;
				}
				Sprite.flipMode = player.flipMode;
				// The elapsedMS guard ignores confirm during the first few paints after the frame
				// opens.
				if (selectedRow >= 0 && isPressed(49184) && elapsedMS > 4L)
				{
					playSound(2);
					if (scrFrame == 17)
					{
						gameState[215 + scrBtnNum] = equipTable[scrBtnNum][selectedRow][0];
						player.resetStats();
						updateCounters();
						scrFrame = 13;
						drawCommands(graphics, getLayout(46));
						return;
					}
					short itemId = equipTable[scrBtnNum][selectedRow][0];
					// Buying is refused when money is short or when 9 copies are already owned.
					if (buying && gameState[210] < (equipTable[scrBtnNum][selectedRow][4] & 0xffff))
					{
						scrFrame = 22;
						setLayoutValue(57, 2, 1, 1354);
					}
					else if (buying && gameState[itemId] >= 9)
					{
						scrFrame = 22;
						setLayoutValue(57, 2, 1, 1073);
					}
					else
					{
						scrCursor = 0;
						// The confirm frame reads the table row from dialogArgs[0].
						dialogArgs[0] = selectedRow;
						dialogArgs[1] = gameState[itemId];
						scrFrame = 15;
					}
				}
				else if (isPressed(65536) && elapsedMS > 4L)
				{
					if (scrFrame == 17)
					{
						scrFrame = 13;
						updateCounters();
						drawCommands(graphics, getLayout(46));
					}
					else
					{
						currentScreen = 2;
						scrFrame = 0;
						updateCounters();
					}
					playSound(2);
					return;
				}
				if (scrFrame == 17)
				{
					drawCommands(graphics, getLayout(46));
					drawCommandsAt(graphics, getLayout(36), 0, 110);
					drawCommandsAt(graphics, getLayout(38), 0, 52);
				}
				else
				{
					drawCommands(graphics, getLayout(48));
				}
				drawFooterLabels(graphics, 1077, 1061);
				return;
			}
			case 5:
				drawCommands(graphics, getLayout(10));
				if (isPressed(49184) && elapsedMS > 4L)
				{
					if (btnFocusX >= 0 && (alertFlags & 2) != 0 || btnFocusY >= 0 && (alertFlags & 2) == 0)
					{
						scrFrame = 6;
						// The two-option box opens on option 1, and the cancel key also jumps to
						// option 1.
						scrBtnNum = 1;
						if ((alertFlags & 2) != 0)
						{
							setLayoutValue(16, 2, 1, 1063);
						}
						else
						{
							setLayoutValue(16, 2, 1, 1126);
						}
					}
					else
					{
						currentScreen = 2;
						scrFrame = 0;
						// The previous gameState[255] is pushed onto choiceHistory before it is
						// overwritten. 0 records confirm and 1 records cancel.
						choiceHistory[++choiceHistoryTop] = (byte) gameState[255];
						gameState[255] = 0;
						if (activeSprite != null)
						{
							activeSprite.trigger(player, 1, 0, 0, 0);
						}
						setIgnore(-1, 0);
					}
					playSound(2);
					return;
				}
				if (isPressed(65536))
				{
					currentScreen = 2;
					scrFrame = 0;
					playSound(2);
					choiceHistory[++choiceHistoryTop] = (byte) gameState[255];
					gameState[255] = 1;
					if (activeSprite != null)
					{
						activeSprite.trigger(player, 1, 0, 0, 0);
						return;
					}
				}
				break;
			case 6:
			case 14:
				if (isPressed(5140))
				{
					if (++scrBtnNum >= 2)
					{
						scrBtnNum = 0;
					}
				}
				else if (isPressed(10560))
				{
					scrBtnNum = ++scrBtnNum % 2;
				}
				else if (isPressed(65536))
				{
					scrBtnNum = 1;
				}
				// Option 0 is at x 70 and option 1 at x 200.
				setLayoutValue(16, 5, 4, 70 + scrBtnNum * 130);
				drawCommands(graphics, getLayout(16));
				if (isPressed(49184) && elapsedMS > 4L)
				{
					if (scrBtnNum == 1)
					{
						if (6 == scrFrame)
						{
							choiceHistory[++choiceHistoryTop] = (byte) gameState[255];
							gameState[255] = 1;
							if (activeSprite != null)
							{
								activeSprite.trigger(player, 1, 0, 0, 0);
							}
						}
						else
						{
							player.reset();
							// In frame 14, option 1 resets the player and moves them back to the
							// position read from stat 5120.
							player.setPosition(player.getStat(5120), player.hasStat(5120));
						}
						currentScreen = 2;
						scrFrame = 0;
						playSound(2);
						return;
					}
					if ((alertFlags & 2) == 0 && btnFocusY == 13)
					{
						runScript(65, 1, player);
					}
					if (6 == scrFrame)
					{
						choiceHistory[++choiceHistoryTop] = (byte) gameState[255];
						gameState[255] = 0;
						if (activeSprite != null)
						{
							activeSprite.trigger(player, 1, 0, 0, 0);
						}
					}
					else
					{
						btnFocusY = -1;
						spriteTextId = -1;
						spriteText = null;
					}
					currentScreen = 2;
					scrFrame = 0;
					playSound(2);
					return;
				}
				break;
			case 7:
				drawCommands(graphics, getLayout(12));
				if (anyPressed() && elapsedMS > 4L)
				{
					currentScreen = 2;
					scrFrame = 0;
					playSound(2);
					if (activeSprite != null)
					{
						activeSprite.trigger(player, 1, 0, 0, 0);
					}
					setIgnore(-1, 0);
					return;
				}
				break;
			case 8:
				return;
			case 9:
				drawCommands(graphics, getLayout(13));
				if (anyPressed() && elapsedMS > 4L)
				{
					currentScreen = 2;
					scrFrame = 0;
					playSound(2);
					player.trigger(null, 21, 0, 0, btnFocusX);
					alertTextId = -1;
					btnFocusX = -1;
					alertText = null;
					player.clearMenu();
					return;
				}
				break;
			case 10:
			{
				// The card's stored value is 1-based, so subtracting one gives the offset added to
				// the text ids below.
				int cardLevel = gameState[Hero.selectedFlag] - 1;
				if (Hero.selectedFlag == 226)
				{
					setLayoutValue(getLayout(8), 5, 1, 65280);
					setLayoutValue(getLayout(8), 5, 2, 59686);
					setLayoutValue(getLayout(17), 2, 1, 1124);
					setLayoutValue(getLayout(17), 4, 1, 1418 + cardLevel);
					setLayoutValue(getLayout(17), 5, 1, -1);
					setLayoutValue(getLayout(17), 6, 1, 1435);
				}
				else if (Hero.selectedFlag == 212)
				{
					setLayoutValue(getLayout(8), 5, 1, 65280);
					setLayoutValue(getLayout(8), 5, 2, 29439);
					setLayoutValue(getLayout(17), 2, 1, 1127);
					setLayoutValue(getLayout(17), 4, 1, 1426 + cardLevel);
					setLayoutValue(getLayout(17), 5, 1, 1128);
					setLayoutValue(getLayout(17), 6, 1, 1088);
				}
				else if (Hero.selectedFlag == 211)
				{
					setLayoutValue(getLayout(8), 5, 1, 65535);
					setLayoutValue(getLayout(8), 5, 2, 16962);
					setLayoutValue(getLayout(17), 2, 1, 1130);
					setLayoutValue(getLayout(17), 4, 1, 1421 + cardLevel);
					setLayoutValue(getLayout(17), 5, 1, 1129);
					setLayoutValue(getLayout(17), 6, 1, 1434);
				}
				drawCommands(graphics, getLayout(17));
				// Layout 8's colours are restored after drawing so other screens see the defaults.
				setLayoutValue(getLayout(8), 5, 1, 65334);
				setLayoutValue(getLayout(8), 5, 2, 10518);
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(49184) && elapsedMS > 8L)
				{
					Hero.selectedFlag = 0;
					currentScreen = 2;
					scrFrame = 0;
					playSound(2);
					return;
				}
				break;
			}
			case 11:
				drawCommands(graphics, getLayout(11));
				if (anyPressed() && elapsedMS > 4L)
				{
					currentScreen = 2;
					scrFrame = 0;
					playSound(2);
					choiceHistory[++choiceHistoryTop] = (byte) gameState[255];
					gameState[255] = 0;
					if (activeSprite != null)
					{
						activeSprite.trigger(player, 1, 0, 0, 0);
					}
					setIgnore(-1, 0);
					return;
				}
				break;
			case 12:
				if (player.health <= 0)
				{
					currentScreen = 2;
					scrFrame = 0;
					return;
				}
				// Item counts live in gameState[230 + index]. They are copied into btnState so the
				// skip loops below pass over items the player does not hold.
				System.arraycopy(gameState, 230, btnState, 0, btnState.length);
				setLayoutValue(33, 0, 5, 2);
				layoutArgs[layoutArgCount++] = itemTable[scrBtnNum][7];
				layoutArgs[layoutArgCount++] = itemTable[scrBtnNum][0];
				layoutArgs[layoutArgCount++] = itemTable[scrBtnNum][6];
				layoutArgs[layoutArgCount++] = gameState[scrBtnNum + 230];
				drawCommands(graphics, getLayout(33));
				drawFooterLabels(graphics, 1077, 1061);
				// Moving the cursor sets layout 33 value (0,4) to +3 or -3. Input is read again
				// only once that value is back to 0, so one press moves exactly one item.
				if (getLayoutValue(33, 0, 4) == 0)
				{
					if (isActive(4112))
					{
						int previous = scrBtnNum;
						do
						{
							if (--scrBtnNum < 0)
							{
								scrBtnNum = itemTable.length - 1;
							}
						}
						while (btnState[scrBtnNum] <= 0);
						if (scrBtnNum != previous)
						{
							setLayoutValue(33, 0, 4, 3);
							playSound(1);
							return;
						}
						break;
					}
					if (isActive(8256))
					{
						int previous = scrBtnNum;
						do
						{
							if (++scrBtnNum > itemTable.length - 1)
							{
								scrBtnNum = 0;
							}
						}
						while (btnState[scrBtnNum] <= 0);
						if (scrBtnNum != previous)
						{
							setLayoutValue(33, 0, 4, -3);
							playSound(1);
							return;
						}
						break;
					}
					if (isPressed(49184))
					{
						Hero.selectedSlot = 230 + scrBtnNum;
						int item = Hero.selectedSlot - 230;
						int bonus = itemTable[item][3];
						int heal = itemTable[item][4];
						if (bonus > 0)
						{
							player.trigger(player, 23, 201, 0, bonus);
						}
						if (heal > 0)
						{
							player.trigger(player, 23, 202, 0, heal);
						}
						Hero.itemIndex = item;
						// Items 4 to 7 record the current gameTime. Any other item clears it to
						// -1.
						if (item == 4)
						{
							Hero.lastLevel = gameTime;
						}
						else if (item == 5)
						{
							Hero.lastLevel = gameTime;
						}
						else if (item == 6)
						{
							Hero.lastLevel = gameTime;
						}
						else if (item == 7)
						{
							Hero.lastLevel = gameTime;
						}
						else
						{
							Hero.lastLevel = -1;
						}
						if (--gameState[Hero.selectedSlot] <= 0)
						{
							// used up: select the next slot that still holds an item
							int slot = Hero.selectedSlot;
							Hero.selectedSlot = -1;
							if (slot < 0)
							{
								slot = 230;
							}
							int start = slot;
							do
							{
								if (++slot > 237)
								{
									slot = 230;
								}
								if (slot < 230)
								{
									slot = 237;
								}
								if (gameState[slot] > 0)
								{
									Hero.selectedSlot = slot;
									break;
								}
							}
							while (slot != start);
						}
						// A sprite showing the used item's frame is spawned at the player before
						// the state changes.
						player.menuSprite = spawnSprite(14, 18, player.posX, player.posY);
						player.menuSprite.setFrame(itemTable[item][1]);
						addSprite(player.menuSprite);
						player.setState(132);
						currentScreen = 2;
						scrFrame = 0;
						playSound(16);
						return;
					}
					if (isPressed(65544))
					{
						Hero.selectedSlot = 230 + scrBtnNum;
						currentScreen = 2;
						scrFrame = 0;
						return;
					}
				}
				break;
			case 13:
				Sprite.flipMode = player.flipMode;
				drawCommands(graphics, getLayout(46));
				if (isPressed(1028))
				{
					if (--scrBtnNum < 0)
					{
						scrBtnNum = equipSlots.length - 1;
					}
					scrArgList0 = -1;
					playSound(1);
				}
				else if (isPressed(2304))
				{
					if (++scrBtnNum > equipSlots.length - 1)
					{
						scrBtnNum = 0;
					}
					scrArgList0 = -1;
					playSound(1);
				}
				else if (isPressed(16416))
				{
					scrFrame = 17;
					scrArgList0 = -1;
					playSound(2);
				}
				else if (isPressed(32768))
				{
					currentScreen = 2;
					scrFrame = 0;
				}
				// Each equipment slot row is 15 pixels tall.
				setLayoutValue(21, 2, 5, 136 + 15 * scrBtnNum);
				setLayoutValue(21, 1, 2, 131 + 15 * scrBtnNum);
				drawCommands(graphics, getLayout(21));
				drawFooterLabels(graphics, 1077, 1058);
				return;
			case 15:
			case 19:
			{
				boolean buying = getLayoutValue(48, 0, 5) == 0;
				if (isPressed(4112))
				{
					if (--scrCursor < 0)
					{
						scrCursor = 1;
					}
					playSound(1);
				}
				else if (isPressed(8256))
				{
					if (++scrCursor > 1)
					{
						scrCursor = 0;
					}
					playSound(1);
				}
				else if (isPressed(49184) && elapsedMS > 4L)
				{
					if (scrCursor == 0)
					{
						if (scrFrame == 19)
						{
							gameState[215 + scrBtnNum] = equipTable[scrBtnNum][dialogArgs[0]][0];
							player.resetStats();
							scrFrame = 3;
						}
						else
						{
							scrFrame = 3;
							if (buying)
							{
								// Buying subtracts the unsigned price and then offers to equip in
								// frame 19. Selling returns a fifth of the price.
								gameState[210] -= equipTable[scrBtnNum][dialogArgs[0]][4] & 0xffff;
								gameState[equipTable[scrBtnNum][dialogArgs[0]][0]]++;
								scrFrame = 19;
								playSound(11);
							}
							else
							{
								gameState[210] += (equipTable[scrBtnNum][dialogArgs[0]][4] & 0xffff) / 5;
								gameState[equipTable[scrBtnNum][dialogArgs[0]][0]]--;
							}
						}
					}
					else
					{
						scrFrame = 3;
					}
					playSound(2);
				}
				Sprite.flipMode = player.flipMode;
				// The choice cursor sits at x 73 for option 0 and x 203 for option 1.
				setLayoutValue(47, 5, 4, 73 + scrCursor * 130);
				drawCommands(graphics, getLayout(48));
				gDG.setARGBColor(-1627389952);
				graphics.fillRect(0, 0, 320, 240);
				setLayoutValue(47, 4, 1, scrFrame == 19 ? 1263 : buying ? 1261 : 1311);
				drawCommands(graphics, getLayout(47));
				return;
			}
			case 16:
				return;
			case 18:
			case 26:
			case 27:
			{
				short[][] stages = stageTable[gameState[251]];
				int base = gameState[251] * 5;
				// bit 1: level too low, bit 2: already done, bit 4: started
				for (int row = 0; row < stages.length; row++)
				{
					// A stage is marked too high when its level field is at least the player's
					// level + 3. The mark is cleared again once the player catches up.
					if (stages[row][2] >= player.level + 3)
					{
						progressFlags[45 + base + row] = 1;
					}
					else
					{
						progressFlags[45 + base + row] &= ~1;
					}
				}
				for (int line = 0; line < 4; line++)
				{
					byte flags;
					if (((flags = progressFlags[45 + base + scrBtnNum + line]) & 1) != 0)
					{
						setLayoutValue(49, line + 5, 6, 3);
						setLayoutValue(49, line + 9, 2, -1);
					}
					else if ((flags & 2) != 0)
					{
						setLayoutValue(49, line + 5, 6, 1);
						setLayoutValue(49, line + 9, 2, 97);
					}
					else
					{
						if (flags == 0)
						{
							setLayoutValue(49, line + 9, 2, 85);
						}
						else
						{
							setLayoutValue(49, line + 9, 2, -1);
						}
						setLayoutValue(49, line + 5, 6, 0);
					}
					setTextSlot(line, new StringBuffer().append(getString(1443)).append(" ").append(stages[line + scrBtnNum][2]).append("    ")
							.append(getString(stages[line + scrBtnNum][0])).toString());
				}
				// Four stage lines are 24 pixels apart from y 60, measured from the window top
				// scrBtnNum. For example, cursor 5 with top 3 gives 108.
				int cursorY = 60 + (scrCursor - scrBtnNum) * 24;
				setLayoutValue(49, 13, 5, cursorY);
				setLayoutValue(49, 4, 2, cursorY);
				drawCommands(graphics, getLayout(49));
				if (scrFrame != 26 && scrFrame != 27)
				{
					if (scrCursor > 0 && isPressed(1028))
					{
						scrCursor--;
						if (scrCursor < scrBtnNum)
						{
							scrBtnNum--;
							return;
						}
						break;
					}
					if (scrCursor < stages.length - 1 && isPressed(2304))
					{
						scrCursor++;
						if (scrCursor >= scrBtnNum + 4)
						{
							scrBtnNum++;
							return;
						}
						break;
					}
					if (isPressed(65536))
					{
						currentScreen = 2;
						scrFrame = 0;
						return;
					}
					if (isPressed(16416))
					{
						byte flags;
						if (((flags = progressFlags[45 + base + scrCursor]) & 1) != 0)
						{
							scrFrame = 26;
							return;
						}
						if ((flags & 2) != 0)
						{
							scrFrame = 27;
							return;
						}
						scrSelItem = scrCursor;
						alertTimer = 0;
						// The stage is marked as started before the trigger runs.
						progressFlags[45 + base + scrCursor] |= 4;
						gameState[250] = 0;
						player.entry = stages[scrCursor][1];
						player.trigger(player, 1, 0, 0, 0);
						// If the trigger opened a dialog in frame 5 or 11, that frame is kept.
						// Otherwise the menu closes.
						if (scrFrame != 5 && scrFrame != 11)
						{
							currentScreen = 2;
							scrFrame = 0;
							return;
						}
					}
					break;
				}
				gDG.setARGBColor(-1627389952);
				gGraphics.setClip(0, 0, 320, 240);
				gGraphics.fillRect(0, 0, 320, 240);
				drawText(gGraphics, getString(scrFrame == 26 ? 1414 : 1416), 160, 100, 17, 0, 1, 280, 0, 10);
				if (anyPressed())
				{
					scrFrame = 18;
					return;
				}
				break;
			}
			case 20:
			{
				drawScrollingText(getString(1353), 320, 160, 60, (int) elapsedMS);
				drawEffects();
				Sprite sprite = sprites[0];
				Sprite.flipMode = player.flipMode;
				sprite.drawFrame(gGraphics, 198, (int) (elapsedMS % sprite.frameLength(198)), 160, 204, 0, 0, 0);
				// After 30 paints, a pending card in Hero.selectedFlag is shown. Otherwise play
				// resumes.
				if (elapsedMS > 30L)
				{
					if (Hero.selectedFlag > 0)
					{
						openScreen(10);
					}
					else
					{
						currentScreen = 2;
						scrFrame = 0;
					}
					player.flags &= ~8;
					return;
				}
				break;
			}
			case 22:
				Sprite.flipMode = player.flipMode;
				drawCommands(graphics, getLayout(48));
				gDG.setARGBColor(-1627389952);
				graphics.fillRect(0, 0, 320, 240);
				drawCommands(graphics, getLayout(57));
				if (anyPressed())
				{
					scrFrame = 3;
					return;
				}
				break;
			case 23:
				setLayoutValue(53, 1, 1, 1386);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + scrCursor, 3));
				drawCommands(graphics, getLayout(53));
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(3332))
				{
					scrCursor = ++scrCursor % 2;
					return;
				}
				if (isPressed(49184))
				{
					if (scrCursor == 0)
					{
						currentScreen = 16;
						return;
					}
					openScreen(0);
					return;
				}
				break;
			case 24:
				setLayoutValue(53, 1, 1, 1387);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + scrCursor, 3));
				drawCommands(graphics, getLayout(53));
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(3332))
				{
					scrCursor = ++scrCursor % 2;
					return;
				}
				if (isPressed(49184))
				{
					if (scrCursor == 0)
					{
						unloadLevel();
						loadSplash();
						playSound(18);
						currentScreen = 0;
						scrFrame = 0;
						scrBtnNum = 1;
						return;
					}
					openScreen(0);
					return;
				}
				break;
			case 25:
				setLayoutValue(53, 1, 1, 1388);
				setLayoutValue(53, 4, 5, getLayoutValue(53, 2 + scrCursor, 3));
				drawCommands(graphics, getLayout(53));
				drawFooterLabels(graphics, 1077, 1058);
				if (isPressed(3332))
				{
					scrCursor = ++scrCursor % 2;
					return;
				}
				if (isPressed(49184))
				{
					if (scrCursor == 0)
					{
						currentScreen = 9;
						return;
					}
					openScreen(0);
					return;
				}
				break;
			case 28:
				drawPageSelector(gGraphics);
				return;
			default:
			{
				drawText(graphics, getString(1006), 160, 58, 17, 0, 1);
				for (int index = 0; index < menuList.length; index++)
				{
					int highlight;
					if (index != scrArgList1)
					{
						highlight = 0;
					}
					else
					{
						highlight = 1;
					}
					drawText(graphics, getString(menuList[index]), 160, 120 + index * 15 - 22, 17, 0, highlight);
				}
				if (isPressed(49184))
				{
					switch (menuList[scrArgList1])
					{
						case 1001:
							scrFrame = 24;
							scrCursor = 1;
							break;
						case 1002:
							scrFrame = 25;
							scrCursor = 1;
							break;
						case 1003:
							scrFrame = 23;
							scrCursor = 1;
							break;
						case 1007:
							currentScreen = 2;
							// Resuming plays sound 21 when currentMusic is 4. Otherwise it plays
							// any sound held in pendingSound, once.
							if (currentMusic == 4)
							{
								playSound(21);
								break;
							}
							if (pendingSound >= 0)
							{
								playSound(pendingSound);
								pendingSound = -1;
							}
							break;
						case 1008:
							atkScreenActive = false;
							// The toggle label is swapped both in the live list and in
							// defaultMenuList so the choice survives a menu rebuild. This relies
							// on index length - 3 matching index 3.
							menuList[menuList.length - 3] = 1009;
							defaultMenuList[3] = 1009;
							break;
						case 1009:
							atkScreenActive = true;
							menuList[menuList.length - 3] = 1008;
							defaultMenuList[3] = 1008;
							break;
						case 1134:
							scrFrame = 13;
							break;
						case 1275:
							scrFrame = 28;
							scrCursor = 0;
							break;
						default:
							break;
					}
					playSound(2);
				}
				else if (isPressed(1028))
				{
					scrArgList1--;
					if (scrArgList1 < 0)
					{
						scrArgList1 = menuList.length - 1;
					}
					playSound(1);
				}
				else if (isPressed(2304))
				{
					// The menu selection wraps at both ends.
					scrArgList1 = ++scrArgList1 % menuList.length;
					playSound(1);
				}
				drawFooterLabels(graphics, 1077, 1058);
				break;
			}
		}
	}
}

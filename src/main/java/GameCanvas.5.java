import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable,
		PlayerListener {

	public static boolean isPaused;
	
	public static int frameCounter2;

	public static Sprite[] fonts = new Sprite[2];

	public static Sprite[] sprites = new Sprite[60];

	public static byte[] configData;

	public static Hero player;

	public static int lastCreatedId = -1;

	public static int alertTextId = -1;

	public static int[] cooldowns = new int[16];

	public static int drawArgCount;

	public static Graphics screenGraphics;

	public static DirectGraphics directGraphics;

	public static long startTime;

	// task slots: type, owner id, then five type-specific arguments
	public static int[][] cellData = new int[20][7];

	public static int frame;

	public static Image[][] glyphImages = new Image[glyphCount][];

	public static int cameraX;

	public static int cameraY;

	public static int lineCount;

	private static String[] labelBuffer = new String[20];

	public static void addTask(int type, int taskId, int arg0, int arg1,
			int arg2, int arg3, int arg4) {

		// An owner keeps at most one floating label or number; a new one of type 6 or 13 replaces
		// the old.
		if ((type == 6 || type == 13) && taskId != -1) {

			removeTasks(taskId, 6);

			removeTasks(taskId, 13);
		}

		// When all 20 slots are taken the task is dropped without notice.
		if (frame < 20) {

			cellData[frame][0] = type;

			cellData[frame][1] = taskId;

			cellData[frame][2] = arg0;

			cellData[frame][3] = arg1;

			cellData[frame][4] = arg2;

			cellData[frame][5] = arg3;

			cellData[frame][6] = arg4;

			// taskId indexes glyphImages here, so it must be below glyphCount. Frames are built
			// once per id and shared.
			if ((type == 10 || type == 11) && glyphImages[taskId] == null) {

				createFrames(frame);
			}

			frame++;

		}
	}

	private static int removeTask(int taskIndex) {
		if (cellData[taskIndex][0] == 5 || cellData[taskIndex][0] == 6) {
			clearName(cellData[taskIndex][2]);
		}
		// Swap-remove: the last slot moves into the freed one and the index is returned minus one,
		// so the caller's i++ visits the moved task next. Task order is not kept.
		frame--;
		if (taskIndex < frame) {
			System.arraycopy(cellData[frame], 0, cellData[taskIndex], 0,
					cellData[frame].length);
			taskIndex--;
		}
		return taskIndex;
	}

	public static void removeTasks(int ownerId, int type) {

		for (int i = 0; i < frame; i++) {

			if (cellData[i][1] == ownerId && (type == -1 || type == cellData[i][0])) {
				
				i = removeTask(i);
				
			}
		}
	}

	private static void createFrames(int taskIndex) {

		int[] cell = cellData[taskIndex];
		Image sourceImage = null;
		// Packed as width in the high 16 bits and height in the low 16.
		int width = cell[3] >> 16 & 65535;
		int height = cell[3] & 65535;
		int glowRange = 204;
		int[] sourcePixels;
		int[] blurredPixels;
		int sourceWidth;

		glyphImages[cell[1]] = new Image[6];
		if (cell[0] == 10) {
			int srcX = cell[2] >> 16 & 65535;
			int srcY = cell[2] & 65535;
			glowRange = 51;
			// Screen pixels are read into a buffer 320 wide, so the region must fit that row
			// width.
			sourceWidth = 320;
			sourcePixels = new int[sourceWidth * height];

			directGraphics.getPixels(sourcePixels, 0, sourceWidth, srcX, srcY,
					width, height, DirectGraphics.TYPE_INT_8888_ARGB);

		} else {
			sourceWidth = width;
			sourceImage = DirectUtils.createImage(width, height, 0);
			Graphics graphics = sourceImage.getGraphics();
			sprites[cell[4]].drawFrame(graphics, cell[5], 0, 0, 0);
			sourcePixels = new int[width * height];
			sourceImage.getRGB(sourcePixels, 0, width, 0, 0, width, height);
		}

		// The largest scale is 256 + 204 * 3 = 868, so 868 * 868 >> 16 (about 11.5) times the
		// source area holds the biggest frame. The product stays within int only while width *
		// height is under about 2850.
		blurredPixels = new int[width * height * 868 * 868 >> 16];
		int scale = 256;
		int fw = 0;
		int fh = 0;

		for (int frameIndex = 0; frameIndex < 6; frameIndex++) {
			int alpha;
			if (frameIndex < 3) {
				scale = 256 + glowRange * (frameIndex + 1);
				fw = width * scale >> 8;
				fh = height * scale >> 8;
				alpha = 189;
				scaleImage(sourcePixels, sourceWidth, blurredPixels, width,
						height, scale, alpha);
			} else {
				// last three frames reuse the largest scale and fade out
				alpha = 378 - 189 * frameIndex / 3;
				scaleImage(sourcePixels, sourceWidth, blurredPixels, width,
						height, scale, alpha);
			}

			glyphImages[cell[1]][frameIndex] = Image.createRGBImage(
					blurredPixels, fw, fh, true);
		}
	}

	private static void scaleImage(int[] source, int sourceWidth,
			int[] output, int srcW, int srcH, int scale, int alpha) {
		int destW = srcW * scale >> 8;
		int destH = srcH * scale >> 8;
		// Source step per output pixel in 8.8 fixed point; scale 512 gives 128, half a source
		// pixel.
		int patch = 65536 / scale;
		int sy = 0;
		int destIndex = 0;
		for (int y = 0; y < destH; y++) {
			int sx = patch;
			int sourceRow = (sy >> 8) * sourceWidth;
			for (int x = 0; x < destW; x++) {
				// Source alpha is dropped, and pixels whose RGB is zero stay fully transparent.
				output[destIndex] = source[sourceRow + (sx >> 8)] & 16777215;
				if (output[destIndex] != 0) {
					output[destIndex] |= alpha << 24;
				}
				destIndex++;
				sx += patch;
			}
			sy += patch;
		}
	}

	public static void runTasks(int ownerId) {
		int index;
		if (frame > 0) {
			for (index = 0; index < frame; index++) {
				// With ownerId -1 this is the update pass: timers advance and expired tasks are
				// removed. Drawing happens only for tasks whose owner equals ownerId.
				if (ownerId == -1 || cellData[index][1] == ownerId) {
					switch (cellData[index][0]) {
					case 1:
						int code = cellData[index][2];
						Sprite sprite = sprites[code];
						// A negative frame index delays the animation; it is counted up but not
						// drawn.
						if (cellData[index][1] == ownerId
								&& cellData[index][4] >= 0) {
							Entity entity = findEntry(ownerId);
							int rect = 0;
							if (entity != null && code != 16) {
								rect = entity.facing & 3;
							}
							sprite.drawAnimation(screenGraphics,
									cellData[index][3],
									cellData[index][4], cellData[index][5],
									cellData[index][6], rect, 0, 0);
							if (code == 16 && cellData[index][3] == 76) {
								drawText(
										screenGraphics,
										getString(1003),
										cellData[index][5],
										cellData[index][6] - 4, 1, 1, 1);
							}
						}
						if (ownerId == -1) {
							cellData[index][4]++;
							if (cellData[index][4] >= sprite
									.getFrameCount(cellData[index][3])) {
								index = removeTask(index);
							}
						}
						break;
					case 2:
						if (cellData[index][1] == ownerId) {
							screenGraphics.setColor(cellData[index][2]);

							screenGraphics.drawLine(cellData[index][3],
									cellData[index][4], cellData[index][5],
									cellData[index][6]);
						}
						if (ownerId == -1) {
							index = removeTask(index);
						}
						break;
					case 5:
						if (cellData[index][1] == ownerId) {
							drawText(screenGraphics,
									labelBuffer[cellData[index][2]],
									cellData[index][3], cellData[index][4], 33,
									0, cellData[index][6]);
						}
						if (ownerId == -1) {
							cellData[index][4] -= 3;
							if (--cellData[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 6:
						if (cellData[index][1] == ownerId) {
							int bg = 0;
							if (cellData[index][5] > 7) {
								bg = 1;
							}
							Entity entity;
							if ((entity = findEntry(ownerId)) != null) {
								drawText(screenGraphics,
										labelBuffer[cellData[index][2]],
										(entity.posX >> 8) + cellData[index][3],
										(entity.posY - entity.posZ >> 8)
												+ cellData[index][4], 33, bg,
										cellData[index][6]);
							}
						}
						if (ownerId == -1) {
							cellData[index][4] -= 2;
							if (--cellData[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 7:
						Entity entity;
						if (cellData[index][1] == ownerId
								&& (entity = findEntry(ownerId)) != null) {
							entity.updateBounds();
							int x = (Entity.bounds[0] + Entity.bounds[2]) / 2 >> 8;
							int y = Entity.bounds[1] >> 8;
							String text = getString(cellData[index][2]);
							// After 25 draws the text moves on two lines; the task ends once that
							// passes half the wrapped line count.
							if (++cellData[index][4] > 24) {
								cellData[index][3] += 2;
								cellData[index][4] = 0;
								wrapText(text, 80, 0);
								if (cellData[index][3] >= lineCount / 2) {
									index = removeTask(index);
								}
								// skips the timeout check below for this pass
								break;
							} else {
								int textWidth = measureRange(text, 0, text.length(), 0);
								// cooldowns serves as the argument stack for drawCommands, and
								// three values are pushed here.
								cooldowns[drawArgCount++] = textWidth > 35 ? 23 : 35;
								cooldowns[drawArgCount++] = cellData[index][3];
								cooldowns[drawArgCount++] = cellData[index][2];
								screenGraphics.translate(x, y);
								drawCommands(screenGraphics, echo(5));
								screenGraphics.translate(-x, -y);
							}
						}
						if (ownerId == -1) {
							if (--cellData[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 8:
						int spriteIndex2 = cellData[index][2];
						Sprite sprite2 = sprites[spriteIndex2];
						if (cellData[index][1] == ownerId
								&& cellData[index][4] >= 0) {
							sprite2.drawAnimation(
									screenGraphics,
									cellData[index][3],
									cellData[index][4]
											% sprite2.getFrameCount(cellData[index][3]),
									cellData[index][5], cellData[index][6], 0,
									0, 0);
						}
						if (ownerId == -1) {
							cellData[index][4]++;
							cellData[index][6] += 2;
							// Lasts 30 ticks and sinks 2 pixels per tick.
							if (cellData[index][4] >= 30) {
								index = removeTask(index);
							}
						}
						break;
					case 9:
						Entity entity2;
						if (cellData[index][1] == ownerId
								&& (entity2 = findEntry(ownerId)) != null) {
							int x = (entity2.posX >> 8) + cellData[index][3];
							int y = (entity2.posY - entity2.posZ >> 8)
									+ cellData[index][4];
							screenGraphics.translate(x, y);
							cooldowns[drawArgCount++] = cellData[index][2];
							drawCommands(screenGraphics, echo(41));
							screenGraphics.translate(-x, -y);
						}
						if (ownerId == -1) {
							if (--cellData[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					case 12:
						if (cellData[index][1] == ownerId) {
							directGraphics.setARGBColor(-805306369);
							screenGraphics.fillRect(cameraX, cameraY,
									320, 200);
							// One-shot: it is removed right after it is drawn.
							index = removeTask(index);
						}
						break;
					case 13:
						if (cellData[index][1] == ownerId) {
							int expRange = 0;
							if (cellData[index][5] > 7) {
								expRange = 1;
							}
							Entity entity3;
							if ((entity3 = findEntry(ownerId)) != null) {
								drawNumber(
										screenGraphics,
										cellData[index][2],
										(entity3.posX >> 8) + cellData[index][3],
										(entity3.posY - entity3.posZ >> 8)
												+ cellData[index][4], 33,
										expRange, cellData[index][6]);
							}
						}
						if (ownerId == -1) {
							cellData[index][4] -= 2;
							if (--cellData[index][5] < 0) {
								index = removeTask(index);
							}
						}
						break;
					}
				}
			}
		}
	}

	private static void drawEffects() {
		if (frame > 0) {
			for (int i = 0; i < frame; i++) {
				if (cellData[i][0] == 10 || cellData[i][0] == 11) {
					// A negative arg4 is a start delay counted up one tick at a time.
					if (cellData[i][6] < 0) {
						cellData[i][6]++;
						continue;
					}
					int[] cell;
					if ((cell = cellData[i])[6] >= 6) {
						// The images are released only when no other task uses the same id.
						int free = 1;
						for (int j = 0; j < frame; j++) {
							if (j != i && cellData[j][1] == cell[1]) {
								free = 0;
								break;
							}
						}
						if (free != 0) {
							glyphImages[cell[1]] = null;
							System.out.println(new StringBuffer()
									.append("release image ").append(cell[1])
									.toString());
						}
						i = removeTask(i);
						continue;
					}
					int x = cell[2] >> 16 & 65535;
					int y = cell[2] & 65535;
					int w = cell[3] >> 16 & 65535;
					int h = cell[3] & 65535;
					// The glow may spill outside the play area, so the clip is widened and then
					// restored to the area below the top 40 pixels.
					screenGraphics.setClip(0, 0, 320, 240);
					// Each tick draws the current frame and the next, so consecutive frames
					// overlap.
					for (int frameNo = cell[6]; frameNo < cell[6] + 2; frameNo++) {
						if (frameNo < 6) {
							screenGraphics.drawImage(
									glyphImages[cell[1]][frameNo], x + (w >> 1),
									y + (h >> 1), 3);
						}
					}
					screenGraphics.setClip(0, 40, 320, 200);
					cellData[i][6]++;
				}
			}
		}
	}

	private static void drawGlowingText(String text, int centerX, int baseX, int y, int baseFlag) {
		int length = text.length();
		int i;
		char c;
		int width;
		drawText(screenGraphics, text, 160, y, 17, 1, 0);

		for (i = 0; i < length; i++) {

			int x = baseX + (i - length / 2) * 9;
			c = text.charAt(i);
			int index = '\000';
			int y2d = 0;
			if (c != " ".charAt(0)) {
				if (c >= 33 && c < 127) {
					index = c - 33;
					y2d = c - 65;
				} else if ((index = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u2190\u2191\u2192\u2193\u2640\u2642"
						.indexOf(c)) >= 0) {
					// extended glyphs follow the printable ASCII range in the font
					y2d = index + 26;
					// Extended glyphs start at 94, just after the 94 printable ASCII glyphs.
					index = index + 126 - 33 + 1;
				}
			}

			if (baseFlag == 1 && text.charAt(i) != ' ') {
				width = fonts[1].getFrameWidth(index);
				int height = fonts[1].getFrameHeight(index);
				// Top-left packed as x << 16 | y, size packed the same way; sprite 59 supplies the
				// glyph frame.
				addTask(11, 3 + y2d, x << 16
						| y - height / 2, width << 16 | height, 59, index, 0);
			}
			// Only the character reached while baseFlag equals 1 gets a glow task, so a start
			// value of 2k+1 picks character k.
			baseFlag -= 2;
		}
	}

}

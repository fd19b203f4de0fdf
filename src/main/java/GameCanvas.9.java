import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas with a fixed-rate frame loop in run(), an interpreter for byte-coded event scripts in
 * runScript, and music pausing while hidden. All of its state is static.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int currentScreen = -1;
    public static int frameCounter;
    public static int frameCounter2;
    public static byte[][][] tileData;
    public static byte[][][] animationTable;
    public static int tick;
    public static boolean soundOn;
    public static Hero player;
    public static int lastCreatedId = -1;
    public static int currentPage = -1;
    public static int alertTextId = -1;
    public static String pendingText;
    public static String activeName;
    public static int cursorX = -1;
    public static int cursorY = -1;
    public static int attempts;
    public static int[] buttonStates = new int[GameCanvas.mainLayout.length];
    /**
     * Argument stack for the text boxes queued by opcodes 15 and 16, with drawArgCount as its top.
     */
    public static int[] cooldowns = new int[16];
    public static int drawArgCount;
    public static DirectGraphics directGraphics;
    public static int[] counters = new int[5];
    public static long startTime;
    public static int nLevel;
    public static int cursorIndex = -1;
    public static int lastKey = -1;
    public static int loadStep;
    public static byte[][][] eventScripts;
    public static byte[] pageRecords;
    /**
     * Indexed by unsigned script bytes, so 256 entries cover every possible index. flags[255]
     * selects the branch for opcodes 20 to 26, and flags[210] is the value changed by opcode 1.
     */
    public static int[] flags = new int[256];
    public static byte[] extraBytes;
    public static boolean[] loadedFlags = new boolean[10];
    public static int clipX;
    public static byte[] history = new byte[10];
    public static int historyTop;
    public static int scriptFlags = 16416;
    public static boolean exitRequested;
    public static boolean gameOver;
    public static int frameCount;
    public static int gcCounter;
    public static long frameDurationMillis;
    public static boolean ready;
    public static MIDlet midlet;
    public static boolean cameraLocked;
    public static boolean cameraFollow;
    public static int mode;
    private static int holdTicks;
    public static int fadeAlpha;
    public static byte[] cellBuffer = new byte[1600];
    public static boolean dirty;
    private static Player musicPlayer;
    private static int currentSound = -1;
    private static int lastEntity = -1;
    private static int hideTimer = 0;
    public static int lineCount;
    public static final int[][] altLayout;

    // Runs the scripts of the given entry whose trigger bits match; returns true when a script
    // stopped part-way and keeps its resume offset in its last byte.
    public static boolean runScript(int entry, int flags, Character target) {
        if (entry >= 0 && entry < eventScripts.length) {
            byte[][] scripts = eventScripts[entry];
            // Scripts are tried from last to first. Only the first one whose trigger bits and
            // conditions match is run in a call, unless opcode 28 asks for a restart.
            for (int i = scripts.length - 1; i >= 0; i--) {
                byte[] script = scripts[i];
                byte triggers = script[0];
                if ((triggers & flags) != 0) {
                    int pos = 1;
                    pos++;
                    byte conditions;
                    // Condition bits, with operands in this order:
                    if ((conditions = script[1]) != 0) {
                        if ((conditions & 0x20) != 0) {
                            pos++;
                            int pageId = script[2] & 0xff;
                            if (cursorX != pageId && cursorY != pageId) {
                                continue;
                            }
                        }
                        if ((conditions & 1) != 0) {
                            int flagIndex = script[pos++] & 0xff;
                            int limit = script[pos++] & 0xff;
                            if (GameCanvas.flags[flagIndex] < limit) {
                                continue;
                            }
                        }
                        if ((conditions & 2) != 0) {
                            int flagIndex = script[pos++] & 0xff;
                            int limit = script[pos++] & 0xff;
                            if (GameCanvas.flags[flagIndex] > limit) {
                                continue;
                            }
                        }
                        if ((conditions & 4) != 0 && extraBytes[entry] < (script[pos++] & 0xff)) {
                            continue;
                        }
                    }
                    byte result = script[pos++];
                    // With both 0x001 and 0x100 set, the call only hands the result byte of the
                    // first matching script to target and runs no opcodes. Opcode 7 uses this to
                    // refresh the result after it changes extraBytes.
                    if ((flags & 257) == 257) {
                        target.resultCode = result;
                        return false;
                    }
                    // The last byte of every script is not an opcode. It holds the offset of the
                    // opcode to resume at, and 0 means start right after the header. It is stored
                    // with (byte) and read back with & 0xff, so every opcode that can suspend must
                    // start at offset 255 or less.
                    int end = script.length - 1;
                    int opStart = script[script.length - 1] & 0xff;
                    int resumeAt = 0;
                    if (opStart > 0) {
                        pos = opStart;
                        // resumeAt marks the opcode that suspended the previous run. Opcodes
                        // compare opStart with it. On the re-run they skip a side effect already
                        // done, such as opening a screen or changing a flag. Opcodes 15, 16, 28
                        // and 48 instead run the follow-up that waited for that screen.
                        resumeAt = opStart;
                    }
                    boolean active = true;
                    // 16416 is the value at the start of each run; opcodes 15 and 16 switch it to
                    // 28784.
                    scriptFlags = 16416;
                    boolean suspended = false;
                    boolean restart = false;

                    while (pos < end) {
                        opStart = pos;
                        byte op = script[pos++];
                        switch (op) {
                            case 0: {
                                short x = readShort(script, pos);
                                pos += 2;
                                short y = readShort(script, pos);
                                pos += 2;
                                short facing = readShort(script, pos);
                                pos += 2;
                                // Every opcode reads its operands before it tests active, so pos
                                // stays in step with the byte stream even inside a skipped branch.
                                // An opcode that read its operands only when active would make the
                                // rest of the script decode as garbage.
                                if (active) {
                                    // Operands are multiplied by 256 * 5 / 4, so x = 16 gives
                                    // 5120. A negative facing keeps the current facing and state.
                                    player.setPosition((x * 256 * 5) / 4, (y * 256 * 5) / 4);
                                    if (facing >= 0) {
                                        player.facing = facing;
                                        player.setState(0);
                                    }
                                    setIgnore(-1, 4);
                                    cameraFollow = true;
                                    cameraLocked = true;
                                    updateCamera();
                                }
                                break;
                            }
                            case 1: {
                                byte operation = script[pos++];
                                short amount = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    if (operation == 2)
                                        player.applyEffect(target, 23, 210, 0, -amount);
                                    else if (operation == 1)
                                        player.applyEffect(target, 23, 210, 0, amount);
                                    else
                                        GameCanvas.flags[210] = amount;
                                }
                                break;
                            }
                            case 2: {
                                short amount = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    player.applyEffect(target, 17, 0, 0, amount);
                                }
                                break;
                            }
                            case 4: {
                                short id = readShort(script, pos);
                                pos += 2;
                                Entity entity;
                                // An id of 0 or less means the target itself.
                                if (active && (entity = setEntryFlags(id <= 0 ? target.entityId : (int) id, false)) != null) {
                                    entity.entityFlags |= 0x88;
                                }
                                break;
                            }
                            case 5: {
                                int flagIndex = script[pos++] & 0xff;
                                byte operation = script[pos++];
                                int value = script[pos++] & 0xff;
                                if (active && resumeAt != opStart) {
                                    if (operation == 2)
                                        player.applyEffect(target, 23, flagIndex, 0, -value);
                                    else if (operation == 1)
                                        player.applyEffect(target, 23, flagIndex, 0, value);
                                    else
                                        GameCanvas.flags[flagIndex] = (short) value;
                                    player.applyEffect(target, 21, 0, 0, 1);
                                    // With mode nonzero the script suspends here. The re-run
                                    // reaches this opcode with resumeAt equal to opStart, so the
                                    // flag change is not applied twice.
                                    if (mode != 0) {
                                        suspended = true;
                                    }
                                }
                                break;
                            }
                            case 7: {
                                byte operation = script[pos++];
                                int value = script[pos++] & 0xff;
                                if (active) {
                                    // extraBytes holds bytes, so adding or subtracting wraps
                                    // modulo 256. The following runScript call then only updates
                                    // target.resultCode.
                                    if (operation == 2) extraBytes[entry] -= value;
                                    else if (operation == 1) extraBytes[entry] += value;
                                    else extraBytes[entry] = (byte) value;
                                    runScript(entry, 257, target);
                                }
                                break;
                            }
                            case 8: {
                                short id = readShort(script, pos);
                                pos += 2;
                                Entity entity;
                                if (active && (entity = setFrame(id <= 0 ? target.entityId : (int) id)) != null && entity.frames != null) {
                                    entity.entityFlags &= ~8;
                                }
                                break;
                            }
                            case 9: {
                                short value = readShort(script, pos);
                                pos += 2;
                                short slotValue = readShort(script, pos);
                                pos += 2;
                                if (active && resumeAt != opStart) {
                                    player.applyEffect(target, 26, 0, 0, 0);
                                    lastCreatedId = echo(6);
                                    // A negative slot value falls back to effectSlots[11] of a
                                    // stage-8 target when that is positive.
                                    if (slotValue < 0 && target.stage == 8 && target.effectSlots[11] > 0)
                                        slotValue = target.effectSlots[11];
                                    setLayoutValue(lastCreatedId, 2, 1, slotValue);
                                    setLayoutValue(lastCreatedId, 3, 1, value);
                                    setMode((byte) 6, value);
                                    suspended = true;
                                }
                                break;
                            }
                            case 15:
                            case 16: {
                                short textId = readShort(script, pos);
                                pos += 2;
                                short second = readShort(script, pos);
                                pos += 2;
                                short third = readShort(script, pos);
                                pos += 2;
                                short extra = 0;
                                if (op == 15) {
                                    extra = readShort(script, pos);
                                    pos += 2;
                                }

                                if (!active) break;
                                scriptFlags = 28784;

                                // scriptFlags is switched before this check, so it reads 28784 on
                                // the re-run as well. The text itself is queued only on the first
                                // pass.
                                if (resumeAt == opStart) break;

                                // Text box arguments are pushed onto cooldowns, which has 16
                                // slots. Opcode 15 pushes five values and 16 pushes four, in the
                                // order slot value, extra, third, second, text id. drawArgCount is
                                // not reset here.
                                if (target.stage == 8 && target.effectSlots[11] > 0)
                                    cooldowns[drawArgCount++] = target.effectSlots[11];
                                else
                                    cooldowns[drawArgCount++] = getLayoutValue(6, 2, 1);
                                wrapText(getString(textId), 300, 0);

                                // Two wrapped lines fill a page, and the division truncates. Three
                                // lines give 1 page and the single-page variant; five lines give 2
                                // pages and variant 68 or 67.
                                int pages = lineCount / 2;

                                if (op == 15) {
                                    cooldowns[drawArgCount++] = extra;
                                    if (pages > 1) lastCreatedId = echo(68);
                                    else lastCreatedId = echo(1);
                                } else {
                                    if (pages > 1) lastCreatedId = echo(67);
                                    else lastCreatedId = echo(2);
                                }

                                cooldowns[drawArgCount++] = third;
                                cooldowns[drawArgCount++] = second;
                                cooldowns[drawArgCount++] = textId;

                                player.applyEffect(target, 26, 0, 0, 0);
                                setMode((byte) 11, 0);
                                suspended = true;
                                break;
                            }
                            case 17: {
                                // Opcodes 17, 20, 23 and 44 open a branch block by pushing the
                                // enclosing active state. Opcodes 18, 21, 24, 25 and 45 switch
                                // branches only when that enclosing state was active, and 19, 22,
                                // 26 and 46 pop it. These run even while active is false, which
                                // keeps pushes and pops balanced. loadedFlags has ten entries, so
                                // a push that takes clipX past 9 throws
                                // ArrayIndexOutOfBoundsException.
                                loadedFlags[++clipX] = active;
                                if (active) {
                                    if (GameCanvas.flags[255] == 0) {
                                        active = true;
                                        // pos - 3 points at the two bytes just before this opcode
                                        // byte. Opcode 17 therefore reuses the last 2-byte operand
                                        // of the preceding opcode as its page id, and must
                                        // directly follow an opcode such as 27 whose final operand
                                        // is that id.
                                        short pageId = readShort(script, pos - 3);
                                        int offset = pageId * 13;
                                        String str = getString(readShort(pageRecords, offset + 8));
                                        if ((pageRecords[offset + 12] & 2) != 0) {
                                            cursorX = pageId;
                                            pendingText = str;
                                        } else {
                                            cursorY = pageId;
                                            activeName = str;
                                            cursorIndex = lastKey;
                                            cellBuffer[55] = (byte) cursorIndex;
                                            lastKey = -1;
                                        }
                                        player.applyEffect(null, 14, 0, 0, pageId);
                                    } else {
                                        active = false;
                                    }
                                }
                                break;
                            }
                            case 18: {
                                if (loadedFlags[clipX])
                                    active = !active;
                                lastKey = -1;
                                break;
                            }
                            case 19: {
                                if (loadedFlags[clipX]) {
                                    // Closing the block restores flags[255] from history when the
                                    // enclosing block was active. Opcode 19 applies effect 21 only
                                    // if its branch ended inactive, while 22 and 26 always apply
                                    // it.
                                    GameCanvas.flags[255] = history[historyTop--];
                                    if (!active) player.applyEffect(null, 21, 0, 0, 0);
                                }
                                active = loadedFlags[clipX--];
                                break;
                            }
                            case 20:
                            case 23: {
                                loadedFlags[++clipX] = active;
                                if (active)
                                    active = GameCanvas.flags[255] == 0;
                                break;
                            }
                            case 21:
                            case 24: {
                                if (loadedFlags[clipX])
                                    active = GameCanvas.flags[255] == 1;
                                break;
                            }
                            case 22:
                            case 26: {
                                if (loadedFlags[clipX]) {
                                    GameCanvas.flags[255] = history[historyTop--];
                                    player.applyEffect(null, 21, 0, 0, 0);
                                }
                                active = loadedFlags[clipX--];
                                break;
                            }
                            case 25: {
                                if (loadedFlags[clipX])
                                    active = GameCanvas.flags[255] == 2;
                                break;
                            }
                            case 27: {
                                short pageId = readShort(script, pos);
                                pos += 2;

                                if (active && cursorX != pageId && cursorY != pageId && resumeAt != opStart) {
                                    // pageRecords holds 13 bytes per page: shorts at 0 (name
                                    // string), 2 (wizPoints), 4 (hp), 6 (attack) and 8 (a second
                                    // string), then a flag byte at 12. Bit 1 of the flag byte
                                    // picks screen 11 over 5 here, and bit 2 picks cursorX over
                                    // cursorY in opcode 17. Page 3, for example, starts at 39 and
                                    // its flag byte is at 51.
                                    int offset = pageId * 13;
                                    short nameId = readShort(pageRecords, offset + 0);
                                    short wizPoints = readShort(pageRecords, offset + 2);
                                    short hp = readShort(pageRecords, offset + 4);
                                    short attack = readShort(pageRecords, offset + 6);

                                    setString(1054, getString(nameId));
                                    String name = new String();
                                    if (hp > 0)
                                        name += getString(1017) + " + " + hp;
                                    if (wizPoints > 0)
                                        name += getString(1019) + " + " + wizPoints;
                                    if (attack > 0)
                                        name += getString(1021) + " + " + attack;
                                    setString(1041, name);
                                    attempts = pageRecords[offset + 12];
                                    if ((attempts & 1) == 0) {
                                        openScreen(5);
                                    } else {
                                        openScreen(11);
                                    }
                                    suspended = true;
                                }
                                break;
                            }
                            case 28: {
                                short pageId = readShort(script, pos);
                                pos += 2;
                                if (!active) break;

                                if (cursorX == pageId || cursorY == pageId) {
                                    int offset = pageId * 13;
                                    short wizPoints = readShort(pageRecords, offset + 2);
                                    short hp = readShort(pageRecords, offset + 4);
                                    short attack = readShort(pageRecords, offset + 6);

                                    // Re-run after screen 7: hp and wizPoints are granted, and the
                                    // page leaves whichever cursor slot held it. The restart then
                                    // has the entry matched again from its last script. Nothing
                                    // happens while the page is held by neither slot.
                                    if (resumeAt == opStart) {
                                        if (hp > 0)
                                            player.applyEffect(target, 17, 0, 0, hp);
                                        if (wizPoints > 0)
                                            player.applyEffect(target, 23, 210, 0, wizPoints);
                                        if (cursorX == pageId) {
                                            cursorX = -1;
                                            currentPage = -1;
                                            pendingText = null;
                                        }
                                        if (cursorY == pageId) {
                                            cursorY = -1;
                                            alertTextId = -1;
                                            activeName = null;
                                        }
                                        player.applyEffect(null, 13, 0, 0, pageId);
                                        if (nLevel != 6)
                                            dirty = true;
                                        restart = true;
                                        break;
                                    }

                                    String name = new String();
                                    if (hp > 0)
                                        name += getString(1017) + " + " + hp;
                                    if (wizPoints > 0)
                                        name += getString(1019) + " + " + wizPoints;
                                    if (attack > 0)
                                        name += getString(1021) + " + " + attack;
                                    setString(1041, name);
                                    openScreen(7);
                                    playSound(16);
                                    suspended = true;
                                }
                                break;
                            }
                            case 29: {
                                if (!active) break;
                                // A stage-8 target with effectSlots[8] == 4 gets layout 48 and
                                // screen 3 instead of layout 33 and screen 1. The first
                                // altLayout.length buttons are marked -1, so altLayout must be no
                                // longer than buttonStates.
                                if (target.stage == 8 && target.effectSlots[8] == 4) {
                                    setLayoutValue(48, 0, 5, 0);
                                    for (int k = 0; k < buttonStates.length; ++k)
                                        buttonStates[k] = 0;
                                    for (int k = 0; k < altLayout.length; ++k)
                                        buttonStates[k] = -1;
                                    openScreen(3);
                                    break;
                                }
                                setLayoutValue(33, 0, 5, 0);

                                for (int k = 0; k < buttonStates.length; ++k)
                                    buttonStates[k] = 0;
                                for (int k = 0; k <= 7; ++k)
                                    buttonStates[k] = -1;
                                openScreen(1);
                                break;
                            }
                            case 30: {
                                if (!active) break;

                                if (target.stage == 8 && target.effectSlots[8] == 4) {
                                    setLayoutValue(48, 0, 5, 1);

                                    for (int k = 0; k < buttonStates.length; ++k)
                                        buttonStates[k] = 0;
                                    for (int k = 0; k < altLayout.length; ++k)
                                        buttonStates[k] = -1;
                                    openScreen(3);
                                    break;
                                }

                                boolean anySet = false;
                                // Screen 1 opens only when at least one of flags 230..237 is
                                // positive. Those eight values become the first eight button
                                // states.
                                for (int k = 230; k <= 237; ++k) {
                                    if (GameCanvas.flags[k] > 0) {
                                        anySet = true;
                                        break;
                                    }
                                }

                                if (anySet) {
                                    setLayoutValue(33, 0, 5, 1);

                                    for (int k = 0; k < buttonStates.length; ++k)
                                        buttonStates[k] = 0;
                                    System.arraycopy(GameCanvas.flags, 230, buttonStates, 0, 8);
                                    openScreen(1);
                                }
                                break;
                            }
                            case 34: {
                                if (active)
                                    playSound(19);
                                break;
                            }
                            case 35: {
                                if (active && soundOn) {
                                    playSound(19);
                                }
                                break;
                            }
                            case 36: {
                                if (active && !soundOn) {
                                    playSound(19);
                                }
                                break;
                            }
                            case 37: {
                                if (active && resumeAt != opStart) {
                                    setMode((byte) 4, 0);
                                    suspended = true;
                                }
                                break;
                            }
                            case 38: {
                                if (active) {
                                    setMode((byte) 5, 0);
                                    fadeAlpha = holdTicks = 255;
                                }
                                break;
                            }
                            case 39: {
                                if (active) toggleMapLayer();

                                break;
                            }
                            case 40: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    e.entityFlags &= ~8;
                                }

                                break;
                            }
                            case 41: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    e.entityFlags |= 8;
                                }

                                break;
                            }
                            case 42: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    e.entityFlags |= 0x8000000;
                                }

                                break;
                            }
                            case 43: {
                                short id = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    Entity e = id <= 0 ? target : findEntry(id);
                                    // Clears only the 0x8000000 bit that opcode 42 sets.
                                    e.entityFlags &= 0xf7ffffff;
                                }

                                break;
                            }
                            case 44: {
                                loadedFlags[++clipX] = active;
                                int flagIndex = script[pos++] & 0xff;
                                byte comparison = script[pos++];
                                short value = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    // Comparison 0 tests >=, 1 tests <= and 2 tests ==. Any other
                                    // value leaves the block inactive.
                                    if ((comparison == 0 && GameCanvas.flags[flagIndex] >= value)
                                            || (comparison == 1 && GameCanvas.flags[flagIndex] <= value)
                                            || (comparison == 2 && GameCanvas.flags[flagIndex] == value)) {
                                        active = true;
                                    } else {
                                        active = false;
                                    }
                                }
                                break;
                            }
                            case 45: {
                                if (loadedFlags[clipX])
                                    active = !active;
                                break;
                            }
                            case 46: {
                                active = loadedFlags[clipX--];
                                break;
                            }
                            case 47: {
                                short id = readShort(script, pos);
                                pos += 2;
                                byte state = script[pos++];
                                if (active) {
                                    Character temp = (Character) findEntry(id);
                                    if (state == 5) temp.reset();
                                    temp.setState(state);
                                }

                                break;
                            }
                            case 48: {
                                short menuId = readShort(script, pos);
                                pos += 2;
                                if (active) {
                                    if (resumeAt == opStart) {
                                        // On the re-run after the menu, flags[255] == -1 abandons
                                        // the script. The resume byte and history top are cleared,
                                        // and the remaining opcodes never run.
                                        if (GameCanvas.flags[255] == -1) {
                                            historyTop = 0;
                                            script[script.length - 1] = 0;
                                            return false;
                                        }
                                    } else {
                                        player.applyEffect(target, 26, 0, 0, 0);

                                        if (menuId == 21) {
                                            // Menu 21 copies flags 215..219 into the five counters
                                            // and opens screen 13 without suspending, so the
                                            // script carries straight on.
                                            System.arraycopy(GameCanvas.flags, 215, counters, 0, counters.length);
                                            openScreen(13);
                                        } else {
                                            lastCreatedId = echo(menuId);
                                            setMode((byte) 11, 0);
                                            holdTicks = 4;
                                            suspended = true;
                                        }
                                    }
                                }

                                break;
                            }
                            case 49: {
                                // This runs even when active is false.
                                currentScreen = 9;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (suspended)
                            break;
                    }
                    // Running off the end clears the resume byte and the history top. When opcode
                    // 28 asked for a restart, i is set so that the loop's i-- lands on the last
                    // script, and the entry is matched again against the changed state. A restart
                    // asked for by the last script itself just returns.
                    if (!suspended && pos >= end) {
                        script[script.length - 1] = 0;
                        historyTop = 0;
                        if (restart && i < scripts.length - 1) {
                            // start over from the last script of the entry
                            i = scripts.length;
                            continue;
                        }
                        return false;
                    }
                    // Suspended: remember the opcode to resume at and report true, so the next
                    // matching call continues from there.
                    script[script.length - 1] = (byte) opStart;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void run() {
        currentScreen = 17;
        exitRequested = false;
        while (!exitRequested) {
            // The frame body runs only while gameOver is false. hideNotify sets it, so hideTimer
            // counts down only after it has been cleared again.
            if (!gameOver) {
                long frameStart = System.currentTimeMillis();

                ++frameCount;
                long bark = System.currentTimeMillis();

                // After the canvas was hidden, painting pauses for four frames. When the count
                // reaches 0, the music saved by hideNotify restarts, except on screen 3 with
                // frameCounter at 0.
                if (hideTimer > 0) {
                    --hideTimer;
                    if (hideTimer == 0) {
                        if (!(currentScreen == 3 && frameCounter == 0))
                            if (lastEntity >= 0) {
                                playSound(lastEntity);
                                lastEntity = -1;
                            }
                    }
                } else {
                    repaint();
                    serviceRepaints();
                }

                Thread.yield();
                ++gcCounter;
                // System.gc runs once every 101 frames.
                if (gcCounter > 100) {
                    gcCounter = 0;
                    System.gc();
                }

                // Each frame is padded to 83 ms, about 12 frames per second. Frames with loadStep
                // between 1 and 95 do not sleep.
                if ((bark = System.currentTimeMillis() - bark) < 83L) {
                    if (loadStep == 0 || loadStep > 95)
                        try {	Thread.sleep( 83L - bark );	} catch ( InterruptedException e ) { e.printStackTrace(); }
                }

                if (Launcher.platformUrl != null) {
                    exitRequested = true;
                }
                frameDurationMillis = System.currentTimeMillis() - frameStart;
            }
        }
        // platformRequest is tried at most once. ready blocks a second attempt and is cleared
        // again if the request throws.
        if (Launcher.platformUrl != null && !ready)
            try {
				ready=true;
                ((MIDlet)GloftMAM2.midlet).platformRequest(Launcher.platformUrl);
            } catch (Exception e) {
                ready=false;
            }
        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        gameOver = true;
        hideTimer = 4;
        // Music is stopped only while it is actually playing. Its id goes to lastEntity so run()
        // can restart it. gameOver and hideTimer are set in every case.
        if (currentSound >= 0 && musicPlayer != null) {
            if (musicPlayer.getState() != Player.STARTED)
                return;
            lastEntity = currentSound;
            stopSound();
        }
    }
}

import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// This file is one part of a large class that drives the game canvas. This part holds the
// per-state update logic for the game screens, the region and entity list maintenance, and
// the shared static state they use. Members used here but declared in other parts:
//   int[][] itemTable
//   void setMode(byte, int)
//   Entity findEntry(int i1)
//   Entity acquireEntry(int i1)
//   Actor spawnSprite(int ad1, int i1, int i2, int i3)
//   void openScreen(int d_51)
//   void startShake(int af1)
//   void playSound(int be1)
//   int echo(int i1)
//   int randomRange(int i1, int i2)
//   void updateCamera()
//   void saveGame(int i1)
//   int runScripts()
//   void runScript(int, int, Hero)
//   int runScriptStep(int i1, int i2, int i3)
//   void addTask(int, int, int, int, int, int, int)
//   boolean isPressed(int i1)
//   boolean isActive(int i1)
//   boolean anyPressed()
//   boolean isBoxInView(int[])
//   void clearKeys()
//   short getLayoutValue(int, int, int)
//   void setLayoutValue(int, int, int, int)
//   int layoutIndex(int i1, int i2, int i3)
//   void updateCounters()
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static int auxValue = 0;
    public static boolean paused = false;
    public static int exitCode = -1;
    public static boolean isPaused;
    public static final int[] soundIds = new int[] {1007, 1001, 1002, 1008, 1275, 1003};
    public static int[] activeMenuItems = null;
    public static int selectedIndex;
    public static int frameCounter2;
    public static SpriteSheet[] fonts = new SpriteSheet[2];
    public static byte[][][] tileData;
    public static byte[][][] animationTable;
    public static SpriteSheet[] layers = new SpriteSheet[3];
    public static SpriteSheet[] effectSlots = new SpriteSheet[3];
    public static int auxIndex;
    public static Hero player;
    public static Actor activeSprite;
    public static Actor bossSprite;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector(20);
    public static Vector pendingEvents = new Vector(10);
    public static int lastCreatedId = -1;
    public static int currentPage = -1;
    public static String pendingText;
    /**
     * There is one state per itemTable entry. Mode 22 resets the first eight to -1 on every tick.
     */
    public static int[] buttonStates = new int[GameCanvas.itemTable.length];
    public static int[] cooldowns = new int[16];
    public static int drawArgCount;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static char[] nameChars;
    public static boolean cheatEnabled;
    public static boolean finished;
    public static int counter;
    public static String infoText;
    public static int lastKey = -1;
    public static short[] commandData;
    public static short[] attackData;
    public static int[] flags = new int[256];
    /**
     * This is a stack of earlier flags[255] values, written at historyTop + 1.
     */
    public static byte[] history = new byte[10];
    public static int historyTop;
    public static int frameTick;
    public static int frameCount;
    public static int gcCounter;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean cameraLocked;
    public static int altMapWidth;
    public static int entryCount;
    public static boolean cameraReset;
    public static int auxCounter;
    public static int cameraX;
    public static int cameraY;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int spawnDelay;
    public static int extraFlags;
    public static int cameraX2;
    public static int cameraMaxY;
    public static int mode;
    public static int healthB;
    private static int holdTicks;
    public static boolean autoPlay;
    public static Entity[] entities;
    public static int entityCount;
    public static int[][] collisionTable;
    public static int collisionCount;
    public static boolean dirty;
    public static byte[] mapData = new byte[7268];
    public static boolean bossActive;
    public static short[] animData;
    public static short[] animIndex;
    public static final int[] costTable;
    public static final int[] flagTable;
    public static final int[] moneyTable;

    /**
     * This advances one frame for the current mode. Mode 0 is normal play. Other modes run their
     * own step, then either return or take the reduced frame.
     */
    private static void updateState()
    {
        if (mode != 0)
        {
            // flag selects the reduced frame below. That frame advances frameTick and skips the
            // normal movement, script and camera pass. Cases that return instead of breaking also
            // leave frameTick unchanged.
            boolean flag = false;

            switch (mode)
            {
                // Mode 4 lasts one frame: it switches to 5 and updates entry healthB once. Mode 5
                // returns to normal on the next frame.
                case 4:
                    setMode((byte)5, healthB);

                    if (healthB > 0)
                    {
                        findEntry(healthB).update();
                        flag = true;
                    }

                    break;

                case 5:
                    setMode((byte)0, 0);
                    break;

                case 6:
                    ++holdTicks;

                    // Unless autoPlay is on, the screen stays at least five ticks and until the
                    // script step returns nonzero.
                    if (!autoPlay && (holdTicks <= 4 || runScriptStep(echo(6), 3, getLayoutValue(6, 3, 1)) == 0))
                    {
                        return;
                    }

                    setMode((byte)0, 0);
                    lastCreatedId = -1;

                    if (activeSprite != null)
                    {
                        activeSprite.handleEvent(player, 1, 0, 0, 0);

                        // The event may have started another mode. Returning here lets that mode
                        // run from the next frame instead of falling into the normal update.
                        if (mode != 0)
                        {
                            return;
                        }
                    }

                    break;

                case 7:
                    if (isActive(4112))
                    {
                        // Positions carry 8 fractional bits, so 3840 moves 15 pixels per tick
                        // held.
                        player.x -= 3840;
                    }

                    if (isActive(8256))
                    {
                        player.x += 3840;
                    }

                    if (isActive(1028))
                    {
                        player.y -= 3840;
                    }

                    if (isActive(2304))
                    {
                        player.y += 3840;
                    }

                    player.computeBounds();
                    updateCamera();

                    int i = 0;

                    if (autoPlay || isPressed(262144))
                    {
                        setMode((byte)0, 0);
                    }
                    else if (isPressed(1))
                    {
                        i = 1;
                    }
                    else if (isPressed(2))
                    {
                        i = 10;
                    }
                    else if (isPressed(524288) && cheatEnabled)
                    {
                        for (int j = 0; j < entityCount; ++j)
                        {
                            Entity entity1;

                            if ((entity1 = entities[j]) instanceof GameData && !(entity1 instanceof Hero) && ((GameData)entity1).health > 0 && isBoxInView(entity1.getBounds()))
                            {
                                ((GameData)entity1).health = 0;
                                ((GameData)entity1).setState(6);
                            }
                        }
                    }

                    // Key 1 runs the event once and key 2 ten times. After each run, health and
                    // energy are refilled from flags[206] and flags[207] and copied into
                    // flags[201] and flags[202].
                    for (int k = 0; k < i; ++k)
                    {
                        player.handleEvent(null, 17, 0, 0, Actor.kindStats[player.kind][10]);
                        player.health = flags[201] = flags[206];
                        player.energy = flags[202] = flags[207];
                    }

                    if (isPressed(128))
                    {
                        finished = !finished;
                    }

                    if (isPressed(8))
                    {
                        player.handleEvent((Actor)null, 23, 210, 0, 10000);
                    }

                    flag = true;
                    break;

                case 8:
                    // healthB acts as a 0 to 100 meter here: +5 per press, otherwise 1 or 2
                    // drained per tick. Emptying it sets exitCode 10, and filling it leaves the
                    // mode.
                    if (isPressed(16416))
                    {
                        healthB += 5;
                    }
                    else
                    {
                        healthB -= randomRange(1, 2);
                    }

                    if (healthB <= 0)
                    {
                        healthB = 0;
                        exitCode = 10;
                        playSound(20);
                    }
                    else if (healthB >= 100)
                    {
                        healthB = 100;
                        setMode((byte)0, 0);
                    }

                    updateCamera();
                    flag = true;
                    break;

                case 9:
                    updateCamera();

                    if (spawnDelay == 0 && extraFlags == 0)
                    {
                        setMode((byte)0, 0);
                    }

                    // This returns without advancing frameTick. The mode ends only once spawnDelay
                    // and extraFlags are both zero.
                    return;

                case 10:
                    int j;

                    // Each 43-tick cycle starts by picking a new healthB from randomRange(1,
                    // flagTable.length), retried until it differs from the previous one. healthB
                    // is then a 1-based index into flagTable, costTable and moneyTable.
                    if (holdTicks % 43 == 0)
                    {
                        for (j = randomRange(1, flagTable.length); j == healthB; j = randomRange(1, flagTable.length))
                        {
                            ;
                        }

                        healthB = j;
                    }

                    // j holds this tick's result: -1 for nothing, 1 for the listed key, 0 for any
                    // other key or a timeout.
                    j = -1;

                    if (holdTicks % 43 < 15)
                    {
                        if (isPressed(flagTable[healthB - 1]))
                        {
                            acquireEntry(costTable[healthB - 1]);
                            // A press ends the input window early by jumping to tick 15 of the
                            // current 43-tick cycle: 90 becomes 86 + 15 = 101. The increment at
                            // the end makes it 102, so the tick-15 branch below is not reached
                            // again in that cycle.
                            holdTicks = holdTicks / 43 * 43 + 15;
                            flags[21]++;
                            j = 1;
                        }
                        else if (anyPressed())
                        {
                            acquireEntry(costTable[costTable.length - 1]);
                            holdTicks = holdTicks / 43 * 43 + 15;
                            j = 0;
                        }

                        if (holdTicks % 2 == 0)
                        {
                            int l;

                            // The value is shifted down by 48, then lowered by one at 3 or above,
                            // then by one more at 7 or above. For example, 58 gives 10, 9, 8,
                            // while 51 gives 3, then 2, and stops.
                            if ((l = moneyTable[healthB - 1] - 48) >= 3)
                            {
                                --l;
                            }

                            if (l >= 7)
                            {
                                --l;
                            }

                            addTask(1, -1, 16, 0 + l, 0, player.x >> 8, (player.y - player.z >> 8) - 50);
                        }
                    }
                    else if (holdTicks % 43 == 15)
                    {
                        acquireEntry(costTable[costTable.length - 1]);
                        j = 0;
                    }

                    if (j >= 0)
                    {
                        for (int i1 = 0; i1 < activeEntities.size(); ++i1)
                        {
                            Entity entity;

                            if ((entity = (Entity)activeEntities.elementAt(i1)).type == 8 && randomRange(0, 3) == 0)
                            {
                                addTask(7, ((Actor)entity).id, j == 1 ? 1067 : 1068, 0, 0, 15, 1);
                            }
                        }
                    }

                    runScripts();

                    // 430 ticks is ten 43-tick cycles.
                    if (++holdTicks >= 430)
                    {
                        setMode((byte)0, 0);
                        player.scriptId = 77;
                        player.handleEvent((Actor)player, 1, 0, 0, 0);
                    }

                    flag = true;
                    break;

                case 11:
                    ++holdTicks;
                    j = 0;
                    boolean flag2 = false;

                    // This counts the rows of kind 14 or 15 in the current layout. For the one at
                    // selectedIndex, it copies its values into the layout's last row. A row of
                    // kind 16 anywhere enables the cancel key.
                    for (int i1 = 0; i1 < commandData[attackData[lastCreatedId]]; ++i1)
                    {
                        short word0;

                        if ((word0 = getLayoutValue(lastCreatedId, i1, 0)) == 14 || word0 == 15)
                        {
                            if (j == selectedIndex)
                            {
                                if (word0 == 14)
                                {
                                    setLayoutValue(lastCreatedId, commandData[attackData[lastCreatedId]] - 1, 4, getLayoutValue(lastCreatedId, i1, 2) - 10);
                                    setLayoutValue(lastCreatedId, commandData[attackData[lastCreatedId]] - 1, 5, getLayoutValue(lastCreatedId, i1, 3) - 1);
                                }
                                else if (word0 == 15)
                                {
                                    System.arraycopy(commandData, layoutIndex(lastCreatedId, i1, 1), commandData, layoutIndex(lastCreatedId, commandData[attackData[lastCreatedId]] - 1, 1), 4);
                                }
                            }

                            ++j;
                        }

                        if (word0 == 16)
                        {
                            flag2 = true;
                        }
                    }

                    // The selection wraps at both ends, and the early return happens only on a
                    // wrap.
                    if (j > 0 && isPressed(5140))
                    {
                        if (--selectedIndex < 0)
                        {
                            selectedIndex = j - 1;
                            return;
                        }
                    }
                    else if (j > 0 && isPressed(10560))
                    {
                        if (++selectedIndex >= j)
                        {
                            selectedIndex = 0;
                            return;
                        }
                    }
                    else if (flag2 && isPressed(65536))
                    {
                        setMode((byte)0, 0);
                        lastCreatedId = -1;
                        // Cancel pushes the old flags[255] onto history and stores -1. Confirm
                        // pushes it and stores the index only when there was a choice. history
                        // holds 10 bytes, and historyTop is incremented before each write.
                        history[++historyTop] = (byte)flags[255];
                        flags[255] = -1;

                        if (activeSprite != null)
                        {
                            activeSprite.handleEvent(player, 1, 0, 0, 0);
                            return;
                        }
                    }
                    else if (autoPlay || holdTicks > 4 && isPressed(49184))
                    {
                        setMode((byte)0, 0);
                        lastCreatedId = -1;

                        if (j > 0)
                        {
                            history[++historyTop] = (byte)flags[255];
                            flags[255] = (short)selectedIndex;
                        }

                        if (activeSprite != null)
                        {
                            activeSprite.handleEvent(player, 1, 0, 0, 0);
                        }

                        playSound(2);
                    }

                    return;

                case 12:
                    Actor opponent = ((Actor)player).target;
                    Entity racer = opponent;
                    opponent = opponent.target;
                    player.angle = 0;

                    if (holdTicks > 8 && isPressed(16416))
                    {
                        player.setState(252);
                        holdTicks = 0;
                    }

                    // flag4 holds while healthB is more than six below flags[13]. healthB is
                    // rerolled with randomRange(0, 9) on each contact, so the test changes per
                    // contact.
                    boolean flag4 = healthB < flags[13] - 6;

                    if (opponent.angle == 0)
                    {
                        if (flag4)
                        {
                            // In fixed point, 3072 is 12 pixels, 9216 is 36 and 1024 is 4.
                            if (racer.x - opponent.x < 3072)
                            {
                                racer.setAnimation(31);
                            }
                        }
                        else if (racer.x - opponent.x < 9216)
                        {
                            racer.setAnimation(31);
                        }
                    }

                    if (!flag4 && Math.abs(opponent.x - racer.x) <= 3072)
                    {
                        opponent.setState(4);
                        opponent.speed += flags[13] << 8;
                        opponent.angle = 180;
                    }

                    if (racer.animation == 31 && (racer.stateFlags & 0x10000000) != 0)
                    {
                        racer.setAnimation(1);
                    }

                    player.updateHitBox();

                    if (opponent.intersects(player.hitBox))
                    {
                        // flags[13] only grows when contact happens while the opponent is in the
                        // 180-degree run started above.
                        if (opponent.angle == 180)
                        {
                            ++flags[13];
                        }

                        opponent.angle = 0;
                        healthB = randomRange(0, 9);
                    }

                    ++holdTicks;
                    boolean flag3 = false;

                    // The mode ends once either side leads by more than 4 pixels. flags[20]
                    // records 2 when opponent leads racer and 1 when player leads opponent.
                    if (opponent.x - racer.x > 1024)
                    {
                        flags[20] = 2;
                        flag3 = true;
                    }
                    else if (player.x - opponent.x > 1024)
                    {
                        flags[20] = 1;
                        flag3 = true;
                    }

                    if (flag3)
                    {
                        setMode((byte)0, 0);
                        opponent.deactivate(true);
                        player.setState(0);
                        runScript(((Actor)player).target.scriptId, 1, player);
                    }

                    break;

                case 13:
                    ++holdTicks;
                    lastCreatedId = echo(6);
                    boolean flag1 = false;

                    if (player.mount != null)
                    {
                        setLayoutValue(lastCreatedId, 4, 1, player.mount.template.templateId);
                        setLayoutValue(lastCreatedId, 4, 2, player.mount.animation);
                        setLayoutValue(lastCreatedId, 3, 2, 40);
                    }
                    else
                    {
                        setLayoutValue(lastCreatedId, 4, 2, -1);
                    }

                    setLayoutValue(lastCreatedId, 2, 1, -1);
                    setLayoutValue(lastCreatedId, 3, 1, healthB);

                    // With an item picked, the layout switches to echo(52). For items 230 to 237,
                    // key 8 opens screen 12 instead of finishing.
                    if (player.currentAction == 131 && Hero.pickedItem != -1)
                    {
                        lastCreatedId = echo(52);

                        if (isPressed(8) && Hero.pickedItem >= 230 && Hero.pickedItem <= 237)
                        {
                            setMode((byte)0, 0);
                            lastCreatedId = -1;
                            Hero.pickedItem = -1;
                            openScreen(12);
                            break;
                        }
                    }

                    if (autoPlay || holdTicks > 4 && runScriptStep(lastCreatedId, 3, getLayoutValue(lastCreatedId, 3, 1)) != 0)
                    {
                        setMode((byte)0, 0);
                        lastCreatedId = -1;

                        // Items 99 to 127 fill flags[216] and items 157 to 162 fill flags[218],
                        // each only while that slot is still zero.
                        if (Hero.pickedItem >= 99 && Hero.pickedItem < 128 && flags[216] == 0)
                        {
                            player.setState(0);
                            flags[216] = (short)Hero.pickedItem;
                            updateCounters();
                            player.refreshStats();
                        }

                        if (Hero.pickedItem >= 157 && Hero.pickedItem < 163 && flags[218] == 0)
                        {
                            flags[218] = Hero.pickedItem;
                            updateCounters();
                            player.refreshStats();
                        }

                        Hero.pickedItem = -1;

                        if (activeSprite != null)
                        {
                            activeSprite.handleEvent(player, 1, 0, 0, 0);
                        }
                    }

                    // Keys are cleared on every tick of this mode, including the tick that closes
                    // it.
                    clearKeys();
                    return;

                case 14:
                    ((Actor)player).target.moveTo(cameraX + 160 << 8, cameraY + 100 << 8);

                    // One sprite is spawned every 8 ticks while holdTicks is below 256, which
                    // makes 32 in all. Each sits at a row offset of i1 * 18 pixels below cameraY +
                    // 140.
                    if (holdTicks < 256 && holdTicks % 8 == 0)
                    {
                        int i1 = randomRange(0, 2);
                        Actor spawned = spawnSprite(92, 16, cameraX + 320 << 8, cameraY + 140 + i1 * 18 << 8);
                        Actor actor;
                        (actor = spawned).stateFlags |= 2048;
                        actor.setAnimation(81 + i1);
                        actor.angle = 180;
                        actor.speed = 1024;
                    }

                    ++holdTicks;

                    for (int l = 0; l < activeEntities.size(); ++l)
                    {
                        Entity entity1;

                        if ((entity1 = (Entity)activeEntities.elementAt(l)).type == 92)
                        {
                            entity1.update();
                            ((Actor)entity1).applyMovement();
                        }
                    }

                    refreshSprites();

                    // Key 524288 forces the end by setting flags[27] to 100 and holdTicks past
                    // 336.
                    if (isPressed(524288))
                    {
                        flags[27] = 100;
                        holdTicks = 337;
                    }

                    // The mode ends after 336 ticks or when flags[27] goes negative. Every type-92
                    // sprite is deactivated before the target.
                    if (holdTicks > 336 || flags[27] < 0)
                    {
                        for (int l = 0; l < activeEntities.size(); ++l)
                        {
                            Entity entity1;

                            if ((entity1 = (Entity)activeEntities.elementAt(l)).type == 92)
                            {
                                entity1.deactivate(true);
                            }
                        }

                        ((Actor)player).target.deactivate(true);
                        player.scriptId = healthB;
                        player.setState(0);
                        setMode((byte)0, 0);
                        player.handleEvent((Actor)player, 1, 0, 0, 0);
                    }

                    flag = true;
                    break;

                case 15:
                    if (flags[0] <= 0)
                    {
                        setMode((byte)0, 0);
                        player.scriptId = 86;
                        player.handleEvent((Actor)player, 1, 0, 0, 0);
                    }

                    break;

                case 16:
                    if (holdTicks++ > 64)
                    {
                        bossActive = false;
                    }

                    // While healthB names an entry and holdTicks is past 32, that entry updates
                    // each tick and the 96-tick exit below is never reached. bossActive turns off
                    // once holdTicks passes 64, regardless.
                    if (healthB > 0 && holdTicks > 32)
                    {
                        findEntry(healthB).update();
                        flag = true;
                        break;
                    }

                    if (holdTicks > 96)
                    {
                        cameraLocked = true;
                        cameraReset = true;
                        setMode((byte)0, 0);
                        player.scriptId = 113;
                        player.handleEvent((Actor)player, 1, 0, 0, 0);
                    }

                    flag = true;
                    break;

                case 17:
                default:
                    break;

                case 18:
                    // Mode 18 steps holdTicks down by 5 until it reaches -40. Mode 19 steps it up
                    // by 5 until 160.
                    if (holdTicks > -40)
                    {
                        holdTicks -= 5;
                    }
                    else
                    {
                        setMode((byte)0, 0);
                    }

                    break;

                case 19:
                    if (holdTicks < 160)
                    {
                        holdTicks += 5;
                    }
                    else
                    {
                        setMode((byte)0, 0);
                    }

                    break;

                case 20:
                    if (holdTicks++ > 30)
                    {
                        setMode((byte)0, 0);
                        animData = null;
                    }

                    flag = true;
                    break;

                case 21:
                    flag = true;
                    break;

                case 22:
                    boolean flag5 = false;

                    for (int i2 = 0; i2 < 8; ++i2)
                    {
                        buttonStates[i2] = -1;
                    }

                    lastCreatedId = echo(50);

                    // Key 16416 jumps straight to the 400-tick stage.
                    if (isPressed(16416) && holdTicks < 400)
                    {
                        holdTicks = 400;
                    }

                    if (getLayoutValue(lastCreatedId, 0, 4) == 0)
                    {
                        // Below 416 each tick always advances. From 416 to 499 a tick continues
                        // only when randomRange(0, 16) falls under frameCounter2 + 8. Otherwise
                        // holdTicks jumps to 500 and waits for the key.
                        if (++holdTicks < 500)
                        {
                            if (holdTicks < 416 || randomRange(0, 16) < frameCounter2 + 8)
                            {
                                int du = 0;

                                if (holdTicks >= 400)
                                {
                                    // For example, holdTicks 412 gives du 3 and writes 4 and -3.
                                    // frameCounter2 cycles 0 to 7 and picks the value 230 +
                                    // frameCounter2 passed on close.
                                    du = (holdTicks - 400) / 4;
                                }

                                setLayoutValue(lastCreatedId, 0, 6, du + 1);
                                setLayoutValue(lastCreatedId, 0, 4, -du);
                                frameCounter2 = ++frameCounter2 % 8;
                                return;
                            }

                            holdTicks = 500;
                        }
                        else
                        {
                            if (holdTicks <= 500 && !isPressed(16416))
                            {
                                return;
                            }

                            Actor actor = (Actor)findEntry(healthB);
                            int i3 = 230 + frameCounter2;
                            setMode((byte)0, 0);
                            actor.handleEvent((Actor)player, 1, 0, 0, i3);
                            lastCreatedId = -1;
                        }
                    }

                    return;

                case 23:
                    if (healthB == 8 && frameTick % 5 == 0)
                    {
                        startShake(4);
                        addTask(1, -1, 30, 7, 0, cameraX + randomRange(40, 280), cameraY - 5);
                    }

                    player.hitTime = frameTick;

                    // i4 is elapsed ticks times 83. It passes 300 after 4 ticks, 2300 after 28 and
                    // 3500 after 43.
                    int i4 = (frameTick - player.startTick) * 83;

                    if (healthB == 7)
                    {
                        if (frameTick % 2 == 0)
                        {
                            int i2 = (player.y - player.z >> 8) - 56;

                            if (((Actor)player).target != null && ((Actor)player).target.type == 32)
                            {
                                i2 = ((Actor)player).target.y >> 8;
                            }

                            addTask(1, player.id, 16, 4, 0, player.x >> 8, i2);
                        }

                        if (i4 > 300 && i4 < 2500 && isPressed(16416))
                        {
                            // Holding the key moves startTick forward, which holds i4 back and
                            // stretches the effect while i4 lies between 300 and 2500.
                            player.startTick++;
                        }
                    }

                    if (i4 < 3500 && (healthB != 5 || i4 < 2300))
                    {
                        if (i4 > 300 && i4 < 2300)
                        {
                            if (healthB == 5)
                            {
                                if (frameTick % 3 == 0)
                                {
                                    for (int j2 = 0; j2 < 4; ++j2)
                                    {
                                        Actor projectile;
                                        (projectile = spawnSprite(11, 43, player.x, player.y)).angle = j2 * 90;
                                        // The ring radius grows by 40 pixels every three steps of
                                        // 83. For example, i4 800 gives 500 / 83 = 6, then 6 / 3 =
                                        // 2, so (2 * 40 + 40) = 120 pixels, shifted into fixed
                                        // point. The four projectiles are 90 degrees apart.
                                        int j3 = 40 * ((i4 - 300) / 83 / 3) + 40 << 8;
                                        projectile.x = projectile.offsetX(j3);
                                        projectile.y = projectile.offsetY(j3);
                                        projectile.graphic = Actor.loadGraphic(131);
                                        // This clears bit 0x10 of stateFlags.
                                        projectile.stateFlags &= -17;
                                        projectile.target = player;
                                        projectile.setState(556);
                                    }
                                }
                            }
                            else if ((healthB == 6 || healthB == 7 || healthB == 8) && frameTick % 1 == 0)
                            {
                                for (int k2 = 0; k2 < (healthB == 6 ? 2 : 1); ++k2)
                                {
                                    int k3 = cameraX + randomRange(0, 320) << 8;
                                    int j4 = cameraY + randomRange(0, 240) << 8;

                                    if (healthB == 8)
                                    {
                                        Actor.spawnEffect(player, k3, j4, 655360);
                                    }
                                    else
                                    {
                                        Actor projectile;
                                        (projectile = spawnSprite(35, 5, k3, cameraY << 8)).targetY = j4;
                                        projectile.target = player;
                                        projectile.angle = 90;

                                        if (healthB == 6)
                                        {
                                            projectile.graphic = Actor.loadGraphic(59);
                                        }
                                        else
                                        {
                                            projectile.graphic = Actor.loadGraphic(60);
                                        }

                                        projectile.stateFlags &= -17;
                                        projectile.setState(106);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // At the end, every in-view GameData not of type 1 is hit, except when
                        // healthB is 5. hitTime is reset first. The value passed is 256 times k2
                        // with bit 0x20000 set.
                        if (healthB != 5)
                        {
                            int k2 = 1;

                            if (healthB == 6)
                            {
                                k2 = 4;
                            }
                            else if (healthB == 7)
                            {
                                k2 = 5;
                            }
                            else if (healthB == 8)
                            {
                                k2 = 10;
                            }

                            for (int l3 = 0; l3 < activeEntities.size(); ++l3)
                            {
                                Entity entity2;

                                if ((entity2 = (Entity)activeEntities.elementAt(l3)) instanceof GameData && entity2.type != 1 && isBoxInView(entity2.computeBounds()))
                                {
                                    ((GameData)entity2).hitTime = -1L;
                                    entity2.handleEvent(player, 0, 0, 0, 256 * k2 | 131072);
                                }
                            }
                        }

                        // hitTime is pinned to frameTick on each tick of this mode and set five
                        // ticks back on exit.
                        player.hitTime = frameTick - 5;
                        setMode((byte)0, 0);
                    }

                    break;

                case 24:
                    if (holdTicks++ > 20)
                    {
                        setMode((byte)0, 0);
                        animData = null;
                        animIndex = null;
                    }

                    break;
            }

            // While such a state runs, only entities flagged for it are updated.
            if (flag)
            {
                for (int i2 = 0; i2 < entityCount; ++i2)
                {
                    Entity entity;

                    if (((entity = entities[i2]).stateFlags & 0x40010000) != 0)
                    {
                        entity.preUpdate();
                    }
                }

                ++frameTick;
                return;
            }
        }

        ++frameTick;

        // With cheatEnabled, key 262144 enters mode 7, and the same key leaves it there.
        if (cheatEnabled && isPressed(262144))
        {
            if (player.currentAction == 255)
            {
                player.setState(1);
            }
            else
            {
                player.currentAction = 1;
            }

            setMode((byte)7, 0);
        }

        for (int i1 = 0; i1 < activeEntities.size(); ++i1)
        {
            Entity entity;

            (entity = (Entity)activeEntities.elementAt(i1)).preUpdate();
        }

        refreshSprites();

        for (int i1 = 0; i1 < activeEntities.size(); ++i1)
        {
            Entity entity;

            // Only entities with 0x10000 and without 0x40000000 are moved and updated. size() is
            // re-read each pass because updates may change the list.
            if (((entity = (Entity)activeEntities.elementAt(i1)).stateFlags & 1073741824) == 0 && (entity.stateFlags & 65536) != 0)
            {
                boolean flag6;

                // In mode 23, GameData entities and types 66 and 13 are neither moved nor updated.
                if ((flag6 = entity instanceof Actor && (mode != 23 || !(entity instanceof GameData) && entity.type != 66 && entity.type != 13)))
                {
                    Actor actor;

                    (actor = (Actor)entity).applyMovement();
                    actor.checkCollision();
                    actor.checkLimits();
                }

                if (mode != 23 || !(entity instanceof GameData) && entity.type != 66 && entity.type != 13)
                {
                    entity.update();
                }
            }
        }

        int j = runScripts();
        updateCamera();

        // A save happens only when the player is alive, dirty is set, runScripts returned zero, no
        // sprite is active and mapData[1] equals counter.
        if (player.health > 0 && dirty && j == 0 && activeSprite == null && mapData[1] == counter)
        {
            saveGame(player.id);
        }
    }

    /**
     * This activates entities in regions that came into view and deactivates those in regions that
     * left it. It then prunes the active list.
     */
    public static void refreshSprites()
    {
        for (int i = 0; i < collisionCount; ++i)
        {
            int[] box;

            if (isBoxInView(box = collisionTable[i]))
            {
                if (collisionTable[i][4] != 0)
                {
                    continue;
                }

                // Column 4 marks a region as in view. It is set once on entry, so the activation
                // pass below runs only on the frame the region appears, not on every frame.
                collisionTable[i][4] = 65536;

                for (int j = 0; j < entityCount; ++j)
                {
                    Entity entity;

                    // Activation scans the whole entity array, not just the active list. It skips
                    // entities carrying any of 0x8000000, 0x20000, 0x10000 or 0x80.
                    if ((((Entity)(entity = entities[j])).stateFlags & 0x8030080) == 0 && Entity.contains(entity.x, entity.y, box))
                    {
                        entity.activate();
                    }
                }
            }
            else if (collisionTable[i][4] != 0)
            {
                // Clearing the mark lets the region activate its entities again when it next comes
                // into view. Entities with 0x8000000 or 0x80 set stay active.
                collisionTable[i][4] = 0;

                for (int j = 0; j < activeEntities.size(); ++j)
                {
                    Entity entity;

                    if ((((Entity)(entity = (Entity)activeEntities.elementAt(j))).stateFlags & 0x8000080) == 0 && Entity.contains(entity.x, entity.y, box))
                    {
                        entity.deactivate(false);
                    }
                }
            }
        }

        Entity entity;

        for (int i = 0; i < activeEntities.size(); ++i)
        {
            // An entity stays only when, of the bits 0x8000000, 0x20000 and 0x10000, exactly
            // 0x10000 is set. Any other entity is dropped from both the active list and the
            // pending list. The index steps back after a removal so the element shifted into this
            // slot is still checked.
            if ((((Entity)(entity = (Entity)activeEntities.elementAt(i))).stateFlags & 0x8030000) != 65536)
            {
                pendingEvents.removeElement(entity);
                activeEntities.removeElementAt(i--);
            }
        }
    }
}

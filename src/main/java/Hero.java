import java.util.Vector;

/**
 * The player. States: 0 idle, 1 walking, 2 attacking, 6 dead, 131 holding a picked item
 * (the mode-13 note), 132 using an item (the item ring), 251 waiting for the ball and 252
 * swinging at it (the race, mode 12), 258 casting the spell flags[212] (mode 23); the others
 * belong to GameCanvas's modes.
 */
public class Hero extends GameData {
    /** Flag index 230..237 of the selected quick item, or -1. */
    public static int selectedSlot = -1;
    /** Flag index (211, 212, 226) of a pending card, or 0. */
    public static int selectedFlag;
    /** Item id just picked up, or -1. */
    public static int pickedItem = -1;
    /** frameTick when items 4..7 (the tonics) were last used, or -1. */
    public static int lastLevel = -1;
    /** The item row last used; a tonic's boost lasts BOOST_TIME frames from lastLevel. */
    public static int itemIndex;
    static final int BOOST_TIME = 360;
    /** The hero's level, carried to the hero of the next level (prepare). */
    static int carriedLevel = 1;
    public static boolean countingUp;
    public static int healthStep, energyStep;
    public static int scoreA, scoreB;
    public static boolean flipX, flipY;
    public static boolean actionQueued, actionRunning;
    public static Entity queuedAction, heldObject;
    public static int targetX = -1, targetY = -1;

    public int energy;
    /** The equipment's attack, added to a blow; set by resetStats. */
    public int attack;
    public int level = 1;
    public byte[] stats = new byte[16];
    /** Attack box {l,t,r,b} in 8.8, filled by updateHitBox(). */
    public int[] hitBox = new int[4];
    public Character menuSprite;
    public Character mount;
    public int actionId;
    /** frameTick when the current state began. */
    public int stateStart;
    /** A level was gained: the level-up screen 20 opens at the next frame of play. */
    boolean levelUp;

    public Hero() {
    }

    /**
     * The stats of the level and of the equipment in the five slots (flags[215..219], found in
     * the slot's table as applyEquipmentStats finds them): the maxima of health (flags[206]) and
     * energy (207) and the experience of a level (209) come from the hero's row of kindStats;
     * attack is added to a blow, defence to the health maximum, magic to the energy maximum.
     * Health and energy are kept within the maxima, and the status screen shows the level.
     */
    public void resetStats() {
        int[] f = GameCanvas.flags;
        int[] sum = new int[3];
        for (int slot = 0; slot < GameCanvas.equipmentTables.length; slot++) {
            short[][] table = GameCanvas.equipmentTables[slot];
            int row = f[215 + slot] - table[0][0];
            if (row >= 0) {
                for (int i = 0; i < 3; i++) {
                    sum[i] += table[row][5 + i];
                }
            }
        }
        short[] row = kindStats[kind];
        attack = sum[0];
        f[206] = row[0] + row[1] * (level - 1) + sum[1];
        f[207] = row[2] + row[3] * (level - 1) + sum[2];
        f[209] = row[10];
        health = Math.min(health, f[206]);
        energy = Math.min(energy, f[207]);
        GameCanvas.setLayoutValue(46, 29, 1, level);
    }

    /** The tonic row (4..7) whose boost still lasts, or -1. */
    static int boost() {
        int time = GameCanvas.frameTick - lastLevel;
        return lastLevel >= 0 && time >= 0 && time < BOOST_TIME ? itemIndex : -1;
    }

    /**
     * Experience at flags[209] raises the level, the rest carrying over: the maxima follow it,
     * the skill flags[212] goes one up to 8 (its card follows screen 20), and health and energy
     * count up to the new maxima.
     */
    void gainLevels() {
        int[] f = GameCanvas.flags;
        while (f[209] > 0 && f[208] >= f[209]) {
            f[208] -= f[209];
            carriedLevel = ++level;
            if (f[212] < 8) {
                f[212]++;
                selectedFlag = 212;
            }
            resetStats();
            levelUp = true;
        }
    }

    /** Teleports to the 8.8 position. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** After alert screen 9: back to idle. */
    public void clearMenu() {
        speed = 0;
        setState(0);
    }

    /**
     * Fills hitBox with a 24x24 px box in front of the feet, along angle. Waiting for the ball
     * (state 251) the box is empty: only a swing (252) returns it.
     */
    public void updateHitBox() {
        if (state == 251) {
            hitBox[0] = hitBox[1] = Integer.MAX_VALUE;
            hitBox[2] = hitBox[3] = Integer.MIN_VALUE;
            return;
        }
        int x = offsetX(0xC00);
        int y = offsetY(0xC00) - posZ;
        hitBox[0] = x - 0xC00;
        hitBox[1] = y - 0xC00;
        hitBox[2] = x + 0xC00;
        hitBox[3] = y + 0xC00;
    }

    /**
     * Load step 96: a new game's hero starts full at level 1, a later level's keeps the level
     * and the HUD's health and energy. The camera follows it, and spawned ids start at 1000,
     * after the level's ids.
     */
    public void prepare() {
        super.prepare();
        int[] f = GameCanvas.flags;
        boolean fresh = f[206] == 0;
        level = carriedLevel = fresh ? 1 : carriedLevel;
        resetStats();
        health = f[201] > 0 ? f[201] : f[206];
        energy = fresh ? f[207] : f[202];
        GameCanvas.focusActor = this;
        GameCanvas.entityCursor = 1000;
    }

    /** The hero's params[3] is not health. */
    public void applyParam(int p) {
    }

    public void setState(int state) {
        super.setState(state);
        stateStart = GameCanvas.frameTick;
        if (state < 3) {
            setAnimation(state);
        } else if (state == 6) {
            setAnimation(3);
        } else if (state == 251 || state == 252) {
            setAnimation(state == 252 ? 2 : 0);
        } else if (state == 258) {
            GameCanvas.setMode((byte) 23, GameCanvas.flags[212]);
        }
    }

    /**
     * One frame: dead, the game-over screen 10 a second later; a level gained, the level-up
     * screen; energy comes back, one a second (focus tonic: four); a swing at the ball lasts 4
     * frames, a spell as long as its mode 23; else the keys (move, faster with the swift tonic,
     * act, 3 opens the item ring, 1 casts the skill when energy covers its cost), the items it
     * touches and the exit tile, which ends the level (screen 11, next stageMap entry). The
     * item-use state 132 lasts while the used item's icon shows.
     */
    public void update() {
        super.update();
        if (menuSprite != null && (menuSprite.flags & 0x10000000) != 0) {
            menuSprite.release();
            menuSprite = null;
        }
        int time = GameCanvas.frameTick - stateStart;
        if (state == 6) {
            if (time > 12 && GameCanvas.screenId == 2) {
                GameCanvas.screenId = 10;
            }
            return;
        }
        if (health <= 0) {
            health = speed = 0;
            setState(6);
            return;
        }
        if (levelUp && GameCanvas.gameMode == 0) {
            levelUp = false;
            speed = 0;
            healthStep = 5;
            energyStep = 2;
            countingUp = true;
            GameCanvas.openScreen(20);
            return;
        }
        if (energy < GameCanvas.flags[207] && GameCanvas.frameTick % (boost() == 7 ? 3 : 12) == 0) {
            energy++;
        }
        if (state == 131 || state == 132 && menuSprite == null) {
            setState(0);
        }
        if (state == 252 && time >= 4) {
            setState(251);
        }
        if (state == 258 && GameCanvas.gameMode != 23) {
            setState(0);
        }
        if (state > 2 || state == 2 && time < 4) {
            return;
        }
        if (GameCanvas.isPressed(16416)) {
            act();
            return;
        }
        if (GameCanvas.isPressed(8)) {
            speed = 0;
            GameCanvas.openScreen(12);
            return;
        }
        if (GameCanvas.isPressed(2) && energy >= kindStats[kind][4]) {
            energy -= kindStats[kind][4];
            speed = 0;
            setState(258);
            return;
        }
        int dx = (GameCanvas.isHeld(8256) ? 1 : 0) - (GameCanvas.isHeld(4112) ? 1 : 0);
        int dy = (GameCanvas.isHeld(2304) ? 1 : 0) - (GameCanvas.isHeld(1028) ? 1 : 0);
        if (dx != 0 || dy != 0) {
            angle = GameCanvas.getAngle(dx, dy);
            speed = boost() == 6 ? 768 : 512;
            if (dx != 0) {
                facing = dx < 0 ? facing | 1 : facing & ~1;
            }
            if (state != 1) {
                setState(1);
            }
        } else {
            speed = 0;
            if (state != 0) {
                setState(0);
            }
        }
        for (int i = 0; i < GameCanvas.activeEntities.size(); i++) {
            Entity e = (Entity) GameCanvas.activeEntities.elementAt(i);
            if (e.kind == 9 && (e.flags & 0x8000008) == 0 && Math.abs(e.posX - posX) < 0x1000 && Math.abs(e.posY - posY) < 0xC00) {
                int item = e.params[3];
                GameCanvas.flags[item]++;
                pickedItem = item;
                mount = e.sprite != null ? (Character) e : null;
                e.release();
                speed = 0;
                setState(131);
                GameCanvas.setMode((byte) 13, e.params[4]);
                return;
            }
        }
        if (GameCanvas.tileTypeAt(posX, posY) == 2) {
            GameCanvas.nextStage();
        }
    }

    /**
     * The action key: talks to the character (kind 8) in the hit box, or, if its shop type
     * (params[8]) is 5, opens the quest board (sub-id 18, the list questBoards[flags[251]], its
     * cursor menuCount on the first row); else attacks: every creature in it takes 25, the
     * equipment's attack and 25 more with the power tonic; a kill gives 10 experience and 5
     * money.
     */
    void act() {
        speed = 0;
        updateHitBox();
        Vector list = GameCanvas.activeEntities;
        for (int i = 0; i < list.size(); i++) {
            Entity e = (Entity) list.elementAt(i);
            if (e.kind == 8 && (e.flags & 0x8000008) == 0 && e.intersects(hitBox)) {
                setState(0);
                if (e.params[8] == 5) {
                    GameCanvas.menuCount = 0;
                    GameCanvas.openScreen(18);
                } else {
                    e.handleEvent(this, 1, 0, 0, 0);
                }
                return;
            }
        }
        setState(2);
        for (int i = 0; i < list.size(); i++) {
            Entity e = (Entity) list.elementAt(i);
            if (e instanceof GameData && e != this && ((GameData) e).health > 0 && e.intersects(hitBox)) {
                e.handleEvent(this, 0, 0, 0, 25 + attack + (boost() == 4 ? 25 : 0) << 8);
                if (((GameData) e).health <= 0) {
                    handleEvent(this, 23, 208, 0, 10);
                    handleEvent(this, 23, 210, 0, 5);
                }
            }
        }
    }

    /**
     * 0 is a hit, halved by the guard tonic; 17 grants value experience (flags[208]: a quest's
     * EXP reward, op 2, the debug grant), which may raise the level; 23 adds value to flags[a]
     * (201 health and 202 energy within their maxima); 21 brings health and energy back within
     * the maxima and shows the held quests' banners; 14 (op 17 recorded quest page value) shows
     * them; 13 (op 28 paid page value and freed its slot) marks a quest taken from the board
     * done; 25, 26 and 28 (a script lets go, a box opens, a script takes over) stop it.
     */
    public void handleEvent(Character src, int type, int a, int b, int value) {
        int[] f = GameCanvas.flags;
        if (type == 17) {
            type = 23;
            a = 208;
        }
        if (type == 0 && boost() == 5) {
            value = (value >> 8 & 255) / 2 << 8;
        }
        if (type == 23) {
            if (a == 201) {
                health = f[201] = GameCanvas.clamp(health + value, 0, f[206]);
            } else if (a == 202) {
                energy = f[202] = GameCanvas.clamp(energy + value, 0, f[207]);
            } else {
                f[a] += value;
                gainLevels();
            }
        } else if (type == 21) {
            health = f[201] = Math.min(health, f[206]);
            energy = f[202] = Math.min(energy, f[207]);
            showQuests();
        } else if (type == 14) {
            showQuests();
        } else if (type == 13) {
            // Op 17 keeps the board row of a quest taken from the board (always in questPage) in
            // boardQuestRow; its page has just left questPage.
            if (GameCanvas.questPage < 0 && GameCanvas.boardQuestRow >= 0) {
                GameCanvas.progressRecord[45 + f[251] * 5 + GameCanvas.boardQuestRow] |= 2;
                GameCanvas.boardQuestRow = -1;
                GameCanvas.progressRecord[55] = -1;
            }
        } else if (type == 25 || type == 26 || type == 28) {
            speed = 0;
            if (state == 1 || state == 2) {
                setState(0);
            }
        } else {
            super.handleEvent(src, type, a, b, value);
        }
    }

    /**
     * The HUD banners (drawHud) of the held quest pages: specialQuestPage's is layout group 14 with
     * specialQuestText (string 1210), questPage's group 15 with questText (1211).
     */
    static void showQuests() {
        if (GameCanvas.specialQuestPage >= 0) {
            GameCanvas.specialQuestBanner = 14;
            GameCanvas.setString(1210, GameCanvas.specialQuestText);
        }
        if (GameCanvas.questPage >= 0) {
            GameCanvas.questBanner = 15;
            GameCanvas.setString(1211, GameCanvas.questText);
        }
    }

    public int writeState(byte[] buf, int off) {
        off = super.writeState(buf, off);
        GameCanvas.writeShort(buf, off, (short) energy);
        buf[off + 2] = (byte) level;
        return off + 3;
    }

    /**
     * Also carries the level on, and keeps spawned ids at 1000 on: loadGame has just removed the
     * spawned entities.
     */
    public int readState(byte[] buf, int off) {
        off = super.readState(buf, off);
        energy = GameCanvas.readShort(buf, off);
        level = carriedLevel = buf[off + 2];
        GameCanvas.entityCursor = 1000;
        return off + 3;
    }
}

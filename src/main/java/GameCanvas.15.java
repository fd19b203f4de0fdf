import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int levelNumber;
    public static int defaultTimer;
    public static boolean paused = false; 
    public static int currentScreen = -1; 
    public static boolean isPaused;
       public static final int[] soundIds = {1007, 1001, 1002, 1008, 1275, 1003};
        public static int[] activeMenuItems; 
           public static int frameCounter2;
    public static Sprite[] fonts = new Sprite[2]; 
    public static Sprite[] sprites = new Sprite[60];
   
   
   
       public static byte[][][] tileData; 
    public static byte[][][] animationTable;
    
    public static byte[][] backLayer; 
    public static Sprite[] effectSlots = new Sprite[3]; 
    
  
          public static int tick; 
public static boolean soundOn;
    public static Hero player; 
    public static Character activeSprite;
    public static Vector pendingEvents = new Vector(10);
    public static int lastLevelId = -1;
    public static String statusText;
    public static String[] textLines;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
public static int[] alternateSoundIds = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
public static int levelIndex2 = 0;
public static int counter = 0;
public static byte[] menuOrder = {
    1, 4, 5, 25,
    6, 16, 7, 30,
    1, 2, 3, 17,
    33, 26, 8, 9,
    10, 21, 19, 11,
    12, 13, 14, 22,
    23, 24
};

    public static int[] flags = new int[256];
    
    public static int frameTick;
    public static long frameDurationMillis;
public static boolean cameraLocked; 
    public static int entryCount;
    public static boolean cameraReset;
    public static int cameraMode;                 
    public static int cameraX;
    public static int cameraY;                    
    public static int cameraMaxX;
    public static int cameraMaxY;                 
    public static int bgOffsetX;              
    public static int bgOffsetY;              
    public static int extraFlags;                 
    private static int holdTicks;
public static int fadeAlpha;              
    public static boolean autoPlay;
    public static boolean fireLatch;
    public static int cameraTarget = -1;
public static int noticeDuration;
    public static Vector activeObjects = new Vector(10);
    public static int fadeCountdown;             
    public static byte[] cellBuffer = new byte[1600];



    /**
     * Each script is an array of commands held as byte arrays. Byte 0 is the type: 1 steers the
     * camera, 2 drives an entity found by the id in bytes 2 and 3, and 3 spawns an entity and then
     * drives it. The keyframes follow from offset 4, or from offset 6 for types 2 and 3. The last
     * two bytes hold the offset where the next pass resumes. The arrays are written to while
     * scripts run, so this data is live state.
     */
    public static byte[][][] scripts;      
    /**
     * Only the length is used here, as the number of scripts.
     */
    public static short[] decodedShortsA;
    /**
     * Per-script frame counter. A value of 0 or more means running, and -2 means stopped.
     */
    public static short[] decodedShortsB;    
    public static byte[] scriptFlags;        
    public static int frameIndexB;   
    /**
     * -1 until a type 39 subcommand with arg1 2 resets it to 0 outside autoPlay.
     */
    public static int hitCount = -1;
    public static int missCount;
    public static int targetTicks;

    public static void activateScript(int index) {
        if (player.health <= 0) {
            return;
        }
        byte[][] commands = scripts[index];
        // Frame 0 marks the script as running. runScripts only advances scripts whose frame is 0
        // or more.
        decodedShortsB[index] = 0;        
        // scriptFlags bits: 1 means running, 2 means the script repeats, and 4 means it has been
        // stopped at least once.
        scriptFlags[index] |= 1;        
        fireLatch = true;
        
        for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
            byte[] command = commands[commandIndex];
            // Offset of the first keyframe, stored in the last two bytes of the command
            int nextCommandIndex = 4;
            switch (command[0]) {
                case 1: 
                    cameraMode = 1;    
                    break;
                case 2: 
                    short objectId = readShort(command, 2);
                    Entity existingObject = findEntry(objectId);
                    existingObject.stateFlags |= 0x40000000;    
                    if (existingObject == player) {
                        player.handleEvent(null, 28, 0, 0, 0);    
                    }
                    nextCommandIndex = 6;
                    break;
                case 3: 
                    short spriteId = readShort(command, 2);
                    // Repeating scripts never spawn here, so bytes 2 and 3 keep whatever id they
                    // already hold.
                    if ((scriptFlags[index] & 2) == 0) {
                        Entity newSprite;
                        // If the sprite slot is empty, sprite 0 is used and no animation data is
                        // assigned.
                        if (sprites[spriteId] == null) {
                            newSprite = spawnSprite(24, 0, 0, 0);
                        } else {
                            newSprite = spawnSprite(24, spriteId, 0, 0);
                            if (spriteId == 28) {
                                ((Character) newSprite).animationData = tileData[1][3];
                            } else if (spriteId == 0) {
                                ((Character) newSprite).animationData = tileData[0][3];
                            } else if (spriteId == 3) {
                                ((Character) newSprite).animationData = AnimationBank.sprite3Frames[0];
                            } else if (spriteId == 2) {
                                ((Character) newSprite).animationData = AnimationBank.sprite2Frames[0];
                            }
                        }
                        // The command now names the spawned instance, so runScripts and stopScript
                        // find the new entity by this id. stopScript writes a sprite index back
                        // into these bytes, and the next activation spawns from it again.
                        writeShort(command, 2, (short)newSprite.id);
                        newSprite.stateFlags |= 0x40002300; 
                    }
                    nextCommandIndex = 6;
                    break;
            }
            // Resets the resume offset so that the first pass reads from the first keyframe: 4 for
            // most types, 6 for types 2 and 3.
            writeShort(command, command.length - 2, (short) nextCommandIndex);
        }
    }

public static void stopScript(int index) {
        // A negative frame means the script is already stopped, so a second stop does nothing.
        if (decodedShortsB[index] < 0) {
            return;
        }
        byte[][] commands = scripts[index];
        // -2 keeps runScripts from advancing the script until activateScript resets it to 0.
        decodedShortsB[index] = -2;        
        scriptFlags[index] |= 4;
        scriptFlags[index] = (byte)(scriptFlags[index] & ~1);
        for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
            byte[] command = commands[commandIndex];
            switch (command[0]) {
                case 1: 
                    // The camera is switched to mode 2 only when at most one camera command ran in
                    // the current or last pass. Another script still steering the camera therefore
                    // keeps mode 1.
                    if (frameIndexB <= 1) {
                        cameraMode = 2;
                    }
                    break;
                case 2: 
                    short objectId = readShort(command, 2);
                    Entity existingObject = findEntry(objectId);
                    // Clears the bit that activateScript and runScripts set while the script runs.
                    existingObject.stateFlags &= 0xBFFFFFFF;
                    existingObject.handleEvent(existingObject, 25, 0, 0, 0);    
                    break;
                case 3: 
                    short spriteId = readShort(command, 2);
                    // For repeating scripts the spawned entity is neither restored nor re-enabled,
                    // matching activateScript, which does not spawn for them.
                    if ((scriptFlags[index] & 2) == 0) {
                        Entity newSprite = findEntry(spriteId);
                        // The sprite index is written back so that the next activation spawns from
                        // it again.
                        writeShort(command, 2, (short)newSprite.sprite.index);
                        newSprite.setEnabled(true);
                    }
                    break;
            }
        }
    }
    
    // Advances every running script by one frame; returns how many running scripts do not repeat
private static int runScripts() {
        int active = 0;
        frameIndexB = 0;
        for (int scriptIndex = 0; scriptIndex < decodedShortsA.length; scriptIndex++) {
            if (decodedShortsB[scriptIndex] >= 0) {
                if ((scriptFlags[scriptIndex] & 2) == 0) {
                    active++;
                }
                // This stays true only if no command has a keyframe ahead of the current frame. In
                // that case the script is stopped below.
                boolean setPosition = true;
                byte[][] commands = scripts[scriptIndex];
                // frame is the value before the increment, so the first pass after activation runs
                // frame 0. The counter is a short: after 32767 frames it wraps negative, and the
                // script then reads as stopped.
                short frame = decodedShortsB[scriptIndex]++;
                for (int commandIndex = 0; commandIndex < commands.length; commandIndex++) {
                    byte[] command = commands[commandIndex];
                    byte commandType = command[0];
                    Entity entity = null;
                    switch (commandType) {
                        case 2: 
                        case 3: 
                            {
                                short objectId = readShort(command, 2);
                                entity = findEntry(objectId);
                                // If the id no longer resolves to an entry, the whole command is
                                // skipped for this frame and none of its keyframes are read.
                                if (entity == null) {
                                    break;
                                }
                                entity.stateFlags |= 0x40000000; 
                                if ((entity.stateFlags & 0x10000) == 0) {
                                    entity.wake();
                                }
                            }
                        // Types 2 and 3 fall through to here with entity set. Every other type,
                        // including camera type 1, runs with entity null, so subcommands that use
                        // entity only belong in commands of type 2 or 3.
                        default:
                            {
                                // Resume at the keyframe offset saved in the last two bytes
                                int handleCommandIndex = readShort(command, command.length - 2);
                                int commandCount = command.length - 2;
                                int targetX = 0;
                                int targetY = 0;
                                short handleZ = -1;
                                // Each keyframe is a 2-byte frame number, a 1-byte subcommand
                                // count, then that many subcommands. Each subcommand is an opcode
                                // byte followed by its own operands.
                                while (handleCommandIndex < commandCount) {
                                    short handleFrame = readShort(command, handleCommandIndex); 
                                    // A keyframe still ahead means the script has not finished.
                                    if (frame < handleFrame) {
                                        setPosition = false;
                                        // When the keyframe is due on the next frame, its offset
                                        // becomes the resume point, so later passes never re-read
                                        // the keyframes before it. As a result, events at earlier
                                        // keyframes fire only once, and effects that act on every
                                        // frame after a keyframe stop once the resume point moves
                                        // past it.
                                        if ((frame + 1) == handleFrame) {
                                            writeShort(command, command.length - 2, (short)handleCommandIndex);
                                        }
                                    }
                                    handleCommandIndex += 2;
                                    byte handleSubCommandCount = command[handleCommandIndex++];
                                    boolean hasTarget = false;
                                    for (int handleSubCommandIndex = 0; handleSubCommandIndex < handleSubCommandCount; handleSubCommandIndex++) {
                                        // The opcode is read unsigned so that opcodes above 127
                                        // work. For example, 128 would otherwise read as -128.
                                        int handleSubCommand = command[handleCommandIndex++] & 0xFF;
                                        switch (handleSubCommand) {
                                            case 11:
                                            case 12:
                                            case 21:
                                            case 31:
                                            case 41:
                                                {
                                                    // Operands are consumed whether or not the keyframe
                                                    // is due, so the cursor always lands on the next
                                                    // subcommand. The same holds for every subcommand
                                                    // below.
                                                    short targetParam1 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short targetParam2 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    // Position targets apply from the first keyframe at
                                                    // or after the current frame. Earlier keyframes set
                                                    // no target here.
                                                    if (handleFrame >= frame) {
                                                        targetX = targetParam1;
                                                        targetY = targetParam2;
                                                        if (handleSubCommand == 12) {
                                                            // Type 12 points are offset by half of the 320 and
                                                            // 200 spans used by the camera jump check below.
                                                            targetX -= 160;
                                                            targetY -= 100;
                                                        }
                                                        handleZ = handleFrame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 22:
                                            case 42:
                                                {
                                                    // Read unsigned, so action ids run from 0 to 255.
                                                    int spriteSetId = command[handleCommandIndex++] & 0xFF;
                                                    if (frame == handleFrame) {
                                                        if (spriteSetId != entity.action) {
                                                            entity.setAction(spriteSetId);
                                                        }
                                                        if (entity.sprite == sprites[11]) {
                                                            if (spriteSetId == 4 || spriteSetId == 5 || spriteSetId == 44) {
                                                                startShake(4);
                                                                playSound(13);
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            case 23:
                                            case 43:
                                                {
                                                    // The operand takes four bytes in the stream.
                                                    int flagPropertyFlags = readInt3(command, handleCommandIndex);
                                                    handleCommandIndex += 4;
                                                    if (frame == handleFrame) {
                                                        // Bit 23 stands for bit 3
                                                        if ((flagPropertyFlags & 0x800000) != 0) {
                                                            // Example: 0x800001 becomes 0x000009.
                                                            flagPropertyFlags = (flagPropertyFlags & 0xFF7FFFFF) | 0x00000008;
                                                        }
                                                        entity.stateFlags |= flagPropertyFlags;
                                                    }
                                                }
                                                break;
                                            case 24:
                                            case 44:
                                                {
                                                    int flagPropertyFlags = readInt3(command, handleCommandIndex);
                                                    handleCommandIndex += 4;
                                                    if (frame == handleFrame) {
                                                        // Bit 23 stands for bit 3
                                                        if ((flagPropertyFlags & 0x800000) != 0) {
                                                            flagPropertyFlags = (flagPropertyFlags & 0xFF7FFFFF) | 0x00000008;
                                                        }
                                                        entity.stateFlags &= ~flagPropertyFlags;
                                                    }
                                                }
                                                break;
                                            case 32: 
                                                // The operand is skipped unread.
                                                handleCommandIndex += 2;
                                                break;
                                            case 38: 
                                                {
                                                    int action = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short param = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;

                                                    if (frame == handleFrame) {
                                                        // A negative action code behaves like its positive
                                                        // counterpart.
                                                        if (action < 0) action = -action;

                                                        switch (action) {
                                                            case 1: 
                                                                lastLevelId = echo(6);
                                                                setLayoutValue(lastLevelId, 3, 1, param);
                                                                if (entity != null && entity.kind == 8) {
                                                                    setLayoutValue(lastLevelId, 2, 1, entity.properties[11]);
                                                                } else {
                                                                    setLayoutValue(lastLevelId, 2, 1, 1082);
                                                                }
                                                                setMode((byte) 6, param);
                                                                player.handleEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2: 
                                                                setMode((byte) 4, -1);
                                                                break;
                                                            case 3: 
                                                                 toggleMapLayer();
                                                                break;
                                                            case 5: 
                                                               if (!autoPlay) {
                                                                    currentScreen = 14;
                                                                    fadeAlpha = 255;
                                                                    frameCounter2 = 0;
                                                                    holdTicks =0;
                                                                } else {
                                                                    // This branch runs only while levelIndex2 is 0, so
                                                                    // it fires at most once. It moves levelIndex2 to 1
                                                                    // and counter to menuOrder[1], which is 4.
                                                                    if (levelIndex2 == 0) {
                                                                        cellBuffer[1+counter]++;
                                                                        currentScreen = 11;
                                                                        levelIndex2++;
                                                                        counter = menuOrder[levelIndex2];
                                                                    }
                                                                }
                                                                break;
                                                                    
                                                                
                                                            case 7: 
                                                                acquireEntry(param);
                                                                break;

                                                            case 9: 
                                                                activeSprite = player;
                                                                player.eventParam = param; 
                                                                player.handleEvent(player, 1, 0, 0, 0);
                                                                break;
                                                            case 10: 
                                                                setMode((byte) 8, 50);
                                                                break;
                                                             case 11: 
                                                                boolean soundEnable = param == 1;
                                                                // toggleSoundMode flips the state, so it is called
                                                                // only when the requested state differs from the
                                                                // current one.
                                                                if (soundEnable != soundOn) {
                                                                    toggleSoundMode();
                                                                }
                                                                break;

                                                            case 13: 
                                                                setMode((byte) 16, 0);
                                                                break;
                                                            case 14: 
                                                                setMode((byte) 18, param);
                                                                break;
                                                         
                                                             case 18: 
                                                                stopSound();
                                                                
                                                                if (counter == 31) {
                                                                currentScreen = 8;
                                                                } else {
                                                                currentScreen = 22; 
                                                                 frameTick = 0;
                                                                isPaused = true;
                                                                // defaultTimer is scaled by 1000, the same unit that
                                                                // arg3 * frameDurationMillis is subtracted in
                                                                // further down. Example: 30 gives 30000.
                                                                noticeDuration = defaultTimer * 1000;
                                                               
                                                                frameCounter2 = 0;
                                                                } 
                                                               
                                                                playSound(18);
                                                                // Returning here skips the remaining commands and
                                                                // scripts for this tick. It also skips the stop and
                                                                // restart check for the current script, and active
                                                                // only counts the scripts seen so far.
                                                                return active;

                                                            case 19: 
                                                                setMode((byte) 21, param);
                                                                break;
                                                      
                                                               case 20: 
                                                                setMode((byte) 20, param);
                                                                break;
                                                             case 21: 
                                                                fadeCountdown = param;
                                                                break;
                                                             case 22:
                                                                setMode((byte) 24, param);
                                                                break;                                                     
                                                             case 15: 
                                                                setMode((byte) 19, param);
                                                                break;
                                                            case 17: 
                                                                // A negative index means no script matched param,
                                                                // and nothing is stopped.
                                                                int index = findScriptIndex(param);
                                                                if (index >= 0) stopScript(index);
                                                                break;
                                                            case 8: 
                                                                Entity obj = acquireEntryFlagged(param, false);
                                                                if (obj != null) obj.stateFlags |= 0x80;
                                                                break;
                                                        }
                                                    }
                                                }
                                                break; 
                                            case 39: 
                                                {
                                                    short arg1 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short arg2 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short arg3 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        switch (arg1) {
                                                            case 1: 
                                                                lastLevelId = echo(6);
                                                                setLayoutValue(lastLevelId, 2, 1, arg3);
                                                                setLayoutValue(lastLevelId, 3, 1, arg2);
                                                                setMode((byte) 6, arg2);
                                                                player.handleEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2: 
                                                                if (!autoPlay) {
                                                                    hitCount = 0; 
                                                                    missCount = arg2;
                                                                    targetTicks = arg3;
                                                                }
                                                                break; 
                                                            case 3: 
                                                                Entity object = findEntry(arg2);
                                                                if (object != null) object.stateFlags |= arg3;
                                                                // Queueing needs arg3 to equal 0x10 exactly, not
                                                                // just to contain it, and the object must have bit
                                                                // 0x10000 set.
                                                                if (arg3 == 0x00000010 && object != null) {
                                                                    if ((object.stateFlags & 0x10000) != 0) {
                                                                        if (!pendingEvents.contains(object)) {
                                                                            pendingEvents.addElement(object);
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 4: 
                                                                Entity object3 = findEntry(arg2);
                                                                if (object3 != null) object3.stateFlags &= ~arg3;
                                                                break;
                                                            case 5: 
                                                                Entity object4 = findEntry(arg2);
                                                                if (object4 instanceof Hero) {
                                                                    ((Hero)object4).setState(0);
                                                                    ((Hero)object4).setState(arg3);
                                                                }
                                                                break;
                                                                case 6:
                                                                lastLevelId = echo(arg2);
                                                                flags[22] = arg3;
                                                                setMode((byte) 11, 0);
                                                                break;
                                                        }
                                                    }
                                                    // Unlike the cases above, these fire on every frame
                                                    // from the keyframe on.
                                                    if (frame >= handleFrame) {
                                                        switch (arg1) {
                                                    
                                                            case 7:
                                                          
                                                                 // This runs on every frame from the keyframe on, for
                                                                 // as long as the loop still reaches this keyframe.
                                                                 cameraTarget = arg2;
                                                                if (frame == handleFrame) {
                                                                   
                                                                     noticeDuration = 160000;
                                                                }
                                                              
                                                                 // The subtraction already happens on the keyframe
                                                                 // frame itself. Example: arg3 2 and
                                                                 // frameDurationMillis 50 take 100 per frame, so the
                                                                 // value starts at 159900.
                                                                 noticeDuration -= arg3 * frameDurationMillis;
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 101:
                                                {
                                                    short objectId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        acquireEntry(objectId);
                                                    }
                                                }
                                                break; 
                                            case 102:
                                                {
                                                    short objectId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    Entity object;
                                                    if (frame == handleFrame && (object = acquireEntryFlagged(objectId, false)) != null) {
                                                        object.stateFlags |= 0x80;
                                                    }
                                                }
                                                break; 
                                            case 103: 
                                                {
                                                    short soundId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        playSound(soundId);
                                                    }
                                                }
                                                break;
                                            case 104: 
                                                // The operand is skipped unread.
                                                handleCommandIndex += 2; 
                                                if (frame == handleFrame) {
                                                    stopSound();
                                                }
                                                break;
                                            case 106:
                                                    {
                                                        short spriteId = readShort(command, handleCommandIndex);
                                                        handleCommandIndex += 2;
                                                        if (frame == handleFrame) {
                                                            ((Character) entity).animationData = tileData[entity.sprite.index == 0 ? 0 : 1][spriteId];
                                                        }
                                                    }
                                                    break;
                                            case 107:     
                                                if (frame == handleFrame) {
                                                    entity.stateFlags |= 2048;
                                                }
                                                break; 
                                            case 108: 
                                                if (frame == handleFrame) {
                                                    entity.setEnabled(false);
                                                    entity.stateFlags |= 128;
                                                }
                                                break;
                                            case 109: 
                                                if (frame == handleFrame) {
                                                    entity.release();
                                                }
                                                break;
                                            case 110: 
                                                {
                                                    short property = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        entity.handleEvent(null, 22, 0, 0, property);
                                                    }
                                                }
                                                break;
                                            case 111: 
                                                {
                                                    short flagProperty = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        // The short is sign-extended. An operand with bit 15
                                                        // set also sets bits 16 to 31; for example, -32768
                                                        // becomes 0xFFFF8000.
                                                        int p = flagProperty;
                                                        entity.stateFlags |= p; 
                                                        // Any operand with bit 0x10 set queues the entity,
                                                        // and the contains check keeps it queued only once.
                                                        // Case 39/3 queues only when the value is exactly
                                                        // 0x10 and bit 0x10000 is set.
                                                        if ((flagProperty & 0x00000010) != 0) {
                                                            if (!pendingEvents.contains(entity)) {
                                                                pendingEvents.addElement(entity);
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            case 112: 
                                                {
                                                    short flagProperty = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        int p = flagProperty;
                                                        entity.stateFlags &= ~p; 
                                                        // Clearing bit 0x10 also removes the entity from the
                                                        // queue. removeElement does nothing if the entity is
                                                        // absent.
                                                        if ((flagProperty & 0x00000010) != 0) {
                                                            pendingEvents.removeElement(entity);
                                                        }
                                                    }
                                                }
                                                break;
                                            case 113: 
                                                {
                                                    short velocityX = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    // Applies only once the keyframe lies in the past.
                                                    if (handleFrame < frame) {
                                                        targetX = (entity.x >> 8) + velocityX * ((handleFrame - frame) + 1);
                                                        targetY = entity.y >> 8;
                                                        handleZ = handleFrame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 114: 
                                                {
                                                    short velocityY = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (handleFrame < frame) {
                                                        // With handleZ equal to frame, the divisor below is
                                                        // 1, so the entity moves the full velocityY pixels
                                                        // on each frame after the keyframe. Any fractional
                                                        // position is dropped in the process.
                                                        targetX = entity.x >> 8;
                                                        targetY = (entity.y >> 8) + velocityY;
                                                        handleZ = frame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 115: 
                                                // The target is the current position, so the camera
                                                // or entity holds still until this keyframe.
                                                if (handleFrame >= frame) {
                                                    if (commandType == 1) {
                                                        targetX = cameraX; 
                                                        targetY = cameraY;
                                                    } else {
                                                        targetX = entity.x >> 8; 
                                                        targetY = entity.y >> 8;
                                                    }
                                                    handleZ = handleFrame;
                                                    hasTarget = true;
                                                }
                                                break;
                                            case 116: 
                                                {
                                                    short parameter1 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short parameter2 = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        ((Character) player).linkedCharacter = (Character) entity;
                                                        switch (parameter1) {
                                                            case 1: 
                                                                setMode((byte) 12, 0);
                                                                break;
                                                            case 3: 
                                                                setMode((byte) 10, 10);
                                                                break;
                                                            case 4: 
                                                                // parameter2 is used only by mode 4.
                                                                setMode((byte) 14, parameter2);
                                                                break;
                                                            case 5: 
                                                                setMode((byte) 15, 0);
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 117: 
                                                if (frame == handleFrame) {
                                                    entity.stateFlags |= 0x200000;
                                                }
                                                break;
                                            case 118: 
                                                if (frame == handleFrame) {
                                                    entity.stateFlags &= ~0x200000;
                                                }
                                                break;
                                            case 119: 
                                                if (frame == handleFrame) {
                                                    // This adds the entity without a contains check, so
                                                    // a keyframe that fires twice lists the entity
                                                    // twice. removeElement in 120 drops only one copy.
                                                    activeObjects.addElement(entity);
                                                }
                                                break;
                                            case 120: 
                                                if (frame == handleFrame) {
                                                    activeObjects.removeElement(entity);
                                                }
                                                break;
                                            case 121: 
                                                {
                                                    short effect = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        Character s = (Character) entity;
                                                        // Effect 5 resets the state before it is set.
                                                        if (effect == 5) {
                                                            s.resetState();
                                                        }
                                                        s.setState(effect);
                                                    }
                                                }
                                                break;
                                            case 122: 
                                                if (frame == handleFrame) {
                                                    flags[38] = 1;
                                                }
                                                break;
                                            case 123: 
                                                if (frame == handleFrame) {
                                                    flags[38] = 0;
                                                }
                                                break;
                                            case 124: 
                                                {
                                                    short soundId = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short tempo = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (frame == handleFrame) {
                                                        if (!autoPlay) {
                                                            // The entity id is passed only while bit 8 of its
                                                            // flags is clear. Otherwise -1 is passed.
                                                            addTask(7, (entity.stateFlags & 8) == 0 
                                                                ? entity.id : -1, soundId, 0, 0, tempo, 1);
                                                            }
                                                    }
                                                }
                                                break;
                                            case 125:
                                                {
                                                    short offsetX = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    short offsetY = readShort(command, handleCommandIndex);
                                                    handleCommandIndex += 2;
                                                    if (handleFrame >= frame) {
                                                        targetX = (entity.x >> 8) + offsetX;
                                                        targetY = (entity.y >> 8) + offsetY;
                                                        handleZ = handleFrame;
                                                        hasTarget = true;
                                                    }
                                                }
                                                break;
                                            case 126:
                                                // This is not tied to frame == handleFrame. It fires
                                                // on every pass that reads this keyframe.
                                                fireLatch = false;
                                                break;
                                            case 127:
                                                if (frame == handleFrame) {
                                                    finishScene();
                                                }
                                                break;
                                            case 128:
                                                if (frame == handleFrame) {
                                                    Hero.flipX = !Hero.flipX;
                                                }
                                                break;
                                            case 129:
                                                if (frame == handleFrame) {
                                                    Hero.flipY = !Hero.flipY;
                                                }
                                                break;
                                            // Unknown opcodes consume no operand bytes. An unknown
                                            // opcode that does carry operands would misalign every
                                            // later subcommand in the command.
                                            default:
                                                break;
                                        }
                                    }
                                    if (hasTarget) {
                                        // A target reached on this exact frame still leaves work
                                        // if more keyframes follow, so the script is kept alive.
                                        // The resume point moves on when the next keyframe is due
                                        // at frame + 1.
                                        if ((frame == handleFrame) && (handleCommandIndex < commandCount)) {
                                            setPosition = false;
                                            if ((frame + 1) == readShort(command, handleCommandIndex)) {
                                                writeShort(command, command.length - 2, (short)handleCommandIndex);
                                            }
                                        }
                                        // Only the first keyframe that sets a target is used for
                                        // movement. Keyframes after it are not read on this pass.
                                        break;
                                    }
                                }
                                if (commandType == 1) {
                                    // frameIndexB counts the camera commands run in this pass.
                                    // stopScript reads it to decide whether to release the camera.
                                    frameIndexB++;
                                   cameraMode = 1; 
                                    if (handleZ >= 0) {
                                        // The remaining distance is split evenly over the frames
                                        // left, counting this one. Example: camera at 40, target
                                        // 100, keyframe two frames ahead gives a divisor of 3 and
                                        // steps 40, 60, 80, 100. Truncation leaves any remainder
                                        // to the last step, where the divisor is 1.
                                        int velX = (targetX - cameraX) / ((handleZ - frame) + 1);
                                        int velY = (targetY - cameraY) / ((handleZ - frame) + 1);
                                        // A step of 320 or more horizontally, or 200 or more
                                        // vertically, counts as a jump rather than a pan.
                                        if (velX >= 320 || velX <= -320 || velY >= 200 || velY <= -200) {
                                            cameraLocked = true;
                                            cameraReset = true;
                                        }
                                        cameraX += velX;
                                        cameraY += velY;
                                    }
                                } else {

                                    if (entity != null && handleZ >= 0) {
                                        // Positions are kept in 8.8 fixed point
                                        targetX <<= 8;
                                        targetY <<= 8;
                                        // Example: target 100 px becomes 25600, entity.x is 20480
                                        // (80 px), and two frames are left. The step is 5120 / 2 =
                                        // 2560, so the entity moves to 90 px.
                                        entity.x += (targetX - entity.x) / ((handleZ - frame) + 1);
                                        entity.y += (targetY - entity.y) / ((handleZ - frame) + 1);
                                        entity.updatePosition();
                                    }
                                }
                                break;
                            }
                    }
                }
                // No keyframe lies ahead: stop the script, and restart it if it repeats
                if (setPosition) {
                    // Stopping first sets the frame to -2. activateScript then resets it to 0, so
                    // a repeating script restarts from its first keyframe. A repeating script
                    // still ends here once player.health is 0 or less, because activation returns
                    // early.
                    stopScript(scriptIndex);
                    if ((scriptFlags[scriptIndex] & 2) != 0) {
                        activateScript(scriptIndex);
                    }
                }
            }
        }
        return active;
    }
}

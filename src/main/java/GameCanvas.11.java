import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static int selectedIndex;
  public static int frameCounter2;
  public static int tick;
  public static Hero player;
  public static int lastCreatedId = -1;
  public static String pendingText;
  public static DirectGraphics directGraphics;
  public static DirectGraphics backBufferDirect;
  public static int lastKey = -1;
  public static int[] flags = new int[256];
  public static int gcCounter;
  public static int cameraX;
  public static int cameraY;
  public static int mode;
  public static int healthB;
  private static int holdTicks;
  public static boolean autoPlay;
  public static int[] damageTable = new int[4];
  public static Image backImage;
  public static short[] iconTable;
  public static Entity[] entities;
  public static int entityCount;
  public static int scrollX;
  public static int scrollY;
  public static boolean bossActive;
  public static short[] animData;
  public static short[] animIndex;

  public static void setMode(byte newMode, int healthValue) {
    int i;
    if(mode == 15) {
      flags[0] = 0;
      int j = 0;
      // When leaving mode 15, this switches off at most the first 9 entities of type 0x5d and sets
      // their state to 331.
      for(i = 0; i < entityCount; i++) {
        if(((Entity)entities[i]).typeId == 0x5d) {
          Character character3 = (Character)entities[i];
          character3.setState(331);
          ((Entity)entities[i]).setActive(false);
          j++;
        }
        if(j == 9) {
          break;
        }
      }
    }
    // The cleanup above must run before this line, because it tests the mode being left; from here
    // on, mode already equals newMode.
    mode = newMode;
    healthB = healthValue;
    holdTicks = 0;
    if(newMode == 18) {
      holdTicks = 160;
      return;
    }
    if(newMode == 10) {
      return;
    }
    if(newMode == 11) {
      selectedIndex = 0;
      clearKeys();
      if(!autoPlay) {
        // holdTicks is 100 only for this one updateState call, then goes back to 0.
        holdTicks = 100;
        updateState();
        holdTicks = 0;
        return;
      }
    } else
    if(newMode == 12) {
      // Positions are pixels shifted left by 8, so 0x1e00 = 30 << 8 places the sprite 30 pixels
      // above its anchor.
      Character character1 = spawnSprite(84, 33, ((Character)player).linked.posX, ((Character)player).linked.posY - 0x1e00);
      ((Character)((Character)player).linked).linked = character1;
      player.timer = 0;
      player.setState(251);
      character1.animation = Character.loadAnimation(113);
      character1.setState(0);
      flags[13] = 0;
      holdTicks = 10;
      return;
    } else
    if(newMode == 15) {
      flags[24] = 20;
      return;
    } else
    if(newMode == 11) {
      setIgnore(-1, 3);
      return;
    } else
    if(newMode == 14) {
      ((Character)player).linked = spawnSprite(0, 47, cameraX + 160 << 8, cameraY + 100 << 8);
      ((Character)player).linked.flags |= 0x800;
      ((Character)player).linked.velocityY = -25600;
      for(i = 0; i < 3; i++) {
        Character character4 = spawnSprite(92, 47, cameraX + 35 << 8, cameraY + 140 + i * 18 << 8);
        Character character2 = character4;
        character2.flags |= 0x800;
        character2.category = 12;
        character2.index = i;
        character2.setFacing(1);
      }
      flags[27] = 50;
      player.setState(111);
      stopSound();
      playSound(17);
      return;
    } else
    if(newMode == 16) {
      // copy the visible screen into the back buffer in strips of 5 rows
      short aword3[] = new short[1600];
      // Each strip is 320 x 5 = 1600 shorts, which fills aword3 exactly. i runs 0..190, so screen
      // rows 40..234 land in back-buffer rows 0..194.
      for(i = 0; i < 195; i += 5) {
        directGraphics.getPixels(aword3, 0, 320, 0, i + 40, 320, 5, 4444);
        backBufferDirect.drawPixels(aword3, false, 0, 320, 0, i, 320, 5, 0, 4444);
      }
      scrollX = 0;
      scrollY = 0;
      bossActive = true;
      return;
    } else
    if(newMode == 20) {
      // 64000 = 320 x 200, one short per pixel for the area starting at screen row 40.
      animData = new short[64000];
      directGraphics.getPixels(animData, 0, 320, 0, 40, 320, 200, 4444);
      backBufferDirect.drawPixels(animData, false, 0, 320, 0, 0, 320, 200, 0, 4444);
      mode = 20;
      return;
    } else
    if(mode == 21) {
      damageTable[0] = 0;
      damageTable[1] = 0;
      backImage = null;
      iconTable = null;
      return;
    } else
    if(mode == 24) {
      animData = new short[64000];
      animIndex = new short[64000];
      directGraphics.getPixels(animData, 0, 320, 0, 40, 320, 200, 4444);
      // animIndex keeps its own copy of the same pixels as animData.
      System.arraycopy(animData, 0, animIndex, 0, animData.length);
      return;
    } else
    if(mode == 6) {
      setLayoutValue(lastCreatedId, 3, 8, 0);
      short tagIndex = getLayoutValue(lastCreatedId, 2, 1);
      // Tags not in the switch leave animId at -1. That -1 is still stored below, and the smaller
      // 20/280 values are used instead of 40/260.
      int animId = -1;
      switch(tagIndex) {
        case 18:
        case 1352:
          animId = 39;
          break;

        case 1091:
          animId = 18;
          break;

        case 1083:
          animId = 36;
          break;

        case 1316:
          animId = 38;
          break;

        case 1410:
          animId = 46;
          break;

        case 1317:
          animId = 40;
          break;

        case 1092:
          animId = 37;
          break;
      }
      setLayoutValue(lastCreatedId, 4, 1, 19);
      setLayoutValue(lastCreatedId, 4, 2, animId);
      if(animId >= 0) {
        setLayoutValue(lastCreatedId, 2, 2, 40);
        setLayoutValue(lastCreatedId, 3, 2, 40);
        setLayoutValue(lastCreatedId, 3, 7, 260);
      } else {
        setLayoutValue(lastCreatedId, 2, 2, 20);
        setLayoutValue(lastCreatedId, 3, 2, 20);
        setLayoutValue(lastCreatedId, 3, 7, 280);
      }
    }
  }

}

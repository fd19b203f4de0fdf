import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static int state;
   public static Sprite[] sprites = new Sprite[60];
   public static byte[][][] tileData;

   /**
    * Reference counters for the frame data in tileData; index 0 of the innermost
    * array counts how many entities use that frame set.
    */
   public static byte[][][] animationTable;
   public static byte[] configData; //default sprite index per entity type, negative for none
   public static boolean dialogOpen;
   public static int tick;
   public static boolean soundOn;
   public static int frameTick;
   public static Hero player;
   public static Vector activeEntities = new Vector(20);
   public static Vector pendingEvents = new Vector(10);
   public static int aCon = -1;
   public static int resId = -1;
   public static String pendingText;
   public static String activeName;
   public static int goalX = -1;
   public static int goalY = -1;
   public static String[] textLines;
   public static DirectGraphics directGraphics;
   public static char[] nameChars;
   public static String playerName;
   public static int[] reservedIds = {1098, 1097, 1099, 1008, 1275, 1101, 1003};
   public static int levelIndex2;
   public static int counter;
   public static int selectedIndex = -1;
   public static byte[][][] eventScripts;
   public static int[] flags = new int[256];
   public static byte[] extraBytes;
   public static int timerStart;
   public static int timerEnd;
   public static int confirmAbortedAnimKeys = 16416;
   public static int keyState;
   public static boolean repaintMap;
   public static boolean repaintHud;
   public static int fadeStep;
   public static int cameraX2;
   public static int cameraMin;
   public static int cameraY2;
   public static int cameraMinY;
   public static Entity cameraSubject;
   public static boolean levelLoaded;
   public static Character focusSprite;
   public static Entity[] entities;
   public static int cacheWindow;
   public static int entityCount;
   public static int[][] collisionTable;
   public static int collisionCount;
   public static long flagBits;
   public static byte[] cellBuffer = new byte[1600]; //keep save state as buffer
   public static boolean dirty;
   public static byte[] mapData = new byte[7268];
   public static byte[][][] scripts;
   public static short[] decodedShortsA; //script ids
   public static short[] decodedShortsB;
   public static short[] decodedShortsC; //highest step value per script
   public static byte[] scriptFlags;
   private static Player musicPlayer;
   private static int currentSound = -1;

   /**
    * Removes the entities flagged for removal and reinitializes the remaining ones.
    */
   public static void updateSprites()
   {
      for (int i = 0; i < entityCount; i++)
      {
         Entity entity = entities[i];
         boolean isShop = false;

         // Removes entities with bit 31 set and bit 30 clear, except type 51 and type 24 entities
         // whose sprite kind is 13.
         if ((entity.flags & 0xc0000000) == Integer.MIN_VALUE && entity.type != 51
                 && (entity.type != 24 || entity.sprite.kind != 13))
         {
            removeSprite(entity);
            // Step back so the entity that removeSprite moved into slot i is checked as well.
            i--;
         }
         else
         {
            // GameData entries other than type 1 are deactivated and, except type 41, get flag
            // 0x10. Only a type 31 entity that is not GameData is reinitialized.
            if (entity instanceof GameData && entity.type != 1)
            {
               isShop = false;

               if (entity.type != 41)
                  entity.flags |= 0x10;

               ((GameData) entity).setActive(false);
            }
            else if (entity.type == 31)
            {
               isShop = true;
            }

            if (isShop)
            {
               // initSprite increments the frame reference counts again for this entity.
               initSprite(entity.type, entity);
               entity.flags &= ~0x20000;
               entity.flags &= ~8;

               ((Character) entity).setState(0);
               entity.update();
            }
         }
      }
   }

   /**
    * Removes the given entity from the list if it exists. Slot 0 is not searched.
    * 
    * @param entity the entity to remove.
    */
   public static void removeSprite(Entity entity)
   {
      int i = entityCount;

      // Pre-decrement stops before slot 0, so the entity in slot 0 is never removed here.
      while (--i > 0)
      {
         if (entities[i] == entity)
         {
            entityCount--;
            // The last entity fills the gap, which breaks the ascending order until sortSprites
            // runs from just before the gap.
            entities[i] = entities[entityCount];
            entities[entityCount] = null;
            sortSprites(i - 1);
            return;
         }
      }
   }

   /**
    * Creates an entity at the given position and adds it to the entity list.
    * 
    * @param type the entity type.
    * @param spriteIndex index into sprites, or -1 for none.
    * @param x the initial x position.
    * @param y the initial y position.
    * @return the created entity.
    */
   public static Character spawnSprite(int type, int spriteIndex, int x, int y)
   {
      Character entity;

      // Types 10 and 36 become GameData with flag 0x10 set from the start.
      if (type != 10 && type != 36)
      {
         entity = new Character();
      }
      else
      {
         GameData data = new GameData();
         entity = data;
         data.flags |= 0x10;
      }

      // The new entity gets an order above all others, so appending it keeps the list sorted
      // without calling sortSprites.
      entity.order = cacheWindow + entityCount;
      entities[entityCount++] = entity;
      entity.type = type;

      if (spriteIndex != -1)
      {
         entity.sprite = GameCanvas.sprites[spriteIndex];
      }

      // Bit 31 marks entities made here; loadGame removes every entity with that bit before
      // restoring states.
      entity.flags |= 0x80000080;
      entity.x = x;
      entity.y = y;

      // Type 10 entities skip update() before reset().
      if (type != 10)
      {
         entity.update();
      }

      entity.reset();
      entity.setup();
      entity.setState(0);

      return entity;
   }

   /**
    * Copies type, flags and parameters of one entry into another.
    * 
    * @param srcIndex entry index to copy from.
    * @param dstIndex entry index to copy to, or -1 to create a new entry.
    * @return the entry that was copied to.
    */
   public static GameData copySprite(int srcIndex, int dstIndex)
   {
      Character src = (Character) findEntry(srcIndex);
      Character dst = null;

      // -1 appends a new GameData with the next order value. Any other index must name a GameData
      // entry, or the cast throws.
      if (dstIndex == -1)
      {
         (dst = new GameData()).order = cacheWindow + entityCount;
         entities[entityCount++] = dst;
      }
      else
      {
         dst = (GameData) findEntry(dstIndex);
      }

      // With no source entry, dst comes back unchanged, so a newly appended entry stays blank.
      if (src != null)
      {
         dst.type = src.type;
         dst.baseType = src.type;
         dst.flags = src.flags;

         // dst gets its own param array, so later changes to either entry do not affect the other.
         dst.param = new short[src.param.length];
         dst.target = null;
         System.arraycopy(src.param, 0, dst.param, 0, dst.param.length);
      }

      return (GameData) dst;
   }

   /**
    * Assigns the sprite and frame data that an entity of the given type uses
    * and counts the frame references.
    * @param type the entity type.
    * @param entity the entity to set up.
    */
   public static void initSprite(int type, Entity entity)
   {
      entity.sprite = null;

      if (1 == type)
      {
         if (flags[213] == 0)
         {
            ((Character) entity).frames = tileData[0][2];
            animationTable[0][2][0]++;

            if (counter == 4)
            {
               animationTable[0][24][0]++;
            }
            else
            {
               if (counter == 30 || counter == 24)
               {
                  flagBits |= 1L << 32;
               }
            }

            animationTable[0][25][0]++;

            // When the saved counter matches, the player frames are restored from offset 56, where
            // packSaveBlock1 writes them.
            if (mapData[1] == counter)
            {
               System.arraycopy(cellBuffer, 56, tileData[0][2], 0, tileData[0][2].length);
            }

            flagBits |= 1L << 28;

            animationTable[1][3][0]++;
            updateCounters();
         }

         if (counter == 18)
         {
            flagBits |= 1L << 40;
         }
      }
      else
      {
        if (58 == type && entity.param[8] == 2)
        {
           animationTable[0][18][0]++;
        }
      }

      // Type 0 takes its sprite from param[4]. A sprite of kind 0 also counts a use of frame set
      // 18 in bank 0.
      if (0 == type)
      {
         entity.sprite = sprites[entity.param[4]];

         if (entity.sprite.kind == 0)
         {
            animationTable[0][18][0]++;
         }
      }
      else
      {
         if (8 == type)
         {
            short index = entity.param[12];
            int bank;

            entity.sprite = sprites[index];

            // Sprite index 0 uses frame bank 0; every other index uses bank 1.
            bank = index == 0 ? 0 : 1;

            ((Character) entity).frames = tileData[bank][entity.param[10]];

            animationTable[bank][entity.param[10]][0]++;

            if (entity.param[8] == 10 || entity.param[8] == 11)
            {
               flagBits |= 1L << 13;
            }
         }

         else
         {
            if (3 == type)
            {
               ((Character) entity).frames = tileData[1][3];
               animationTable[1][3][0]++;
            }
            else
            {
               if (2 == type)
               {
                  ((Character) entity).frames = tileData[0][entity.param[4]];
                  animationTable[0][entity.param[4]][0]++;
               }
               else if (10 == type)
               {
                  if (entity.param[9] == 4)
                  {
                     entity.sprite = GameCanvas.sprites[22];
                     flagBits |= 1L << 21;
                  }
               }
               else
               {

                  if (28 == type)
                  {
                     if (entity.param[4] == 1)
                     {
                        entity.sprite = GameCanvas.sprites[8];
                     }
                     else
                     {
                        entity.sprite = GameCanvas.sprites[12];
                     }
                  }
                  else
                  {
                     if (22 == type)
                     {
                        entity.sprite = GameCanvas.sprites[entity.param[6]];
                     }
                     else if (90 == type)
                     {
                        short index = entity.param[4];

                        entity.sprite = GameCanvas.sprites[index];
                     }
                     else if (48 == type)
                     {
                        entity.sprite = sprites[entity.param[4]];
                     }
                     else if (40 == type)
                     {
                        if (entity.param[8] == 1)
                        {
                           entity.sprite = sprites[8];
                        }
                     }
                     else if (23 == type)
                     {
                        if (entity.param[9] == 1 || entity.param[9] == 2)
                        {
                           entity.sprite = sprites[30];
                        }
                        else
                        {
                           entity.sprite = GameCanvas.sprites[16];
                        }
                     }
                     else if (27 == type)
                     {
                        if (entity.param[5] == 11)
                        {
                           flagBits |= 1L << 30;
                        }
                     }
                     else if (51 == type)
                     {
                        flagBits |= 1L << 13;
                     }
                     else if (39 == type)
                     {
                        ((Character) entity).frames = tileData[0][17];
                        animationTable[0][17][0]++;
                     }
                     else if (32 == type)
                     {
                        if (entity.param[8] == 0)
                        {
                           flagBits |= 1L << 5;
                           flagBits |= 1L << 28;
                        }
                        else if (entity.param[8] == 3)
                        {
                           flagBits |= 1L << 43;
                           flagBits |= 1L << 5;
                        }
                     }
                  }
               }
            }
         }
      }

      //fall back to the default sprite of the entity type
      byte configByte = configData[entity.type];

      // The fallback looks up configData by entity.type, and only when no branch above assigned a
      // sprite.
      if (entity.sprite == null && configByte >= 0)
      {
         entity.sprite = sprites[configByte];
      }
   }

   private static void sortSprites(int index)
   {
      Entity entity;
      int j;

      // Exchange sort by ascending order, starting at index. Entries before index are left
      // untouched.
      for (int i = index; i < entityCount - 1; i++)
      {
         for (j = i; j < entityCount; j++)
         {
            if (entities[i].order > entities[j].order)
            {
               entity = entities[i];
               entities[i] = entities[j];
               entities[j] = entity;
            }
         }
      }

      // Keeps cacheWindow + entityCount one above the highest order. For example, 5 entities with
      // a highest order of 12 give cacheWindow 8, so the next spawn gets order 13.
      cacheWindow = entities[entityCount - 1].order - entityCount + 1;
   }

   /*
    * Packs the player frames, flags, name and texts into cellBuffer
    * for storing in the record store.
    */
   public static void packSaveBlock1()
   {
      int k, i, index;

      //the player frame data goes first, starting at offset 56
      k = tileData[0][2].length;
      System.arraycopy(tileData[0][2], 0, cellBuffer, 56, k);
      index = 56 + k;

      // 256 flags at 4 bytes each take 1024 bytes. With a frame length L, the flags end at 56 + L
      // + 1024, and the whole block must fit in 1600 bytes.
      for (i = 0; i < flags.length; i++)
      {
         writeInt(cellBuffer, index, flags[i]);
         index += 4;
      }

      for (i = 0; i < extraBytes.length; i++)
      {
         cellBuffer[index++] = extraBytes[i];
      }

      for (i = 0; i < nameChars.length; i++)
      {
         writeShort(cellBuffer, index, (short) nameChars[i]);
         index += 2;
      }

      writeShort(cellBuffer, index, (short) goalX);
      index += 2;
      writeShort(cellBuffer, index, (short) goalY);
      index += 2;

      // Strings are stored as a 16-bit length followed by 16-bit chars. A null string is written
      // as length 0.
      if (pendingText != null)
      {
         char[] chars = pendingText.toCharArray();

         writeShort(cellBuffer, index, (short) chars.length);
         index += 2;

         for (i = 0; i < chars.length; i++)
         {
            writeShort(cellBuffer, index, (short) chars[i]);
            index += 2;
         }
      }
      else
      {
         writeShort(cellBuffer, index, (short) 0);
         index += 2;
      }

      if (activeName != null)
      {
         char[] chars = activeName.toCharArray();

         writeShort(cellBuffer, index, (short) chars.length);
         index += 2;

         for (i = 0; i < chars.length; i++)
         {
            writeShort(cellBuffer, index, (short) chars[i]);
            index += 2;
         }
      }
      else
      {
         // This is the last field, so index is not advanced.
         writeShort(cellBuffer, index, (short) 0);
      }
   }

   /**
    * Restores the state written by packSaveBlock1() from cellBuffer.
    */
   private static void unpackSaveBlock1()
   {
      byte[] buffer;
      int k, i, index;

      // Fields must be read in exactly the order packSaveBlock1 writes them.
      k = tileData[0][2].length;
      System.arraycopy(cellBuffer, 56, tileData[0][2], 0, k);
      index = 56 + k;

      // Clears the last byte of every event script entry before the saved state is read.
      for (k = 0; k < eventScripts.length; k++)
      {
         for (i = 0; i < eventScripts[k].length; i++)
         {
            (
            buffer = eventScripts[k][i])[buffer.length - 1] = 0;
         }
      }

      for (i = 0; i < flags.length; i++)
      {
         flags[i] = readInt3(cellBuffer, index);
         index += 4;
      }

      for (i = 0; i < extraBytes.length; i++)
      {
         extraBytes[i] = cellBuffer[index++];
      }

      for (i = 0; i < nameChars.length; i++)
      {
         nameChars[i] = (char) readShort(cellBuffer, index);
         index += 2;
      }

      playerName = new String(nameChars);
      goalX = readShort(cellBuffer, index);
      index += 2;
      goalY = readShort(cellBuffer, index);
      index += 2;
      // Neither of these is saved; both return to -1 on every load.
      aCon = -1;
      resId = -1;

      k = readShort(cellBuffer, index);
      index += 2;

      // A length of 0 leaves pendingText as it was, so a saved null does not clear the current
      // text.
      if (k > 0)
      {
         char[] chars = new char[k];

         for (i = 0; i < chars.length; i++)
         {
            chars[i] = (char) readShort(cellBuffer, index);
            index += 2;
         }

         pendingText = new String(chars);
      }

      k = readShort(cellBuffer, index);
      index += 2;

      if (k > 0)
      {
         char[] chars = new char[k];

         for (i = 0; i < chars.length; i++)
         {
            chars[i] = (char) readShort(cellBuffer, index);
            index += 2;
         }

         activeName = new String(chars);
      }
   }

   public static void saveGame(int popUp)
   {
      int i, index = 0;

      // A positive popUp always packs. Zero packs only when the stored counter byte differs from
      // counter. A negative popUp rewrites the buffers as they are.
      if (popUp > 0 || popUp == 0 && mapData[1] != (byte) counter)
      {
         dirty = false;

         packSaveBlock1();

         // Layout: 0 levelIndex2, 1 counter, 2 dialogOpen, 3 soundOn, 4 sound or -1, 5 tick, then
         // scriptFlags.
         mapData[index++] = (byte) levelIndex2;
         mapData[index++] = (byte) counter;
         mapData[index++] = (byte) (dialogOpen ? (byte) 1: (byte) 0);
         mapData[index++] = (byte) (soundOn ? 1: 0);

         //only a sound that is still playing is stored for restoring on load
         if (currentSound >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
         {
            mapData[index++] = (byte) currentSound;
         }
         else
         {
            mapData[index++] = -1;
         }

         // tick survives only in the range -128..127; for example, 200 reads back as -56.
         mapData[index++] = (byte) tick;

         for (i = 0; i < scriptFlags.length; i++)
         {
            mapData[index++] = scriptFlags[i];
         }

         // The focus is stored as its order value, with 0 when there is none.
         writeShort(mapData, index, focusSprite == null ? (short) 0 : (short) focusSprite.order);
         index += 2;
         writeShort(mapData, index, (short) cameraX2);
         index += 2;
         writeShort(mapData, index, (short) cameraMin);
         index += 2;
         writeShort(mapData, index, (short) cameraY2);
         index += 2;
         writeShort(mapData, index, (short) cameraMinY);
         index += 2;

         // Entity states follow in list order, and readState must consume the same number of
         // bytes.
         for (i = 0; i < entityCount; i++)
         {
            index = entities[i].writeState(mapData, index);
         }
      }
      // The records are written even when nothing was packed.
      writeRecords();
   }

   private static void loadGame()
   {
      int i, index;

      // Loads only when the counter byte in the record equals counter.
      if (mapData[1] == counter)
      {
         stopSound();

         unpackSaveBlock1();

         // Offset 2 skips levelIndex2 and counter.
         index = 2;

         for (i = 0; i < decodedShortsB.length; i++)
         {
            scriptFlags[i] &= ~2;
            stopScript(i);
         }

         resetLevelState();

         for (i = 0; i < collisionCount; i++)
         {
            collisionTable[i][4] = 0;
         }

         cameraSubject = player;

         // The toggles flip state, so they are called only when the saved value differs from the
         // current one.
         if (mapData[index++] != (dialogOpen ? 1 : 0))
         {
            toggleMapLayer();
         }

         if (mapData[index++] != (soundOn ? 1: 0))
         {
            toggleSoundMode();
         }

         if ((i = mapData[index++]) >= 0)
         {
            playSound(i);
         }

         tick = mapData[index++];
         activeEntities.removeAllElements();
         pendingEvents.removeAllElements();

         for (i = 0; i < scriptFlags.length; i++)
         {
            scriptFlags[i] = mapData[index++];
            scriptFlags[i] &= ~2;
         }

         //remove the entities created by spawnSprite()
         for (i = 0; i < entityCount; i++)
         {
            // Step back after each removal so the entity moved into slot i is also checked.
            if ((entities[i].flags & 0x80000000) != 0)
            {
               removeSprite(entities[i]);
               i--;
            }
         }

         focusSprite = (Character) findEntry(readShort(mapData, index));
         index += 2;
         cameraX2 = readShort(mapData, index);
         index += 2;
         cameraMin = readShort(mapData, index);
         index += 2;
         cameraY2 = readShort(mapData, index);
         index += 2;
         cameraMinY = readShort(mapData, index);
         index += 2;

         // States are read in list order, so the list must hold the same entities in the same
         // order as when saved.
         for (i = 0; i < entityCount; i++)
         {
            index = entities[i].readState(mapData, index);
         }

         player.reinitialize();
         // hp and mp are restored from flags 206 and 207, which unpackSaveBlock1 just loaded.
         player.hp = flags[206];
         player.mp = flags[207];
         player.perform(null, 21, 0, 0, 0);
         player.setState(0);

         levelLoaded = true;
         fadeStep = 0;
         dirty = false;
         resetCamera();
         refreshMap();
         refreshHud();
         repaintMap = true;
         repaintHud = true;
      }
   }

   private static void readRecords()
   {
      try
      {
         RecordStore store;

         // Reads only when exactly two records exist. Any exception is discarded and the buffers
         // keep their contents.
         if ((store = RecordStore.openRecordStore("MM2", true)).getNumRecords() == 2)
         {
            store.getRecord(1, cellBuffer, 0);
            store.getRecord(2, mapData, 0);
         }

         store.closeRecordStore();
         return;
      }
      catch (Exception e)
      {
         return;
      }
   }

   private static void writeRecords()
   {
      try
      {
         RecordStore store;
         int numRecords;

         // With fewer than two records, both ids are deleted (failures ignored) and both buffers
         // are added. Otherwise records 1 and 2 are overwritten.
         if ((numRecords = (store = RecordStore.openRecordStore("MM2", true)).getNumRecords()) < 2)
         {
            try
            {
               store.deleteRecord(1);
            }
            catch (Exception e) {}

            try
            {
               store.deleteRecord(2);
            }
            catch (Exception e) {}

            store.addRecord(cellBuffer, 0, cellBuffer.length);
            store.addRecord(mapData, 0, mapData.length);
         }
         else
         {
            store.setRecord(1, cellBuffer, 0, cellBuffer.length);
            store.setRecord(2, mapData, 0, mapData.length);
         }

         store.closeRecordStore();
         return;
      }
      catch (Exception e)
      {
         return;
      }
   }

   /** Reads a little-endian 16 bit value. */
   public static short readShort(byte[] data, int index)
   {
      // For example, the bytes 0x34 0x12 give 0x1234. The result is signed, so 0xFF 0xFF gives -1.
      return (short) ((data[index++] & 0xff) + ((data[index] & 0xff) << 8));
   }

   /** Writes a little-endian 16 bit value. */
   public static void writeShort(byte[] data, int index, short value)
   {
      data[index++] = (byte) (value & 0xff);
      data[index] = (byte) ((value & 0xff00) >> 8);
   }

   /** Reads a little-endian 32 bit value. */
   public static int readInt3(byte[] data, int index)
   {
      // For example, the bytes 0x78 0x56 0x34 0x12 give 0x12345678.
      return (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) + ((data[index++] & 0xff) << 16) + ((data[index] & 0xff) << 24);
   }

   /** Writes a little-endian 32 bit value. */
   public static void writeInt(byte[] data, int index, int value)
   {
      data[index++] = (byte) (value & 0xff);
      data[index++] = (byte) ((value & 0xff00) >> 8);
      data[index++] = (byte) ((value & 0xff0000) >> 16);
      // The byte cast keeps only the top byte, whatever the sign of value.
      data[index] = (byte) ((value & ~0xffffff) >> 24);
   }

   /**
    * Splits the packed script data into the scripts table and counts
    * the sprite frames and flag bits the scripts refer to.
    */
   private static void decodeScripts(byte[] data)
   {
      int index = 0;
      index++;
      short count;
      // The count is a signed byte, so only 0..127 scripts can be declared.
      scripts = new byte[count = (short) data[0]][][];
      decodedShortsA = new short[count];
      decodedShortsC = new short[count];

      for (int i = 0; i < count; i++)
      {
         short maxValue = 0;
         short id = readShort(data, index);
         index += 2;
         decodedShortsA[i] = id;
         // The entry count is followed by two bytes that are skipped.
         byte entryCount = data[index++];
         index += 2;
         scripts[i] = new byte[entryCount][];

         for (int j = 0; j < entryCount; j++)
         {
            int start = index;
            byte kind = data[index++];
            // The byte after the kind is skipped.
            index++;
            int spriteKind = -1;

            switch (kind)
            {
               case 2:
               {
                  Entity entity;

                  // The entity is resolved through findEntry at decode time. If nothing is found,
                  // spriteKind stays -1 and opcode 106 counts nothing.
                  if ((entity = findEntry(readShort(data, index))) != null && entity.sprite != null)
                  {
                     spriteKind = entity.sprite.kind;
                  }
                  index += 2;
                  break;
               }
               case 3:
                  spriteKind = readShort(data, index);
                  index += 2;
                  // The shift uses only the low 6 bits of spriteKind; for example, 70 sets bit 6.
                  flagBits |= 1L << spriteKind;
                  break;
               default:
                  break;
            }

            short stepCount = readShort(data, index);
            index += 2;

            for (int k = 0; k < stepCount; k++)
            {
               short value = readShort(data, index);
               index += 2;

               if (value > maxValue)
               {
                  maxValue = value;
               }

               byte opCount = data[index++];

               for (int op = 0; op < opCount; op++)
               {
                  //skip the arguments of each command
                  switch (data[index++] & 0xff)
                  {
                     // These opcodes carry two 16-bit arguments.
                     case 11:
                     case 12:
                     case 21:
                     case 31:
                     case 41:
                        index += 2;
                        index += 2;
                        break;
                     case 22:
                     case 42:
                        index++;
                        break;
                     case 23:
                     case 24:
                     case 43:
                     case 44:
                        index += 4;
                        break;
                     case 32:
                        index += 2;
                        break;
                     // 39 falls through into 38, so it carries 6 bytes of arguments.
                     case 39:
                        index += 2;
                     case 38:
                     case 124:
                     case 125:
                        index += 2;
                        index += 2;
                        break;
                     case 101:
                     case 102:
                     case 103:
                     case 104:
                     case 110:
                     case 111:
                     case 112:
                     case 113:
                     case 114:
                     case 121:
                        index += 2;
                        break;
                     case 106:
                     {
                        short frameIndex = readShort(data, index);
                        index += 2;

                        // Counts the frame set in bank 0 for sprite kind 0 and in bank 1 for kind
                        // 28; other kinds count nothing.
                        if (spriteKind == 0)
                        {
                           animationTable[0][frameIndex][0]++;
                           break;
                        }

                        if (spriteKind == 28)
                        {
                           animationTable[1][frameIndex][0]++;
                        }
                        break;
                     }
                     case 116:
                     {
                        short value2 = readShort(data, index);
                        index += 2;

                        // Opcode 116 carries 4 bytes. A first value of 4 sets bit 47.
                        if (value2 == 4)
                        {
                           flagBits |= 0x800000000000L;
                        }
                        index += 2;
                        break;
                     }
                     // Unlisted opcodes are taken to have no arguments. An opcode with arguments
                     // that is missing here shifts every later read.
                     default:
                        break;
                  }
               }
            }

            // Each copy spans from the kind byte through the entry's last argument.
            int length = index - start;
            //two spare bytes at the end of each script
            scripts[i][j] = new byte[length + 2];
            System.arraycopy(data, start, scripts[i][j], 0, length);
         }

         // The largest step value seen across all entries of this script.
         decodedShortsC[i] = maxValue;
      }

      decodedShortsB = new short[count];

      for (int i = 0; i < decodedShortsB.length; i++)
      {
         // Every script starts with -1 here, and its scriptFlags start at 0.
         decodedShortsB[i] = -1;
      }

      scriptFlags = new byte[count];
   }

   /**
    * @return the index of the script with the given id, or -1.
    */
   public static int findScript(int id)
   {
      // Linear search; with duplicate ids the first match wins.
      for (int i = 0; i < decodedShortsA.length; i++)
      {
         if (decodedShortsA[i] == id)
         {
            return i;
         }
      }

      return -1;
   }
}

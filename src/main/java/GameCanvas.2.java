import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas
  extends Canvas
  implements Runnable, PlayerListener
{
  static GameCanvas instance;
  static boolean paused;
  static boolean ready;
  static boolean paused2;
  static boolean soundEnabled;
  static int countdown;
  static int cameraZoom;
  static int frameCounter;
  static int unlockedLevels;
  static int cameraX3;
  static int levelIndex;
  static int cameraY3;
  static int animTick2;
  static String[] hintLabels;
  static boolean blinking;
  static int activeEvent;
  static int soundState;
  static boolean shakeEnabled;
  static int menuSel;
  static int animTicks;
  static short[] spriteType;
  static short[] ammo2;
  static int[] centers;
  static int[] boxOffsetZ;
  static int[] moveTimer;
  static int eventDelay;
  static int fadeTimer;
  static boolean bonusEnabled;
  static Image[][] sprites;
  static short[][] blobSizes;
  static short[][] chunkWidths;
  static byte[][] chunkFlags;
  static byte[][][] chunkLayers;
  static short[][][] chunkSprites;
  static byte[][][][] pointX;
  static byte[][][][] pointY;
  static byte[][][][] pointEndX;
  static int[] fillColors;
  static short[] drawIndex;
  static short[] drawDepth;
  static short[] drawX;
  static short[] drawY;
  static short[] drawZ;
  static short[] drawAlpha;
  static short[] screenX;
  static short[] screenY;
  static short[] drawImageA;
  static short[] drawImageB;
  static short[][][] frameIndexTable;
  static byte[][] tileCells;
  static byte[][] tileLeft;
  static byte[][] tileDeltas;
  static byte[][] tileColors;
  static short mapCols;
  static short mapRows;
  static short gridWidth;
  static byte[] visibilityBits;
  static byte tileSize;
  static int currentLevel;
  static int nextLevel;
  static int curFrame;
  static int cameraX2;
  static int cameraY2;
  static int[] animTimer;
  static int comboScore;
  static int[] facing;
  static int[] facingSign;
  static boolean cyclingPalette;
  static int paletteAngle;
  static int[] colorPaletteA;
  static int[] colorPaletteB;
  static byte[] cornerTileA;
  static byte[] cornerTileB;
  static int menuSelection;
  static int lastKeyCode;
  static int keyState;
  static String[] levelFiles;
  
  static void handleMenuKey(int key)
  {
    switch (CGame.state)
    {
    case 2: 
      switch (instance.keyToAction(key))
      {
      case 1: 
        // The count is added before subtracting so the modulo stays non-negative. With count 2,
        // selection 0 wraps to 1.
        menuSelection = ((menuSelection + 2 - 1) % 2);
        break;
      case 6: 
        menuSelection = ((menuSelection + 1) % 2);
        break;
      default: 
        if ((key == -7) || (instance.keyToAction(key) == 8)) {
          if (menuSelection == 0) {
            changeState(4);
          } else if (menuSelection == 1) {
            changeState(69);
          }
        }
        break;
      }
      break;
    case 4: 
    {
      if (key == -6)
      {
        changeState(2);
        return;
      }
      // There are 2 items, or 3 once any level is unlocked. The selection numbers below mean
      // different items in each layout.
      int itemCount = 2;
      if (unlockedLevels > 0) {
        itemCount++;
      }
      switch (instance.keyToAction(key))
      {
      case 1: 
        menuSelection = ((menuSelection + itemCount - 1) % itemCount);
        break;
      case 6: 
        menuSelection = ((menuSelection + 1) % itemCount);
        break;
      default: 
        if ((key == -7) || (instance.keyToAction(key) == 8)) {
          if (unlockedLevels > 0)
          {
            if (menuSelection == 0)
            {
              nextLevel = cameraY3;
              changeState(17);
            }
            else if (menuSelection == 1)
            {
              changeState(5);
            }
            else if (menuSelection == 2)
            {
              changeState(10);
            }
            else if (menuSelection == itemCount - 1)
            {
              changeState(2);
            }
          }
          else if (menuSelection == 0)
          {
            // unlockedLevels is 0 here, so this starts level 1.
            nextLevel = (unlockedLevels + 1);
            changeState(17);
          }
          else if (menuSelection == 1)
          {
            changeState(10);
          }
          else if (menuSelection == itemCount - 1)
          {
            changeState(2);
          }
        }
        break;
      }
      break;
    }
    // Selection stays within 0..min(unlockedLevels, levelFiles.length - 1) and wraps both ways.
    // Levels are numbered from 1, so nextLevel is selection + 1.
    case 5: 
      switch (instance.keyToAction(key))
      {
      case 1: 
      case 2: 
        menuSelection -= 1;
        if (menuSelection < 0)
        {
          menuSelection = unlockedLevels;
          if (menuSelection > levelFiles.length - 1) {
            menuSelection = (levelFiles.length - 1);
          }
        }
        break;
      case 6: 
      case 5: 
        menuSelection += 1;
        if ((menuSelection > unlockedLevels) || (menuSelection > levelFiles.length - 1)) {
          menuSelection = 0;
        }
        break;
      }
      if (key == -6)
      {
        changeState(4);
        return;
      }
      if ((key == -7) || (instance.keyToAction(key) == 8))
      {
        nextLevel = (menuSelection + 1);
        changeState(17);
      }
      break;
    case 6: 
    {
      int itemCount = 6;
      int item0 = 0;
      int item1 = 1;
      int item2 = 2;
      int item3 = 3;
      int item4 = 4;
      int item5 = 5;
      // After the decrements there are 5 items, and items 3, 4 and 5 become 2, 3 and 4. Selection
      // 2 is therefore the sound toggle.
      itemCount--;item3--;item4--;item5--;
      int noItem = -1;
      switch (instance.keyToAction(key))
      {
      case 1: 
        menuSelection = ((menuSelection + itemCount - 1) % itemCount);
        // Navigation returns early, so the soft-key checks below never see these actions.
        return;
      case 6: 
        menuSelection = ((menuSelection + 1) % itemCount);
        return;
      case 2: 
      case 5: 
      // Actions 2, 5 and 8 on the sound item toggle it at once. On other items they fall through
      // to the confirm checks.
      case 8: 
        if (menuSelection == noItem)
        {
          onShow();
          return;
        }
        if (menuSelection == item3)
        {
          toggleSoundState();
          return;
        }
        break;
      }
      if (key == -6)
      {
        CGame.state = 3;
        return;
      }
      if ((key == -7) || (instance.keyToAction(key) == 8))
      {
        if (menuSelection == item0)
        {
          CGame.state = 3;
        }
        else if (menuSelection == item1)
        {
          startLevel(currentLevel, false);
          changeState(3);
        }
        else if (menuSelection == item4)
        {
          changeState(2);
        }
        else if (menuSelection == item5)
        {
          changeState(69);
        }
        else if (menuSelection == noItem)
        {
          onShow();
        }
        else if (menuSelection == item3)
        {
          toggleSoundState();
        }
      }
      break;
    }
    case 9: 
      // Input is ignored until animTick2 exceeds 10.
      if ((animTick2 > 10) && ((key == -7) || (instance.keyToAction(key) == 8)))
      {
        // currentLevel is numbered from 1, so levelFiles.length means the last level.
        if (currentLevel == levelFiles.length)
        {
          changeState(12);
        }
        else if ((currentLevel == levelFiles.length - 1) && (unlockedLevels < currentLevel))
        {
          changeState(12);
        }
        else
        {
          nextLevel = (currentLevel + 1);
          changeState(17);
        }
      }
      else if ((animTick2 > 10) && (key == -6))
      {
        startLevel(currentLevel, false);
        changeState(3);
      }
      break;
    case 10: 
      if (key == -6)
      {
        changeState(4);
        return;
      }
      if ((instance.keyToAction(key) == 2) || (instance.keyToAction(key) == 1))
      {
        if (menuSelection > 0) {
          menuSelection -= 1;
        }
      }
      else if (((key == -7) || (instance.keyToAction(key) == 6) || (instance.keyToAction(key) == 5)) && 
        (hintLabels != null) && (menuSelection < hintLabels.length - 5 * instance.getHeight() / 128)) {
        menuSelection += 1;
      }
      break;
    case 12: 
      // With paused2 set, any key in this state resets countdown to 10000.
      if (paused2) {
        countdown = 10000;
      }
      if ((key == -6) || (key == -7) || (instance.keyToAction(key) == 8))
      {
        if (currentLevel == levelFiles.length)
        {
          // On the last level, the first confirm only sets paused2. Leaving needs another key once
          // soundEnabled is true.
          if (!paused2)
          {
            paused2 = true;
          }
          else if (soundEnabled)
          {
            changeState(2);
          }
        }
        else
        {
          changeState(2);
        }
      }
      break;
    }
  }
  
  static void handleKey2(int key)
  {
    // The key is recorded in frameCounter, then routed to gameplay in state 3 or to the menus
    // otherwise.
    frameCounter = key;
    if (CGame.state == 3) {
      handleKey(key);
    } else {
      handleMenuKey(key);
    }
  }
  
  /**
   * Maps indexes 0..3 to the key codes for 1, 6, 3 and 4 on the number pad. Any other index
   * returns -1.
   */
  static int indexToKey(int index)
  {
    if (index == 0) {
      return 49;
    }
    if (index == 1) {
      return 54;
    }
    if (index == 2) {
      return 51;
    }
    if (index == 3) {
      return 52;
    }
    return -1;
  }
  
  static void processInput(int key, int mode)
  {
    // Input handling is locked on the canvas instance. Mode 2 runs the key handler first, then
    // onStateChange.
    synchronized (instance)
    {
      if (mode == 0) {
        handleKey2(key);
      } else if (mode == 1) {
        onStateChange(key);
      } else if (mode == 2)
      {
        handleKey2(key);
        onStateChange(key);
      }
    }
  }
  
  protected void keyPressed(int keyCode)
  {
    // Keys are ignored in state 0.
    if (CGame.state == 0)
    {
      return;
    }
    keyState = 0;
    lastKeyCode = keyCode;
  }
  
  protected void keyReleased(int keyCode)
  {
    if (CGame.state == 0)
    {
      return;
    }
    // 2 means released straight after a press. Any other prior value gives 1, including the
    // initial 3.
    if (keyState == 0) {
      keyState = 2;
    } else {
      keyState = 1;
    }
    lastKeyCode = keyCode;
  }
  
  /**
   * Repeats are ignored; only press and release change keyState.
   */
  protected void keyRepeated(int keyCode) {}
  
  /**
   * Redraws the map cells that lie in front of the draw entry at index and returns true if any
   * cell was drawn. The covered range is clamped to 0..mapCols and 0..mapRows inclusive, because
   * the loops use <=.
   */
  static boolean drawTileOverlay(Graphics graphics, int index)
  {
    int minCol = 0;
    int minRow = 0;
    int maxCol = 0;
    int maxRow = 0;
    int spriteX = 0;
    int spriteY = 0;
    int spriteZ = 0;
    boolean drewTile = false;
    if ((drawDepth[index] != 0) && (drawDepth[index] != 14))
    {
      short baseX = screenX[index];short baseY = screenY[index];
      // Cells are 13 by 8 pixels. For example, screenX 40 with width 20 spans columns 40/13 = 3 to
      // 59/13 = 4.
      minCol = baseX / 13;
      minRow = baseY / 8;
      maxCol = (baseX + (drawImageA[index] - 1)) / 13;
      maxRow = (baseY + (drawImageB[index] - 1)) / 8;
      if (minCol < 0) {
        minCol = 0;
      }
      if (minRow < 0) {
        minRow = 0;
      }
      if (maxCol > mapCols) {
        maxCol = mapCols;
      }
      if (maxRow > mapRows) {
        maxRow = mapRows;
      }
      spriteX = drawX[index];
      spriteY = drawY[index];
      spriteZ = drawZ[index];
    }
    else
    {
      short baseX = screenX[index];short baseY = screenY[index];
      int centerOff = 0;
      // At cameraZoom 100 or more the column range widens by 8 pixels on each side.
      if (cameraZoom >= 100) {
        centerOff = 8;
      }
      minCol = (baseX - centerOff) / 13;
      minRow = baseY / 8;
      // Below drawAlpha 30 the far edge uses the full width and height rather than width minus 1,
      // which can take in one more cell.
      if (drawAlpha[index] < 30)
      {
        maxCol = (baseX + (drawImageA[index] + 2 * centerOff)) / 13;
        maxRow = (baseY + drawImageB[index]) / 8;
      }
      else
      {
        maxCol = (baseX + (drawImageA[index] - 1) + 2 * centerOff) / 13;
        maxRow = (baseY + (drawImageB[index] - 1)) / 8;
      }
      if (minCol < 0) {
        minCol = 0;
      }
      if (minRow < 0) {
        minRow = 0;
      }
      if (maxCol > mapCols) {
        maxCol = mapCols;
      }
      if (maxRow > mapRows) {
        maxRow = mapRows;
      }
      spriteX = drawX[index];
      spriteY = drawY[index];
      spriteZ = drawZ[index];
      // While boxOffsetZ[0] is positive, the test point moves 15 units (half of 30) along the
      // facing axis, signed by facingSign.
      if (boxOffsetZ[0] > 0)
      {
        if (facing[drawIndex[index]] == 1) {
          spriteY += facingSign[drawIndex[index]] * 30 / 2;
        } else if (facing[drawIndex[index]] == 2) {
          spriteX -= facingSign[drawIndex[index]] * 30 / 2;
        }
      }
    }
    for (int cx = minCol; cx <= maxCol; cx++) {
      for (int cy = minRow; cy <= maxRow; cy++)
      {
        // The map is split into blocks of tileSize by tileSize cells. cellIndex picks the block
        // and tileIndex the cell inside it. For example, with tileSize 4, gridWidth 10, cx 9 and
        // cy 5, the block is 2 + 1*10 = 12 and the cell is 1 + 1*4 = 5.
        int cellIndex = cx / tileSize + cy / tileSize * gridWidth;
        // one visibility bit per block, highest bit first
        if ((visibilityBits[(cellIndex / 8)] >> 8 - (cellIndex % 8 + 1) & 0x1) == 1)
        {
          int tileIndex = cx % tileSize + cy % tileSize * tileSize;
          int hitA = 0;
          int cornerA = 0;
          int cornerB = 0;
          // Each cell byte packs two heights, the high nibble for half A and the low nibble for
          // half B, in steps of 30. A half only occludes when its height is above the sprite's
          // spriteZ.
          int topA = (tileColors[cellIndex][tileIndex] >> 4 & 0xF) * 30;
          int topB = (tileColors[cellIndex][tileIndex] & 0xF) * 30;
          if (topA > spriteZ)
          {
            // Negative bytes get 256 added so they read as 0..255. The bound is (value + 1) * 30,
            // so a stored 0 still covers 30 units.
            int edgeX = ((tileLeft[cellIndex][(tileIndex * 2)] < 0 ? tileLeft[cellIndex][(tileIndex * 2)] + 256 : tileLeft[cellIndex][(tileIndex * 2)]) + 1) * 30;
            if ((spriteY < ((tileDeltas[cellIndex][(tileIndex * 2)] < 0 ? tileDeltas[cellIndex][(tileIndex * 2)] + 256 : tileDeltas[cellIndex][(tileIndex * 2)]) + 1) * 30) && (spriteX < edgeX)) {
              hitA = 1;
            }
          }
          if (hitA > 0) {
            cornerA = 1;
          }
          if (topB > spriteZ)
          {
            int edgeX = ((tileLeft[cellIndex][(tileIndex * 2 + 1)] < 0 ? tileLeft[cellIndex][(tileIndex * 2 + 1)] + 256 : tileLeft[cellIndex][(tileIndex * 2 + 1)]) + 1) * 30;
            if ((spriteY < ((tileDeltas[cellIndex][(tileIndex * 2 + 1)] < 0 ? tileDeltas[cellIndex][(tileIndex * 2 + 1)] + 256 : tileDeltas[cellIndex][(tileIndex * 2 + 1)]) + 1) * 30) && (spriteX < edgeX)) {
              // When both halves hit, 4 overwrites 1, but cornerA was already set from the first
              // test. Both corners then draw the full tile. One corner alone draws the alternate
              // tile from the other corner table, or nothing when that entry is -1.
              hitA = 4;
            }
          }
          if (hitA >= 4) {
            cornerB = 1;
          }
          if (hitA > 0)
          {
            drewTile = true;
            byte tileCell = tileCells[cellIndex][tileIndex];
            byte cornerBTile = cornerTileB[tileCell];
            byte cornerATile = cornerTileA[tileCell];
            int edgeX = 0;
            if ((cornerA != 0) && (cornerB != 0))
            {
              // The tile sheet holds 7 tiles of 13x8 pixels per row, so tile 9 comes from column
              // 2, row 1, at source (26, 8). Anchor 20 is Graphics.TOP | Graphics.LEFT.
              int sheetCol = tileCell % 7;
              int sheetRow = tileCell / 7;
              graphics.drawRegion(sprites[23][0], sheetCol * 13, sheetRow * 8, 13, 8, 0, cx * 13 - cameraX2 + edgeX, cy * 8 - cameraY2, 20);
            }
            else if ((cornerA != 0) && (cornerBTile != -1))
            {
              int sheetCol = cornerBTile % 7;
              int sheetRow = cornerBTile / 7;
              graphics.drawRegion(sprites[23][0], sheetCol * 13, sheetRow * 8, 13, 8, 0, cx * 13 - cameraX2 + edgeX, cy * 8 - cameraY2, 20);
            }
            else if ((cornerB != 0) && (cornerATile != -1))
            {
              int sheetCol = cornerATile % 7;
              int sheetRow = cornerATile / 7;
              graphics.drawRegion(sprites[23][0], sheetCol * 13, sheetRow * 8, 13, 8, 0, cx * 13 - cameraX2 + edgeX, cy * 8 - cameraY2, 20);
            }
          }
        }
      }
    }
    return drewTile;
  }
  
  static void updatePalette()
  {
    int[] palette;
    // curFrame 0, 1 and the initial -1 all use palette B.
    if (curFrame <= 1) {
      palette = colorPaletteB;
    } else {
      palette = colorPaletteA;
    }
    if (cyclingPalette)
    {
      int paletteIdx = animTicks % palette.length;
      for (int idx = 0; idx < fillColors.length; idx++)
      {
        int bright = 0;
        if (idx < 11) {
          // Brightness goes from +100 at index 0 down to 0 at 11, then drops by 14 per index.
          // Index 5, for example, gets 6*100/11 = 54. Even ticks add 50.
          bright = (11 - 1 - idx + 1) * 100 / 11;
        } else if (idx > 11) {
          bright = -70 * (idx - 11) / 5;
        }
        if (animTicks % 2 == 0) {
          bright += 50;
        }
        int red = (palette[paletteIdx] >> 16 & 0xFF) + bright;
        if (red > 255) {
          red = 255;
        } else if (red < 0) {
          red = 0;
        }
        int green = (palette[paletteIdx] >> 8 & 0xFF) + bright;
        if (green > 255) {
          green = 255;
        } else if (green < 0) {
          green = 0;
        }
        int blue = (palette[paletteIdx] & 0xFF) + bright;
        if (blue > 255) {
          blue = 255;
        } else if (blue < 0) {
          blue = 0;
        }
        fillColors[idx] = ((red << 16) + (green << 8) + blue);
      }
    }
    else
    {
      int startIdx = 22 - animTimer[0];
      if (startIdx < 0) {
        startIdx = 0;
      }
      // fixed point, 12 fractional bits
      int stepQ = (startIdx << 12) / 22 + 256;
      paletteAngle += stepQ;
      int peak = 11;
      int rise = 100;
      int fall = 14;
      int flashBoost = 60;
      if (curFrame == 0)
      {
        peak = 9;
        rise = 50;
        fall = 10;
        flashBoost = 60;
      }
      else if (curFrame == 1)
      {
        peak = 8;
        rise = 50;
        fall = 10;
        flashBoost = 60;
      }
      else if (curFrame == 2)
      {
        peak = 11;
        rise = 100;
        fall = 12;
        flashBoost = 50;
      }
      else if (curFrame == 3)
      {
        peak = 10;
        rise = 90;
        fall = 10;
        flashBoost = 45;
      }
      for (int idx = 0; idx < fillColors.length; idx++)
      {
        // The integer part of paletteAngle picks two neighbouring entries, with wraparound. The
        // low 12 bits then blend linearly from one to the other.
        int colorA = (paletteAngle >> 12) % palette.length;
        int colorB = (colorA + 1) % palette.length;
        int offset = 0;
        // Brightness peaks at index 0 with +rise and falls linearly to 0 at peak. Past peak it
        // drops by fall per index, and every channel is clamped to 0..255.
        if (idx < peak) {
          offset = (peak - idx) * rise / peak;
        } else if (idx > peak) {
          offset = -fall * (idx - peak);
        }
        int flash = 0;
        // Flash frequency rises with comboScore: every 5th tick up to 25, every 3rd up to 50, and
        // every 2nd above 50.
        if (comboScore > 0)
        {
          if ((comboScore > 50) && (animTicks % 2 == 0)) {
            flash = 1;
          } else if ((comboScore > 25) && (comboScore <= 50) && (animTicks % 3 == 0)) {
            flash = 1;
          } else if ((comboScore <= 25) && (animTicks % 5 == 0)) {
            flash = 1;
          }
          if (flash != 0) {
            offset += flashBoost;
          }
        }
        int frac = paletteAngle % 4096;
        int rA = palette[colorA] >> 16 & 0xFF;
        int rMix = rA + ((palette[colorB] >> 16 & 0xFF) - rA) * frac / 4096 + offset;
        if (rMix > 255) {
          rMix = 255;
        } else if (rMix < 0) {
          rMix = 0;
        }
        int gA = palette[colorA] >> 8 & 0xFF;
        int gMix = gA + ((palette[colorB] >> 8 & 0xFF) - gA) * frac / 4096 + offset;
        if (gMix > 255) {
          gMix = 255;
        } else if (gMix < 0) {
          gMix = 0;
        }
        int bA = palette[colorA] & 0xFF;
        int bMix = bA + ((palette[colorB] & 0xFF) - bA) * frac / 4096 + offset;
        if (bMix > 255) {
          bMix = 255;
        } else if (bMix < 0) {
          bMix = 0;
        }
        fillColors[idx] = ((rMix << 16) + (gMix << 8) + bMix);
      }
    }
  }
  
  /**
   * Draws the frame as 1-pixel-tall spans in a fixed 16-step grey ramp from white to black. The
   * frame comes from spriteType[1] and ammo2[1]; index only supplies the position.
   */
  static boolean drawSpriteLines(Graphics graphics, int index)
  {
    short typeId = spriteType[1];
    short ammoId = ammo2[1];
    short frameIdx = frameIndexTable[0][typeId][ammoId];
    Object placeholder = null;
    short baseX = screenX[index];short baseY = screenY[index];
    for (int layerIdx = 0; layerIdx < chunkFlags[0][frameIdx]; layerIdx++)
    {
      byte colorIndex = chunkLayers[0][frameIdx][layerIdx];
      graphics.setColor(new int[] { 16777215, 9079434, 8092539, 7105644, 6118749, 5066061, 4342338, 4013373, 3618615, 3223857, 2829099, 2434341, 1842204, 1250067, 657930, 0 }[colorIndex]);
      for (int rowIdx = 0; rowIdx < chunkSprites[0][frameIdx][layerIdx]; rowIdx++)
      {
        int offX = 0;
        int offY = 0;
        int widthStep = (pointEndX[0][frameIdx][layerIdx][rowIdx] - pointEndX[0][frameIdx][layerIdx][rowIdx] << 12) / moveTimer[1];
        int unitScale = 4096;
        // Sizes and positions are divided by moveTimer[1] in 12-bit fixed point, so it must be
        // nonzero.
        int blobSize = (blobSizes[0][frameIdx] << 12) / moveTimer[1];
        int halfInset = ((blobSize * unitScale >> 12) - blobSize) / 2;
        graphics.fillRect(pointX[0][frameIdx][layerIdx][rowIdx] * unitScale / moveTimer[1] - cameraX2 + baseX + offX - halfInset, (pointY[0][frameIdx][layerIdx][rowIdx] << 12) / moveTimer[1] - cameraY2 + baseY + offY, ((pointEndX[0][frameIdx][layerIdx][rowIdx] - pointX[0][frameIdx][layerIdx][rowIdx] + 1) * unitScale >> 12) + 1, 1);
      }
    }
    return false;
  }
  
  static boolean drawSprites(Graphics graphics, int index)
  {
    // bonusEnabled switches every sprite to the grey span renderer.
    if (bonusEnabled) {
      return drawSpriteLines(graphics, index);
    }
    short typeId = spriteType[1];
    short ammoId = ammo2[1];
    short frameIdx = frameIndexTable[0][typeId][ammoId];
    Object placeholder = null;
    short baseX = screenX[index];short baseY = screenY[index];
    // Flicker fires on a random 1 in 10 and on ticks divisible by 50 to 53. It is suppressed while
    // eventDelay or fadeTimer runs.
    int flicker = 0;
    if (CGame.random(10) == 0) {
      flicker = 1;
    }
    if ((animTicks % 50 == 0) || (animTicks % 51 == 0) || (animTicks % 52 == 0) || (animTicks % 53 == 0)) {
      flicker = 1;
    }
    if ((eventDelay > 0) || (fadeTimer > 0)) {
      flicker = 0;
    }
    for (int layer = 0; layer < chunkFlags[0][frameIdx]; layer++)
    {
      // The layer colour is blended toward white with weight animTicks % 5 * 2, which runs from 0
      // to 8.
      graphics.setColor(blendColor(fillColors[chunkLayers[0][frameIdx][layer]], 16777215, animTicks % 5 * 2));
      for (int spriteIdx = 0; spriteIdx < chunkSprites[0][frameIdx][layer]; spriteIdx++)
      {
        int shiftX = 0;
        int shiftY = 0;
        if (shakeEnabled) {
          shiftX += CGame.sin(centers[1] + 33 + baseY + shiftY + animTicks * 10) * 10 >> 8;
        }
        if (flicker != 0) {
          // Flicker replaces the shake offset. Its amplitude factor shrinks from 8 at row 0 to 0
          // at row chunkWidths.
          shiftX = CGame.sin(pointY[0][frameIdx][layer][spriteIdx] * 10 + animTicks * 15) * ((chunkWidths[0][frameIdx] - pointY[0][frameIdx][layer][spriteIdx]) * 8 / chunkWidths[0][frameIdx]) >> 8;
        }
        int widthStep = (pointEndX[0][frameIdx][layer][spriteIdx] - pointEndX[0][frameIdx][layer][spriteIdx] << 12) / moveTimer[0];
        int scale = 4096;
        if ((blinking) && (eventDelay > 0)) {
          // The scale is 12-bit fixed point. When blinking, eventDelay 3 gives 1024 (a quarter)
          // and 1 gives 3072. When fading, fadeTimer 3 gives 4096 and 1 gives 1365.
          scale = (4 - eventDelay << 12) / 4;
        } else if ((!blinking) && (fadeTimer > 0)) {
          scale = (fadeTimer << 12) / 3;
        }
        int scaleUsed = scale;
        int blobBase = (blobSizes[0][frameIdx] << 12) / moveTimer[1];
        // This recentres the scaled span. With blobBase 40 at half scale, (20 - 40)/2 = -10, so
        // subtracting it moves the span 10 pixels right.
        int halfInset = ((blobBase * scaleUsed >> 12) - blobBase) / 2;
        // interlaced: every third frame mirrors, other frames skip odd or even rows
        if (animTicks % 3 == 0)
        {
          shiftX *= -1;
          if (pointY[0][frameIdx][layer][spriteIdx] % 2 == 0) {
            continue;
          }
        }
        else if ((animTicks % 3 == 1) && (pointY[0][frameIdx][layer][spriteIdx] % 2 == 1))
        {
          continue;
        }
        graphics.fillRect(pointX[0][frameIdx][layer][spriteIdx] * scaleUsed / moveTimer[0] - cameraX2 + baseX + shiftX - halfInset, (pointY[0][frameIdx][layer][spriteIdx] << 12) / moveTimer[0] - cameraY2 + baseY + shiftY, ((pointEndX[0][frameIdx][layer][spriteIdx] - pointX[0][frameIdx][layer][spriteIdx] + 1) * scaleUsed >> 12) + 1, 1);
      }
    }
    return false;
  }
  
  static
  {
    paused = false;
    ready = false;
    unlockedLevels = 0;
    cameraX3 = 0;
    cameraY3 = 0;
    curFrame = -1;
    paletteAngle = 0;
    colorPaletteA = new int[] { 16740746, 16736222, 14768383, 
      12087039, 8229119, 5351167, 4177151, 915338, 4652882, 
      8257343, 13434624, 16760638, 16750401 };
    
    colorPaletteB = new int[] { 16689590, 16687083, 15638014, 
      13871614, 11910910, 10604542, 9886462, 4061341, 8454021, 
      11403098, 15659548, 16765557, 16760196 };
    
    // Both corner tables are indexed by cell value. -1 means no partial tile, so a cell covered on
    // one half only draws nothing.
    cornerTileA = new byte[] { -1, 2, 2, 3, -1, -1, -1, -1, -1, 
      -1, -1, -1, 2, 2, 3, 3, 2, 3, -1, -1, -1 };
    
    cornerTileB = new byte[] { -1, -1, -1, -1, 4, 4, 6, 6, 4, 
      4, 6, 6, 6, 6, 4, 4, 4, 6, -1, -1, -1 };
    
    keyState = 3;
    // The length of this list bounds level select and the last-level checks.
    levelFiles = new String[] { "level535.bin", "level536.bin", "level537.bin", "level538.bin", "level541.bin", "level540.bin", 
      "level106.bin", "level526.bin", 
      "level108.bin", 
      "level104.bin", 
      "level109.bin", 
      "level113.bin", 
      "level546.bin" };
  }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  /**
   * Applies one path event to its target. Kind 0 drives a block, kind 2 flips switchActive (an
   * even number of kind-2 events cancels out), and kind 3 toggles an enemy.
   */
  static void processSlotEvent(int idx, int val) {
    if (eventKind[idx] == 0) {
      short sprite = eventSprite[idx];
      blockKinds[sprite] = 2;
      if (stripCount[10] > 0 && speedTable[10][0] > 1) {
        animFrame2[sprite] = 1;
      } else {
        animFrame2[sprite] = 0;
      }
      animTimer2[sprite] = 0;
      // A blockStates value of -1 means unset. The first nonzero value is assigned, later values
      // accumulate with byte wraparound, and a zero value resets it to -1.
      if (eventValue[idx] != 0) {
        if (blockStates[eventSprite[idx]] == -1) {
          blockStates[eventSprite[idx]] = (byte) eventValue[idx];
        } else {
          blockStates[eventSprite[idx]] += eventValue[idx];
        }
      } else {
        blockStates[eventSprite[idx]] = -1;
      }
      // A block whose blockFlags is -1 is claimed here, and its state is forced back to -1 even if
      // a value was just applied.
      if (blockFlags[sprite] == -1) {
        blockFlags[sprite] = 1;
        blockStates[sprite] = -1;
      }
    } else if (eventKind[idx] == 2) {
      switchActive = !switchActive;
    } else if (eventKind[idx] == 3) {
      short sprite = eventSprite[idx];
      if (enemyDead[sprite]) {
        // A dead enemy comes back only when enemyStates is 0 (no cap) or enemyFlags has not yet
        // reached that cap. Each kill below increments enemyFlags.
        if (enemyStates[sprite] == 0 || enemyFlags[sprite] < enemyStates[sprite]) {
          enemyDead[sprite] = false;
        }
      } else {
        if (!enemyDead[sprite]) {
          enemyDead[sprite] = true;
          enemyFlags[sprite]++;
        }
      }
    }
  }

  /**
   * Only the second argument is read, as the slot index. Events fire only for colData 0 slots;
   * other modes keep their effect after the sprite leaves.
   */
  static void releaseSlot(int slot, int enemyIdx) {
    if (colData[enemyIdx] == 0) {
      int slotLeader;
      if (ammo3[enemyIdx] == -1) {
        slotLeader = enemyIdx;
      } else {
        slotLeader = ammo3[enemyIdx];
      }
      for (int ev = 0; ev < enemyPathLens[slotLeader]; ev++) handleEventEnd(enemyPaths[slotLeader][ev]);
    }
  }

  /**
   * Finds the slot under the sprite, matching tile x/y (slot coordinates divided by 30) and raw z.
   * Returns false and releases the old slot when none matches.
   */
  static boolean assignSlot(int enemyIdx) {
    short oldSlot = spriteDirection[enemyIdx];
    spriteDirection[enemyIdx] = -1;
    for (short slot = 0; slot < enemyCount; slot++) {
      // A sprite in state 2 with action level above 1 matches no slot at all. Sprite 1 may use
      // slots with nonzero colData only while bonusEnabled.
      if ((spriteState[enemyIdx] == 2 && spriteAction[enemyIdx] >> 12 > 1)
          || enemyDead[slot]
          || tileX[enemyIdx] != enemyX[slot] / 30
          || tileY[enemyIdx] != enemyY2[slot] / 30
          || posZ[enemyIdx] != enemyZ2[slot]
          || (enemyIdx == 1 && colData[slot] != 0 && !bonusEnabled)) {
        continue;
      }
      // The slot is marked pressed before counting so it counts toward its own group. The press is
      // undone below unless colData is 2.
      enemyDead[slot] = true;
      enemyFlags[slot]++;
      spriteDirection[enemyIdx] = slot;
      short slotLeader;
      if (ammo3[slot] == -1) {
        slotLeader = slot;
      } else {
        slotLeader = ammo3[slot];
      }
      // A group is the leader plus every slot whose ammo3 names it. It needs enemySpeeds+1 pressed
      // members, e.g. 1 gives 2. A value of -1 or less makes it available at once.
      int needed = enemySpeeds[slotLeader] + 1;
      boolean available = false;
      if (needed > 0) {
        int count = 0;
        for (int k = 0; k < enemyCount; k++) {
          if (k == slotLeader || ammo3[k] == slotLeader) {
            if (enemyDead[k]) {
              count++;
            } else if (k < slot && enemyDirs[slotLeader] == 1) {
              for (int m = 0; m < enemyCount; m++) {
                if (m == slotLeader || ammo3[m] == slotLeader) {
                  enemyDead[m] = false;
                }
              }
              break;
            }
          }
          if (count == needed) {
            available = true;
            break;
          }
        }
      } else {
        available = true;
      }
      if (available) {
        for (int ev = 0; ev < enemyPathLens[slotLeader]; ev++) {
          // Events fire only when the sprite has moved onto a different slot, so standing still
          // does not repeat them.
          if (oldSlot != spriteDirection[enemyIdx]) {
            processSlotEvent(enemyPaths[slotLeader][ev], colData[slot]);
          }
        }
      }
      if (oldSlot != -1 && slot != oldSlot) {
        releaseSlot(enemyIdx, oldSlot);
      }
      if (colData[slot] != 2) {
        enemyDead[slot] = false;
      }
      return true;
    }
    spriteDirection[enemyIdx] = -1;
    if (oldSlot != -1) {
      releaseSlot(enemyIdx, oldSlot);
    }
    return false;
  }

  /**
   * Sprite 1 never triggers zones. The zone spans ±doorKeyTypes tiles in x and ±doorKeyCounts
   * tiles in y around the door tile, with an exact z match. For example, doorX 90 with
   * doorKeyTypes 1 covers tiles 2 to 4.
   */
  static void checkZoneEntry(int enemyIdx) {
    if (enemyIdx == 1) return;
    for (short zone = 0; zone < doorCount; zone++) {
      int zx = doorX[zone] / 30;
      int zy = doorY[zone] / 30;
      boolean overlap = false;
      if (tileX[enemyIdx] >= zx - doorKeyTypes[zone]
          && tileY[enemyIdx] >= zy - doorKeyCounts[zone]
          && tileX[enemyIdx] <= zx + doorKeyTypes[zone]
          && tileY[enemyIdx] <= zy + doorKeyCounts[zone]
          && posZ[enemyIdx] == doorZ[zone]) {
        overlap = true;
      }
      if (overlap && !doorOpened[zone]) {
        activeZone = zone;
        startAnimation(doorIds[zone], doorLinks[zone]);
        // A locked zone marks itself opened, so it triggers once. Unlocked zones retrigger on
        // every entry.
        if (doorLocked[zone]) {
          bonusEnabled = true;
          doorOpened[zone] = true;
        } else {
          bonusEnabled = false;
        }
        return;
      }
    }
  }

  static void collectSlotSprites() {
    for (int i = 0; i < enemyCount; i++) {
      // Kind-1 slots follow their referenced block's position every tick.
      if (enemyKinds[i] == 1) {
        enemyX[i] = blockX[enemyRefs[i]];
        enemyY2[i] = blockY[enemyRefs[i]];
        enemyZ2[i] = blockZ[enemyRefs[i]];
      }
      // bgData 2 slots show only on 20% of ticks or in a 3-tick window every i*50 ticks. The list
      // is capped below 49 entries and culled to within 196/240 units of sprite 0.
      if (bgData[i] != 0
          && ((bgData[i] != 2
              || CGame.randomInt(100) < 20
              || animTicks % (i * 50) == 0
              || animTicks % (i * 50) == 1
              || animTicks % (i * 50) == 2))
          && !gameOver
          && drawCount < 49
          && Math.abs(enemyX[i] - posX[0]) <= 196
          && Math.abs(enemyY2[i] - posY[0]) <= 240) {
        int dx = 6;
        int dy = 20;
        int frame = 0;
        if (enemyDead[i]) {
          frame = 1;
          dx = 6;
          dy = 21;
        }
        drawImageA[drawCount] = blobSizes[15 + frame][0];
        drawImageB[drawCount] = chunkWidths[15 + frame][0];
        // Isometric projection of the world position onto the screen
        screenX[drawCount] = (short)
            (dx + ((enemyX[i] - enemyY2[i] + baseX * 30) * 13) / 30);
        screenY[drawCount] = (short)
            (dy
                + ((enemyX[i] + enemyY2[i] + baseY * 30) * 8) / 30
                + mapLayers * 16
                - (enemyZ2[i] * 16) / 30
                - 16);
        // Entries are written at drawCount first and kept only by the increment. A rejected entry
        // is overwritten by the next candidate.
        if (isVisibleOnScreen()) {
          drawType[drawCount] = (short) (15 + frame);
          drawIndex[drawCount] = (short) i;
          drawFrame[drawCount] = 0;
          drawOrder[drawCount] = drawCount;
          drawDepth[drawCount] = 10;
          drawX[drawCount] = (short) enemyX[i];
          drawY[drawCount] = (short) enemyY2[i];
          drawZ[drawCount] = (short) enemyZ2[i];
          drawW[drawCount] = 20;
          drawH[drawCount] = 20;
          drawAlpha[drawCount] = (short) (enemyDead[i] ? 1 : 20);
          drawCount++;
        }
      }
    }
  }

  static void updateZoneTrigger() {
    // Playback restarts only while no fade is running and stops once sprite 0's action level
    // exceeds 3.
    if (bonusEnabled) return;
    if (activeZone == -1) return;
    if (spriteAction[0] >> 12 > 3) {
      if (blinking) stopPlayer();
    } else if (!blinking && fadeTimer == 0) {
      startAnimation(doorIds[activeZone], doorLinks[activeZone]);
    }
  }

  /**
   * Action 1 starts the slot's events when the sprite stands on it in state 0 or 1 at action level
   * 1 or below. Action 2 ends them when the sprite leaves the tile, or is in states 0–2 above
   * level 3. Otherwise nothing fires.
   */
  static void updateSlotChildren(int enemyIdx) {
    if (spriteDirection[enemyIdx] != -1 && colData[spriteDirection[enemyIdx]] == 0) {
      short slotLeader;
      if (ammo3[spriteDirection[enemyIdx]] == -1) {
        slotLeader = spriteDirection[enemyIdx];
      } else {
        slotLeader = ammo3[spriteDirection[enemyIdx]];
      }
      int action = 0;
      if (tileX[enemyIdx] == enemyX[spriteDirection[enemyIdx]] / 30
          && tileY[enemyIdx] == enemyY2[spriteDirection[enemyIdx]] / 30
          && posZ[enemyIdx] == enemyZ2[spriteDirection[enemyIdx]]) {
        if ((spriteState[enemyIdx] != 1 && spriteState[enemyIdx] != 0)
            || (spriteAction[enemyIdx] >> 12 > 1)) {
          if ((spriteState[enemyIdx] == 2 || spriteState[enemyIdx] == 1
                  || spriteState[enemyIdx] == 0)
              && (spriteAction[enemyIdx] >> 12 > 3)) {
            action = 2;
          }
        } else {
          action = 1;
        }
      } else {
        action = 2;
      }
      for (int ev = 0; ev < enemyPathLens[slotLeader]; ev++) {
        if (action == 1) {
          handleEventStart(enemyPaths[slotLeader][ev]);
        } else if (action == 2) {
          handleEventEnd(enemyPaths[slotLeader][ev]);
        }
      }
    }
  }

  static void collectZoneSprites() {
    for (int i = 0; i < doorCount; i++) {
      if (!doorLocked[i]
          && !gameOver
          && drawCount < 49
      ) {
        int dx = 8;
        int dy = 21;
        drawImageA[drawCount] = blobSizes[22][0];
        drawImageB[drawCount] = chunkWidths[22][0];
        screenX[drawCount] = (short)
            (dx + ((doorX[i] - doorY[i] + baseX * 30) * 13) / 30);
        screenY[drawCount] = (short)
            (dy
                + ((doorX[i] + doorY[i] + baseY * 30) * 8) / 30
                + mapLayers * 16
                - (doorZ[i] * 16) / 30
                - 16);
        if (isVisibleOnScreen()) {
          // Holds frame 0 for the first three half-rate steps of each cycle. For example,
          // speedTable 4 gives 0,0,0,1,2,3.
          int frame =
              (animTicks / 2)
                      % (speedTable[22][0] + 2)
                  - 2;
          if (frame < 0) frame = 0;
          drawType[drawCount] = 22;
          drawIndex[drawCount] = (short) i;
          drawFrame[drawCount] = (short) frame;
          drawOrder[drawCount] = drawCount;
          drawDepth[drawCount] = 13;
          drawX[drawCount] = (short) doorX[i];
          drawY[drawCount] = (short) doorY[i];
          drawZ[drawCount] = (short) doorZ[i];
          drawW[drawCount] = 20;
          drawH[drawCount] = 20;
          drawAlpha[drawCount] = 20;
          drawCount++;
        }
      }
    }
  }

  /**
   * currentSequence holds (tick, key index, value) triples, and 32000 marks the end. While
   * activeEvent is set, the cursor waits for that block to finish.
   */
  static void updateEventQueue() {
    if (blinking) {
      if (eventDelay == 0) {
        if (activeEvent != -1) {
          if (activeEvent != -1
              && blockDirs[activeEvent] == 1
              && blockModes[activeEvent] == 0
              && blockFrames[activeEvent] == coinGrid[activeEvent][0]) {
            activeEvent = -1;
          }
        } else {
          if (eventIndex <= dirCount
              && currentSequence[eventIndex * 3] == eventCursor
              && currentSequence[eventIndex * 3] != 32000) {
            // eventFlush is 1 only for the duration of a replayed input.
            eventFlush = 1;
            processInput(
                indexToKey(currentSequence[eventIndex * 3 + 1]),
                currentSequence[eventIndex * 3 + 2]);
            eventFlush = 0;
            eventIndex++;
          }
          eventCursor++;
          // Playback stops once eventCursor reaches eventLimit, even if triples remain.
          if (eventCursor >= eventLimit) stopPlayer();
        }
      } else {
        eventDelay--;
      }
    } else if (fadeTimer > 0) {
      fadeTimer--;
    }
  }

  static void updateSlots() {
    // Sprite 1 updates before sprite 0. It is skipped entirely when nothing is playing and no fade
    // is counting down. updateEntity runs even while flying.
    for (int i = 1; i >= 0; i--) {
      if (i == 1 && !blinking && fadeTimer == 0) continue;
      if (!isFlying[i]) {
        buildBoxVertices(i, 0);
        updateSprite(i);
        collectCoinsInBounds(i);
        checkPlatformCollisions(i);
        updateSlotChildren(i);
      }
      updateEntity(i);
    }
  }

  static void tick() {
    if (CGame.state == 3) {
      if (ready) {
        changeState(6);
        ready = false;
        return;
      }
      // cameraZoom counts ticks with no jump or box offset and restarts from 0 on any movement.
      cameraZoom++;
      if (pieceJumpFrames[0] != 0
          || boxOffsetX[0] != 0
          || boxOffsetY[0] != 0
          || boxOffsetZ[0] != 0) {
        cameraZoom = 0;
      }
      // jumpCount rises once per drop below layer 0, not once per tick. Falling past z -600
      // restores state before any update.
      if (!fellFlag && pieceCellZ[0] < 0) {
        fellFlag = true;
        jumpCount++;
      } else if (pieceCellZ[0] >= 0) {
        fellFlag = false;
      }
      if (fellFlag && posZ[0] < -600) {
        restoreState();
        return;
      }
      updateEventQueue();
      totalTime++;
      // The draw list is rebuilt every tick, and the collect calls below set its insertion order
      // (drawOrder).
      drawCount = 0;
      drawBatch = 0;
      updateAllPaths();
      updateEnemies();
      collectSlotSprites();
      collectZoneSprites();
      updateHazards();
      updateTurrets();
      queuePlayerDraw();
      updateZoneTrigger();
      updateSlots();
      updateCamera();
    } else {
      updateByGameState();
    }
  }

  static void updateByGameState() {
    switch (CGame.state) {
      case 17:
        startLevel(nextLevel, true);
        changeState(3);
        break;
      case 12:
        // Waits 5 ticks before scrolling. countdown*3>>12 gives 3 for a countdown of 4096.
        if (bonusCount < 5) {
          bonusCount++;
        } else if (paused2) {
          if (!soundEnabled) {
            scrollX += countdown;
            cameraY2 -= countdown * 3 >> 12;
          } else {
            cameraY2 -= countdown * 3 >> 12;
          }
        }
        break;
      case 6:
        if (fading) {
          // Briefly switches to state 3 so the synchronous repaint draws a play frame, then
          // returns to 6. The repaint must finish before the state is restored.
          CGame.state = 3;
          ((Canvas) instance).repaint();
          ((Canvas) instance).serviceRepaints();
          CGame.state = 6;
          fading = false;
        }
        break;
      default:
        break;
    }
  }

  static void allocateSpriteArrays() {
    tileX = new int[2];
    tileY = new int[2];
    pieceCellZ = new int[2];
    posX = new int[2];
    posY = new int[2];
    posZ = new int[2];
    prevTileRow = new int[2];
    boxOffsetX = new int[2];
    boxOffsetY = new int[2];
    boxOffsetZ = new int[2];
    boxSize = new int[2];
    moveTimer = new int[2];
    depths = new int[2];
    spriteDir = new int[2];
    landed = new boolean[2];
    isFlying = new boolean[2];
    hitIndex = new int[2];
    spriteCooldown = new int[2];
    // Every per-sprite array has two entries, for sprites 0 and 1. pathPoints holds 2×24 ints per
    // sprite.
    pathPoints = new int[2][][];
    for (int i = 0; i < pathPoints.length; i++) {
      pathPoints[i] = new int[2][];
      for (int j = 0; j < 2; j++) {
        pathPoints[i][j] = new int[24];
      }
    }
    hitBottom = new boolean[2];
    hitRight = new boolean[2];
    hitLeft = new boolean[2];
    canMove = new boolean[2];
    canTurn = new boolean[2];
    hasPath = new boolean[2];
    hitRight2 = new boolean[2];
    canJump = new boolean[2];
    canStop = new boolean[2];
    hasCollided = new boolean[2];
    isMoving = new boolean[2];
    isOnLadder = new boolean[2];
    outOfBounds = new boolean[2];
    outOfBoundsY = new boolean[2];
    spriteDirection = new short[2];
    spriteTouched = new boolean[2];
    spriteAction = new int[2];
    pieceJumpFrames = new int[2];
    acceleration = new int[2];
    spriteJumpTimer = new int[2];
    spriteAttackTimer = new int[2];
    spriteHurtTimer = new int[2];
    animTimer = new int[2];
    activeTicks = new int[2];
    moveDirection = new int[2];
    lastDirection = new int[2];
    facing = new int[2];
    facingSign = new int[2];
    spriteState = new int[2];
    entityState = new int[2];
    maxPixelY = new int[2];
    spriteType = new short[2];
    prevTileIds = new short[2];
    ammo2 = new short[2];
    frameOffsetX = new int[2];
    centers = new int[2];
    for (int i = 0; i < 2; i++) {
      spriteType[i] = 0;
      ammo2[i] = 0;
    }
  }

  static void setSpriteState(int spriteIdx, int state) {
    // State 0 is never saved as the previous state, so entityState keeps the last nonzero one.
    if (spriteState[spriteIdx] != 0) {
      entityState[spriteIdx] = spriteState[spriteIdx];
    }
    spriteState[spriteIdx] = state;
  }

  static void initSprite(int spriteIdx, int tileRow, int tileCol, int zLayer) {
    setTile(spriteIdx, 0);
    short frameId =
        frameIndexTable[0][spriteType[spriteIdx]][ammo2[spriteIdx]];
    setTileOffset(spriteIdx, 0, 0);
    if (spriteIdx != 1) {
      cameraX2 = 0;
      cameraY2 = 0;
    }
    boxOffsetX[spriteIdx] = 0;
    boxOffsetY[spriteIdx] = 0;
    boxOffsetZ[spriteIdx] = 0;
    prevTileRow[spriteIdx] = 0;
    entityState[spriteIdx] = 3;
    spriteState[spriteIdx] = 3;
    moveTimer[spriteIdx] = 4096;
    boxSize[spriteIdx] = 30;
    depths[spriteIdx] = 1;
    tileX[spriteIdx] = tileRow;
    tileY[spriteIdx] = tileCol;
    int[] zArr = pieceCellZ;
    prevTileRow[spriteIdx] = zLayer;
    zArr[spriteIdx] = zLayer;
    // World position is the tile times 30, the same unit the slot and zone tile tests divide by.
    posX[spriteIdx] = tileX[spriteIdx] * 30;
    posY[spriteIdx] = tileY[spriteIdx] * 30;
    posZ[spriteIdx] = pieceCellZ[spriteIdx] * 30;
    landed[spriteIdx] = false;
    isFlying[spriteIdx] = false;
    if (spriteIdx != 1) {
      centerCamera(tileX[spriteIdx], tileY[spriteIdx], pieceCellZ[spriteIdx], false);
    }
    spriteHurtTimer[spriteIdx] = 4505;
    acceleration[spriteIdx] = 0;
    damageMultiplier = 2457;
    spriteTouched[spriteIdx] = false;
    int[] facingArr = facing;
    moveDirection[spriteIdx] = 0;
    facingArr[spriteIdx] = 0;
    int[] facingSignArr = facingSign;
    lastDirection[spriteIdx] = 0;
    facingSignArr[spriteIdx] = 0;
    pieceJumpFrames[spriteIdx] = 0;
    spriteAction[spriteIdx] = 0;
    animTimer[spriteIdx] = 22;
    activeTicks[spriteIdx] = 0;
    hitIndex[spriteIdx] = -1;
    spriteDirection[spriteIdx] = -1;
    spriteCooldown[spriteIdx] = 0;
    cameraZoom = 0;
    // Camera, playback and combo state are reset only for sprite 0, so respawning sprite 1 leaves
    // them intact.
    if (spriteIdx != 1) {
      if (blinking) stopPlayer();
      activeZone = -1;
      comboTimer = -1;
      comboScore = 0;
      autoRestart = false;
      cyclingPalette = false;
      fellFlag = false;
      dialogOpen = false;
      frameTicks = 0;
    }
  }

  /**
   * Does nothing unless flush is true. It repaints synchronously, advances animTicks and sleeps 10
   * ms, and any exception, including interruption, is ignored.
   */
  static void delayFrame(int value, boolean flush) {
    if (!flush) return;
    try {
      bossPhase = value;
      ((Canvas) instance).repaint();
      ((Canvas) instance).serviceRepaints();
      animTicks++;
      Thread.sleep(10L);
    } catch (Exception e) {
    }
  }

  static GameCanvas instance;
  static boolean ready = false;
  static boolean paused2;
  static boolean soundEnabled;
  static boolean fading;
  static boolean fadeOut;
  static int scrollX;
  static int countdown;
  static int cameraZoom;
  static int cycleCount = 0;
  static int cameraX3 = 0;
  static int levelIndex;
  static int[] bestTimes;
  static int cameraY3 = 0;
  static int animFrame = 0;
  static int cameraY4;
  static int animTick2;
  static int phase;
  static int phase2;
  static int fallSpeed;
  static int jumpCount;
  static int scrollY;
  static int totalTime;
  static int elapsed;
  static int cursorX;
  static int currentType;
  static int prevLevelId = -1;
  static int hoverIndex = -1;
  static int focusIndex = -1;
  static boolean autoRestart;
  static short[] currentSequence;
  static int dirCount;
  static int eventLimit;
  static int eventCursor;
  static boolean blinking;
  static int eventIndex;
  static int activeEvent;
  static int bonusCount;
  static int fuel;
  static int bonusX;
  static int bonusY;
  static int ammo;
  static int bossPhase;
  static int auxCounter;
  static int animTicks;
  static long lastMoveTime;
  static short[] spriteType;
  static short[] prevTileIds;
  static short[] ammo2;
  static int[] frameOffsetX;
  static int[] centers;
  static int[] tileX;
  static int[] tileY;
  static int[] pieceCellZ;
  static int[] posX;
  static int[] posY;
  static int[] posZ;
  static int[] prevTileRow;
  static int[] boxOffsetX;
  static int[] boxOffsetY;
  static int[] boxOffsetZ;
  static int[] boxSize;
  static int[] moveTimer;
  static int[] depths;
  static int[] spriteDir;
  static boolean[] landed;
  static boolean[] isFlying;
  static int[] hitIndex;
  static int[] spriteCooldown;
  static int[][][] pathPoints;
  static boolean[] hitBottom;
  static boolean[] hitRight;
  static boolean[] hitLeft;
  static boolean[] canMove;
  static boolean[] canTurn;
  static boolean[] hasPath;
  static boolean[] hitRight2;
  static boolean[] canJump;
  static boolean[] canStop;
  static boolean[] hasCollided;
  static boolean[] isMoving;
  static boolean[] isOnLadder;
  static boolean[] outOfBounds;
  static boolean[] outOfBoundsY;
  static short[] spriteDirection;
  static byte[] eventKind;
  static short[] eventSprite;
  static short[] eventValue;
  static int enemyCount;
  static int[] enemyX;
  static int[] enemyY2;
  static int[] enemyZ2;
  static byte[] bgData;
  static byte[] enemyStates;
  static byte[] enemyFlags;
  static byte[] colData;
  static byte[] enemyKinds;
  static short[] enemyRefs;
  static short[] ammo3;
  static byte[] enemyDirs;
  static byte[] enemySpeeds;
  static boolean[] enemyDead;
  static short[] enemyPathLens;
  static short[][] enemyPaths;
  static int doorCount;
  static int[] doorX;
  static int[] doorY;
  static int[] doorZ;
  static short[] doorIds;
  static short[] doorLinks;
  static boolean[] doorLocked;
  static boolean[] doorOpened;
  static byte[] doorKeyTypes;
  static byte[] doorKeyCounts;
  static int activeZone;
  static int eventDelay;
  static int fadeTimer;
  static boolean bonusEnabled;
  static short[] blockDirs;
  static byte[] blockKinds;
  static byte[] blockFlags;
  static short[] blockX;
  static short[] blockY;
  static short[] blockZ;
  static byte[] animFrame2;
  static short[] animTimer2;
  static byte[] blockModes;
  static byte[] blockStates;
  static short[] blockFrames;
  static short[][] coinGrid;
  static short[][] blobSizes;
  static short[][] chunkWidths;
  static short[] drawIndex;
  static short[] drawFrame;
  static short[] drawOrder;
  static short[] drawDepth;
  static short[] drawType;
  static short[] drawX;
  static short[] drawY;
  static short[] drawZ;
  static short[] drawW;
  static short[] drawH;
  static short[] drawAlpha;
  static short[] screenX;
  static short[] screenY;
  static short[] drawImageA;
  static short[] drawImageB;
  static short drawCount;
  static short drawBatch;
  static short[] stripCount;
  static short[][] speedTable;
  static short[][][] frameIndexTable;
  static byte mapLayers;
  static short baseX;
  static short baseY;
  static int nextLevel;
  static int cameraX2;
  static int cameraY2;
  static boolean[] spriteTouched;
  static int[] spriteAction;
  static int[] pieceJumpFrames;
  static int[] acceleration;
  static int[] spriteJumpTimer;
  static int[] spriteAttackTimer;
  static int[] spriteHurtTimer;
  static int[] animTimer;
  static int[] activeTicks;
  static int comboTimer;
  static int comboScore;
  static int[] moveDirection;
  static int[] lastDirection;
  static int[] facing;
  static int[] facingSign;
  static int damageMultiplier;
  static int[] spriteState;
  static int[] entityState;
  static int[] maxPixelY;
  static boolean fellFlag;
  static boolean cyclingPalette;
  static boolean dialogOpen;
  static int frameTicks;
  static boolean switchActive = false;
  static boolean gameOver = false;
  static int eventFlush = 0;
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Game state lives in static arrays indexed by entity, platform, switch, checkpoint or gem.
 * Positions use 30 units per tile. Entity 0 triggers checkpoints, collects gems and is restored at
 * a checkpoint.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static GameCanvas instance;
    static boolean trialVersion = false;
    static boolean gameRunning;
    static int unlockedLevel = 0;
    static int frameCount = 0;
    static int currentState;
    static int[] bestTimes;
    static int[] bestGems;
    static int[] bestRanks;
    static int menuIndex = 0;
    static int menuScroll = 0;
    static boolean newRecord;
    static int selectedLevel;
    static String[] texts;
    static int levelStartTime;
    static int levelEndTime;
    static int levelTime;
    static int gemsCollected;
    static int levelRank;
    static int pressedKey = -1;
    static int heldKey = -1;
    static int releasedKey = -1;
    static int keyFlags = 0;
    static boolean soundEnabled;
    static int screenWidth;
    static int screenHeight;
    static short[][] levelData;
    static short[] levelInfo;
    static int cameraX;
    static int cameraY;
    static long frameStartTime;
    static long lastTickTime;
    static short[] animId;
    static short[] animFrame;
    static int[] tileX;
    static int[] tileY;
    static int[] tileZ;
    static int[] posX;
    static int[] posY;
    static int[] posZ;
    static int[] moveDX;
    static int[] moveDY;
    static int[] moveProgress;
    static int[] stepSize;
    static int[] speedFixed;
    static int[] speed;
    static boolean[] needsSnap;
    static boolean[] hasFallen;
    static int[] currentPlatform;
    static int[][][] entityVertices;
    static boolean[] touchingPlatform;
    static int objectCount;
    static byte[] objectState;
    static boolean[] objectActive;
    static int leverCount;
    static boolean[] leverState;
    static int touchedObject;
    static boolean secondEntityActive;
    static short[] platformTimer;
    static byte[] platformState;
    static byte[] platformDir;
    static short[] platformX;
    static short[] platformY;
    static short[] platformZ;
    static short[] platformLenX;
    static short[] platformLenY;
    /**
     * Platform positions are kept in fixed point with 12 fraction bits; platformX, platformY and
     * platformZ are these shifted right by 12.
     */
    static int[] platformFixedX;
    static int[] platformFixedY;
    static int[] platformFixedZ;
    static byte[] platformFlag;
    static byte[] platformPhase;
    static short[] platformCounter;
    static short platformCount;
    static int switchCount;
    static int[] switchInitial;
    static int[] switchValue;
    static int[] switchX;
    static int[] switchY;
    static int[] switchZ;
    static int[] switchTimer;
    static int[] switchPressed;
    static boolean[] switchHidden;
    static int checkpointCount;
    static short[] checkpointX;
    static short[] checkpointY;
    static short[] checkpointZ;
    static short[] checkpointSpawnZ;
    static byte[] checkpointRangeX;
    static byte[] checkpointRangeY;
    static int currentCheckpoint;
    static int gemCount;
    static int[] gemX;
    static int[] gemY;
    static int[] gemZ;
    static boolean[] gemActive;
    static int savedIdleTimer;
    static int savedDirection;
    static int savedSpeed;
    static int savedGemsCollected;
    static boolean[] savedGemActive;
    static byte[] savedPlatformState;
    static short[] savedPlatformTimer;
    static byte[] savedPlatformDir;
    static int[] savedPlatformFixedX;
    static int[] savedPlatformFixedY;
    static int[] savedPlatformFixedZ;
    static byte[] savedPlatformPhase;
    static short[] savedPlatformCounter;
    static byte[] savedPlatformFlag;
    static int[] savedSwitchZ;
    static int[] savedSwitchPressed;
    static boolean[] savedObjectActive;
    static byte[] savedObjectState;
    static boolean[] savedLeverState;
    static short[][] animLengths;
    static short mapWidth;
    static short mapHeight;
    static byte mapLayers;
    static byte[][] mapTiles;
    static int currentLevel;
    static int startX;
    static int startY;
    static int startZ;
    static int[] pendingTurn;
    static int[] pendingMove;
    static int[] idleTimer;
    static int[] entityDirection;
    static int pickupEffectFrame;
    static int pickupEffectTime;
    static int[] climbTimer;
    static int[] moveAxis;
    static int[] moveSign;
    static int[] moveMode;
    static int[] moveSubMode;
    static int[] fallStartZ;
    static boolean levelComplete;
    static int completeTimer;
    /**
     * Five time limits per level; the record arrays are indexed by level - 1.
     */
    static short[] levelTimeLimits;
    static short[] levelGemTotals;

    // Starts a fall when the entity stands on neither a tile nor a platform.
    static void checkFall(int entity) {
        if (moveMode[entity] != 3 && moveMode[entity] != 2 && (moveMode[entity] != 1 || moveSubMode[entity] != 2)) {
            // Runs only when the entity is not falling (moveMode 2), not in moveMode 3 and not
            // climbing (moveMode 1 with sub-mode 2). The support check needs animFrame 0 plus one
            // of these: off the grid, outside the map, or a tile value of 0 or less. A tile index
            // outside the map reads as 0, so it counts as no ground. mapTiles is indexed by tileZ
            // from 1 to mapLayers, so it needs at least mapLayers + 1 rows.
            if (animFrame[entity] == 0 && (posX[entity] % stepSize[entity] != 0 || posY[entity] % stepSize[entity] != 0 || posZ[entity] % 30 != 0 || tileZ[entity] <= 0
                    || posX[entity] < 0 || posY[entity] < 0 || tileX[entity] >= mapWidth || tileY[entity] >= mapHeight || (tileZ[entity] > 0 && tileZ[entity] <= mapLayers
                    && tileX[entity] + tileY[entity] * mapWidth >= 0 && tileX[entity] + tileY[entity] * mapWidth < mapWidth * mapHeight
                    ? mapTiles[tileZ[entity]][tileX[entity] + tileY[entity] * mapWidth] : (byte) 0) <= 0)) {
                // standOnPlatform is called only when findSupportBelow returns -1.
                if (findSupportBelow(entity, 0) == -1 && !standOnPlatform(entity, 0)) {
                    if (!isMisaligned(entity)) {
                        setAction(entity, 3);
                        moveProgress[entity] = 0;
                        moveAxis[entity] = 0;
                        moveDX[entity] = 0;
                        moveDY[entity] = 0;
                        if (entity == 0 && soundEnabled) {
                            playFallSound();
                        }
                        fallStartZ[entity] = posZ[entity];
                        if (moveSubMode[entity] == 2) {
                            climbTimer[entity] = 0;
                        }
                    } else {
                        // A misaligned entity is marked for snapping instead of falling.
                        needsSnap[entity] = true;
                    }
                }
            } else {
                // While animating or standing on a solid tile, the platform check still runs.
                standOnPlatform(entity, 0);
            }
            return;
        }
    }

    // Attaches a walking entity to the platform at the tile it is stepping onto.
    static void findPlatformOnFoot(int entity) {
        int found = 0;
        short anim = animId[entity];
        short frame = animFrame[entity];
        short length = animLengths[0][anim];
        // An entity not on a platform looks for one only after half its walk animation; an entity
        // already on one looks after a quarter. With length 8 these are frames above 4 and above
        // 2.
        if (currentPlatform[entity] == -1 && frame <= length / 2) {
            return;
        }
        if (currentPlatform[entity] != -1 && frame <= length / 4) {
            return;
        }
        // The target is the tile the step leads into. A solid tile there ends the search before
        // any platform is tried.
        int tile = (posX[entity] + moveDX[entity]) / 30 + (posY[entity] + moveDY[entity]) / 30 * mapWidth;
        if (tileZ[entity] > 0 && tileZ[entity] <= mapLayers) {
            if ((tileZ[entity] > 0 && tileZ[entity] <= mapLayers && tile >= 0 && tile < mapWidth * mapHeight ? mapTiles[tileZ[entity]][tile] : (byte) 0) > 0) {
                return;
            }
            for (int platform = 0; platform < platformCount; platform++) {
                if (platform != currentPlatform[entity] && platformZ[platform] == posZ[entity]) {
                    int x = posX[entity] + moveDX[entity];
                    int y = posY[entity] + moveDY[entity];
                    // A platform whose X matches is tested only along its Y span. Its X span is
                    // tried only when X differs and Y matches. A negative length means the span
                    // runs towards lower coordinates. The first match wins.
                    if (x == platformX[platform]) {
                        if (platformLenY[platform] >= 0) {
                            if (y >= platformY[platform] && y <= platformY[platform] + platformLenY[platform]) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (platformLenY[platform] < 0 && y <= platformY[platform] && y >= platformY[platform] + platformLenY[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    } else if (y == platformY[platform]) {
                        if (platformLenX[platform] >= 0) {
                            if (x >= platformX[platform] && x <= platformX[platform] + platformLenX[platform]) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (platformLenX[platform] < 0 && x <= platformX[platform] && x >= platformX[platform] + platformLenX[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    }
                    if (found != 0) {
                        return;
                    }
                }
            }
            return;
        }
    }

    // Attaches a falling or climbing entity to the platform it moves into.
    static void findPlatformInMotion(int entity) {
        int found = 0;
        int x = posX[entity];
        int y = posY[entity];
        // moveSign 1 on axis 1 lowers Y, while moveSign 1 on axis 2 raises X.
        if (moveAxis[entity] == 1 && moveSign[entity] == 1) {
            y = posY[entity] - stepSize[entity];
        } else if (moveAxis[entity] == 1 && moveSign[entity] == -1) {
            y = posY[entity] + stepSize[entity];
        } else if (moveAxis[entity] == 2 && moveSign[entity] == 1) {
            x = posX[entity] + stepSize[entity];
        } else if (moveAxis[entity] == 2 && moveSign[entity] == -1) {
            x = posX[entity] - stepSize[entity];
        }
        touchingPlatform[entity] = false;
        for (int platform = 0; platform < platformCount; platform++) {
            // A falling entity qualifies when its lower edge, posZ + stepSize, lies within the
            // tile above the platform's Z. A climbing entity qualifies only when posZ equals the
            // platform Z exactly.
            if (moveMode[entity] == 2 && posZ[entity] + stepSize[entity] >= platformZ[platform] - 30 && posZ[entity] + stepSize[entity] <= platformZ[platform]
                    || moveMode[entity] == 1 && moveSubMode[entity] == 2 && posZ[entity] == platformZ[platform]) {
                // touchingPlatform is cleared first, then set by overlap with the platform's
                // far-end cell at X + lenX, Y + lenY. The current platform still counts for this.
                if (!touchingPlatform[entity] && x + stepSize[entity] > platformX[platform] + platformLenX[platform] && x < platformX[platform] + platformLenX[platform] + 30
                        && y + stepSize[entity] > platformY[platform] + platformLenY[platform] && y < platformY[platform] + platformLenY[platform] + 30) {
                    touchingPlatform[entity] = true;
                }
                if (platform != currentPlatform[entity]) {
                    // The entity's step square must fit inside the platform's 30-wide column or
                    // row, over a span of length + 30.
                    if (x >= platformX[platform] && x + stepSize[entity] <= platformX[platform] + 30) {
                        if (platformLenY[platform] >= 0) {
                            if (y >= platformY[platform] && y + stepSize[entity] <= platformY[platform] + platformLenY[platform] + 30) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (platformLenY[platform] < 0 && y + stepSize[entity] <= platformY[platform] + 30 && y >= platformY[platform] + platformLenY[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    } else if (y >= platformY[platform] && y + stepSize[entity] <= platformY[platform] + 30) {
                        if (platformLenX[platform] >= 0) {
                            if (x >= platformX[platform] && x + stepSize[entity] <= platformX[platform] + platformLenX[platform] + 30) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (platformLenX[platform] < 0 && x + stepSize[entity] <= platformX[platform] + 30 && x >= platformX[platform] + platformLenX[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    }
                    if (found != 0) {
                        touchingPlatform[entity] = true;
                        return;
                    }
                }
            }
        }
    }

    static void findPlatform(int entity) {
        // Walking uses the tile-ahead test. Falling and climbing use the swept test. All other
        // modes attach to nothing.
        if (moveMode[entity] == 1 && moveSubMode[entity] != 2) {
            findPlatformOnFoot(entity);
        } else if (moveMode[entity] == 2 || moveMode[entity] == 1 && moveSubMode[entity] == 2) {
            findPlatformInMotion(entity);
        }
    }

    // Puts the player and the level objects back to the state of the last checkpoint.
    static void restoreCheckpoint() {
        if (currentCheckpoint == -1) {
            placeEntity(0, startX, startY, startZ);
        } else {
            // Checkpoint coordinates are divided by 30 while startX, startY and startZ are passed
            // as they are, so the start values are already in tiles. The spawn uses
            // checkpointSpawnZ, not checkpointZ.
            placeEntity(0, checkpointX[currentCheckpoint] / 30, checkpointY[currentCheckpoint] / 30, checkpointSpawnZ[currentCheckpoint] / 30);
        }
        idleTimer[0] = savedIdleTimer;
        entityDirection[0] = savedDirection;
        speed[0] = savedSpeed;
        // speedFixed keeps 12 fraction bits, so speed 2 gives 8192. stepSize 30 / speed needs a
        // non-zero speed; speed 3 gives 10.
        speedFixed[0] = speed[0] << 12;
        stepSize[0] = 30 / speed[0];
        gemsCollected = savedGemsCollected;
        System.arraycopy(savedSwitchPressed, 0, switchPressed, 0, switchCount);
        System.arraycopy(savedSwitchZ, 0, switchZ, 0, switchCount);
        // switchValue and switchTimer are not saved. Unpressed switches go back to their initial
        // value, while pressed switches keep their current ones.
        for (int i = 0; i < switchCount; i++) {
            if (switchPressed[i] == 0) {
                switchValue[i] = switchInitial[i];
                switchTimer[i] = 0;
                if (!switchHidden[i]) {
                    // This must follow the switchZ copy above, because the restored Z picks the
                    // map layer the switch tile 8 is written back into.
                    mapTiles[switchZ[i] / 30][switchX[i] / 30 + switchY[i] / 30 * mapWidth] = 8;
                }
            }
        }
        System.arraycopy(savedGemActive, 0, gemActive, 0, gemCount);
        System.arraycopy(savedPlatformState, 0, platformState, 0, platformCount);
        System.arraycopy(savedPlatformTimer, 0, platformTimer, 0, platformCount);
        System.arraycopy(savedPlatformDir, 0, platformDir, 0, platformCount);
        System.arraycopy(savedPlatformFixedX, 0, platformFixedX, 0, platformCount);
        System.arraycopy(savedPlatformFixedY, 0, platformFixedY, 0, platformCount);
        System.arraycopy(savedPlatformFixedZ, 0, platformFixedZ, 0, platformCount);
        System.arraycopy(savedPlatformPhase, 0, platformPhase, 0, platformCount);
        System.arraycopy(savedPlatformCounter, 0, platformCounter, 0, platformCount);
        System.arraycopy(savedPlatformFlag, 0, platformFlag, 0, platformCount);
        for (int i = 0; i < platformCount; i++) {
            // Only the fixed-point positions are saved, so the integer positions are rebuilt from
            // them, dropping 12 fraction bits.
            platformX[i] = (short) (platformFixedX[i] >> 12);
            platformY[i] = (short) (platformFixedY[i] >> 12);
            platformZ[i] = (short) (platformFixedZ[i] >> 12);
        }
        System.arraycopy(savedObjectActive, 0, objectActive, 0, objectCount);
        System.arraycopy(savedObjectState, 0, objectState, 0, objectCount);
        System.arraycopy(savedLeverState, 0, leverState, 0, leverCount);
    }

    // Stores the current player and level object state at a checkpoint.
    static void saveCheckpoint() {
        // Player position is not stored; restoreCheckpoint takes it from the checkpoint itself.
        // The saved arrays must be at least as long as the counts used to copy them.
        savedIdleTimer = idleTimer[0];
        savedDirection = entityDirection[0];
        savedSpeed = speed[0];
        savedGemsCollected = gemsCollected;
        System.arraycopy(gemActive, 0, savedGemActive, 0, gemCount);
        System.arraycopy(platformState, 0, savedPlatformState, 0, platformCount);
        System.arraycopy(platformTimer, 0, savedPlatformTimer, 0, platformCount);
        System.arraycopy(platformDir, 0, savedPlatformDir, 0, platformCount);
        System.arraycopy(platformFixedX, 0, savedPlatformFixedX, 0, platformCount);
        System.arraycopy(platformFixedY, 0, savedPlatformFixedY, 0, platformCount);
        System.arraycopy(platformFixedZ, 0, savedPlatformFixedZ, 0, platformCount);
        System.arraycopy(platformPhase, 0, savedPlatformPhase, 0, platformCount);
        System.arraycopy(platformCounter, 0, savedPlatformCounter, 0, platformCount);
        System.arraycopy(platformFlag, 0, savedPlatformFlag, 0, platformCount);
        System.arraycopy(switchPressed, 0, savedSwitchPressed, 0, switchCount);
        System.arraycopy(switchZ, 0, savedSwitchZ, 0, switchCount);
        System.arraycopy(objectState, 0, savedObjectState, 0, objectCount);
        System.arraycopy(objectActive, 0, savedObjectActive, 0, objectCount);
        System.arraycopy(leverState, 0, savedLeverState, 0, leverCount);
    }

    static void checkCheckpoints(int entity) {
        if (entity != 0) {
            return;
        }
        for (int checkpoint = 0; checkpoint < checkpointCount; checkpoint++) {
            int cpX = checkpointX[checkpoint] / 30;
            int cpY = checkpointY[checkpoint] / 30;
            int cpZ = checkpointZ[checkpoint] / 30;
            // Ranges are in tiles on each side. A checkpoint at tile 10 with range 2 covers tiles
            // 8 to 12. The layer must match exactly.
            if (tileX[entity] >= cpX - checkpointRangeX[checkpoint] && tileY[entity] >= cpY - checkpointRangeY[checkpoint] && tileX[entity] <= cpX + checkpointRangeX[checkpoint] && tileY[entity] <= cpY + checkpointRangeY[checkpoint]
                    && checkpointZ[checkpoint] / 30 == tileZ[entity] && checkpoint > currentCheckpoint) {
                currentCheckpoint = checkpoint;
                saveCheckpoint();
                return;
            }
        }
    }

    static void pressSwitch(int entity) {
        // Entity 1 presses switches only while secondEntityActive is set. Only the first switch on
        // the tile is marked.
        if (entity == 1 && !secondEntityActive) {
            return;
        }
        for (int i = 0; i < switchCount; i++) {
            if (switchX[i] / 30 == tileX[entity] && switchY[i] / 30 == tileY[entity] && switchZ[i] / 30 == tileZ[entity]) {
                switchPressed[i] = 1;
                break;
            }
        }
    }

    // Collects every active gem near the entity whose sample points lie inside the given box.
    static void collectGemsInBox(int entity, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int gem = 0; gem < gemCount; gem++) {
            if (gemActive[gem]) {
                int dx = (gemX[gem] - posX[entity]) / 30;
                int dy = (gemY[gem] - posY[entity]) / 30;
                int dz = (gemZ[gem] - posZ[entity]) / 30;
                // This is a coarse filter in whole tiles. Division truncates towards zero, so an
                // offset of -29 to 29 counts as 0. Offsets (2,1,0) give 5 and pass; (2,1,1) give 6
                // and are skipped.
                if (dx * dx + dy * dy + dz * dz < 6) {
                    int parts = 4;
                    // At full step size, a gem is tested at two points a quarter and three
                    // quarters into its cell: offsets 30/4 = 7 and 90/4 = 22.
                    int nearX = gemX[gem] + 30 / parts;
                    int nearY = gemY[gem] + 30 / parts;
                    int nearZ = gemZ[gem] + 30 / parts;
                    int farX = gemX[gem] + (parts - 1) * 30 / parts;
                    int farY = gemY[gem] + (parts - 1) * 30 / parts;
                    int farZ = gemZ[gem] + (parts - 1) * 30 / parts;
                    // At any smaller step, only the cell centre is tested: +15 in X and Y, +1 in
                    // Z.
                    if (stepSize[entity] != 30) {
                        int half = 2;
                        nearX = farX = gemX[gem] + 30 / half;
                        nearY = farY = gemY[gem] + 30 / half;
                        nearZ = farZ = gemZ[gem] + 1;
                    }
                    // The comparisons are strict, so a point lying on a face of the box does not
                    // collect the gem. Several gems can be taken in one call.
                    if (nearX > minX && nearX < maxX && nearY > minY && nearY < maxY && nearZ > minZ && nearZ < maxZ
                            || farX > minX && farX < maxX && farY > minY && farY < maxY && farZ > minZ && farZ < maxZ) {
                        idleTimer[entity] = 0;
                        pickupEffectFrame = 0;
                        pickupEffectTime = 100;
                        gemActive[gem] = false;
                        gemsCollected++;
                    }
                }
            }
        }
    }

    // Builds the bounding box of the player's eight vertices and collects gems inside it.
    static void checkGemPickup(int entity) {
        if (entity != 0) {
            return;
        }
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        // Vertex set 0 holds eight corners as x, y, z triples.
        for (int corner = 0; corner < 8; corner++) {
            if (corner == 0) {
                minX = entityVertices[entity][0][corner * 3];
                minY = entityVertices[entity][0][corner * 3 + 1];
                minZ = entityVertices[entity][0][corner * 3 + 2];
                maxX = entityVertices[entity][0][corner * 3];
                maxY = entityVertices[entity][0][corner * 3 + 1];
                maxZ = entityVertices[entity][0][corner * 3 + 2];
            } else {
                // The else-if is sound because corner 0 seeds both min and max.
                if (entityVertices[entity][0][corner * 3] < minX) {
                    minX = entityVertices[entity][0][corner * 3];
                } else if (entityVertices[entity][0][corner * 3] > maxX) {
                    maxX = entityVertices[entity][0][corner * 3];
                }
                if (entityVertices[entity][0][corner * 3 + 1] < minY) {
                    minY = entityVertices[entity][0][corner * 3 + 1];
                } else if (entityVertices[entity][0][corner * 3 + 1] > maxY) {
                    maxY = entityVertices[entity][0][corner * 3 + 1];
                }
                if (entityVertices[entity][0][corner * 3 + 2] < minZ) {
                    minZ = entityVertices[entity][0][corner * 3 + 2];
                } else if (entityVertices[entity][0][corner * 3 + 2] > maxZ) {
                    maxZ = entityVertices[entity][0][corner * 3 + 2];
                }
            }
        }
        collectGemsInBox(entity, minX, minY, minZ, maxX, maxY, maxZ);
    }

    // Reacts to the tile the entity has just reached: 8 is a switch, 11 the exit.
    static void onTileReached(int entity) {
        if (entity == 0) {
            // Cleared before updateObjects, so it holds only an object touched at this tile.
            touchedObject = -1;
        }
        checkCheckpoints(entity);
        checkTileTriggers(entity);
        updateObjects(entity);
        // Positions outside the map trigger no tile reaction. Checkpoints, triggers and objects
        // above still run.
        if (tileZ[entity] > 0 && tileZ[entity] <= mapLayers && tileX[entity] >= 0 && tileX[entity] < mapWidth && tileY[entity] >= 0 && tileY[entity] < mapHeight) {
            switch (tileZ[entity] > 0 && tileZ[entity] <= mapLayers && tileX[entity] + tileY[entity] * mapWidth >= 0
                    && tileX[entity] + tileY[entity] * mapWidth < mapWidth * mapHeight ? mapTiles[tileZ[entity]][tileX[entity] + tileY[entity] * mapWidth] : (byte) 0) {
                case 0:
                case 1:
                    return;
                case 8:
                    pressSwitch(entity);
                    break;
                // Any entity reaching tile 11 ends the level, not just entity 0. Clearing pending
                // input and moveAxis stops further movement.
                case 11:
                    {
                        levelComplete = true;
                        completeTimer = 0;
                        setAction(entity, 0);
                        setAnimation(entity, 0);
                        pendingMove[entity] = 0;
                        pendingTurn[entity] = 0;
                        moveAxis[entity] = 0;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    // Lets the entity fall once when there is no ground under it.
    static void checkUnsupported(int entity) {
        // hasFallen limits this to one fall. It is checked only at animFrame 0.
        if (hasFallen[entity]) {
            return;
        }
        if (animFrame[entity] != 0) {
            return;
        }
        // This is the layer holding the entity's lower edge, rounded up. posZ 30 with stepSize 10
        // gives (30+10+29)/30 = 2; posZ 0 with stepSize 30 gives 59/30 = 1.
        int layer = (posZ[entity] + stepSize[entity] + 30 - 1) / 30;
        // Unlike checkFall, a position outside the map or layer range never starts a fall here.
        if (tileX[entity] >= 0 && tileX[entity] < mapWidth && tileY[entity] >= 0 && tileY[entity] < mapHeight && layer > 0 && layer <= mapLayers
                && !hasGroundAt(layer, posX[entity], posY[entity], stepSize[entity] - 1)) {
            hasFallen[entity] = true;
            setAction(entity, 3);
            moveProgress[entity] = 0;
            moveAxis[entity] = 0;
            moveDX[entity] = 0;
            moveDY[entity] = 0;
            if (entity == 0 && soundEnabled) {
                playFallSound();
            }
            fallStartZ[entity] = posZ[entity];
            if (moveSubMode[entity] == 2) {
                climbTimer[entity] = 0;
            }
        }
    }

    static boolean hasPlatformAbove(int entity) {
        for (int platform = 0; platform < platformCount; platform++) {
            // The platform's top sits one tile above the entity. The footprints must overlap
            // strictly: the platform's 30-wide cell against the entity's stepSize square.
            if (platformZ[platform] - 30 == posZ[entity] && posX[entity] < platformX[platform] + 30 && posX[entity] + stepSize[entity] > platformX[platform]
                    && posY[entity] < platformY[platform] + 30 && posY[entity] + stepSize[entity] > platformY[platform]) {
                return true;
            }
        }
        return false;
    }

    // Moves the entity halfway towards the nearest grid position.
    static void snapToGrid(int entity) {
        int offX = posX[entity] % stepSize[entity];
        int offY = posY[entity] % stepSize[entity];
        int offZ = posZ[entity] % stepSize[entity];
        if (offX == 0 && offY == 0 && offZ == 0) {
            needsSnap[entity] = false;
            return;
        }
        int oldX = posX[entity];
        int oldY = posY[entity];
        if (offX != 0) {
            if (offX > stepSize[entity] / 2) {
                // Each call moves only halfway, and the +1 or -1 keeps it from stalling. With
                // stepSize 10 and posX 17, the offset 7 is over 5, so posX becomes (17+17+3+1)/2 =
                // 19, then (19+19+1+1)/2 = 20. Without the +1 the second step would give 39/2 = 19
                // forever.
                posX[entity] = (posX[entity] + posX[entity] + (stepSize[entity] - posX[entity] % stepSize[entity]) + 1) / 2;
            } else {
                // An offset of exactly stepSize/2 rounds down. With stepSize 10 and posX 13:
                // (13+13-3-1)/2 = 11, then (11+11-1-1)/2 = 10.
                posX[entity] = (posX[entity] + posX[entity] - posX[entity] % stepSize[entity] - 1) / 2;
            }
        }
        if (offY != 0) {
            if (offY > stepSize[entity] / 2) {
                posY[entity] = (posY[entity] + posY[entity] + (stepSize[entity] - posY[entity] % stepSize[entity]) + 1) / 2;
            } else {
                posY[entity] = (posY[entity] + posY[entity] - posY[entity] % stepSize[entity] - 1) / 2;
            }
        }
        // No snapping happens under a platform lying one tile above; the X and Y moves are undone.
        if ((offX != 0 || offY != 0) && hasPlatformAbove(entity)) {
            posX[entity] = oldX;
            posY[entity] = oldY;
        }
        tileX[entity] = posX[entity] / 30;
        tileY[entity] = posY[entity] / 30;
        tileZ[entity] = posZ[entity] / 30;
        // onTileReached runs only once X and Y are both on the step grid.
        if (posX[entity] % stepSize[entity] == 0 && posY[entity] % stepSize[entity] == 0) {
            onTileReached(entity);
        }
    }

    // After the exit was reached: rates the run, keeps new records and leaves the level.
    static void updateLevelEnd() {
        // Post-increment: the timer is reset to 0 at the exit, so the 52nd call is the first to
        // rate the run.
        if (completeTimer++ > 50) {
            levelTime = levelEndTime - levelStartTime;
            // Each level has five time limits at (level - 1) * 5, so level 2 uses entries 5 to 9.
            // Ranks 5 and 4 also need every gem. The first limit met decides the rank.
            if (gemsCollected == levelGemTotals[currentLevel - 1] && levelTime <= levelTimeLimits[(currentLevel - 1) * 5]) {
                levelRank = 5;
            } else if (gemsCollected == levelGemTotals[currentLevel - 1] && levelTime <= levelTimeLimits[(currentLevel - 1) * 5 + 1]) {
                levelRank = 4;
            } else if (levelTime <= levelTimeLimits[(currentLevel - 1) * 5 + 2]) {
                levelRank = 3;
            } else if (levelTime <= levelTimeLimits[(currentLevel - 1) * 5 + 3]) {
                levelRank = 2;
            } else if (levelTime <= levelTimeLimits[(currentLevel - 1) * 5 + 4]) {
                levelRank = 1;
            } else {
                levelRank = 0;
            }
            int changed = 0;
            newRecord = false;
            // More gems always replace the record, whatever the time.
            if (gemsCollected > bestGems[currentLevel - 1]) {
                bestGems[currentLevel - 1] = gemsCollected;
                bestTimes[currentLevel - 1] = levelTime;
                bestRanks[currentLevel - 1] = levelRank;
                newRecord = true;
                changed = 1;
            }
            // A bestTimes of 0 means no record yet, so a first clear with 0 gems is still stored.
            // An equal gem count must be faster without a lower rank.
            if (gemsCollected == bestGems[currentLevel - 1] && (bestTimes[currentLevel - 1] == 0 || levelTime < bestTimes[currentLevel - 1] && levelRank >= bestRanks[currentLevel - 1])) {
                bestGems[currentLevel - 1] = gemsCollected;
                bestTimes[currentLevel - 1] = levelTime;
                bestRanks[currentLevel - 1] = levelRank;
                newRecord = true;
                changed = 1;
            }
            // In the trial version, completion unlocks only up to level 2.
            if (unlockedLevel < currentLevel && (!trialVersion || currentLevel < 3)) {
                unlockedLevel = currentLevel;
                changed = 1;
            }
            // Records are written only when something changed.
            if (changed != 0) {
                CGame.saveRecords();
            }
            changeState(9);
        }
    }
}

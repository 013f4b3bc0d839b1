import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static GameCanvas instance;

    static boolean soundEnabled;

    static int unlockedLevels = 0;
    static byte mode2 = 0;
    static int cycleCount = 0;

    static int[] objectCountPerGroup;
    static int[] cam;

    static int state;
    static int phase;
    static int phase2;
    static int fallSpeed;
    static int waterLine;
    static int bonusCount = 0;
    static int cycleCount2;
    static int fuel;
    static int bonusX;
    static int startTime;
    static int bestTime;
    static int cameraY4;
    static int animTick;

    static int[] tileX;
    static int[] tileY;
    static int[] pieceCellZ;

    static int[] posX;
    static int[] posY;
    static int[] posZ;

    static int[] boxOffsetX;
    static int[] boxOffsetY;
    static int[] boxOffsetZ;
    static int[] boxSize;
    static int[] depths;

    static int[] hitIndex;
    static boolean[] hitRight;

    static boolean[] canMove;
    static boolean[] canStop;
    static boolean[] isMoving;
    static short[] spriteDirection;

    static byte[] eventKind;
    static short[] eventSprite;

    static short[] blockDirs;
    static byte[] blockKinds;
    static byte[] platformKind;
    static byte[] pathLoopFlag;
    static byte[] pathDirection;

    static short[][] levelGrids;
    static short[][] levelTiles;
    static short[][] levelFlags;

    static short[] blockX;
    static short[] blockY;
    static short[] blockZ;
    static short[] blockDeltaX;
    static short[] blockDeltaY;
    static short[] blockDeltaZ;
    static int[] blockFixedX;
    static int[] blockFixedY;
    static int[] blockFixedZ;
    static short[] lastX;
    static short[] lastY;
    static short[] lastZ;
    static byte[] hitFlag;
    static byte[] animFrame2;
    static short[] animTimer2;

    static byte[] blockModes;
    static byte[] pathLength;
    static byte[] blockStates;
    static short[] blockFrames;
    static short[][] coinGrid;
    static short[][] coinFlags;

    static short blockCount;

    static int enemyCount2;
    static int[] bulletDir;
    static int[] bulletLife;
    static int[] enemyY;
    static int[] enemyZ;
    static int[] enemyVelocity;
    static int[] enemyActive;
    static boolean[] alive;
    static int ammo;
    static int[] itemX;
    static int[] itemY;
    static int[] itemZ;
    static byte[] itemKinds;
    static byte[] itemFlags2;
    static byte[] itemStates;
    static short[] doorX2;
    static int coinCount;
    static int[] coinX;
    static int[] coinY;
    static int[] coinZ;
    static int[] hazardFrame;
    static boolean[] coinActive;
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
    static short[] drawBlobSize;
    static short[] drawChunkWidth;
    static short drawCount;
    static short drawBatch;
    static short[] effectOffsetZ;
    static short[] effectFlags;
    static short[] stripCount;
    static short[][] speedTable;
    static short[][][] offsetXTable;
    static short[][][] offsetYTable;
    static short[][][] frameIndexTable;
    static short[][][] frameDelayTable;
    static short mapWidth;
    static byte mapLayers;
    static byte[][] groundMap;

    static short baseX;
    static short baseY;
    static short screenOffsetX;
    static short screenOffsetY;
    static short layerStride;
    static int playerTileX;
    static int playerTileY;
    static int playerLayer;
    static int shotCounter;

    static int[] facing;
    static int[] facingSign;
    static int[] spriteState;

    static boolean switchActive = false;
    static boolean gameOver = false;

    private static final int ENEMY_STATE_DEAD = 4;
    private static final int ENEMY_STATE_MOVE = 2;
    private static final int PIECE_ONEWAY_DEPTH = 1;
    private static final int FRAME_EVENT = 2;


    /**
     * Carries a sprite in the moving state along with the platform hitIndex[index] it touches, or
     * detaches it when it is blocked or hit from the right.
     */
    static void updatePlatformSprite(int index) {
        if (spriteState[index] == ENEMY_STATE_MOVE) {
            int blocked = 0;
            if (canStop[index]) {
                blocked = 1;
            } else if (pieceCellZ[index] > 0 && (posZ[index] + blockDeltaZ[hitIndex[index]]) / 30 == 0 && !isPassable(pieceCellZ[index], posX[index], posY[index], boxSize[index] - 1)) {
                blocked = 1;
            }
            // If the platform moves down (negative Z delta) while the sprite is blocked below, the
            // sprite is detached instead of carried.
            if (!hitRight[index] && (blockDeltaZ[hitIndex[index]] >= 0 || blocked == 0)) {
                // Compares against the platform's level before this frame's move (current minus
                // delta). A sprite whose top or base matched that level is moved to the new level.
                if (posZ[index] + boxSize[index] == blockZ[hitIndex[index]] - 30 - blockDeltaZ[hitIndex[index]]) {
                    isMoving[index] = true;
                    posZ[index] = blockZ[hitIndex[index]] - 30 - boxSize[index];
                } else if (posZ[index] == blockZ[hitIndex[index]] - 30 - blockDeltaZ[hitIndex[index]]) {
                    isMoving[index] = true;
                    posZ[index] = blockZ[hitIndex[index]] - 30;
                }
                if (facing[index] == 1 && facingSign[index] == 1) {
                    isMoving[index] = true;
                    // One-way pieces snap to the block's coordinate. Other sprites keep their
                    // offset along the platform's edge.
                    if (depths[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posX[index] - (blockX[hitIndex[index]] - blockDeltaX[hitIndex[index]]);
                        posX[index] = blockX[hitIndex[index]] + offset;
                    } else {
                        posX[index] = blockX[hitIndex[index]];
                    }
                    posY[index] = blockY[hitIndex[index]] + 30;
                } else if (facing[index] == 1 && facingSign[index] == -1) {
                    isMoving[index] = true;
                    if (depths[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posX[index] - (blockX[hitIndex[index]] - blockDeltaX[hitIndex[index]]);
                        posX[index] = blockX[hitIndex[index]] + offset;
                    } else {
                        posX[index] = blockX[hitIndex[index]];
                    }
                    posY[index] = blockY[hitIndex[index]] - boxSize[index];
                } else if (facing[index] == 2 && facingSign[index] == 1) {
                    isMoving[index] = true;
                    if (depths[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posY[index] - (blockY[hitIndex[index]] - blockDeltaY[hitIndex[index]]);
                        posY[index] = blockY[hitIndex[index]] + offset;
                    } else {
                        posY[index] = blockY[hitIndex[index]];
                    }
                    posX[index] = blockX[hitIndex[index]] - boxSize[index];
                } else if (facing[index] == 2 && facingSign[index] == -1) {
                    isMoving[index] = true;
                    if (depths[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posY[index] - (blockY[hitIndex[index]] - blockDeltaY[hitIndex[index]]);
                        posY[index] = blockY[hitIndex[index]] + offset;
                    } else {
                        posY[index] = blockY[hitIndex[index]];
                    }
                    posX[index] = blockX[hitIndex[index]] + 30;
                }
                // Tiles are 30 units. Java division truncates toward zero, so positions -29..29
                // all map to tile 0.
                tileX[index] = posX[index] / 30;
                tileY[index] = posY[index] / 30;
                pieceCellZ[index] = posZ[index] / 30;
            } else {
                hitIndex[index] = -1;
            }
        }
    }

    /**
     * Riding a platform that did not move returns early, which also skips the slot update at the
     * end.
     */
    static void updateSprite(int index) {
        if (hitIndex[index] != -1 && blockDeltaX[hitIndex[index]] == 0 && blockDeltaY[hitIndex[index]] == 0 && blockDeltaZ[hitIndex[index]] == 0) {
            return;
        }
        if (hitIndex[index] != -1 && spriteState[index] != ENEMY_STATE_DEAD) {
            // Two checks run: the first uses the platform delta plus the sprite's box offset, the
            // second uses the raw delta. If either check fails, the sprite is detached.
            updateCollisionFlags(index, posX[index], posY[index], posZ[index], blockDeltaX[hitIndex[index]] + boxOffsetX[index], blockDeltaY[hitIndex[index]] + boxOffsetY[index], blockDeltaZ[hitIndex[index]] + boxOffsetZ[index]);
            if (canMove[index]) {
                updateCollisionFlags(index, posX[index], posY[index], posZ[index], blockDeltaX[hitIndex[index]], blockDeltaY[hitIndex[index]], blockDeltaZ[hitIndex[index]]);
                if (canMove[index]) {
                    int curTileX = tileX[index];
                    int curTileY = tileY[index];
                    int curTileZ = pieceCellZ[index];
                    // A successful climb ends the update, skipping the tile event and slot
                    // handling.
                    if (tryClimb(index)) {
                        return;
                    }
                    if (!followPlatform(index) && !landOnPlatform(index)) {
                        updatePlatformSprite(index);
                    }
                    // The tile event fires only when the sprite's cell changed during this update.
                    if (curTileX != tileX[index] || curTileY != tileY[index] || curTileZ != pieceCellZ[index]) {
                        handleTileEvent(index);
                    }
                } else {
                    hitIndex[index] = -1;
                }
            } else {
                hitIndex[index] = -1;
            }
        }
        if (spriteDirection[index] == -1) {
            assignSlot(index);
        } else {
            updateSlotChildren(index);
        }
    }

    /**
     * index is a platform index. Culling is relative to entry 0 of posX/posY, and at most 49 draw
     * slots are used.
     */
    static void queueSpriteDraw(int index) {
        if (gameOver || drawCount >= 49 || Math.abs(blockX[index] - posX[0]) > 196 || Math.abs(blockY[index] - posY[0]) > 240) {
            return;
        }
        int imageIndex = platformKind[index] == 0 ? 10 : 11;
        drawBlobSize[drawCount] = blobSizes[imageIndex][0];
        drawChunkWidth[drawCount] = chunkWidths[imageIndex][0];
        // Isometric projection of 30-unit cells: a platform at x = 60, y = 0, z = 30 lands at
        // screenX offsetX + 26 and screenY offsetY + layerStride + 16 - 16 + 1.
        screenX[drawCount] = (short) (13 * (blockX[index] - blockY[index]) / 30 + screenOffsetX);
        screenY[drawCount] = (short) (8 * (blockX[index] + blockY[index]) / 30 + screenOffsetY + layerStride - 16 * blockZ[index] / 30 + 1);
        // The effect entry is queued before the duplicate and visibility checks, so it is added
        // even when no draw entry follows.
        if (drawBatch < 50) {
            effectFlags[drawBatch] = 1;
            effectOffsetZ[drawBatch] = (short) index;
            drawBatch = (short) (drawBatch + 1);
        }
        // Bỏ qua nếu platform này đã được xếp vẽ ngay trước đó
        if (drawCount > 0 && drawDepth[drawCount - 1] == PIECE_ONEWAY_DEPTH && drawX[drawCount - 1] == blockX[index] && drawY[drawCount - 1] == blockY[index] && drawZ[drawCount - 1] == (short) (blockZ[index] - (platformKind[index] == 0 ? 15 : 30))) {
            return;
        }
        // isVisibleOnScreen takes no arguments, and screenX/screenY for slot drawCount are written
        // before it is called.
        if (!isVisibleOnScreen()) {
            return;
        }
        // hitFlag is reset only when the platform moved since it was last queued.
        if (lastX[index] != blockX[index] || lastY[index] != blockY[index] || lastZ[index] != blockZ[index]) {
            hitFlag[index] = 0;
        }
        lastX[index] = blockX[index];
        lastY[index] = blockY[index];
        lastZ[index] = blockZ[index];
        drawType[drawCount] = (short) (platformKind[index] == 0 ? 10 : 11);
        drawIndex[drawCount] = (short) index;
        if (stripCount[10] <= 0 || speedTable[10][0] <= 1) {
            drawFrame[drawCount] = 0;
        } else {
            drawFrame[drawCount] = (short) animFrame2[index];
        }
        drawOrder[drawCount] = drawCount;
        drawDepth[drawCount] = PIECE_ONEWAY_DEPTH;
        drawX[drawCount] = blockX[index];
        drawY[drawCount] = blockY[index];
        // Kind 0 platforms are drawn 15 units tall and others 30. drawAlpha holds that height
        // minus one.
        drawZ[drawCount] = (short) (blockZ[index] - (platformKind[index] == 0 ? 15 : 30));
        drawW[drawCount] = 30;
        drawH[drawCount] = 30;
        drawAlpha[drawCount] = (short) ((platformKind[index] == 0 ? 15 : 30) - 1);

        drawCount = (short) (drawCount + 1);
    }

    /**
     * Frame 0 is the idle frame, and a running platform cycles through frames 1..n-1 only. With n
     * = 4 the sequence is 1, 2, 3, 1. The timer gains 60 per call, and the frame advances once the
     * timer reaches that frame's delay. A negative frame, or a strip with fewer than two frames,
     * never animates.
     */
    static void advanceAnimation(int index) {
        if (stripCount[10] > 0 && speedTable[10][0] > 1 && animFrame2[index] >= 0) {
            if (animTimer2[index] >= frameDelayTable[10][0][animFrame2[index]]) {
                animFrame2[index] = (byte) ((animFrame2[index] + 1) % speedTable[10][0]);
                if (animFrame2[index] == 0 && speedTable[10][0] > 1) {
                    animFrame2[index] = 1;
                }
                animTimer2[index] = 0;
            }
            animTimer2[index] += 60;
        }
    }

    static void updateAllPaths() {

        // Duyệt qua từng platform (đi ngược từ cuối về đầu)
        for (int index = blockCount - 1; index >= 0; index--) {

            int deltaX = 0;
            int deltaY = 0;
            int deltaZ = 0;

            int fixedX = blockFixedX[index];
            int fixedY = blockFixedY[index];
            int fixedZ = blockFixedZ[index];

            byte mode = blockModes[index]; // Chỉ số điểm hiện tại trên đường đi

            // Deltas are cleared every frame, so a stopped or waiting platform reports zero
            // motion. updateSprite treats all-zero deltas as a rider that needs no update.
            blockDeltaX[index] = 0;
            blockDeltaY[index] = 0;
            blockDeltaZ[index] = 0;

            if (blockStates[index] != 0 && blockKinds[index] != 0) {
                if (blockFrames[index] == 0) {
                    // Không trong thời gian chờ: di chuyển giữa hai điểm
                    advanceAnimation(index);
                    byte desiredMode;

                    // At the last point, a loop flag of 0 keeps desiredMode equal to mode, a
                    // zero-length leg. Otherwise flag - 1 is the index of the point to continue
                    // to.
                    if (mode == pathLength[index] - 1)  // Đang ở điểm cuối
                    {
                        if (pathLoopFlag[index] == 0) {
                            desiredMode = mode;
                        } else {
                            desiredMode = (byte) (pathLoopFlag[index] - 1);
                        }
                    } else {
                        desiredMode = (byte) ((mode + 1) % levelGrids[index].length);
                    }

                    if (desiredMode != -1) {
                        // Tọa độ ô đổi sang tọa độ thực dạng fixed-point (<< 12)
                        int desiredX = levelGrids[index][desiredMode] * 30 << 12;
                        int desiredY = levelTiles[index][desiredMode] * 30 << 12;
                        int desiredZ = levelFlags[index][desiredMode] * 30 << 12;
                        int curX = levelGrids[index][mode] * 30 << 12;
                        int curY = levelTiles[index][mode] * 30 << 12;
                        int curZ = levelFlags[index][mode] * 30 << 12;
                        // coinFlags[k] is the step count of the leg that ends at point k, and
                        // blockDirs is the current step, so the position is cur + step * (desired
                        // - cur) / steps in 12-bit fixed point. For example, tile 2 to tile 3 in 5
                        // steps at step 2 gives 245760 + 2 * 122880 / 5 = 294912, which is 72
                        // world units. A step count of 0 leaves the platform in place. The product
                        // is computed in int, so long legs with many steps can overflow.
                        if (coinFlags[index][desiredMode] != 0) {
                            // Nội suy tuyến tính giữa điểm hiện tại và điểm tiếp theo
                            blockFixedX[index] = curX + blockDirs[index] * (desiredX - curX) / coinFlags[index][desiredMode];
                            blockFixedY[index] = curY + blockDirs[index] * (desiredY - curY) / coinFlags[index][desiredMode];
                            blockFixedZ[index] = curZ + blockDirs[index] * (desiredZ - curZ) / coinFlags[index][desiredMode];
                            blockDeltaX[index] = blockX[index];
                            blockDeltaY[index] = blockY[index];
                            blockDeltaZ[index] = blockZ[index];
                            blockX[index] = (short) (blockFixedX[index] >> 12);
                            blockY[index] = (short) (blockFixedY[index] >> 12);
                            blockZ[index] = (short) (blockFixedZ[index] >> 12);
                            // Độ dời trong khung hình này
                            blockDeltaX[index] = (short) (blockX[index] - blockDeltaX[index]);
                            blockDeltaY[index] = (short) (blockY[index] - blockDeltaY[index]);
                            blockDeltaZ[index] = (short) (blockZ[index] - blockDeltaZ[index]);
                        }

                        if (pathDirection[index] == 1 && blockDirs[index] < coinFlags[index][desiredMode]) {
                            blockDirs[index]++;
                        } else if (pathDirection[index] == -1 && blockDirs[index] > 0) {
                            blockDirs[index]--;
                        }

                        if (pathDirection[index] == 1)  // Đang đi tiến
                        {
                            // Exact equality is reliable here: at step == steps the division is
                            // exact and yields desired, and stepping back to 0 yields cur.
                            if (desiredX == blockFixedX[index] && desiredY == blockFixedY[index] && desiredZ == blockFixedZ[index]) {
                                // blockStates counts the legs still to run. A negative value, as
                                // set by the event handlers, is never decremented, so the platform
                                // keeps going until it reaches an end point.
                                if (blockStates[index] > 0) {
                                    blockStates[index]--;
                                }
                                blockModes[index] = desiredMode;
                                animFrame2[index] = 0;
                                // coinGrid holds the number of frames to wait at each point before
                                // moving on.
                                blockFrames[index] = coinGrid[index][desiredMode];

                                // The platform stops at the last point when no legs remain or the
                                // path does not loop.
                                if (blockModes[index] == pathLength[index] - 1 && (blockStates[index] == 0 || pathLoopFlag[index] == 0)) {
                                    blockKinds[index] = 0;
                                }
                                blockDirs[index] = 1;
                            }
                        } else if (curX == blockFixedX[index] && curY == blockFixedY[index] && curZ == blockFixedZ[index]) {
                            // Đi lùi và đã về điểm trước đó
                            if (blockStates[index] > 0) {
                                blockStates[index]--;
                            }
                            blockFrames[index] = coinGrid[index][mode];
                            // When moving backward, the step counter restarts at the step count of
                            // the leg into the current point, which is that leg's far end, and
                            // then counts down to 0.
                            if (blockModes[index] > 0) {
                                blockDirs[index] = coinFlags[index][blockModes[index]];
                            } else {
                                blockDirs[index] = 1;
                            }

                            if (mode > 0) {
                                blockModes[index] = (byte) (mode - 1);
                            } else {
                                blockKinds[index] = 0;
                            }

                            animFrame2[index] = 0;
                        }
                    }
                } else {
                    // Đang trong thời gian chờ tại một điểm
                    blockDeltaX[index] = 0;
                    blockDeltaY[index] = 0;
                    blockDeltaZ[index] = 0;
                    animFrame2[index] = 0;

                    if (blockFrames[index] > 0) {
                        blockFrames[index]--;

                        // When the wait ends, the leg to resume is chosen from the direction and
                        // from whether the platform already sits on the next or current point.
                        if (blockFrames[index] == 0) {
                            if (pathDirection[index] == 1) {
                                if (blockModes[index] < pathLength[index] - 1 && blockFixedX[index] == levelGrids[index][blockModes[index] + 1] * 30 << 12
                                        && blockFixedY[index] == levelTiles[index][blockModes[index] + 1] * 30 << 12
                                        && blockFixedZ[index] == levelFlags[index][blockModes[index] + 1] * 30 << 12) {
                                    blockModes[index]++;
                                    blockDirs[index] = 1;
                                } else {
                                    blockDirs[index] = 1;
                                }
                            } else if (blockFixedX[index] == levelGrids[index][blockModes[index]] * 30 << 12 && blockFixedY[index] == levelTiles[index][blockModes[index]] * 30 << 12
                                    && blockFixedZ[index] == levelFlags[index][blockModes[index]] * 30 << 12) {
                                if (blockModes[index] > 0) {
                                    blockModes[index]--;
                                    blockDirs[index] = coinFlags[index][blockModes[index] + 1];
                                } else {
                                    blockDirs[index] = 1;
                                }
                            } else {
                                blockDirs[index] = coinFlags[index][blockModes[index] + 1];
                            }
                            if (stripCount[10] > 0 && speedTable[10][0] > 1) {
                                animFrame2[index] = 1;
                            }
                            animTimer2[index] = 0;
                        }
                    }
                }
            } else {
                animFrame2[index] = 0;
            }
            // Every platform is queued for drawing, whether or not it moved this frame.
            queueSpriteDraw(index);
        }

    }


    static void updateEnemies() {

        for (int index = 0; index < enemyCount2; index++) {
            if (enemyActive[index] == 1) {
                // bulletDir is a delay counter. Because of the post-decrement, a value of 3 starts
                // the fall on the fourth call, and the counter keeps decreasing afterwards.
                if (bulletDir[index]-- <= 0) {
                    if (enemyZ[index] > -600) {
                        // This runs on the first falling tick only, while velocity is still 0. It
                        // clears the ground cell under the item, indexed as groundMap[layer][x + y
                        // * mapWidth] in tiles.
                        if (enemyVelocity[index] == 0 && !alive[index]) {
                            groundMap[enemyZ[index] / 30][bulletLife[index] / 30 + enemyY[index] / 30 * mapWidth] = 0;
                        }
                        enemyVelocity[index] += 3;                    // Trọng lực
                        // Velocity grows by 3 per tick, so after n ticks the drop is 3n(n+1)/2:
                        // 630 units after 20 ticks. Falling stops once Z is at or below -600.
                        enemyZ[index] -= enemyVelocity[index];
                    }
                }
            }
            if (!gameOver) {
                if (drawCount < 49) {
                    if (enemyZ[index] > -600 && Math.abs(bulletLife[index] - posX[0]) <= 196 && Math.abs(enemyY[index] - posY[0]) <= 240) {
                        drawBlobSize[drawCount] = blobSizes[14][0];
                        drawChunkWidth[drawCount] = chunkWidths[14][0];
                        // Chiếu isometric: X = (x - y) * 13, Y = (x + y) * 8 - z * 16
                        screenX[drawCount] = (short) (13 * (bulletLife[index] - enemyY[index]) / 30 + screenOffsetX);
                        screenY[drawCount] = (short) (8 * (bulletLife[index] + enemyY[index]) / 30 + screenOffsetY + layerStride - 16 * enemyZ[index] / 30 + 1);
                        if (isVisibleOnScreen()) {
                            drawType[drawCount] = 14;

                            drawFrame[drawCount] = 0;
                            drawIndex[drawCount] = (short) index;
                            drawOrder[drawCount] = drawCount;
                            drawDepth[drawCount] = 7;
                            drawX[drawCount] = (short) bulletLife[index];
                            drawY[drawCount] = (short) enemyY[index];
                            drawZ[drawCount] = (short) (enemyZ[index] - 2);
                            drawW[drawCount] = 30;
                            drawH[drawCount] = 30;
                            drawAlpha[drawCount] = 2;
                            drawCount++;
                        }
                    }
                }
            }
        }
    }

    static void updateHazards() {
        if (gameOver) {
            return;
        }
        for (int index = 0; index < coinCount; index++) {
            if (coinActive[index]) {
                if (drawCount < 49) {
                    if (Math.abs(coinX[index] - posX[0]) <= 196 && Math.abs(coinY[index] - posY[0]) <= 240) {
                        short frame = frameIndexTable[7][0][hazardFrame[index]];
                        drawBlobSize[drawCount] = blobSizes[7][frame];
                        drawChunkWidth[drawCount] = chunkWidths[7][frame];

                        screenX[drawCount] = (short) (-15 + offsetXTable[7][0][hazardFrame[index]] + 13 * (coinX[index] - coinY[index]) / 30 + screenOffsetX);
                        screenY[drawCount] = (short) (-13 + offsetYTable[7][0][hazardFrame[index]] + 8 * (coinX[index] + coinY[index]) / 30 + screenOffsetY + layerStride - coinZ[index] * 16 / 30 - 16);
                        if (drawBatch < 50) {
                            effectFlags[drawBatch] = 8;
                            effectOffsetZ[drawBatch] = (short) index;
                            drawBatch++;
                        }
                        if (isVisibleOnScreen()) {
                            drawType[drawCount] = 7;
                            drawIndex[drawCount] = (short) index;
                            drawFrame[drawCount] = frame;
                            drawOrder[drawCount] = drawCount;
                            drawDepth[drawCount] = 8;
                            drawX[drawCount] = (short) coinX[index];
                            drawY[drawCount] = (short) coinY[index];
                            drawZ[drawCount] = (short) coinZ[index];
                            drawW[drawCount] = 20;
                            drawH[drawCount] = 20;
                            drawAlpha[drawCount] = 20;

                            drawCount++;
                        }
                    }
                }
            }
            // The frame advances every call, even off-screen, so hazards stay in step. The early
            // return on gameOver freezes them.
            hazardFrame[index] = (hazardFrame[index] + 1) % speedTable[7][0];
        }
    }

    /**
     * Culling limits are twice those used elsewhere because the entry covers a 3 by 3 tile
     * footprint of 90 units.
     */
    static void queuePlayerDraw() {
        if (Math.abs(playerTileX * 30 - posX[0]) > 392 || Math.abs(playerTileY * 30 - posY[0]) > 480) {
            return;
        }
        drawBlobSize[drawCount] = 26;
        drawChunkWidth[drawCount] = 16;
        screenX[drawCount] = (short) ((playerTileX - playerTileY + baseX) * 13);
        // The -8 and +8 cancel. Layers are counted down from mapLayers.
        screenY[drawCount] = (short) (-8 + (playerTileX + playerTileY + baseY) * 8 + (mapLayers - playerLayer) * 16 + 8);
        if (isVisibleOnScreen()) {
            // shotCounter advances only when the entry is actually queued.
            drawFrame[drawCount] = (short) shotCounter++;
            drawOrder[drawCount] = drawCount;
            drawDepth[drawCount] = 12;
            drawX[drawCount] = (short) ((playerTileX - 1) * 30);
            drawY[drawCount] = (short) ((playerTileY - 1) * 30);
            drawZ[drawCount] = (short) (playerLayer * 30);
            drawW[drawCount] = 90;
            drawH[drawCount] = 90;
            drawAlpha[drawCount] = 1;
            drawCount++;
        }
    }

    static void updateTurrets() {
        for (int index = 0; index < ammo; index++) {
            if (itemKinds[index] != 0) {
                if (!gameOver) {
                    if (drawCount < 49) {
                        short frame = frameIndexTable[12][0][itemStates[index]];
                        drawBlobSize[drawCount] = blobSizes[12][frame];
                        drawChunkWidth[drawCount] = chunkWidths[12][frame];
                        screenX[drawCount] = (short) (offsetXTable[12][0][itemStates[index]] + ((itemX[index] - itemY[index]) / 30 + baseX) * 13);
                        screenY[drawCount] = (short) (1 + offsetYTable[12][0][itemStates[index]] + ((itemX[index] + itemY[index]) / 30 + baseY) * 8 + mapLayers * 16 - itemZ[index] / 30 * 16);
                        if (isVisibleOnScreen()) {
                            drawType[drawCount] = 12;
                            drawIndex[drawCount] = (short) index;
                            drawFrame[drawCount] = frame;
                            drawOrder[drawCount] = drawCount;
                            drawDepth[drawCount] = 11;
                            drawX[drawCount] = (short) itemX[index];
                            drawY[drawCount] = (short) itemY[index];
                            drawZ[drawCount] = (short) itemZ[index];
                            drawW[drawCount] = 30;
                            drawH[drawCount] = 30;
                            drawAlpha[drawCount] = 1;
                            drawCount++;
                        }
                    }
                }

                // Chuyển khung hình theo chiều quay (tiến hoặc lùi)
                if (doorX2[index] >= frameDelayTable[12][0][itemStates[index]]) {
                    if (itemFlags2[index] == 0) {
                        itemStates[index] = (byte) ((itemStates[index] + 1) % speedTable[12][0]);
                    } else {
                        // Adding the frame count before the modulo keeps the result non-negative:
                        // frame 0 of 8 steps back to 7.
                        itemStates[index] = (byte) ((itemStates[index] - 1 + speedTable[12][0]) % speedTable[12][0]);
                    }
                    doorX2[index] = 0;
                }
                doorX2[index] += 60;
            }
        }
    }

    /**
     * Event kind 0 drives platform eventSprite[index] forward, with blockStates set to -1 so it
     * never runs out of legs. Kind FRAME_EVENT raises switchActive.
     */
    static void handleEventStart(int index) {
        if (eventKind[index] == 0) {
            short platform = eventSprite[index];
            // Nếu platform chưa ở điểm cuối thì cho chạy tiếp
            if (blockModes[platform] < pathLength[platform] - 1) {
                blockKinds[platform] = FRAME_EVENT;
            }
            // Nếu đang đi lùi thì đổi sang đi tiến
            if (pathDirection[platform] == -1) {
                pathDirection[platform] = 1;
                blockStates[platform] = -1;
            }
        } else if (eventKind[index] == FRAME_EVENT) {
            switchActive = true;
        }
    }

    /**
     * This mirrors handleEventStart by sending the platform backward, or by clearing switchActive.
     */
    static void handleEventEnd(int index) {
        if (eventKind[index] == 0) {
            short platform = eventSprite[index];

            if (blockModes[platform] > 0) {
                blockKinds[platform] = FRAME_EVENT;
            }
            if (pathDirection[platform] == 1) {
                pathDirection[platform] = -1;
                blockStates[platform] = -1;
            }
        } else if (eventKind[index] == FRAME_EVENT) {
            switchActive = false;
        }
    }
}

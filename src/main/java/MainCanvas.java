import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Units live in parallel static arrays indexed by unit number. Positions are in pixels; tiles and
 * layers are both 30 pixels. groundMap[layer][x + y * mapWidth] holds the tiles, and any layer
 * outside 1..mapLayers or any cell outside the map reads as 0.
 */
final class MainCanvas extends Canvas implements Runnable, PlayerListener {
    static MainCanvas instance;
    static boolean ready = false;
    static boolean soundEnabled;
    static boolean paused;
    static int levelIndex;
    static byte musicOn = 1;
    static int animTick = 0;
    static int gameState;
    static int[] keyCodes;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int menuIndex;
    static int menuCount;
    static int stateTimer;
    static int stepCount;
    static int frameCount = 0;
    static boolean autoRestart;
    static short[][] doorPaths;
    static short[] currentSequence;
    static Image backBuffer;
    static Graphics screenGraphics;
    static long lastTickMillis;
    static long startMillis;
    static short[] spriteType;
    static short[] ammo2;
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
    static boolean[] isFlying;
    static int[] hitIndex;
    static boolean[] pathBlocked;
    static boolean[] stepAhead;
    static boolean[] hazardAhead;
    static boolean[] groundAhead;
    static boolean[] insideMap;
    static boolean[] hasPath;
    static boolean[] ladderAhead;
    static boolean[] clearAbove;
    static boolean[] jumpAllowed;
    static boolean[] hasCollided;
    static boolean[] isMoving;
    static boolean[] isOnLadder;
    static short[] spriteDirection;
    static short[] blockZ;
    static short[] blockTimer;
    static int[] enemyZ;
    static short[][] speedTable;
    static short mapWidth;
    static short mapHeight;
    static byte mapLayers;
    static byte[][] groundMap;
    static int[] spriteAction;
    static int[] pieceJumpFrames;
    static int[] acceleration;
    /**
     * Index 0 applies at animTimer 0 and index 1 from animTimer 22 on; see applyAcceleration.
     */
    static int[] maxSpeed = new int[] { 8192, 8192 };
    static int[] maxAccel = new int[] { 1024, 26 };
    static int[] animTimer;
    static int[] activeTicks;
    static int comboScore;
    static int[] moveDirection;
    static int[] lastDirection;
    static int[] facing;
    static int[] facingSign;
    static int damageMultiplier;
    static int[] spriteState;
    static int[] entityState;
    static int[] maxPixelY;

    /**
     * Lowers the unit's speed each tick by damageMultiplier. The amount is scaled by 3, 5 or 10
     * unless the unit is blocked ahead, on a ladder, or aligned to the grid facing a filled
     * neighbour one or two layers up.
     */
    static void updateUnitAI(final int unit) {
        int flag = damageMultiplier;
        int stuck = 0;
        if (isMoving[unit]) {
            int x = posX[unit];
            int y = posY[unit];
            // The probe point is one box length ahead; axis 1 with sign 1 points toward smaller y.
            if (facing[unit] == 1 && facingSign[unit] == 1) {
                y = posY[unit] - boxSize[unit];
            }
            else if (facing[unit] == 1 && facingSign[unit] == -1) {
                y = posY[unit] + boxSize[unit];
            }
            else if (facing[unit] == 2 && facingSign[unit] == 1) {
                x = posX[unit] + boxSize[unit];
            }
            else if (facing[unit] == 2 && facingSign[unit] == -1) {
                x = posX[unit] - boxSize[unit];
            }
            if (hasCollided[unit] || (pieceCellZ[unit] + 2 > 0 && pieceCellZ[unit] + 2 <= mapLayers && x / 30 + y / 30 * mapWidth >= 0
                    && x / 30 + y / 30 * mapWidth < mapWidth * mapHeight ? groundMap[pieceCellZ[unit] + 2][x / 30 + y / 30 * mapWidth] : (byte) 0) > 0) {
                stuck = 1;
            }
        }
        if (!isMoving[unit] || isMoving[unit] && stuck == 0) {
            if (isOnLadder[unit]) {
                stuck = 1;
            }
            else if (posX[unit] % boxSize[unit] == 0 && posY[unit] % boxSize[unit] == 0) {
                // on a tile boundary: look at the neighbouring cell one and two layers up
                if (facing[unit] == 1 && facingSign[unit] == 1 && ((pieceCellZ[unit] + 1 > 0 && pieceCellZ[unit] + 1 <= mapLayers
                        && tileX[unit] + (tileY[unit] - 1) * mapWidth >= 0 && tileX[unit] + (tileY[unit] - 1) * mapWidth < mapWidth * mapHeight
                        ? groundMap[pieceCellZ[unit] + 1][tileX[unit] + (tileY[unit] - 1) * mapWidth] : (byte) 0) != 0 || (pieceCellZ[unit] + 2 > 0
                        && pieceCellZ[unit] + 2 <= mapLayers && tileX[unit] + (tileY[unit] - 1) * mapWidth >= 0
                        && tileX[unit] + (tileY[unit] - 1) * mapWidth < mapWidth * mapHeight ? groundMap[pieceCellZ[unit] + 2][tileX[unit] + (tileY[unit] - 1) * mapWidth]
                        : (byte) 0) != 0)) {
                    stuck = 1;
                }
                else if (facing[unit] == 1 && facingSign[unit] == -1 && ((pieceCellZ[unit] + 1 > 0 && pieceCellZ[unit] + 1 <= mapLayers
                        && tileX[unit] + (tileY[unit] + 1) * mapWidth >= 0 && tileX[unit] + (tileY[unit] + 1) * mapWidth < mapWidth * mapHeight
                        ? groundMap[pieceCellZ[unit] + 1][tileX[unit] + (tileY[unit] + 1) * mapWidth] : (byte) 0) != 0 || (pieceCellZ[unit] + 2 > 0
                        && pieceCellZ[unit] + 2 <= mapLayers && tileX[unit] + (tileY[unit] + 1) * mapWidth >= 0
                        && tileX[unit] + (tileY[unit] + 1) * mapWidth < mapWidth * mapHeight ? groundMap[pieceCellZ[unit] + 2][tileX[unit] + (tileY[unit] + 1) * mapWidth]
                        : (byte) 0) != 0)) {
                    stuck = 1;
                }
                else if (facing[unit] == 2 && facingSign[unit] == 1 && ((pieceCellZ[unit] + 1 > 0 && pieceCellZ[unit] + 1 <= mapLayers
                        && tileX[unit] + 1 + tileY[unit] * mapWidth >= 0 && tileX[unit] + 1 + tileY[unit] * mapWidth < mapWidth * mapHeight
                        ? groundMap[pieceCellZ[unit] + 1][tileX[unit] + 1 + tileY[unit] * mapWidth] : (byte) 0) != 0 || (pieceCellZ[unit] + 2 > 0
                        && pieceCellZ[unit] + 2 <= mapLayers && tileX[unit] + 1 + tileY[unit] * mapWidth >= 0
                        && tileX[unit] + 1 + tileY[unit] * mapWidth < mapWidth * mapHeight ? groundMap[pieceCellZ[unit] + 2][tileX[unit] + 1 + tileY[unit] * mapWidth]
                        : (byte) 0) != 0)) {
                    stuck = 1;
                }
                else if (facing[unit] == 2 && facingSign[unit] == -1 && ((pieceCellZ[unit] + 1 > 0 && pieceCellZ[unit] + 1 <= mapLayers
                        && tileX[unit] - 1 + tileY[unit] * mapWidth >= 0 && tileX[unit] - 1 + tileY[unit] * mapWidth < mapWidth * mapHeight
                        ? groundMap[pieceCellZ[unit] + 1][tileX[unit] - 1 + tileY[unit] * mapWidth] : (byte) 0) != 0 || (pieceCellZ[unit] + 2 > 0
                        && pieceCellZ[unit] + 2 <= mapLayers && tileX[unit] - 1 + tileY[unit] * mapWidth >= 0
                        && tileX[unit] - 1 + tileY[unit] * mapWidth < mapWidth * mapHeight ? groundMap[pieceCellZ[unit] + 2][tileX[unit] - 1 + tileY[unit] * mapWidth]
                        : (byte) 0) != 0)) {
                    stuck = 1;
                }
            }
        }
        if (stuck == 0) {
            final short type = spriteType[unit];
            final short z = ammo2[unit];
            final short dir = speedTable[0][type];
            // With a cycle of 6 frames: frame 4 gives times 10, frame 3 times 5, frames 0 to 2
            // times 3.
            if (z > dir / 2) {
                flag *= 10;
            }
            else if (z > dir / 3) {
                flag *= 5;
            }
            else {
                flag *= 3;
            }
        }
        // The speed is left unchanged only when the shown frame is negative and moveDirection is
        // nonzero.
        if (ammo2[unit] >= 0 || moveDirection[unit] == 0) {
            pieceJumpFrames[unit] -= flag;
        }
    }

    static void playStepSound(final int unit) {
        handleTileEvent(unit);
        setSpriteState(unit, 0);
        // Fall height in pixels is capped at 120 and mapped onto 20..40: a 60-pixel fall gives 20
        // + 20 * 60 / 120 = 30. The value is halved for depths 3, and unit 1 never plays it.
        int amt = maxPixelY[unit] - posZ[unit];
        if (amt > 120) {
            amt = 120;
        }
        amt = 20 + 20 * amt / 120;
        if (amt > 0 && unit != 1) {
            CGame.playImpact(amt / (depths[unit] == 3 ? 2 : 1));
        }
    }

    /**
     * True when any corner of the unit's square box lies over a solid tile in layer cellZ. Corners
     * use boxSize - 1, so a box flush with a tile edge stays inside that tile.
     */
    static boolean isBlockedAt(final int unit, final int cellZ) {
        // each corner of the unit's box is tested against the tiles of the given layer
        if (posX[unit] >= 0 && posX[unit] < mapWidth * 30 && posY[unit] >= 0 && posY[unit] < mapHeight * 30 && (cellZ > 0 && cellZ <= mapLayers
                && posX[unit] / 30 + posY[unit] / 30 * mapWidth >= 0 && posX[unit] / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][posX[unit] / 30 + posY[unit] / 30 * mapWidth] : (byte) 0) > 0) {
            return true;
        }
        // Pixel bounds are checked before dividing because integer division rounds toward zero: x
        // = -10 would give column 0 and read a real tile.
        if (posX[unit] + boxSize[unit] - 1 >= 0 && posX[unit] + boxSize[unit] - 1 < mapWidth * 30 && posY[unit] + boxSize[unit] - 1 >= 0
                && posY[unit] + boxSize[unit] - 1 < mapHeight * 30 && (cellZ > 0 && cellZ <= mapLayers
                && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][(posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : (byte) 0) > 0) {
            return true;
        }
        if (posX[unit] + boxSize[unit] - 1 >= 0 && posX[unit] + boxSize[unit] - 1 < mapWidth * 30 && posY[unit] >= 0 && posY[unit] < mapHeight * 30 && (cellZ
                > 0 && cellZ <= mapLayers && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth >= 0
                && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][(posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth] : (byte) 0) > 0) {
            return true;
        }
        if (posX[unit] >= 0 && posX[unit] < mapWidth * 30 && posY[unit] + boxSize[unit] - 1 >= 0 && posY[unit] + boxSize[unit] - 1 < mapHeight * 30 && (cellZ
                > 0 && cellZ <= mapLayers && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : (byte) 0) > 0) {
            return true;
        }
        return false;
    }

    /**
     * One tick of vertical motion. A unit that is not flying snaps onto a tile layer, a platform
     * or an item when it meets one.
     */
    static void updateFalling(final int unit) {
        // Gravity: vertical speed drops by 2 every tick. The clamp to plus or minus 29 keeps one
        // tick's move below the 30-pixel layer height, so a fall crosses at most one layer per
        // tick and the single prevCellZ test below is enough.
        boxOffsetZ[unit] -= 2;
        if (boxOffsetZ[unit] >= 30) {
            boxOffsetZ[unit] = 29;
        }
        else if (boxOffsetZ[unit] <= -30) {
            boxOffsetZ[unit] = -29;
        }
        final int prevZ = posZ[unit];
        final int prevCellZ = pieceCellZ[unit];
        boolean landed = false;
        posZ[unit] += boxOffsetZ[unit];
        pieceCellZ[unit] = posZ[unit] / 30;
        final int oldHit = hitIndex[unit];
        if (!isFlying[unit]) {
            // Only a drop into a lower layer is tested against the layer just left. Snapping to
            // prevCellZ * 30 sets the unit on top of it, e.g. prevCellZ 3 gives posZ 90.
            if (prevCellZ > pieceCellZ[unit] && prevCellZ > 0 && prevCellZ <= mapLayers && isBlockedAt(unit, prevCellZ)) {
                pieceCellZ[unit] = prevCellZ;
                posZ[unit] = pieceCellZ[unit] * 30;
                boxOffsetZ[unit] = 0;
                landed = true;
            }
            else if (checkPlatformHit(unit, posZ[unit] - prevZ)) {
                posZ[unit] = blockZ[hitIndex[unit]];
                pieceCellZ[unit] = posZ[unit] / 30;
                boxOffsetZ[unit] = 0;
                // Staying on the same platform as last tick is not a new landing, so the step
                // sound plays once per platform reached.
                if (hitIndex[unit] != oldHit) {
                    landed = true;
                }
            }
            else {
                final int found = findItemAt(unit, posZ[unit] - prevZ);
                if (found != -1) {
                    posZ[unit] = enemyZ[found] + 30;
                    pieceCellZ[unit] = posZ[unit] / 30;
                    boxOffsetZ[unit] = 0;
                    landed = true;
                }
                else {
                    landed = false;
                }
            }
        }
        if (landed) {
            playStepSound(unit);
        }
        else if (posZ[unit] > maxPixelY[unit]) {
            maxPixelY[unit] = posZ[unit];
        }
    }

    static void updateByState(final int unit) {
        if (spriteState[unit] == 1) {
            adjustSpeed(unit);
        }
        else if (spriteState[unit] == 2) {
            updateUnitAI(unit);
        }
        else if (spriteState[unit] == 3) {
            updateFalling(unit);
        }
    }

    /**
     * Changes speed (pieceJumpFrames) only while facing equals moveDirection, keeping it inside
     * plus or minus 61440, which is 15 frames in 12-bit fixed point. Otherwise speed decays to 80%
     * per call, e.g. 10000 becomes 8000.
     */
    static void applyAcceleration(final int unit) {
        if (facing[unit] == moveDirection[unit]) {
            if (unit == 1) {
                acceleration[unit] += maxAccel[1];
            }
            else if (depths[unit] == 1) {
                int ramp = 22 - animTimer[unit];
                if (ramp < 0) {
                    ramp = 0;
                }
                // Cap and step slide from the index-0 values at animTimer 0 to the index-1 values
                // from animTimer 22 on. With the initial tables, animTimer 11 gives step 26 + 998
                // * 11 / 22 = 525.
                final int cap = maxSpeed[1] + (maxSpeed[0] - maxSpeed[1]) * ramp / 22;
                if (spriteState[unit] == 1) {
                    final int step = maxAccel[1] + (maxAccel[0] - maxAccel[1]) * ramp / 22;
                    acceleration[unit] = acceleration[unit] + step;
                }
                if (acceleration[unit] > cap) {
                    acceleration[unit] = cap;
                }
            }
            else {
                acceleration[unit] = maxSpeed[0] * 2;
            }
            if (facingSign[unit] == lastDirection[unit]) {
                // Near the limit the addition is skipped entirely, not clamped.
                if (pieceJumpFrames[unit] + acceleration[unit] < 61440) {
                    pieceJumpFrames[unit] = pieceJumpFrames[unit] + acceleration[unit];
                }
            }
            else if (pieceJumpFrames[unit] - acceleration[unit] > -61440) {
                pieceJumpFrames[unit] = pieceJumpFrames[unit] - acceleration[unit];
            }
        }
        else {
            pieceJumpFrames[unit] = pieceJumpFrames[unit] * 80 / 100;
        }
    }

    /**
     * Clears all motion and returns 0, which callers use as the new frame. For unit 0 with
     * autoRestart it also ends the round.
     */
    static int resetUnit(final int unit) {
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        boxOffsetZ[unit] = 0;
        spriteAction[unit] = 0;
        pieceJumpFrames[unit] = 0;
        setSpriteState(unit, 0);
        setTile(unit, 0);
        if (unit == 0 && autoRestart) {
            endRound();
        }
        return 0;
    }

    /**
     * Ends one animation cycle: commits the pending offsets, refreshes tile and layer indices,
     * then tries the next step in the facing direction. Outside state 2, speed is cut to a tenth,
     * or a sixth for entityState 2.
     */
    static int moveUnit(final int unit) {
        // spriteAction is 12-bit fixed point: the integer part is the animation frame, e.g. 0x3800
        // is frame 3 with half a frame of progress.
        final int frame = spriteAction[unit] >> 12;
        if (unit == 0 && autoRestart && spriteState[unit] != 2) {
            endRound();
        }
        int nextFrame;
        // Above 61440 the frame continues within the cycle instead of restarting at 0.
        if (pieceJumpFrames[unit] > 61440) {
            if (frame >= 2 * speedTable[0][spriteType[unit]]) {
                nextFrame = 1;
            }
            else {
                nextFrame = frame % speedTable[0][spriteType[unit]];
            }
        }
        else {
            nextFrame = 0;
        }
        if (unit == 0 && comboScore <= 0) {
            animTimer[unit]++;
        }
        activeTicks[unit]++;
        if (entityState[unit] == 2 && spriteState[unit] != 2) {
            pieceJumpFrames[unit] /= 6;
        }
        else if (spriteState[unit] != 2) {
            pieceJumpFrames[unit] = pieceJumpFrames[unit] / 10;
        }
        // The offsets set by the previous tryMove take effect only now, when the cycle completes.
        // They are cleared before tryMove writes the next ones.
        posX[unit] += boxOffsetX[unit];
        posY[unit] += boxOffsetY[unit];
        posZ[unit] += boxOffsetZ[unit];
        tileX[unit] = posX[unit] / 30;
        tileY[unit] = posY[unit] / 30;
        // prevTileRow keeps the layer held before this move.
        prevTileRow[unit] = pieceCellZ[unit];
        pieceCellZ[unit] = posZ[unit] / 30;
        handleTileEvent(unit);
        if (unit != 1 && boxOffsetZ[unit] == 0 && (pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers && posX[unit] >= 0 && tileX[unit] < mapWidth && posY[unit] >= 0
                && tileY[unit] < mapHeight && (pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers && tileX[unit] + tileY[unit] * mapWidth >= 0
                && tileX[unit] + tileY[unit] * mapWidth < mapWidth * mapHeight ? groundMap[pieceCellZ[unit]][tileX[unit] + tileY[unit] * mapWidth] : (byte) 0) != 0
                || checkPlatformHit(0, 0) || findItemAt(0, 0) != -1)) {
            CGame.playImpact(depths[unit] == 3 ? 12 : 20);
        }
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        boxOffsetZ[unit] = 0;
        // Axis 1 moves along y with the sign inverted, so sign 1 is toward smaller y; axis 2 moves
        // along x with the sign as given.
        if (facing[unit] == 1) {
            nextFrame = tryMove(unit, 0, -boxSize[unit] * facingSign[unit], 0, 1, facingSign[unit], nextFrame);
        }
        else if (facing[unit] == 2) {
            nextFrame = tryMove(unit, boxSize[unit] * facingSign[unit], 0, 0, 2, facingSign[unit], nextFrame);
        }
        // A unit in state 1 with entityState 2 never resumes at frame 0; it resumes at frame 1.
        if (nextFrame == 0 && entityState[unit] == 2 && spriteState[unit] == 1) {
            nextFrame = 1;
        }
        // Storing nextFrame << 12 drops the fractional progress that spriteAction carried.
        spriteAction[unit] = nextFrame << 12;
        return nextFrame;
    }

    /**
     * Per-tick step. States 1 and 2 accelerate, advance spriteAction by the speed, then reset at
     * zero or below or move once a full cycle of speedTable[0][type] frames has passed. State 3
     * keeps its speed; all other states lose it.
     */
    static void updateSpeedAndMove(final int unit) {
        if (unit == 0) {
            // comboScore counts down every tick; moveUnit advances animTimer only once it is zero
            // or below.
            comboScore--;
        }
        if (spriteState[unit] != 1 && spriteState[unit] != 2) {
            if (spriteState[unit] == 3) {
                pieceJumpFrames[unit] = pieceJumpFrames[unit] * 100 / 100;
            }
            else {
                pieceJumpFrames[unit] = 0;
            }
        }
        else {
            applyAcceleration(unit);
            spriteAction[unit] += pieceJumpFrames[unit];
            int frame = spriteAction[unit] >> 12;
            if (spriteState[unit] == 1 || spriteState[unit] == 2) {
                // Running back past frame 0 cancels the move. In state 2 with spriteDirection -1,
                // a slot is assigned first.
                if (spriteAction[unit] <= 0) {
                    if (spriteState[unit] == 2 && spriteDirection[unit] == -1) {
                        assignSlot(unit);
                    }
                    frame = resetUnit(unit);
                }
                else if (speedTable[0][spriteType[unit]] > 1 && frame >= speedTable[0][spriteType[unit]]) {
                    frame = moveUnit(unit);
                }
            }
            // speedTable[0][type] must be nonzero, or the modulo throws ArithmeticException. ammo2
            // keeps the shown frame for updateUnitAI.
            final int shownFrame = frame % speedTable[0][spriteType[unit]];
            updateFrame(unit, shownFrame);
            ammo2[unit] = (short) shownFrame;
        }
    }

    /**
     * Enters state 2. An axis other than 1 or 2 still sets the state but keeps the animation.
     */
    static void setFacingSprite(final int unit, final int axis, final int sign) {
        if (axis == 1) {
            if (sign > 0) {
                setAnimation(unit, 5, 1);
            }
            else {
                setAnimation(unit, 6, 1);
            }
        }
        else if (axis == 2) {
            if (sign > 0) {
                setAnimation(unit, 8, 1);
            }
            else {
                setAnimation(unit, 7, 1);
            }
        }
        setSpriteState(unit, 2);
    }

    /**
     * Enters state 1. An axis other than 1 or 2 still sets the state but keeps the animation.
     */
    static void setMoveSprite(final int unit, final int axis, final int sign) {
        if (axis == 1) {
            if (sign > 0) {
                setAnimation(unit, 1, 1);
            }
            else {
                setAnimation(unit, 2, 1);
            }
        }
        else if (axis == 2) {
            if (sign > 0) {
                setAnimation(unit, 4, 1);
            }
            else {
                setAnimation(unit, 3, 1);
            }
        }
        setSpriteState(unit, 1);
    }

    static void startMove(final int unit, final int moveX, final int moveY, final int dirType, final int sign) {
        // Without a path the hit index is -1, which tryMove tests before indexing blockTimer.
        if (!hasPath[unit]) {
            hitIndex[unit] = -1;
            isMoving[unit] = false;
        }
        else {
            isMoving[unit] = true;
        }
        if (!ladderAhead[unit]) {
            isOnLadder[unit] = false;
        }
        else {
            isOnLadder[unit] = true;
        }
        setFacingSprite(unit, dirType, sign);
        facing[unit] = dirType;
        facingSign[unit] = sign;
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        // One 30-pixel layer is spread over moveTimer >> 12 cycles, e.g. 3 gives 10 per cycle.
        // That count must not be 0.
        boxOffsetZ[unit] = 30 / (moveTimer[unit] >> 12);
    }

    static void stopUnit(final int unit) {
        setSpriteState(unit, 0);
        setTile(unit, 0);
        facing[unit] = 0;
        pieceJumpFrames[unit] = 0;
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        boxOffsetZ[unit] = 0;
    }

    /**
     * Tests one tile-step move. It walks, stops and returns 0, or starts a vertical move through
     * startMove; otherwise it returns frame unchanged.
     */
    static int tryMove(final int unit, final int dx, final int dy, final int dz, final int axis, final int sign, final int frame) {
        probeCollisions(unit, posX[unit], posY[unit], posZ[unit], dx, dy, dz);
        // free walk onto the next tile
        if (groundAhead[unit] && !stepAhead[unit] && !pathBlocked[unit]) {
            setMoveSprite(unit, axis, sign);
            facing[unit] = axis;
            facingSign[unit] = sign;
            boxOffsetX[unit] = dx;
            boxOffsetY[unit] = dy;
            boxOffsetZ[unit] = dz;
            return frame;
        }
        // The shift binds tighter than <=, so the last term reads (moveTimer >> 12) <= 1.
        if (hitIndex[unit] != -1 && blockTimer[hitIndex[unit]] > 0 || !stepAhead[unit] && groundAhead[unit] || hazardAhead[unit] || !insideMap[unit]
                || pathBlocked[unit] || !clearAbove[unit] || !jumpAllowed[unit] && moveTimer[unit] >> 12 <= 1) {
            stopUnit(unit);
            return 0;
        }
        startMove(unit, dx, dy, axis, sign);
        return frame;
    }

    /**
     * True only when posZ lies exactly on a layer boundary inside the map and some corner of the
     * box is over a solid tile of the unit's own layer.
     */
    static boolean isStandingOnGround(final int unit) {
        if (pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers) {
            if (posX[unit] >= 0 && tileX[unit] < mapWidth) {
                if (posY[unit] >= 0 && tileY[unit] < mapHeight) {
                    // A height between layers never counts as standing, even over a solid tile.
                    if (posZ[unit] % 30 != 0) {
                        return false;
                    }
                    if ((pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers && posX[unit] / 30 + posY[unit] / 30 * mapWidth >= 0
                            && posX[unit] / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[pieceCellZ[unit]][posX[unit] / 30 + posY[unit] / 30 * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    if ((pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers
                            && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                            && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[pieceCellZ[unit]][(posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : (byte) 0)
                            > 0) {
                        return true;
                    }
                    if ((pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth >= 0
                            && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[pieceCellZ[unit]][(posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    if ((pieceCellZ[unit] > 0 && pieceCellZ[unit] <= mapLayers && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                            && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[pieceCellZ[unit]][posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }
}

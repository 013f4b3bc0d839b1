import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    static GameCanvas instance;
    static boolean updating = false;
    static boolean canUpdate;
    static boolean modeFlag;
    static boolean editorActive;
    static int hScore = 0;
    static int manager = 0;
    static int levelNumber;
    static int[] scoreTable;
    static int menuCursor = 0;
    static int rankTimer = 0;
    static int gold;
    static int totalScore;
    static boolean roundActive;
    static byte gameState;
    static int roundScore;
    static int roundTimer;
    static short[][] paths;
    static short[] currentPath;
    static int pathPointCount;
    static int pathEndX;
    static int pathStep;
    static boolean pathActive;
    static int pathStepDelta;
    static int pathIndex;
    static int pathParam;
    static Graphics graphics;
    static short[] animIndex;
    static short[] animFrame;
    static int[] frameOffsetX;
    static int[] frameOffsetY;
    static int[] cellX;
    static int[] cellY;
    static int[] posX;
    static int[] posY;
    static int[] posZ;
    static int[] rollX;
    static int[] rollY;
    static int[] size;
    static int[] scale;
    static int[] platformUnder;
    static int[][][] corners;
    static boolean[] blockedAbove;
    static boolean[] blockedAheadAbove;
    static boolean[] blockedBehindAbove;
    static boolean[] moveFree;
    static boolean[] moveBlocked;
    static boolean[] hitWall;
    static boolean[] touching;
    static boolean[] noFloorBehind;
    static boolean[] onSolid;
    static boolean[] hitPlatform;
    static boolean[] aheadOutOfBounds;
    static boolean[] behindOutOfBounds;
    static int pathDelay;
    static int pathState;
    static boolean pathLocked;
    static short[] platformX;
    static short[] platformY;
    static short[] platformZ;
    static short[] platformRise;
    static short platformCount;
    static int[] itemIds;
    static short itemCount;
    static int[] itemX;
    static int[] itemY;
    static int[] itemZ;
    static int[] itemState;
    static short[][] imageWidths;
    static short[][] imageHeights;
    static short[] drawX;
    static short[] drawY;
    static short[] drawWidth;
    static short[] drawHeight;
    static short drawCount;
    static short[][] animFrameCounts;
    static short[][][] animOffsetsX;
    static short[][][] animOffsetsY;
    static short[][][] animImages;
    static short mapWidth;
    static short mapHeight;
    static byte layerCount;
    static byte[][] layers;
    static short mapOffsetX;
    static short mapOffsetY;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int[] jumpOffset;
    static int[] moveDirection;
    static int[] moveSteps;
    static int[] rotationAxis;
    static int[] rotationSign;
    static int jumpStep;
    static int[] rotationMode;
    static int gridX;
    static int gridY;
    static int gridLayer;
    static int offsetInCellX;
    static int offsetInCellY;
    static int offsetInCellZ;
    static int backCellX;
    static int backCellY;
    static int backCellZ;
    static int frontCellX;
    static int frontCellY;
    static int frontCellZ;
    static int layerAbove;
    static int layerTwoAbove;
    static int frontIndex;
    static int backIndex;
    static int cellIndex;

    // Whether the current draw entry overlaps the visible area.
    static boolean isDrawEntryVisible()
    {
        if (drawX[drawCount] + drawWidth[drawCount] > viewLeft && drawX[drawCount] < viewRight
                && drawY[drawCount] + drawHeight[drawCount] > viewTop && drawY[drawCount] < viewBottom) {
            return true;
        }
        return false;
    }

    static void startPath(int path, int param)
    {
        pathParam = param;
        pathPointCount = paths[path].length / 3;
        currentPath = paths[path];
        pathEndX = paths[path][(pathPointCount - 1) * 3];
        pathIndex = path;
        pathStep = 0;
        pathStepDelta = 1;
        pathActive = true;
        placeObject(1, paths[path][0], paths[path][1], paths[path][2]);
        pathDelay = 4;
        pathState = 0;
    }

    static void stopPath()
    {
        pathActive = false;
        pathState = 3;
        pathLocked = false;
    }

    static void beginRound(byte state)
    {
        gameState = state;
        roundActive = true;
        roundScore = 0;
        roundTimer = 0;
    }

    static void endRound()
    {
        roundActive = false;
        // The high score compares single rounds, not the running total.
        totalScore += roundScore;
        if (roundScore > hScore) {
            hScore = roundScore;
        }
    }

    static void setAnimFrame(int obj, int frame)
    {
        short anim = animIndex[obj];
        if (frame <= 0) {
            frame = 0;
        } else if (frame >= animFrameCounts[0][anim]) {
            frame = animFrameCounts[0][anim] - 1;
        }
        int frameDelta = frame - animFrame[obj];
        frameOffsetX[obj] = animOffsetsX[0][anim][frame];
        frameOffsetY[obj] = animOffsetsY[0][anim][frame];
    }

    // Eases the camera towards the last draw entry.
    static void updateCamera()
    {
        short anim = animIndex[0];
        short frame = animFrame[0];
        short image = animImages[0][anim][frame];
        if (posZ[0] >= 0) {
            // Image sizes are divided by scale after a shift of 12, so a scale of 4096 is 1:1. For
            // example, width 26 at scale 4096 gives (26 << 12) / 8192 = 13, half the sprite width,
            // which centres the view on it. The target is only moved while posZ[0] >= 0.
            cameraTargetX = drawX[drawCount - 1] - instance.getWidth() / 2 + (imageWidths[0][image] << 12) / (2 * scale[0]);
            cameraTargetY = drawY[drawCount - 1] - instance.getHeight() / 2 + (imageHeights[0][image] << 12) / (2 * scale[0]) - 15;
        }
        // Each step covers a quarter of the gap, pushed 3 away from zero so small gaps still
        // close. A gap of 10 gives (10 + 3) / 4 = 3, a gap of 1 gives 1, and a gap of 0 gives (0 -
        // 3) / 4 = 0 in integer division, so the camera rests on the target.
        if (cameraTargetY > cameraY) {
            cameraY += (cameraTargetY - cameraY + 3) / 4;
        } else {
            cameraY += (cameraTargetY - cameraY - 3) / 4;
        }
        if (cameraTargetX > cameraX) {
            cameraX += (cameraTargetX - cameraX + 3) / 4;
        } else {
            cameraX += (cameraTargetX - cameraX - 3) / 4;
        }
        viewLeft = cameraX;
        viewTop = cameraY;
        viewRight = cameraX + instance.getWidth() + 1;
        viewBottom = cameraY + instance.getHeight() + 1;
    }

    static void focusCameraOnCell(int x, int y, int z, boolean smooth)
    {
        // Isometric projection: one cell moves 13 pixels sideways and 8 down, and each z layer
        // lifts the view 16 pixels. For example, cell (3, 1, 0) with zero map offsets gives a
        // target x of 26 + 13 minus half the screen width.
        cameraTargetX = (x - y + mapOffsetX) * 13 - instance.getWidth() / 2 + 13;
        cameraTargetY = (x + y + mapOffsetY) * 8 - instance.getHeight() / 2 - z * 16;
        if (smooth) {
            // Unlike updateCamera there is no rounding here, so a smooth move stops short once the
            // gap is under 4.
            cameraX += (-cameraX + cameraTargetX) / 4;
            cameraY += (-cameraY + cameraTargetY) / 4;
        } else {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }
        viewLeft = cameraX;
        viewTop = cameraY;
        viewRight = cameraX + instance.getWidth() + 1;
        viewBottom = cameraY + instance.getHeight() + 1;
    }

    static boolean findPlatformUnder(int obj, int dz)
    {
        platformUnder[obj] = -1;
        for (int p = 0; p < platformCount; p++) {
            // The platform footprint is 30 by 30. When falling (dz < 0), the z range check catches
            // a fall that passes through the top this step. With dz == 0 a rising or sinking
            // platform matches anywhere in its travel range. The first match wins and
            // platformUnder stays -1 when none match.
            if ((posX[obj] < platformX[p] + 30 && posX[obj] + size[obj] > platformX[p] && posY[obj] < platformY[p] + 30
                    && posY[obj] + size[obj] > platformY[p] ? 1 : 0) != 0 && (posZ[obj] == platformZ[p] && dz == 0 && platformRise[p] == 0
                    || dz < 0 && posZ[obj] <= platformZ[p] && posZ[obj] - dz >= platformZ[p] - platformRise[p]
                    || dz == 0 && platformRise[p] > 0 && posZ[obj] <= platformZ[p] && posZ[obj] >= platformZ[p] - platformRise[p]
                    || dz == 0 && platformRise[p] < 0 && posZ[obj] <= platformZ[p] - platformRise[p] && posZ[obj] >= platformZ[p])) {
                platformUnder[obj] = p;
                return true;
            }
        }
        return false;
    }

    static int findItemAt(int obj, int dz)
    {
        for (int n = 0; n < itemCount; n++) {
            // Items are reached through itemIds, and their cell comes from dividing by 30. Items
            // with z at or below -600 are never matched. A match sets its state to 1 and returns
            // the list index n, not the item id.
            if (itemX[itemIds[n]] / 30 == cellX[obj] && itemY[itemIds[n]] / 30 == cellY[obj] && itemZ[itemIds[n]] > -600 && (posZ[obj]
                    == itemZ[itemIds[n]] && dz == 0 || dz < 0 && posZ[obj] <= itemZ[itemIds[n]] && posZ[obj] - dz > itemZ[itemIds[n]])) {
                if (itemState[itemIds[n]] != 1) {
                    itemState[itemIds[n]] = 1;
                }
                return n;
            }
        }
        return -1;
    }

    // Rotates the eight corners of a rolling cube around its leading edge.
    static void rotateCorners(int obj, int slot)
    {
        int axis = 0;
        int pivotX = 0;
        int pivotY = 0;
        int pivotZ = 0;
        int angle = 0;
        short anim = animIndex[obj];
        short frame = animFrame[obj];
        short frameCount = animFrameCounts[0][anim];
        // Mode 1 pivots on a bottom edge chosen from rollX or rollY. Mode 2 pivots on a top edge
        // (corners 4 to 6, indices 12 to 20), chosen from rotationAxis and rotationSign. The angle
        // grows in whole degrees with the frame, e.g. frame 3 of 6 gives 45. Frame 0 gives 0,
        // which skips the rotation.
        if (rotationMode[obj] == 1) {
            if (rollX[obj] < 0) {
                axis = 0;
                pivotX = corners[obj][slot][0];
                pivotZ = corners[obj][slot][2];
                angle = 90 * frame / frameCount;
            } else if (rollX[obj] > 0) {
                axis = 0;
                pivotX = corners[obj][slot][3];
                pivotZ = corners[obj][slot][5];
                angle = -90 * frame / frameCount;
            } else if (rollY[obj] < 0) {
                axis = 1;
                pivotY = corners[obj][slot][1];
                pivotZ = corners[obj][slot][2];
                angle = 90 * frame / frameCount;
            } else if (rollY[obj] > 0) {
                axis = 1;
                pivotY = corners[obj][slot][7];
                pivotZ = corners[obj][slot][8];
                angle = -90 * frame / frameCount;
            }
        } else if (rotationMode[obj] == 2) {
            if (rotationAxis[obj] == 2 && rotationSign[obj] == -1) {
                axis = 0;
                pivotX = corners[obj][slot][12];
                pivotZ = corners[obj][slot][14];
                angle = 90 * frame / frameCount;
            } else if (rotationAxis[obj] == 2 && rotationSign[obj] == 1) {
                axis = 0;
                pivotX = corners[obj][slot][15];
                pivotZ = corners[obj][slot][17];
                angle = -90 * frame / frameCount;
            } else if (rotationAxis[obj] == 1 && rotationSign[obj] == 1) {
                axis = 1;
                pivotY = corners[obj][slot][13];
                pivotZ = corners[obj][slot][14];
                angle = 90 * frame / frameCount;
            } else if (rotationAxis[obj] == 1 && rotationSign[obj] == -1) {
                axis = 1;
                pivotY = corners[obj][slot][19];
                pivotZ = corners[obj][slot][20];
                angle = -90 * frame / frameCount;
            }
        }
        // The products are shifted right by 8 before the pivot is added back, so the sin and cos
        // values are taken as fixed point with 8 fraction bits. Only the two coordinates across
        // the axis change.
        if (angle != 0) {
            for (int corner = 0; corner < 8; corner++) {
                int x = corners[obj][slot][corner * 3];
                int y = corners[obj][slot][corner * 3 + 1];
                int z = corners[obj][slot][corner * 3 + 2];
                if (axis == 0) {
                    int rotatedA = (x - pivotX) * CGame.cos(angle) - (z - pivotZ) * CGame.sin(angle);
                    int rotatedB = (x - pivotX) * CGame.sin(angle) + (z - pivotZ) * CGame.cos(angle);
                    corners[obj][slot][corner * 3] = (rotatedA >> 8) + pivotX;
                    corners[obj][slot][corner * 3 + 2] = (rotatedB >> 8) + pivotZ;
                } else {
                    int rotatedA = (y - pivotY) * CGame.cos(angle) - (z - pivotZ) * CGame.sin(angle);
                    int rotatedB = (y - pivotY) * CGame.sin(angle) + (z - pivotZ) * CGame.cos(angle);
                    corners[obj][slot][corner * 3 + 1] = (rotatedA >> 8) + pivotY;
                    corners[obj][slot][corner * 3 + 2] = (rotatedB >> 8) + pivotZ;
                }
            }
        }
    }

    static void computeCorners(int obj, int slot)
    {
        // Eight corners as flat x, y, z triples (24 ints): the bottom face first, then the top
        // face in the same order. The far faces sit at size - 1 so the cube spans inclusive
        // coordinates. The corners must be rebuilt axis-aligned here every time, because
        // rotateCorners rotates them in place.
        int index = 0;
        corners[obj][slot][index] = posX[obj];
        corners[obj][slot][index + 1] = posY[obj];
        corners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        corners[obj][slot][index] = posX[obj] + size[obj] - 1;
        corners[obj][slot][index + 1] = posY[obj];
        corners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        corners[obj][slot][index] = posX[obj] + size[obj] - 1;
        corners[obj][slot][index + 1] = posY[obj] + size[obj] - 1;
        corners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        corners[obj][slot][index] = posX[obj];
        corners[obj][slot][index + 1] = posY[obj] + size[obj] - 1;
        corners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        corners[obj][slot][index] = posX[obj];
        corners[obj][slot][index + 1] = posY[obj];
        corners[obj][slot][index + 2] = posZ[obj] + size[obj] - 1;
        index += 3;
        corners[obj][slot][index] = posX[obj] + size[obj] - 1;
        corners[obj][slot][index + 1] = posY[obj];
        corners[obj][slot][index + 2] = posZ[obj] + size[obj] - 1;
        index += 3;
        corners[obj][slot][index] = posX[obj] + size[obj] - 1;
        corners[obj][slot][index + 1] = posY[obj] + size[obj] - 1;
        corners[obj][slot][index + 2] = posZ[obj] + size[obj] - 1;
        index += 3;
        corners[obj][slot][index] = posX[obj];
        corners[obj][slot][index + 1] = posY[obj] + size[obj] - 1;
        corners[obj][slot][index + 2] = posZ[obj] + size[obj] - 1;
        rotateCorners(obj, slot);
    }

    // Checks the grid cells (30 units each) covered by the square at x, y on the given layer.
    static boolean isAreaFree(int layer, int x, int y, int extent)
    {
        // The four corner cells of the square from (x, y) to (x + extent, y + extent) are tested.
        // Callers pass size - 1, so a cell-aligned 30-unit object tests only its own cell: x = 30
        // with extent 29 gives cells 1 and 1. A corner outside the map, or a layer outside
        // 1..layerCount, counts as free. Layers are indexed from 1, so the layers array needs
        // layerCount + 1 entries.
        if ((x + extent) / 30 < mapWidth && (x + extent) / 30 >= 0) {
            if ((y + extent) / 30 < mapHeight && (y + extent) / 30 >= 0 && (layer > 0 && layer <= layerCount
                    && (x + extent) / 30 + (y + extent) / 30 * mapWidth >= 0 && (x + extent) / 30 + (y + extent) / 30 * mapWidth < mapWidth * mapHeight
                    ? layers[layer][(x + extent) / 30 + (y + extent) / 30 * mapWidth] : (byte) 0) != 0) {
                return false;
            }
            if (y / 30 < mapHeight && y / 30 >= 0 && (layer > 0 && layer <= layerCount && (x + extent) / 30 + y / 30 * mapWidth >= 0
                    && (x + extent) / 30 + y / 30 * mapWidth < mapWidth * mapHeight ? layers[layer][(x + extent) / 30 + y / 30 * mapWidth] : (byte) 0)
                    != 0) {
                return false;
            }
        }
        if (x / 30 < mapWidth && x / 30 >= 0) {
            if ((y + extent) / 30 < mapHeight && (y + extent) / 30 >= 0 && (layer > 0 && layer <= layerCount
                    && x / 30 + (y + extent) / 30 * mapWidth >= 0 && x / 30 + (y + extent) / 30 * mapWidth < mapWidth * mapHeight
                    ? layers[layer][x / 30 + (y + extent) / 30 * mapWidth] : (byte) 0) != 0) {
                return false;
            }
            if (y / 30 < mapHeight && y / 30 >= 0 && (layer > 0 && layer <= layerCount && x / 30 + y / 30 * mapWidth >= 0
                    && x / 30 + y / 30 * mapWidth < mapWidth * mapHeight ? layers[layer][x / 30 + y / 30 * mapWidth] : (byte) 0) != 0) {
                return false;
            }
        }
        return true;
    }

    static void checkPlatforms(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        for (int p = 0; p < platformCount; p++) {
            // Only platforms within a squared distance under 6, in whole cells, are tested. The
            // division truncates toward zero, so near platforms on either side give 0.
            int distX = (platformX[p] - posX[obj]) / 30;
            int distY = (platformY[p] - posY[obj]) / 30;
            int distZ = (platformZ[p] - posZ[obj]) / 30;
            if (distX * distX + distY * distY + distZ * distZ < 6) {
                if (moveFree[obj] && (posZ[obj] + dz >= platformZ[p] - 30 && posZ[obj] + dz < platformZ[p]
                        || posZ[obj] + dz + size[obj] > platformZ[p] - 30 && posZ[obj] + dz + size[obj] < platformZ[p])
                        && y + dy + size[obj] > platformY[p] && y + dy < platformY[p] + 30 && x + dx + size[obj] > platformX[p]
                        && x + dx < platformX[p] + 30) {
                    moveFree[obj] = false;
                    // The object is flush against the platform side it moves toward, so the move
                    // is blocked, not merely not free.
                    if (posZ[obj] >= platformZ[p] - 30 && posZ[obj] + size[obj] <= platformZ[p] && (dx > 0 && x + size[obj] == platformX[p]
                            || dx < 0 && x == platformX[p] + 30 || dy > 0 && y + size[obj] == platformY[p]
                            || dy < 0 && y == platformY[p] + 30)) {
                        moveBlocked[obj] = true;
                        hitWall[obj] = true;
                        hitPlatform[obj] = true;
                    }
                }
                if (noFloorBehind[obj] && (dx != 0 || dy != 0) && posZ[obj] >= platformZ[p] - 30 && posZ[obj] + size[obj] <= platformZ[p]
                        && y - dy + size[obj] > platformY[p] && y - dy < platformY[p] + 30 && x - dx + size[obj] > platformX[p]
                        && x - dx < platformX[p] + 30) {
                    noFloorBehind[obj] = false;
                }
                if (!blockedAbove[obj] && posZ[obj] + size[obj] == platformZ[p] - 30 && posY[obj] + size[obj] > platformY[p]
                        && posY[obj] < platformY[p] + 30 && posX[obj] + size[obj] > platformX[p] && posX[obj] < platformX[p] + 30) {
                    blockedAbove[obj] = true;
                }
                if (!blockedAheadAbove[obj] && posZ[obj] + size[obj] == platformZ[p] - 30 && y + dy + size[obj] > platformY[p]
                        && y + dy < platformY[p] + 30 && x + dx + size[obj] > platformX[p] && x + dx < platformX[p] + 30) {
                    blockedAheadAbove[obj] = true;
                    if (dx > 0 && x + size[obj] == platformX[p] || dx < 0 && x == platformX[p] + 30
                            || dy > 0 && y + size[obj] == platformY[p] || dy < 0 && y == platformY[p] + 30) {
                        moveBlocked[obj] = true;
                        hitWall[obj] = true;
                    }
                }
                if (!onSolid[obj] && posY[obj] + size[obj] > platformY[p] && posY[obj] < platformY[p] + 30 && posX[obj] + size[obj] > platformX[p]
                        && posX[obj] < platformX[p] + 30 && platformZ[p] == posZ[obj]) {
                    onSolid[obj] = true;
                }
            }
        }
    }

    static void computeGridCells(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        // gridLayer rounds z up to whole layers: z = 45 becomes 60, then layer 2. layerAbove and
        // layerTwoAbove round the same way from the top of the object and one size above it.
        gridX = x / 30;
        gridY = y / 30;
        gridLayer = z;
        if (gridLayer % 30 != 0) {
            gridLayer += 30 - gridLayer % 30;
        }
        gridLayer /= 30;
        // These offsets are taken modulo the object size, not 30. They are zero only when the
        // object is aligned to its own size.
        offsetInCellX = x % size[obj];
        offsetInCellY = y % size[obj];
        offsetInCellZ = z % size[obj];
        backCellX = (x - dx) / 30;
        backCellY = (y - dy) / 30;
        backCellZ = (z - dz) / 30;
        frontCellX = (x + dx) / 30;
        frontCellY = (y + dy) / 30;
        frontCellZ = (z + dz) / 30;
        layerAbove = z + size[obj];
        if (layerAbove % 30 != 0) {
            layerAbove += 30 - layerAbove % 30;
        }
        layerAbove /= 30;
        layerTwoAbove = z + 2 * size[obj];
        if (layerTwoAbove % 30 != 0) {
            layerTwoAbove += 30 - layerTwoAbove % 30;
        }
        layerTwoAbove /= 30;
        // Every flag is reset here. This must run before checkBounds and the other tests, which
        // only ever set flags to true, or flags from the previous call would persist.
        blockedAbove[obj] = false;
        blockedAheadAbove[obj] = false;
        blockedBehindAbove[obj] = false;
        moveFree[obj] = false;
        moveBlocked[obj] = false;
        hitWall[obj] = false;
        touching[obj] = false;
        noFloorBehind[obj] = false;
        onSolid[obj] = false;
        aheadOutOfBounds[obj] = false;
        behindOutOfBounds[obj] = false;
        frontIndex = frontCellX + frontCellY * mapWidth;
        backIndex = backCellX + backCellY * mapWidth;
        cellIndex = gridX + gridY * mapWidth;
    }

    static void checkBounds(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        if (frontCellX >= mapWidth || frontCellY >= mapHeight || frontCellX < 0 || frontCellY < 0) {
            aheadOutOfBounds[obj] = true;
        }
        if (backCellX >= mapWidth || backCellY >= mapHeight || backCellX < 0 || backCellY < 0) {
            behindOutOfBounds[obj] = true;
        }
    }

    static void checkCollisions(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        computeGridCells(obj, x, y, z, dx, dy, dz);
        checkBounds(obj, x, y, z, dx, dy, dz);
        // Above the top layer or past the map edge there is nothing to hit, so the move is free.
        if (layerAbove > layerCount && gridLayer > layerCount || aheadOutOfBounds[obj]) {
            moveFree[obj] = true;
        } else {
            moveFree[obj] = isAreaFree(layerAbove, x + dx, y + dy, size[obj] - 1);
            // An object between layers also overlaps the lower layer, so that layer must be free
            // too.
            if (posZ[obj] % size[obj] != 0 && gridLayer <= layerCount && !isAreaFree(gridLayer, x + dx, y + dy, size[obj] - 1)) {
                moveFree[obj] = false;
            }
        }
        if (offsetInCellX != 0 || offsetInCellY != 0 || layerAbove > layerCount || behindOutOfBounds[obj]
                || (layerAbove > 0 && layerAbove <= layerCount && backIndex >= 0 && backIndex < mapWidth * mapHeight ? layers[layerAbove][backIndex] : (byte) 0) == 0) {
            noFloorBehind[obj] = true;
        }
        if (offsetInCellX == 0 && offsetInCellY == 0 && layerTwoAbove <= layerCount && !aheadOutOfBounds[obj] && !isAreaFree(layerTwoAbove, x + dx, y + dy, size[obj] - 1)) {
            blockedAheadAbove[obj] = true;
        }
        // Blocking is only set when the object sits exactly on its grid in all three axes.
        if ((!moveFree[obj] || blockedAheadAbove[obj]) && posZ[obj] % size[obj] == 0 && posX[obj] % size[obj] == 0 && posY[obj] % size[obj] == 0) {
            moveBlocked[obj] = true;
        }
        if (!isAreaFree(layerTwoAbove, x - dx, y - dy, size[obj] - 1)) {
            blockedBehindAbove[obj] = true;
        }
        if (!isAreaFree(layerTwoAbove, x, y, size[obj] - 1)) {
            blockedAbove[obj] = true;
        }
        if (!isAreaFree(gridLayer, posX[obj], posY[obj], size[obj] - 1)) {
            onSolid[obj] = true;
        }
        // Platforms are checked last because they can clear moveFree and noFloorBehind after the
        // map checks.
        checkPlatforms(obj, x, y, z, dx, dy, dz);
    }

    static void startMove(int obj)
    {
        // No new move starts while a roll is in progress.
        if (rotationMode[obj] != 0) {
            return;
        }
        if (moveDirection[obj] == 1) {
            // Direction 1 steps toward negative y and direction 2 toward positive x, in whole
            // object sizes.
            moveObject(obj, 0, -size[obj] * moveSteps[obj], 0, 1, moveSteps[obj], 0);
        } else if (moveDirection[obj] == 2) {
            moveObject(obj, size[obj] * moveSteps[obj], 0, 0, 2, moveSteps[obj], 0);
        }
    }

    // Rises during the first half of the animation and falls during the second.
    static void updateJump(int obj)
    {
        short frame = animFrame[obj];
        short anim = animIndex[obj];
        // For example, with 10 frames the object rises on frames 0 to 3 and falls from frame 4.
        // Animation 0 only rises.
        if (frame >= 0 && frame < animFrameCounts[0][anim] / 2 - 1) {
            jumpOffset[obj] = jumpOffset[obj] - jumpStep;
        } else if (anim != 0 && frame >= animFrameCounts[0][anim] / 2 - 1) {
            jumpOffset[obj] = jumpOffset[obj] + jumpStep;
        }
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static GameCanvas instance;

    static boolean ready = false;
    static boolean fading;
    static boolean fadeOut;
    static int scrollX;
    static int cameraZoom;
    static boolean paused2;
    static boolean soundEnabled;

    static byte effectsMode = 1;
    static byte mode = 0;

    static int animFrame = 0;
    static int timer = 0;

    static String[] labels;
    static String[] hintLabels;

    static boolean autoRestart;
    static byte roundType;
    static int cameraX;
    static int cameraY;
    static boolean blinking;

    static Image backBuffer;
    static Graphics screenGraphics;
    static int menuSel;
    static int tileRow;
    static int tilesAcross;
    static int tilesDown;
    static int offsetCol;
    static int offsetRow;
    static int bufW;
    static int bufH;

    static boolean showFps;
    static int animTicks;
    static int fps;

    static short[] ammo2;
    static short[] spriteType;
    static int[] centers;
    static int[] moveTimer;
    static int[] scaleDivisors;
    static byte[] enemyKinds;
    static short[] enemyRefs;
    static byte[] enemyAnimFrames;
    static byte[] hitFlag;
    static byte[] hitState;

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

    static short[]
            drawIndex,
            drawFrame,
            drawOrder,
            drawDepth,
            drawType,
            drawX,
            drawY,
            drawZ,
            drawW,
            drawH,
            drawAlpha;
    static long[] effectSeeds;
    static short[]
            screenX,
            screenY,
            drawImageA,
            drawImageB;
    static short drawCount;
    static short[][][] frameIndexTable;
    static byte[][] tileCells;
    static short mapCols,
            mapRows,
            gridWidth;
    static byte[] visibilityBits;
    static byte tileSize;
    static int cameraX2;
    static int cameraY2;
    static int comboTimer;
    static boolean cyclingPalette,
            dialogOpen;
    static int frameTicks;

    static int[]
            colorPaletteB = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};

    static Graphics gfx = null;

    /**
     * Draws the runs of entity 0's current frame at entity i's position. Returns true only on the
     * call where comboTimer is 0, after filling the screen white. comboTimer drops on every call
     * and keeps going below zero.
     */
    static boolean drawShadedEntity(Graphics gfx, int i) {
        short sprite = ammo2[0];
        short rot = spriteType[0];
        short frameNum = frameIndexTable[0][sprite][rot];
        Image img = null;
        short px = screenX[i], py = screenY[i];
        updatePalette();
        boolean ret = false;
        if (comboTimer == 0) {
            ret = true;
            gfx.setColor(0xffffff);
            gfx.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }
        if (cyclingPalette) {
            int dx = 0, dy = 0;
            // fixed-point (12 bit) stretch factors, growing with frameTicks
            int scale = frameTicks * 2867 % 245760 / 3 + 4096;
            // 12-bit fixed point, where 4096 is 1.0. At frameTicks 10 the vertical scale is 28670
            // / 3 + 4096 = 13652 (about 3.3x). The width factor is 4096 - 900 = 3196 (about 0.78).
            // The vertical scale wraps about every 86 ticks.
            int width_ = 4096 - frameTicks * 90;
            for (int c = 0; c < chunkFlags[0][frameNum]; c++) {
                int color = fillColors[chunkLayers[0][frameNum][c]];
                gfx.setColor(color);
                for (int k = 0; k < chunkSprites[0][frameNum][c]; k++) {
                    int depthLeft = chunkWidths[0][frameNum] - pointY[0][frameNum][c][k];
                    int wave = CGame.sin(pointY[0][frameNum][c][k] * 5 + animTicks * 15)
                            * (depthLeft * 30 / chunkWidths[0][frameNum]) * (scale / 3) >> 20;
                    // moveTimer[0] acts as a 12-bit divisor: 4096 keeps point coordinates 1:1, and
                    // 8192 halves them.
                    int scaledY = ((centers[0] + pointY[0][frameNum][c][k] << 12) / moveTimer[0] - cameraY2 + py + dy)
                            * scale >> 12;
                    int chunkW = (blobSizes[0][frameNum] << 12) / moveTimer[0];
                    int shiftX = ((chunkW * width_ >> 12) - chunkW) / 2;
                    int chunkH = (chunkWidths[0][frameNum] << 12) / moveTimer[0];
                    int scaledH = chunkH * scale >> 12;
                    int shiftY = (scaledH - chunkH) / 2;
                    gfx.fillRect(pointX[0][frameNum][c][k] * width_ / moveTimer[0] - cameraX2 + px + wave - shiftX,
                            pointY[0][frameNum][c][k] * scale / moveTimer[0] - cameraY2 + py + dy - scaledH
                                    + chunkWidths[0][frameNum] / scaleDivisors[0] - (scale >> 12),
                            ((pointEndX[0][frameNum][c][k] - pointX[0][frameNum][c][k] + 1) * width_ >> 12) + 1,
                            (scale >> 12) + 1);
                }
            }
        } else {
            int dX = px + -cameraX2;
            int dY = py + -cameraY2;
            boolean lighten = false;
            int dx = 0;

            // Sway runs only during the first 8 ticks of every 36. Its strength falls from 8 to 1
            // over those ticks.
            if (effectsMode == 1 && cameraZoom > 100 && animTicks % 36 >= 0 && animTicks % 36 < 8) {
                lighten = true;
            }
            for (int c = 0; c < chunkFlags[0][frameNum]; c++) {
                int color = fillColors[chunkLayers[0][frameNum][c]];
                gfx.setColor(color);

                for (int k = 0; k < chunkSprites[0][frameNum][c]; k++) {
                    if (lighten) {
                        int t = 0;
                        t = 8 - (animTicks) % 36;
                        // Rows farther from the bottom, where pointY is small, get a larger
                        // amplitude.
                        int alpha = (chunkWidths[0][frameNum] - pointY[0][frameNum][c][k]) * t / (chunkWidths[0][frameNum]);
                        dx = CGame.sin(pointY[0][frameNum][c][k] * 10 + animTicks * 20) * alpha >> 8;
                    }
                    // Each point is a one-pixel-high horizontal run from pointX to pointEndX
                    // inclusive, hence the +1.
                    gfx.fillRect(dx + (pointX[0][frameNum][c][k] << 12) / moveTimer[0] +
                                    dX,
                            (pointY[0][frameNum][c][k] << 12) / moveTimer[0] +
                                    dY,
                            ((pointEndX[0][frameNum][c][k] << 12) / moveTimer[0])
                                    - ((pointX[0][frameNum][c][k] << 12) / moveTimer[0]) + 1, 1);

                }
            }

        }
        comboTimer--;
        return ret;

    }

    /**
     * moveTables[ch_idx] is a flat list of rectangles (x, y, w, h) in glyph units, each scaled by
     * s. A grey copy offset by one pixel is drawn first as a shadow.
     */
    static void drawGlyph(Graphics g, int ch_idx, int x, int y, int s, int col) {
        int borderLen = 1;

        g.setColor(0x606060);
        for (int i = 0; i < moveTables[ch_idx].length / 4; i++) /* shadow */
        {
            g.fillRect(borderLen + x + s * (moveTables[ch_idx][4 * i]), borderLen + y + s * (moveTables[ch_idx][4 * i + 1]),
                    s * (moveTables[ch_idx][4 * i + 2]), s * (moveTables[ch_idx][4 * i + 3]));
        }
        g.setColor(col);
        for (int i = 0; i < moveTables[ch_idx].length / 4; i++) {
            g.fillRect(borderLen + (-borderLen) + x + s * (moveTables[ch_idx][4 * i]), borderLen + (-borderLen) + y + s * (moveTables[ch_idx][4 * i + 1]),
                    s * (moveTables[ch_idx][4 * i + 2]), s * (moveTables[ch_idx][4 * i + 3]));

        }

    }

    static void drawCountdown(Graphics g) {
        if (autoRestart) {
            short X = screenX[drawCount - 1], Y = screenY[drawCount - 1];

            // cameraX counts 22 steps per whole unit. Example: cameraX 50 gives n 2 and t 100 * 6
            // / 22 = 27, shown as "2" then "27".
            int t = 100 * (cameraX % 22) / 22, dx = 0;

            if (scaleDivisors[0] == 1) {
                if (roundType == 0) dx = 11;
                else dx = -38;
            } else {
                if (roundType == 0) dx = 22;
                else dx = -25;
            }

            int dy = -10;

            int s = 2;
            // The digits pop to size 4, then 3, on the first steps after each whole unit. On the
            // exact whole they also turn white.
            if (cameraX > 10) {
                if ((cameraX % 22) <= 1) s = 4;
                else if ((cameraX % 22) <= 2) s = 3;
            }

            if (animTicks % (1) == 0) {
                // The text rises one pixel per frame, up to 16 pixels.
                if (cameraY < 16) cameraY++;
            }
            int n = cameraX;
            n /= 22;


            int col = colorPaletteB[animTicks % colorPaletteB.length];
            if (cameraX % 22 == 0) col = 0xffffff;
            drawGlyph(g, n % 10, X - (cameraX2) - dx - 2 - s * 3, Y - (cameraY2) - cameraY + 11 - s * 5 - dy, s, col);
            if (n >= 10) drawGlyph(g, n / 10, X - (cameraX2) - dx - 2 - s * 3 - (s * 3) - 2, Y - (cameraY2) - cameraY + 11 - s * 5 - dy, s, col);
            if (n >= 100) drawGlyph(g, n / 100, X - (cameraX2) - dx - 2 - s * 3 - (s * 3 - 2) * (2), Y - (cameraY2) - cameraY + 11 - s * 5 - dy, s, col);

            // Glyph 10 sits between the whole part and the two hundredths digits.
            drawGlyph(g, 10, X - (cameraX2) - dx + 0, Y - (cameraY2) - cameraY - dy, 1, col);

            int s2 = 1;

            // Hundredths below 10 get a leading zero, so 5 shows as "05".
            if (t < 10) {
                drawGlyph(g, 0, X - (cameraX2) - dx + s2 * 5, Y - (cameraY2) - cameraY - dy + s2 * 1, s2, col);
                drawGlyph(g, t, X - (cameraX2) - dx + s2 * 9, Y - (cameraY2) - cameraY - dy + s2 * 1, s2, col);

            } else {
                drawGlyph(g, t / 10, X - (cameraX2) - dx + s2 * 5, Y - (cameraY2) - cameraY - dy + s2 * 1, s2, col);
                drawGlyph(g, t % 10, X - (cameraX2) - dx + s2 * 9, Y - (cameraY2) - cameraY - dy + s2 * 1, s2, col);
            }


        }
    }

    /**
     * Fill colour cycles with drawFrame through the 13-entry palette. 0x10 | 4 is TOP | LEFT.
     */
    static void drawColorBlock(Graphics g, int entity) {
        // color block
        g.setColor(colorPaletteB[drawFrame[entity] % colorPaletteB.length]);
        g.fillRect(screenX[entity] - cameraX2, screenY[entity] - cameraY2, drawImageA[entity], drawImageB[entity]);

        g.drawImage(sprites[8][0], screenX[entity] - cameraX2, screenY[entity] - cameraY2, 0x10 | 4);


    }

    /**
     * The hitFlag, enemyAnimFrames and hitState arrays cache whether drawTileOverlay drew
     * anything. Once it has returned false, it is not called again for that slot.
     */
    static void drawEntity(Graphics g, int entity) {
        g.drawImage(sprites[drawType[entity]][drawFrame[entity]], screenX[entity] - cameraX2, screenY[entity] - cameraY2, 0x10 | 4);

        // overlay state per entity: 0 = not tried yet, 1 = drawn, 2 = nothing drawn
        short tmpSpriteIdx = drawIndex[entity];
        if (drawDepth[entity] == 1) {
            if (hitFlag[tmpSpriteIdx] == 0) {
                if (!drawTileOverlay(gfx, entity)) {
                    hitFlag[tmpSpriteIdx] = 2;
                } else hitFlag[tmpSpriteIdx] = 1;
            } else if (hitFlag[tmpSpriteIdx] == 1) {
                drawTileOverlay(gfx, entity);
            }
        } else if (drawDepth[entity] == 10) {
            // Kind 1 copies the cached state of the entity it refers to, so both show or hide the
            // overlay together.
            if (enemyKinds[tmpSpriteIdx] == 1) {
                enemyAnimFrames[tmpSpriteIdx] = hitFlag[enemyRefs[tmpSpriteIdx]];
            }
            if (enemyAnimFrames[tmpSpriteIdx] == 0) {
                if (!drawTileOverlay(gfx, entity)) {
                    enemyAnimFrames[tmpSpriteIdx] = 2;
                } else enemyAnimFrames[tmpSpriteIdx] = 1;
            } else if (enemyAnimFrames[tmpSpriteIdx] == 1) {
                drawTileOverlay(gfx, entity);
            }

        } else if (drawDepth[entity] == 8) {
            if (hitState[tmpSpriteIdx] == 0) {
                if (!drawTileOverlay(gfx, entity)) {
                    hitState[tmpSpriteIdx] = 2;
                } else hitState[tmpSpriteIdx] = 1;
            } else if (hitState[tmpSpriteIdx] == 1) {
                drawTileOverlay(gfx, entity);
            }
        } else if (drawDepth[entity] == 3) {
            // do nothing
        } else drawTileOverlay(gfx, entity);
    }

    static void drawBackground(Graphics g) {
        drawScrollingBackground(g);
    }

    /**
     * The background is a wrap-around tile buffer tilesAcross by tilesDown tiles of 13x8 pixels,
     * whose top-left map tile is (menuSel, tileRow). Buffer slot (menuSel % tilesAcross) holds the
     * leftmost visible column, so the buffer is drawn as four pieces that together make one
     * unwrapped window.
     */
    static void drawScrollingBackground(Graphics g) {
        // update buffer contents if offset is at limit
        updateMapWindow();

        // draw the wrapped buffer onto the screen in four pieces
        int r1 = menuSel % tilesAcross;
        while (r1 < 0) r1 += tilesAcross;
        // Example: tilesAcross 10, menuSel 23 gives r1 3, c1 7. Buffer columns 3..9 (map columns
        // 23..29) go first, then columns 0..2 (map 30..32) to their right, so x1 39 and w1 91.
        int c1 = tilesAcross - r1;
        int r2 = tileRow % tilesDown;
        while (r2 < 0) r2 += tilesDown;
        int c2 = tilesDown - r2;
        int x1 = r1 * 13;
        int w1 = c1 * 13;
        int y1 = r2 * 8;
        int h1 = c2 * 8;
        int x = menuSel * 13 - cameraX2;
        int y = tileRow * 8 - cameraY2;
        g.drawRegion(backBuffer, x1, y1, w1, h1, 0, x, y, 20);
        g.drawRegion(backBuffer, 0, y1, x1, h1, 0, x + w1, y, 20);
        g.drawRegion(backBuffer, x1, 0, w1, y1, 0, x, y + h1, 20);
        g.drawRegion(backBuffer, 0, 0, x1, y1, 0, x + w1, y + h1, 20);
    }

    static void updateMapWindow() {
        // Floor division in tile units: a plain "/" rounds toward zero, so cameraX2 -1 would give
        // 0. (-1 - 12) / 13 gives -1 instead.
        int requiredX = cameraX2 / 13;
        if (cameraX2 < 0) requiredX = (cameraX2 - 13 + 1) / 13;
        int requiredY = cameraY2 / 8;
        if (cameraY2 < 0) requiredY = (cameraY2 - 8 + 1) / 8;
        // A jump larger than the window would mean redrawing every column passed. Snapping to one
        // window width before the target limits the loop to at most tilesAcross columns.
        if (Math.abs(requiredX - menuSel) > tilesAcross) {
            menuSel = requiredX - tilesAcross;
        }
        if (Math.abs(requiredY - tileRow) > tilesDown) {
            tileRow = requiredY - tilesDown;
        }
        screenGraphics.setColor(0x000000);
        // Moving right clears the slot the leftmost column leaves and fills it with the column
        // entering on the far side, menuSel + tilesAcross. The counter goes up only after that
        // column is drawn.
        if (menuSel < requiredX) {
            while (menuSel < requiredX) {
                screenGraphics.fillRect(((menuSel + offsetCol) % tilesAcross) * 13, 0, 13, bufH);
                if (menuSel + tilesAcross >= 0)
                    drawMapTiles(menuSel + tilesAcross, tileRow, 1, tilesDown, menuSel + tilesAcross, tileRow);
                menuSel++;
            }
        } else {
            // Moving left decrements first, because the entering column is the new menuSel itself.
            // Negative map columns are cleared but left without tiles.
            while (menuSel > requiredX) {
                menuSel--;
                screenGraphics.fillRect(((menuSel + offsetCol) % tilesAcross) * 13, 0, 13, bufH);
                if (menuSel >= 0) drawMapTiles(menuSel, tileRow, 1, tilesDown, menuSel, tileRow);
            }
        }
        if (tileRow < requiredY) {
            while (tileRow < requiredY) {
                screenGraphics.fillRect(0, ((tileRow + offsetRow) % tilesDown) * 8, bufW, 8);
                if (tileRow + tilesDown >= 0)
                    drawMapTiles(menuSel, tileRow + tilesDown, tilesAcross, 1, menuSel, tileRow + tilesDown);
                tileRow++;
            }
        } else {
            while (tileRow > requiredY) {
                tileRow--;
                screenGraphics.fillRect(0, ((tileRow + offsetRow) % tilesDown) * 8, bufW, 8);
                if (tileRow >= 0) drawMapTiles(menuSel, tileRow, tilesAcross, 1, menuSel, tileRow);
            }
        }
    }

    static void drawMapTiles(int mapX,
                             int mapY, int width, int height, int bufX, int bufY) {
        for (int x = mapX; x < mapX + width && x < mapCols; x++) {
            if (x < 0) continue;
            int dstX = ((bufX + (x - mapX)) % tilesAcross) * 13;
            for (int y = mapY; y < mapY + height && y < mapRows; y++) {
                if (y < 0) continue;
                // Tiles are grouped in tileSize x tileSize blocks laid out gridWidth blocks per
                // row. Example: t 10 reads byte 1, bit mask 0x20. A cleared bit skips every tile
                // of that block.
                int t = x / tileSize + y / tileSize * gridWidth;
                // one visibility bit per block, most significant bit first
                if (((visibilityBits[t / 8] >> (8 - ((t % 8) + 1))) & 1) != 1) {
                    continue;
                }
                // A block without cell data (null) counts as empty, and so does any index of 0 or
                // below. Neither draws anything, leaving the black fill.
                int index = 0;
                if (tileCells[t] != null) {
                    index = (tileCells[t][(x % tileSize) + (y % tileSize) * tileSize]);
                }
                if (index <= 0) continue;
                // The sheet in sprites[23][0] is 7 tiles wide. Index 9 is column 2, row 1, so the
                // source is (26, 8).
                int pixelX = index % 7;
                int pixelY = index / 7;
                int dstY = ((bufY + (y - mapY)) % tilesDown) * 8;
                screenGraphics.drawRegion(sprites[23][0],
                        pixelX * 13, pixelY * 8,
                        13, 8,
                        0,
                        dstX, dstY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Weight of target = the number of overlapping entities it must be drawn after, plus their own
     * weights. Higher weight is drawn later.
     */
    static void computeOcclusion(int target) {
        if (effectSeeds[target] != -1) // 'already computed' flag
        {
            return;
        }
        // Set to 0 before the loop so a recursive call that comes back to this target sees
        // "computed" and stops. Without this, mutual overlaps would recurse forever.
        effectSeeds[target] = 0;
        int visibility = 1, tolerance = 1;


        if (drawDepth[target] == 8 || drawDepth[target] == 10 || drawDepth[target] == 8 + 5) {
            // Small sprites get more padding. Example: width 20 gives (26 - 20) / 2 + 1 = 4 pixels
            // either side. Depth 12 gets none.
            tolerance = (26 - drawImageA[target]) / 2 + 1;
            if (tolerance < 1) tolerance = 1;
            visibility = (16 - drawImageB[target]) / 2 + 1;
            if (visibility < 1) visibility = 1;
        } else if (drawDepth[target] == 12) {
            tolerance = 0;
            visibility = 0;
        }
        for (int other = 0; other < drawCount; other++) {
            boolean unrendered = false;
            if (other == target) continue;
            if (drawDepth[other] == 8 || drawDepth[other] == 10 || drawDepth[other] == 8 + 5) {
                tolerance = (26 - drawImageA[other]) / 2;
                if (tolerance < 1) tolerance = 1;
                visibility = (16 - drawImageB[other]) / 2;
                if (visibility < 1) visibility = 1;
            } else if (drawDepth[other] == 12) {
                tolerance = 0;
                visibility = 0;
            }
            // overlaps in screen space?
            if (screenX[other] + drawImageA[other] < screenX[target] - tolerance) {
                continue;
            }
            if (screenX[other] > screenX[target] + drawImageA[target] + tolerance) {
                continue;
            }
            if (screenY[other] + drawImageB[other] < screenY[target] - visibility) {
                continue;
            }
            if (screenY[other] > screenY[target] + drawImageB[target] + visibility) {
                continue;
            }
            // Target lies wholly above the other one in z, so it goes on top.
            if (drawZ[target] > drawZ[other] + drawAlpha[other]) {
                unrendered = true;
            } else if (((drawX[other] + drawW[other] <= drawX[target] && drawY[other] < drawY[target] + drawH[target]) ||
                    (drawX[other] < drawX[target] + drawW[target] && drawY[other] + drawH[other] <= drawY[target]))
                    && drawZ[target] + drawAlpha[target] > drawZ[other]) {
                // adjacent xy?
                unrendered = true;
            } else if (drawX[target] + drawW[target] > drawX[other]
                    && drawY[target] + drawH[target] > drawY[other]
                    && drawZ[target] + drawAlpha[target] >= drawZ[other] + drawAlpha[other]) {
                // overlaps xy?
                unrendered = true;
            }

            if (unrendered) {
                effectSeeds[target]++;
                if (effectSeeds[other] == -1) // 'not yet computed' flag
                {
                    computeOcclusion(other);
                }
                effectSeeds[target] += effectSeeds[other];
            }
        }
    }

    /**
     * Lomuto partition with the first element as pivot. Weights are looked up through drawOrder,
     * so items must be drawOrder itself. Smaller weights end left of the pivot, and equal ones
     * stay right.
     */
    static int partitionByWeight(short[] items, int lo, int hi) {
        int i = lo;
        long pivotWeight = effectSeeds[drawOrder[lo]];
        short tmp;

        for (int j = lo + 1; j <= hi; j++) {
            if (effectSeeds[drawOrder[j]] < pivotWeight) {
                ++i;
                tmp = items[i];
                items[i] = items[j];
                items[j] = tmp;
            }
        }
        tmp = items[lo];
        items[lo] = items[i];
        items[i] = tmp;
        return i;
    }

    /**
     * Recursion depth can reach drawCount on already sorted input. Order among equal weights is
     * not kept.
     */
    static void quickSortByWeight(short[] items, int lo, int hi) {
        if (lo < hi) {
            int p = partitionByWeight(items, lo, hi);
            quickSortByWeight(items, lo, p - 1);
            quickSortByWeight(items, p + 1, hi);
        }
    }

    /**
     * Every weight is reset to -1 each frame, because positions change and stale weights would
     * skip recomputation.
     */
    static void sortEntitiesByDepth() {
        for (int o = 0; o < drawCount; o++) { // 'not yet computed' flag
            effectSeeds[o] = -1;
        }
        for (int o = 0; o < drawCount; o++)
        {
            computeOcclusion(o);
        }
        if (cyclingPalette) // last entity is always drawn on top
        {
            // Larger than any weight a count of entities can reach here, so the sort places it
            // last.
            effectSeeds[drawCount - 1] = 999999999;
        }
        quickSortByWeight(drawOrder, 0, drawCount - 1);
    }

    static void drawEntities(Graphics g) {
        for (int i = 0; i < drawCount; i++) {
            short oo = drawOrder[i], os = drawIndex[drawOrder[i]];

            if (drawDepth[oo] == 0) {
                int dx = 0;
                // A true result ends the entity pass for this frame, so the white flash is not
                // drawn over.
                if (drawShadedEntity(g, oo)) return;
                drawTileOverlay(g, oo);
            } else if (drawDepth[oo] == 8 + 4) {
                drawColorBlock(g, oo);
            } else if (drawDepth[oo] == 8 + 6) {
                if (drawSprites(g, oo)) return;
                drawTileOverlay(g, oo);
            } else drawEntity(g, oo);
        }
    }

    static void drawBottomBar(Graphics g) {
        final int d = (9 * (instance.getHeight())) / (128);
        drawBorder(g, d);
    }

    static void drawBorder(Graphics g, int d) {
        // The clip keeps the lines out of the bottom d pixels. For example, a 160 pixel high
        // screen gives d = 9 * 160 / 128 = 11.
        g.setClip(0, 0, instance.getWidth(), instance.getHeight() - d);
        for (int i = 0; i < 1; i++) {
            g.setColor(colorPaletteB[(animTicks + 4) % colorPaletteB.length]);
            g.fillRect(0, i, instance.getWidth(), 1);
            g.setColor(colorPaletteB[(animTicks + 6) % colorPaletteB.length]);
            g.fillRect(0, instance.getHeight() - 1 - d - i, instance.getWidth(), 1);
            g.setColor(colorPaletteB[(animTicks + 8) % colorPaletteB.length]);
            g.fillRect(i, 1, 1, instance.getHeight());
            g.setColor(colorPaletteB[(animTicks + 2) % colorPaletteB.length]);
            g.fillRect(instance.getWidth() - 1 - i, 1, 1, instance.getHeight());
        }

        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
    }

    /**
     * per runs 0 to 100, and 100 returns col2 exactly. Black and white at 50 gives 0x7F7F7F. Bits
     * above 24 are dropped.
     */
    static int blendColor(int col1, int col2, int per) {
        if (per == 100) return col2;
        int r1 = (col1 >> 16) & 255, r2 = (col2 >> 16) & 255;
        int g1 = (col1 >> 8) & 255, g2 = (col2 >> 8) & 255;
        int b1 = (col1) & 255, b2 = (col2) & 255;
        int newr = r1 + ((r2 - r1)) * per / 100;
        int newg = g1 + ((g2 - g1)) * per / 100;
        int newb = b1 + ((b2 - b1)) * per / 100;
        return (newr << 16) | (newg << 8) | (newb);
    }

    /**
     * side uses the Graphics anchor values: LEFT 4, RIGHT 8, TOP 16, BOTTOM 32. Each inner line is
     * 2 pixels shorter and one step further in, forming a bevel. Any other value draws nothing.
     */
    static void drawDiagonalHatch(Graphics gfx, int X, int Y, int side, int size, int thick) {
        if (side == 4 /* left*/)
            for (int i = 0; i < thick; i++) {
                gfx.fillRect(X - i, Y + i, 1, size - 2 * i
                );
            }
        else if (side == 16 /*top*/)
            for (int i = 0; i < thick; i++) {
                gfx.fillRect(X + i, Y - i, size - 2 * i, 1);
            }
        else if (side == 8 /* right*/)
            for (int i = 0; i < thick; i++) {
                gfx.fillRect(X + i, Y + i, 1, size - 2 * i
                );
            }
        else if (side == 32 /*bot*/)
            for (int i = 0; i < thick; i++) {
                gfx.fillRect(X + i, Y + i, size - 2 * i, 1);
            }
    }

    protected void paint(Graphics g) {
        // Kept in a static because drawEntity passes gfx, not its own argument, to
        // drawTileOverlay.
        gfx = g;
        if (CGame.gameState == 3) {
            // Skipping every other paint leaves the previous frame on screen, which makes the view
            // flicker while the dialog is open.
            if (cyclingPalette && dialogOpen && animTicks % 2 == 0) {
                return;
            }
            drawBackground(gfx);
            sortEntitiesByDepth();
            drawEntities(gfx);
            drawCountdown(gfx);
            if (blinking && (animTicks) % 2 == 0) {
            }
        } else paintScreen(gfx);


        if (showFps) {
            gfx.setColor(0xff00ff);
            gfx.drawString("" + fps, instance.getWidth() - 2, 2, Graphics.RIGHT | Graphics.TOP);
        }

    }

    /**
     * Lines break at the last space or newline before width is reached. The result replaces
     * hintLabels.
     */
    static void wrapText(String str, int width, Font f) {
        int st = 0, endIndex, tmp = 0, indent = 0;
        Vector lines = new Vector();

        for (endIndex = 0; endIndex < str.length(); endIndex++) {
            if (str.charAt(endIndex) == ' ' || str.charAt(endIndex) == '\n') {
                tmp = endIndex;
            }

            indent += f.substringWidth(str, endIndex, 1);
            if (indent >= width || str.charAt(endIndex) == '\n') {
                // With no break point since the line start, the line is cut hard before the
                // current character.
                if (tmp == st) {

                    lines.addElement(str.substring(st, endIndex));
                    tmp = endIndex + 1;
                    st = tmp;
                    indent = 0;
                } else {
                    lines.addElement(str.substring(st, tmp));
                    // The loop's increment moves past the space, so the next line starts after it.
                    endIndex = tmp;
                    tmp = tmp + 1;
                    st = tmp;
                    indent = 0;
                }
            }
        }

        // Leftover text is added only if it has measurable width.
        if (indent != 0) lines.addElement(str.substring(st, endIndex));
        hintLabels = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            hintLabels[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();

        lines = null;
    }

    static void drawLabel(Graphics g) {

        drawLeftButton(g, 0, labels[0]);
    }
}

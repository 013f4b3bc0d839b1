/*
 * Checks every shipped level against the running game. cell reads the ground map, reachable floods
 * outward from the start tile over the moves a cube can make, and the tests load each level with
 * startLevel and compare the start tile, exit tile, coin count and header tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
    /**
     * Layers run from 1 to mapLayers and each layer is stored row by row, so tile (2, 1) on a
     * 5-wide map is index 7. Anything outside, layer 0 included, reads 0, which lets callers probe
     * z + 1 or z + 2 without bounds checks.
     */
    static int cell(int layer, int x, int y) {
        if (layer < 1 || layer > GameCanvas.mapLayers || x < 0 || y < 0 || x >= GameCanvas.mapWidth
                || y >= GameCanvas.mapHeight) {
            return 0;
        }
        return GameCanvas.groundMap[layer][x + y * GameCanvas.mapWidth];
    }

    /**
     * Tiles a cube can stand on from the start: rolling to a tile of the same height, climbing a
     * step of one tile, falling off an edge, and riding a platform between its points.
     */
    static boolean[][][] reachable() {
        // Arrays are indexed by layer from 1 to top with index 0 unused; top lies above the map,
        // so floor there can only come from a platform path.
        int w = GameCanvas.mapWidth, h = GameCanvas.mapHeight, top = GameCanvas.mapLayers + 1;
        boolean[][][] floor = new boolean[top + 1][w][h];
        for (int z = 1; z <= top; z++) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // A tile counts as floor only when nothing lies directly on top of it.
                    floor[z][x][y] = cell(z, x, y) > 0 && cell(z + 1, x, y) == 0;
                }
            }
        }
        // Each point a platform visits is floor on its layer, even over empty map.
        for (int p = 0; p < GameCanvas.blockCount; p++) {
            for (int k = 0; k < GameCanvas.blockPathX[p].length; k++) {
                floor[GameCanvas.blockPathZ[p][k]][GameCanvas.blockPathX[p][k]][GameCanvas.blockPathY[p][k]] = true;
            }
        }
        boolean[][][] seen = new boolean[top + 1][w][h];
        seen[GameCanvas.startLayer][GameCanvas.startTileX][GameCanvas.startTileY] = true;
        // Whole sweeps repeat until one marks nothing new; marks are only ever added, so the loop
        // ends.
        for (boolean grew = true; grew; ) {
            grew = false;
            for (int z = 1; z <= top; z++) {
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        if (!seen[z][x][y]) {
                            continue;
                        }
                        // Reaching any point of a platform's path reaches all of its points, as
                        // riding it would.
                        for (int p = 0; p < GameCanvas.blockCount; p++) {
                            for (int k = 0; k < GameCanvas.blockPathX[p].length; k++) {
                                if (GameCanvas.blockPathX[p][k] == x && GameCanvas.blockPathY[p][k] == y && GameCanvas.blockPathZ[p][k] == z) {
                                    for (int j = 0; j < GameCanvas.blockPathX[p].length; j++) {
                                        grew |= mark(seen, GameCanvas.blockPathZ[p][j], GameCanvas.blockPathX[p][j], GameCanvas.blockPathY[p][j]);
                                    }
                                }
                            }
                        }
                        // d picks the step: 0 is +x, 1 is -x, 2 is +y, 3 is -y.
                        for (int d = 0; d < 4; d++) {
                            int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
                            if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                                continue;
                            }
                            if (floor[z][nx][ny]) {
                                grew |= mark(seen, z, nx, ny);
                            } else if (z + 1 <= top && floor[z + 1][nx][ny] && cell(z + 2, x, y) == 0) {
                                grew |= mark(seen, z + 1, nx, ny);
                            } else if (cell(z + 1, nx, ny) == 0) {
                                for (int k = z - 1; k >= 1; k--) {
                                    if (floor[k][nx][ny]) {
                                        grew |= mark(seen, k, nx, ny);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return seen;
    }

    /**
     * Returns true only the first time a cell is marked, which is what keeps the sweeps going.
     */
    static boolean mark(boolean[][][] seen, int z, int x, int y) {
        boolean fresh = !seen[z][x][y];
        seen[z][x][y] = true;
        return fresh;
    }

    @Test
    public void everyLevelPutsThePlayerOnGroundWithTheExitReachable() throws Exception {
        Phone.take();
        for (int level = 1; level <= GameCanvas.levelFiles.length; level++) {
            GameCanvas.startLevel(level, true);
            String name = GameCanvas.levelFiles[level - 1];
            assertTrue(name, cell(GameCanvas.tileZ[0], GameCanvas.tileX[0], GameCanvas.tileY[0]) > 0);
            // The exit tile is stored in the map as 11.
            assertEquals(name, 11, cell(GameCanvas.exitLayer, GameCanvas.exitTileX, GameCanvas.exitTileY));
            assertTrue(name, reachable()[GameCanvas.exitLayer][GameCanvas.exitTileX][GameCanvas.exitTileY]);
            assertEquals(name, GameCanvas.levelGemTotals[level - 1], GameCanvas.coinCount);
        }
    }

    @Test
    public void levelHeadersFillTheLevelSelectAndResultsTables() throws Exception {
        Phone.take();
        assertEquals("first steps", GameCanvas.levelNames[0]);
        assertEquals("last crossing", GameCanvas.levelNames[12]);
        short[] limits = new short[5];
        // The limits form one flat array of five per level, so level 13, at index 12, starts at
        // offset 60.
        System.arraycopy(GameCanvas.rankTimeLimits, 12 * 5, limits, 0, 5);
        assertArrayEquals(new short[] {350, 450, 550, 750, 1100}, limits);
        assertEquals(2, GameCanvas.levelGemTotals[0]);
        assertEquals(3, GameCanvas.levelGemTotals[12]);
    }
}

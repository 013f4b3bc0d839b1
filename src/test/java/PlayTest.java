/*
 * Each test loads a level with level, moves the player's cube, sprite 0, with roll or steps the
 * loop with ticks, then checks its tile, its position at 30 units per tile, and the level's
 * platforms, slots, coins and records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play on the shipped levels, driven with the phone's key codes through processInput and tick as
 * the game loop drives it.
 */
public class PlayTest {
    /**
     * Digit key codes 49 to 57 are the keys 1 to 9: 6 rolls right, 1 left, 3 up and 4 down.
     */
    static final int RIGHT = 54, LEFT = 49, UP = 51, DOWN = 52;

    /**
     * Suspends the phone's own loop, starts the level, enters state 3, play, and lets three ticks
     * pass before any key.
     */
    static void level(int level) throws Exception {
        Phone.take();
        GameCanvas.startLevel(level, false);
        GameCanvas.changeState(3);
        ticks(3);
    }

    static void ticks(int count) {
        // Stops early once the state leaves play, as when the exit brings up the results.
        for (int i = 0; i < count && CGame.state == 3; i++) {
            GameCanvas.tick();
        }
    }

    /**
     * Holds the key until the cube leaves its place, then lets go and waits until it rests.
     */
    static void roll(int key) {
        int x = GameCanvas.posX[0], y = GameCanvas.posY[0], z = GameCanvas.posZ[0];
        // The second argument is 0 for a press and 1 for a release; each wait is capped at 60
        // ticks so a blocked roll returns instead of hanging.
        GameCanvas.processInput(key, 0);
        for (int i = 0; i < 60 && CGame.state == 3 && x == GameCanvas.posX[0] && y == GameCanvas.posY[0]
                && z == GameCanvas.posZ[0]; i++) {
            GameCanvas.tick();
        }
        GameCanvas.processInput(key, 1);
        for (int i = 0; i < 60 && CGame.state == 3 && GameCanvas.spriteState[0] != 0; i++) {
            GameCanvas.tick();
        }
    }

    /**
     * Rolls over both coins of level 1 to its exit and waits for the results.
     */
    static void finishLevelOne() {
        // A fixed route over both coins to the exit; the final 60 ticks let the game reach the
        // results.
        int[] route = {RIGHT, RIGHT, DOWN, DOWN, RIGHT, RIGHT, DOWN, RIGHT};
        for (int key : route) {
            roll(key);
        }
        assertTrue(GameCanvas.levelComplete);
        ticks(60);
    }

    static void assertAt(int x, int y, int layer) {
        assertEquals("x", x, GameCanvas.tileX[0]);
        assertEquals("y", y, GameCanvas.tileY[0]);
        assertEquals("layer", layer, GameCanvas.tileZ[0]);
        // Checking posZ as well makes sure the cube rests on the layer, not part way through a
        // climb or fall.
        assertEquals("z", layer * 30, GameCanvas.posZ[0]);
    }

    @Test
    public void eachKeyRollsTheCubeOneTileItsWay() throws Exception {
        level(1);
        // Traced through the tiles: 7 moves down like 4, 9 right like 6, arrow -2 down, -4 right,
        // -1 up and -3 left.
        int[] keys = {52, 54, 55, 57, -2, -4, 51, -1, 49, -3};
        int[][] tiles = {{0, 1}, {1, 1}, {1, 2}, {2, 2}, {2, 3}, {3, 3}, {3, 2}, {3, 1}, {2, 1}, {1, 1}};
        for (int i = 0; i < keys.length; i++) {
            roll(keys[i]);
            assertAt(tiles[i][0], tiles[i][1], 1);
        }
    }

    @Test
    public void climbsAStepOfOneTile() throws Exception {
        level(2);
        roll(RIGHT);
        assertAt(1, 1, 1);
        roll(RIGHT);
        assertAt(2, 1, 2);
    }

    @Test
    public void isStoppedByAWallOfTwoTiles() throws Exception {
        level(2);
        roll(RIGHT);
        roll(RIGHT);
        roll(UP);
        roll(RIGHT);
        assertAt(3, 0, 2);
        roll(RIGHT);
        // Thirty more ticks after the release give a blocked roll time to show any move.
        ticks(30);
        assertAt(3, 0, 2);
    }

    @Test
    public void fallsOffAnEdgeAndLandsOnTheLayerBelow() throws Exception {
        level(7);
        roll(RIGHT);
        assertAt(1, 1, 3);
        roll(RIGHT);
        assertAt(2, 1, 2);
        assertEquals(0, GameCanvas.spriteState[0]);
    }

    @Test
    public void ridesAMovingPlatform() throws Exception {
        level(4);
        roll(RIGHT);
        roll(RIGHT);
        assertAt(2, 0, 1);
        // On platform 0 the cube is carried: its posX tracks blockX past 60, tile x 2, until it
        // rests on tile 3.
        assertEquals(0, GameCanvas.currentPlatform[0]);
        ticks(25);
        assertTrue(GameCanvas.blockX[0] > 60);
        assertEquals(GameCanvas.blockX[0], GameCanvas.posX[0]);
        ticks(20);
        assertAt(3, 0, 1);
    }

    @Test
    public void isStoppedByAPlatformInTheWay() throws Exception {
        level(11);
        roll(LEFT);
        assertAt(3, 0, 1);
        // Waits up to 200 ticks for platform 0 to reach height 90, layer 3, where it blocks the
        // roll left.
        for (int i = 0; i < 200 && GameCanvas.blockZ[0] != 90; i++) {
            ticks(1);
        }
        roll(LEFT);
        ticks(30);
        assertAt(3, 0, 1);
    }

    @Test
    public void shrinksOnTileFiveAndGrowsBackOnTileSix() throws Exception {
        level(5);
        roll(RIGHT);
        ticks(15);
        // Both asserted pairs fit boxSize = 30 * 4096 / scaleFixed: 12288 gives 10 and 4096 gives
        // 30.
        assertEquals(12288, GameCanvas.scaleFixed[0]);
        assertEquals(10, GameCanvas.boxSize[0]);
        for (int i = 0; i < 20 && GameCanvas.tileX[0] < 5; i++) {
            roll(RIGHT);
        }
        ticks(15);
        assertEquals(4096, GameCanvas.scaleFixed[0]);
        assertEquals(30, GameCanvas.boxSize[0]);
        assertEquals(150, GameCanvas.posX[0]);
    }

    @Test
    public void aCrumblingTileFallsAfterItsDelayOnceStoodOn() throws Exception {
        level(3);
        roll(RIGHT);
        roll(RIGHT);
        assertAt(2, 1, 1);
        // Only the first crumbling tile is triggered; 30 ticks later its map cell at (2, 1) on
        // layer 1 is empty and both it and the cube are below height 30.
        assertEquals(1, GameCanvas.crumbleTriggered[0]);
        assertEquals(0, GameCanvas.crumbleTriggered[1]);
        ticks(30);
        assertEquals(0, GameCanvas.groundMap[1][2 + GameCanvas.mapWidth]);
        assertTrue(GameCanvas.crumbleZ[0] < 30);
        assertTrue(GameCanvas.posZ[0] < 30);
    }

    @Test
    public void slotEventsToggleASlotFlipTheSwitchAndDriveAPlatform() throws Exception {
        level(8);
        // Slot 1 starts pressed; rolling onto it releases it and flips the switch, and the route
        // up, up, right then sets platform 0 moving.
        assertTrue(GameCanvas.slotPressed[1]);
        roll(DOWN);
        assertFalse(GameCanvas.slotPressed[1]);
        assertTrue(GameCanvas.switchActive);
        assertEquals(0, GameCanvas.blockMotion[0]);
        roll(UP);
        roll(UP);
        roll(RIGHT);
        assertEquals(2, GameCanvas.blockMotion[0]);
        ticks(10);
        assertTrue(GameCanvas.blockX[0] < 120);
        // A first slot shown now and then flickers without stopping the game.
        GameCanvas.slotVisibility[0] = 2;
        ticks(20);
    }

    @Test
    public void aCheckpointIsKeptAndTheCubeReturnsThereAfterFallingOffTheMap() throws Exception {
        level(3);
        for (int i = 0; i < 5; i++) {
            roll(RIGHT);
        }
        // Five rolls right keep checkpoint 0 and two coins; rolling up falls off the map, and 80
        // ticks later the cube is back at (6, 1) with its coins kept.
        assertEquals(0, GameCanvas.currentCheckpoint);
        assertEquals(2, GameCanvas.gemsCollected);
        roll(UP);
        ticks(80);
        assertAt(6, 1, 1);
        assertEquals(2, GameCanvas.gemsCollected);
    }

    @Test
    public void aCoinIsCollectedWithAFlash() throws Exception {
        level(1);
        roll(RIGHT);
        roll(RIGHT);
        assertEquals(1, GameCanvas.gemsCollected);
        assertFalse(GameCanvas.coinActive[0]);
        assertEquals(0, GameCanvas.pickupFlashFrame);
    }

    @Test
    public void theExitRatesTheRunKeepsTheRecordAndOpensTheNextLevel() throws Exception {
        level(1);
        // Clearing the unlocked count and best values makes this run a new record; zeroing the
        // fields again before loadSettings shows the record store now holds them.
        GameCanvas.unlockedLevels = 0;
        GameCanvas.bestTimes[0] = 0;
        GameCanvas.bestGems[0] = 0;
        finishLevelOne();
        assertEquals(9, CGame.state);
        assertEquals(2, GameCanvas.gemsCollected);
        assertEquals(GameCanvas.totalTime - GameCanvas.timeBonus, GameCanvas.finalTime);
        // The rank is 5 for a final time of 120 or less and 4 otherwise.
        assertEquals(GameCanvas.finalTime <= 120 ? 5 : 4, GameCanvas.levelRank);
        assertEquals(1, GameCanvas.unlockedLevels);
        assertTrue(GameCanvas.newRecord);
        GameCanvas.bestTimes[0] = 0;
        GameCanvas.unlockedLevels = 0;
        assertTrue(CGame.loadSettings());
        assertEquals(GameCanvas.finalTime, GameCanvas.bestTimes[0]);
        assertEquals(2, GameCanvas.bestGems[0]);
        assertEquals(GameCanvas.levelRank, GameCanvas.bestRanks[0]);
        assertEquals(1, GameCanvas.unlockedLevels);
    }

    @Test
    public void pressingTheClimbingWayAgainTimesARoundForTheBonus() throws Exception {
        level(2);
        roll(RIGHT);
        GameCanvas.processInput(RIGHT, 0);
        // Waits for spriteState 2 during the climb; a fresh press on the same key then starts a
        // timed round whose time becomes the bonus.
        for (int i = 0; i < 10 && GameCanvas.spriteState[0] != 2; i++) {
            ticks(1);
        }
        GameCanvas.processInput(RIGHT, 1);
        GameCanvas.processInput(RIGHT, 0);
        assertTrue(GameCanvas.roundActive);
        ticks(4);
        GameCanvas.processInput(RIGHT, 1);
        ticks(30);
        assertFalse(GameCanvas.roundActive);
        assertAt(2, 1, 2);
        assertTrue(GameCanvas.timeBonus > 0);
        assertEquals(GameCanvas.roundTime, GameCanvas.timeBonus);
    }
}

/*
 * Checks the hint replays, in which a cube at sprite index 1, the ghost, repeats recorded keys
 * once the player's cube enters a zone. Each test loads a shipped level through PlayTest, rolls
 * the player into the zone, then steps the loop one tick at a time until the replaying or
 * replayWaitBlock field changes; the caps on those steps make a replay that never ends fail an
 * assert instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintTest {
    /**
     * Tiles are 30 units apart on every axis, so tile (3, 0) on layer 1 means positions 90, 0 and
     * 30.
     */
    static void assertGhostAt(int x, int y, int layer) {
        assertEquals(x * 30, GameCanvas.posX[1]);
        assertEquals(y * 30, GameCanvas.posY[1]);
        assertEquals(layer * 30, GameCanvas.posZ[1]);
    }

    @Test
    public void enteringAZoneReplaysItsKeysOnTheGhostThenItFadesAndRepeats() throws Exception {
        PlayTest.level(1);
        PlayTest.roll(PlayTest.RIGHT);
        assertTrue(GameCanvas.replaying);
        assertGhostAt(1, 0, 1);
        assertTrue(GameCanvas.eventDelay > 0);
        for (int i = 0; i < 60 && GameCanvas.replaying; i++) {
            PlayTest.ticks(1);
        }
        assertFalse(GameCanvas.replaying);
        assertGhostAt(3, 0, 1);
        // After the replay, fadeTimer starts at 3 and reaches 0 in three ticks; the tick after
        // that restarts the replay.
        assertEquals(3, GameCanvas.fadeTimer);
        PlayTest.ticks(3);
        assertEquals(0, GameCanvas.fadeTimer);
        PlayTest.ticks(1);
        assertTrue("the demo starts again while the player waits", GameCanvas.replaying);
        assertGhostAt(1, 0, 1);
        // A roll of the player's own cube stops the replay.
        PlayTest.roll(PlayTest.DOWN);
        assertFalse(GameCanvas.replaying);
    }

    @Test
    public void aLockedZonePlaysOnceAndItsGhostMayPressASlot() throws Exception {
        PlayTest.level(9);
        PlayTest.roll(PlayTest.RIGHT);
        PlayTest.roll(PlayTest.UP);
        PlayTest.roll(PlayTest.UP);
        assertTrue(GameCanvas.replaying);
        assertTrue(GameCanvas.lockedReplay);
        // Platform 0 stands still until the ghost, 60 ticks in, reaches the slot at (3, 2) on
        // layer 2 and sets it moving.
        assertEquals(0, GameCanvas.blockMotion[0]);
        PlayTest.ticks(60);
        assertGhostAt(3, 2, 2);
        assertEquals(2, GameCanvas.blockMotion[0]);
        for (int i = 0; i < 40 && GameCanvas.replaying; i++) {
            PlayTest.ticks(1);
        }
        assertFalse(GameCanvas.lockedReplay);
        assertTrue(GameCanvas.zonePlayed[0]);
        PlayTest.roll(PlayTest.DOWN);
        PlayTest.roll(PlayTest.UP);
        assertFalse("entered again, the zone no longer plays locked", GameCanvas.lockedReplay);
    }

    @Test
    public void aLinkedZoneWaitsForItsPlatformToRestBeforeReplaying() throws Exception {
        PlayTest.level(13);
        PlayTest.roll(PlayTest.DOWN);
        PlayTest.roll(PlayTest.RIGHT);
        assertEquals(2, GameCanvas.blockMotion[0]);
        PlayTest.roll(PlayTest.UP);
        PlayTest.roll(PlayTest.UP);
        PlayTest.roll(PlayTest.LEFT);
        assertTrue(GameCanvas.replaying);
        // replayWaitBlock holds the platform the replay waits for, and -1 once it waits for none;
        // the ghost stays at (1, 1) until platform 0 is back at point 0, tile x 4.
        assertEquals(0, GameCanvas.replayWaitBlock);
        PlayTest.ticks(40);
        assertEquals(0, GameCanvas.replayWaitBlock);
        assertGhostAt(1, 1, 1);
        for (int i = 0; i < 200 && GameCanvas.replayWaitBlock != -1; i++) {
            PlayTest.ticks(1);
        }
        assertEquals("the ferry is back at its first point", 0, GameCanvas.blockPoint[0]);
        assertEquals(4 * 30, GameCanvas.blockX[0]);
        PlayTest.ticks(30);
        assertGhostAt(1, 2, 1);
    }
}

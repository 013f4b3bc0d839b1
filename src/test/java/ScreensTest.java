/*
 * Tests the screens around play by setting a state with changeState, sending keys and checking
 * CGame.state and menuSelection. The asserts rely on states 2 main menu, 3 play, 4 play menu, 5
 * level select, 6 pause, 9 results, 10 help, 12 ending and credits, 17 loading the chosen level
 * and 69 leaving the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The screens around play, driven with the key codes the phone sends: digits 49..57, arrows -1
 * (up) to -4 (right), fire -5 and the soft keys -6 and -7.
 */
public class ScreensTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * A key pressed and released between two ticks of the game loop.
     */
    static void key(int code) {
        // Mode 2 sends both halves at once, beside the 0 for a press and 1 for a release that
        // PlayTest uses.
        GameCanvas.processInput(code, 2);
    }

    static void paint(int frames) {
        // Paints into an off-screen image the size of the canvas; paint-driven steps such as the
        // results fade advance once per frame, so 11 frames bring fadeStep to 11.
        Image screen = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        for (int i = 0; i < frames; i++) {
            GameCanvas.instance.paint(screen.getGraphics());
        }
    }

    @Test
    public void mainMenuWrapsAndOpensPlayOrExit() throws Exception {
        Phone.take();
        GameCanvas.changeState(2);
        // The main menu has two items, so down from 1 wraps to 0 and up from 0 wraps to 1.
        key(DOWN);
        assertEquals(1, GameCanvas.menuSelection);
        key(DOWN);
        assertEquals(0, GameCanvas.menuSelection);
        key(FIRE);
        assertEquals(4, CGame.state);
        key(LEFT_SOFT);
        assertEquals(2, CGame.state);
        key(UP);
        assertEquals(1, GameCanvas.menuSelection);
        key(RIGHT_SOFT);
        assertEquals(69, CGame.state);
    }

    @Test
    public void playMenuOffersNewGameOrContinueLevelSelectAndHelp() throws Exception {
        Phone.take();
        GameCanvas.unlockedLevels = 0;
        GameCanvas.changeState(4);
        // With no level unlocked the play menu has two items and down twice comes back to 0; with
        // levels unlocked it has three, so up from 0 reaches help at 2.
        key(DOWN);
        key(DOWN);
        assertEquals(0, GameCanvas.menuSelection);
        key(FIRE);
        assertEquals(17, CGame.state);
        assertEquals(1, GameCanvas.nextLevel);

        GameCanvas.unlockedLevels = 3;
        GameCanvas.lastLevelPlayed = 2;
        GameCanvas.changeState(4);
        // The right soft key continues at lastLevelPlayed.
        key(RIGHT_SOFT);
        assertEquals(17, CGame.state);
        assertEquals(2, GameCanvas.nextLevel);
        GameCanvas.changeState(4);
        key(DOWN);
        key(FIRE);
        assertEquals(5, CGame.state);
        GameCanvas.changeState(4);
        key(UP);
        assertEquals(2, GameCanvas.menuSelection);
        key(FIRE);
        assertEquals(10, CGame.state);
        GameCanvas.changeState(4);
        key(LEFT_SOFT);
        assertEquals(2, CGame.state);
    }

    @Test
    public void levelSelectWrapsOverTheOpenLevelsAndLoadsTheChoice() throws Exception {
        Phone.take();
        GameCanvas.unlockedLevels = 2;
        GameCanvas.changeState(5);
        // With two levels unlocked the selection runs 0 to 2, levels 1 to 3, and wraps both ways.
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, GameCanvas.menuSelection);
        key(RIGHT);
        assertEquals(0, GameCanvas.menuSelection);
        key(LEFT);
        assertEquals(2, GameCanvas.menuSelection);
        key(FIRE);
        assertEquals(17, CGame.state);
        assertEquals(3, GameCanvas.nextLevel);
        // One tick after state 17 the chosen level is in play.
        GameCanvas.tick();
        assertEquals(3, CGame.state);
        assertEquals(3, GameCanvas.currentLevel);
    }

    @Test
    public void helpScrollsItsWrappedTextAndGoesBack() throws Exception {
        Phone.take();
        GameCanvas.changeState(10);
        // Scrolling stops at the line count less five lines per 128 pixels of screen height; a
        // 256-pixel screen, for example, stops 10 lines from the end.
        int last = GameCanvas.wrappedLines.length - 5 * GameCanvas.instance.getHeight() / 128;
        assertTrue(last > 0);
        key(UP);
        assertEquals(0, GameCanvas.menuSelection);
        for (int i = 0; i < 40; i++) {
            key(DOWN);
        }
        assertEquals(last, GameCanvas.menuSelection);
        key(LEFT);
        assertEquals(last - 1, GameCanvas.menuSelection);
        key(LEFT_SOFT);
        assertEquals(4, CGame.state);
    }

    @Test
    public void pauseResumesRestartsTogglesSoundAndLeaves() throws Exception {
        PlayTest.level(1);
        PlayTest.roll(PlayTest.DOWN);
        key(LEFT_SOFT);
        assertEquals(6, CGame.state);
        GameCanvas.tick();
        // While paused, a tick leaves redrawPlayFrame unset.
        assertFalse(GameCanvas.redrawPlayFrame);
        key(FIRE);
        assertEquals(3, CGame.state);
        PlayTest.assertAt(0, 1, 1);

        // In play, right soft, down and fire restart the level, back at the start tile (0, 0).
        key(RIGHT_SOFT);
        key(DOWN);
        key(FIRE);
        assertEquals(3, CGame.state);
        PlayTest.ticks(3);
        PlayTest.assertAt(0, 0, 1);

        // The canvas going out of view pauses the game.
        GameCanvas.instance.hideNotify();
        assertEquals(6, CGame.state);
        assertEquals(1, GameCanvas.musicOn);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(0, GameCanvas.musicOn);
        // Resetting the field before loadSettings shows the toggle was written to the record
        // store.
        GameCanvas.musicOn = 1;
        assertTrue(CGame.loadSettings());
        assertEquals(0, GameCanvas.musicOn);
        // Right also toggles the sound; down then fire leaves for the main menu.
        key(RIGHT);
        assertEquals(1, GameCanvas.musicOn);
        key(DOWN);
        key(FIRE);
        assertEquals(2, CGame.state);
    }

    @Test
    public void resultsFadeInThenGoOnToTheNextLevelOrRetry() throws Exception {
        PlayTest.level(1);
        GameCanvas.changeState(9);
        // The results ignore the right soft key until the fade has run.
        key(RIGHT_SOFT);
        assertEquals(9, CGame.state);
        paint(11);
        assertEquals(11, GameCanvas.fadeStep);
        key(RIGHT_SOFT);
        assertEquals(17, CGame.state);
        assertEquals(2, GameCanvas.nextLevel);

        GameCanvas.changeState(9);
        paint(11);
        PlayTest.roll(PlayTest.RIGHT);
        // Left soft retries the same level from its start, even after the cube has moved.
        key(LEFT_SOFT);
        assertEquals(3, CGame.state);
        assertEquals(1, GameCanvas.currentLevel);
        PlayTest.assertAt(0, 0, 1);
    }

    @Test
    public void afterTheLastLevelTheEndingThenTheCreditsRollBackToTheMainMenu() throws Exception {
        Phone.take();
        GameCanvas.currentLevel = 13;
        GameCanvas.changeState(9);
        paint(11);
        key(FIRE);
        assertEquals(12, CGame.state);
        assertTrue(GameCanvas.wrappedLines.length > 1);
        key(FIRE);
        assertTrue(GameCanvas.creditsRolling);
        for (int i = 0; i < 6; i++) {
            GameCanvas.tick();
        }
        int slow = GameCanvas.creditsScroll;
        // Holding key 5 speeds the credits: from one reading, a held tick adds 10000 and the tick
        // after the release adds 2000.
        GameCanvas.processInput(53, 0);
        GameCanvas.tick();
        assertEquals(slow + 10000, GameCanvas.creditsScroll);
        GameCanvas.processInput(53, 1);
        GameCanvas.tick();
        assertEquals(slow + 12000, GameCanvas.creditsScroll);
        // Fire while the credits roll keeps the ending state.
        key(FIRE);
        assertEquals(12, CGame.state);
        // Capped at 2000 frames so credits that never finish fail the assert.
        for (int i = 0; i < 2000 && !GameCanvas.creditsDone; i++) {
            GameCanvas.tick();
            paint(1);
        }
        assertTrue(GameCanvas.creditsDone);
        key(FIRE);
        assertEquals(2, CGame.state);
    }

    @Test
    public void recordsAndTheSoundSettingSurviveAFreshStartUp() throws Exception {
        PlayTest.level(1);
        GameCanvas.unlockedLevels = 0;
        GameCanvas.bestTimes[0] = 0;
        PlayTest.finishLevelOne();
        assertEquals(9, CGame.state);
        int time = GameCanvas.finalTime;
        int rank = GameCanvas.levelRank;
        // The toggle turns the sound off and the fresh start-up must load that with the records;
        // the last toggle turns it back on, as the pause test expects sound on.
        GameCanvas.toggleSoundState();

        Phone.start();
        assertEquals(1, GameCanvas.unlockedLevels);
        assertEquals(time, GameCanvas.bestTimes[0]);
        assertEquals(2, GameCanvas.bestGems[0]);
        assertEquals(rank, GameCanvas.bestRanks[0]);
        assertEquals(0, GameCanvas.musicOn);
        GameCanvas.toggleSoundState();
    }
}

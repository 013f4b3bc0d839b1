/*
 * Starts the game through Phone, checks that startup reached state 2 with its menu labels, a
 * 256-scaled degree cosine table and thirteen level names, then sends key presses to choose exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startUpLoadsTextsAndCosinesThenExitEndsTheMidlet() throws Exception {
        Phone.start();
        assertEquals(2, CGame.state);
        assertEquals("play", GameCanvas.labels[3]);
        assertEquals("exit", GameCanvas.labels[4]);
        assertEquals(256, CGame.cos(0));
        assertEquals(-256, CGame.cos(180));
        assertEquals(256, CGame.sin(90));
        assertEquals(13, GameCanvas.levelNames.length);

        // down to "exit", then the right soft key, as a player presses them
        GameCanvas.instance.keyPressed(-2);
        GameCanvas.instance.keyReleased(-2);
        // Gives the loop thread time to act on the move before the select key arrives.
        Thread.sleep(300);
        GameCanvas.instance.keyPressed(-7);
        GameCanvas.instance.keyReleased(-7);
        // The join is capped at five seconds so a loop that never ends fails the isAlive check
        // below instead of hanging the test.
        Phone.loop.join(5000);
        assertEquals(69, CGame.state);
        assertFalse(Phone.loop.isAlive());
    }
}

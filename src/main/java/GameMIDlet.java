import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas, then loads everything and runs the game loop on its own
 * thread.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            CGame.midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    public void run() {
        GameCanvas.loadAll();
        canvas.run();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

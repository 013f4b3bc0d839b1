import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless device running the game's MIDlet, started as
 * the emulator starts it for a player.
 */
final class Phone {
    static Thread loop;

    /**
     * Starts the MIDlet, unless its game loop still runs, and waits for its start-up to reach the
     * main menu.
     */
    static synchronized void start() throws InterruptedException {
        if (loop == null || !loop.isAlive()) {
            System.setProperty("java.awt.headless", "true");
            CGame.state = 0;
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            long end = System.currentTimeMillis() + 30000;
            while (CGame.state != 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals("GameMIDlet") && thread.isAlive()) {
                        loop = thread;
                    }
                }
            }
        }
    }

    /**
     * Starts the MIDlet once, then ends its game loop the way the exit item does, so a test can
     * drive the game on its own thread.
     */
    static synchronized void take() throws InterruptedException {
        if (loop == null) {
            start();
        }
        if (loop.isAlive()) {
            CGame.state = 69;
            loop.join(5000);
        }
    }
}

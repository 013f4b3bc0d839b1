import java.io.File;

import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless device running the game's MIDlet, started as
 * the emulator starts it for a player, with its record store in target/phone.
 */
final class Phone {
    static Thread loop;

    /**
     * A fresh start of the MIDlet, after the game loop of an earlier one has ended; returns once
     * start-up has reached the main menu.
     */
    static synchronized void start() throws InterruptedException {
        if (loop == null) {
            File home = new File("target/phone");
            delete(home);
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("java.awt.headless", "true");
        } else if (loop.isAlive()) {
            GameCanvas.suspended = false;
            CGame.state = 69;
            loop.join(5000);
        }
        CGame.state = 0;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (CGame.state != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameMIDlet")) {
                    loop = thread;
                }
            }
        }
    }

    /**
     * Suspends the running game's loop, starting the MIDlet first if none runs, so a test can
     * drive the game on its own thread while the phone stays on.
     */
    static synchronized void take() throws InterruptedException {
        if (loop == null || !loop.isAlive()) {
            start();
        }
        GameCanvas.suspended = true;
        Thread.sleep(200);
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}

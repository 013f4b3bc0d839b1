import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless device, started once per test run with the
 * game's MIDlet, as the emulator starts it for a player.
 */
final class Phone {
    static Thread loop;

    /**
     * Starts the MIDlet once and waits for its start-up to reach the main menu.
     */
    static synchronized void start() throws InterruptedException {
        if (loop == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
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
    }
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SkateMIDlet once in MicroEmulator, headless with memory RMS, and waits for its menu.
 */
public final class Emulator {
    private static SkateMIDlet midlet;
    // The screen shown once the start had run its course.
    public static Displayable started;

    public static synchronized SkateMIDlet midlet() throws InterruptedException {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "SkateMIDlet"});
            midlet = (SkateMIDlet) MIDletBridge.getCurrentMIDlet();
            started = waitFor(midlet, null);
        }
        return midlet;
    }

    // The text of the Alert shown now, or null.
    public static String alert(SkateMIDlet m) {
        Displayable current = Display.getDisplay(m).getCurrent();
        return current instanceof Alert ? ((Alert) current).getString() : null;
    }

    // Waits up to ten seconds for the given screen, or for the main menu when it is null.
    public static Displayable waitFor(SkateMIDlet m, Displayable screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(m).getCurrent();
            if (current != null && current == (screen == null ? m.menu : screen)) {
                return current;
            }
            Thread.sleep(100);
        }
        return Display.getDisplay(m).getCurrent();
    }
}

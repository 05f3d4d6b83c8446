/*
 * Checks that the host start ran the intro to its end and left the six-entry main menu showing
 * zero money and zero best points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheIntroThenTheMenu() throws Exception {
        SkateMIDlet m = Emulator.midlet();
        // The screen Emulator saw once the start settled, expected to be the menu.
        List menu = (List) Emulator.started;
        assertEquals(6, menu.size());
        assertEquals("STREET", menu.getString(0));
        assertEquals("EXIT", menu.getString(5));
        assertEquals("$0 BEST 0", menu.getTitle());
        // The intro ran through its 35 frames and released its pieces.
        assertEquals(35, m.canvas.introFrame);
        assertNull(m.game.images);
    }
}

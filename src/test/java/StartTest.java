import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheIntroThenTheMenu() throws Exception {
        SkateMIDlet m = Emulator.midlet();
        assertSame(m.menu, Emulator.waitFor(m, null));
        // The intro ran through its 35 frames and released its pieces.
        assertEquals(35, m.canvas.introFrame);
        assertNull(m.game.images);
        assertNull(m.canvas.thread);
        assertEquals(6, m.menu.size());
        assertEquals("$" + m.game.getMoney() + " BEST " + m.game.getPoints(), m.menu.getTitle());
    }
}

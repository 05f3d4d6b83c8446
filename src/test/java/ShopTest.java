/*
 * Buys upgrades and tricks through the shop's select command and checks money, labels and alerts.
 * It then saves progress, reads it into a fresh SkateGame and checks every saved kind, including
 * that a new game clears them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class ShopTest {
    private SkateMIDlet m;
    private SkateGame g;

    @Before
    public void newGame() throws Exception {
        m = Emulator.midlet();
        g = m.game;
        m.newGame();
    }

    private String buy(int entry) throws Exception {
        m.showShop();
        Emulator.waitFor(m, m.shop);
        m.shop.setSelectedIndex(entry, true);
        // commandAction is called directly, as a list selection would call it; the returned text
        // is the alert now showing, or null.
        m.commandAction(List.SELECT_COMMAND, m.shop);
        return Emulator.alert(m);
    }

    // Reads the saved progress into a fresh game, as a new start does.
    private SkateGame loaded() {
        SkateGame played = m.game;
        // A fresh game of the same size takes the MIDlet's slot, so loadProgress fills it rather
        // than the played one.
        m.game = new SkateGame(played.halfWidth, played.halfHeight);
        try {
            assertTrue(m.loadProgress());
            return m.game;
        } finally {
            // The played game is restored even when the load assertion fails.
            m.game = played;
        }
    }

    @Test
    public void upgradeRaisesItsStatAndCostUntilFull() throws Exception {
        g.setMoney(2500);
        // Upgrade 0 costs 2000 at level 0 and 3500 at level 1.
        buy(0);
        assertEquals(1, g.upgradeLevel[0]);
        assertEquals(1, g.getStat(0));
        assertEquals(500, g.getMoney());
        assertEquals("UPGRADE 1 LV 1/4 $3500", m.shop.getString(0));
        assertEquals("NOT ENOUGH MONEY", buy(0));
        assertEquals(1, g.upgradeLevel[0]);
        assertEquals(500, g.getMoney());
        // A full upgrade is skipped without charge.
        g.upgradeLevel[1] = 4;
        g.setMoney(99999);
        buy(1);
        assertEquals("UPGRADE 2 LV 4/4 FULL", m.shop.getString(1));
        assertEquals(4, g.upgradeLevel[1]);
        assertEquals(99999, g.getMoney());
        m.showMenu();
    }

    @Test
    public void trickBoughtIsOwnedAndOneTooDearIsRefused() throws Exception {
        g.setMoney(3000);
        m.showShop();
        // With 3000, a 2500 trick shows BUY and a 4000 one shows only its price.
        assertEquals("INDY GRAB BUY $2500", m.shop.getString(6 + 2));
        assertEquals("FRONT FLIP $4000", m.shop.getString(6 + 3));
        buy(6 + 2);
        assertEquals(1, g.unlocked[2]);
        assertEquals(500, g.getMoney());
        assertEquals("INDY GRAB OWNED", m.shop.getString(6 + 2));
        assertEquals("NOT ENOUGH MONEY", buy(6 + 3));
        assertEquals(0, g.unlocked[3]);
        assertEquals(500, g.getMoney());
        m.showMenu();
    }

    @Test
    public void progressIsSavedReadIntoAFreshGameAndClearedByNewGame() throws Exception {
        g.setPoints(99);
        g.setMoney(50000);
        // Upgrade 2 costs 1200, which the money read back shows.
        buy(2);
        g.unlocked[4] = 1;
        // tier1Done[3] opens street level 3, as isLevelOpen(17, 3) reads back.
        g.tier1Done[3] = 1;
        g.tierClear[1] = 1;
        g.achievements[12] = 1;
        g.stateFlags[1] = 256;
        m.saveProgress();
        SkateGame read = loaded();
        assertEquals(50000 - 1200, read.getMoney());
        assertEquals(99, read.getPoints());
        assertEquals(1, read.getStat(2));
        assertEquals(1, read.upgradeLevel[2]);
        assertEquals(1, read.unlocked[4]);
        assertEquals(1, read.isLevelOpen(17, 3));
        assertEquals(1, read.tierClear[1]);
        assertEquals(1, read.achievements[12]);
        assertEquals(256, read.stateFlags[1]);
        m.showMenu();
        Emulator.waitFor(m, m.menu);
        // Menu entry 4 is NEW GAME, which saves the cleared state this second load reads.
        m.menu.setSelectedIndex(4, true);
        m.commandAction(List.SELECT_COMMAND, m.menu);
        read = loaded();
        assertEquals(0, read.getMoney());
        assertEquals(0, read.getPoints());
        assertEquals(0, read.getStat(2));
        assertEquals(0, read.unlocked[4]);
        assertEquals(0, read.isLevelOpen(17, 3));
        // A cleared hint slot reads -1.
        assertEquals(-1, read.stateFlags[1]);
        m.showMenu();
    }
}

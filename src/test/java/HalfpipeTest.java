/*
 * Plays a halfpipe round through the canvas, tick by tick, and checks how the result screen pays
 * and clears level 0. Each test first resets progress on the shared emulator MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class HalfpipeTest {
    private SkateMIDlet m;
    private SkateGame g;
    private SkateCanvas c;

    @Before
    public void newGame() throws Exception {
        m = Emulator.midlet();
        g = m.game;
        c = m.canvas;
        m.newGame();
        g.gameMode = 18;
        g.levelIndex = 0;
    }

    // Ticks until the skater is in the air, then presses the key on the way up and FIRE on the
    // way down, dismissing hints; returns at the next touch-down.
    private void jump(int trickKey, boolean fire) {
        while (g.height == 0) {
            c.tick();
        }
        // The trick key is pressed once, on the first airborne tick.
        c.keyPressed(trickKey);
        while (g.skater.trickState != -1) {
            if (g.paused) {
                c.keyPressed(Canvas.KEY_STAR);
            } else if (fire && g.skater.trickState == 14 && g.currentTrick == 0) {
                c.keyPressed(c.getKeyCode(Canvas.FIRE));
            }
            c.tick();
        }
    }

    @Test
    public void halfpipeRoundFromLaunchToTheEndOfTheClock() {
        m.result = null;
        c.startRound(0);
        // The skater starts on the ramp floor, with the clock fields at 1 and 30.
        assertEquals(g.halfHeight * 2 - 18, g.skater.y);
        assertEquals(1, g.getTimer(0));
        assertEquals(30, g.getTimer(1));
        jump(Canvas.KEY_STAR, true);
        // The first jump, with FIRE on the way down, ends in action 37.
        assertEquals(37, g.skater.action);
        // A trick needs bonus; the hand plant lands itself and banks its 50 points.
        jump(Canvas.KEY_NUM1, false);
        assertEquals(50, g.totalScore);
        assertEquals(1, g.trickCounts[0]);
        assertEquals(1, g.playerSide);
        while (g.skater.trickState == -1) {
            c.tick();
        }
        // A later jump without FIRE ends in action 16 and swaps playerSide.
        int side = g.playerSide;
        jump(Canvas.KEY_STAR, false);
        assertEquals(16, g.skater.action);
        assertEquals(1 - side, g.playerSide);
        assertEquals(1, g.bestRun);
        // 1000 ticks bound the wait for the clock to run out.
        for (int t = 0; t < 1000 && c.state == 2; t++) {
            c.tick();
        }
        assertEquals(0, c.state);
        assertEquals(6, g.phase);
        assertEquals(0, g.getTimer(0) + g.getTimer(1) + g.getTimer(2));
        // The hint in slot 3 was shown during the round.
        assertEquals(256, g.stateFlags[3]);
        assertEquals("HALFPIPE RESULT", m.result.getTitle());
        // Going back to the menu leaves the shared MIDlet on the screen other tests start from.
        m.showMenu();
    }

    @Test
    public void resultPaysAndClearsLevelZeroFromThreeHundredPoints() {
        // 299 and 300 sit on either side of the score that clears level 0.
        g.totalScore = 299;
        g.bestRun = 4;
        g.trickCounts[0] = 5;
        m.showResult();
        assertTrue(StreetTest.text(m).startsWith("SCORE 299\nBEST RUN 4\nHAND PLANT 5\n"));
        assertTrue(StreetTest.text(m).endsWith("PRIZE $0\nNOT CLEAR\n"));
        assertEquals(0, g.getMoney());
        assertEquals(0, g.isLevelOpen(18, 1));

        g.totalScore = 300;
        m.showResult();
        assertTrue(StreetTest.text(m).endsWith("PRIZE $1000\nLEVEL CLEAR\n"));
        assertEquals(1000, g.getMoney());
        assertEquals(1, g.isLevelOpen(18, 1));
        assertEquals(1, g.achievements[10]);
        assertEquals(300, g.getPoints());
        m.showMenu();
    }
}

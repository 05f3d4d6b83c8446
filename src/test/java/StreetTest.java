/*
 * Tests the street mode through the level list, the canvas tick and the result screen. It covers
 * level fees and locks, a full round of level 0, ranking and pay, key handling, obstacles, pickups
 * and hints. Each test resets progress and seeds the game's random with 1, so anything drawn from
 * it repeats from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class StreetTest {
    private SkateMIDlet m;
    private SkateGame g;
    private SkateCanvas c;

    @Before
    public void newGame() throws Exception {
        m = Emulator.midlet();
        g = m.game;
        c = m.canvas;
        m.newGame();
        g.gameMode = 17;
        g.random = new Random(1);
    }

    static String text(SkateMIDlet m) {
        String s = "";
        for (int i = 0; i < m.result.size(); i++) {
            // Each line appended to the result form is read back as a StringItem and joined.
            s += ((StringItem) m.result.get(i)).getText();
        }
        return s;
    }

    private void choose(int level) throws Exception {
        m.showLevels();
        Emulator.waitFor(m, m.levels);
        m.levels.setSelectedIndex(level, true);
        // commandAction is called on the level list directly.
        m.commandAction(List.SELECT_COMMAND, m.levels);
    }

    @Test
    public void levelSelectRefusesLockedLevelsAndFeesNotPaid() throws Exception {
        choose(1);
        assertEquals("LEVEL LOCKED", Emulator.alert(m));
        // tier1Done[1] opens street level 1; its 800 fee is then refused at 0 and paid from 1000.
        g.tier1Done[1] = 1;
        choose(1);
        assertEquals("NOT ENOUGH MONEY", Emulator.alert(m));
        assertEquals(0, g.getMoney());
        assertEquals(0, c.state);
        g.setMoney(1000);
        choose(1);
        assertEquals(2, c.state);
        assertEquals(1, g.levelIndex);
        assertEquals(200, g.getMoney());
        // state 0 stops the canvas thread from ticking the started round during later tests.
        c.state = 0;
        m.showMenu();
    }

    @Test
    public void streetRoundFromLevelZeroEndsWithTheTrickBanked() throws Exception {
        g.levelIndex = 0;
        m.result = null;
        c.startRound(0);
        // Level 0 holds 80 rows of 5 lanes.
        assertEquals(80 * 5, g.dataLength);
        int before = -1;
        int landed = -1;
        for (int t = 0; t < 2000 && c.state == 2; t++) {
            if (g.paused) {
                c.keyPressed(Canvas.KEY_STAR);
            } else if (before < 0 && g.skater.action == 10 && g.height > 1) {
                before = g.totalScore;
                c.keyPressed(Canvas.KEY_NUM1);
            } else if (before >= 0 && landed < 0 && g.skater.trickState == -1) {
                landed = g.totalScore - before;
            }
            c.tick();
        }
        assertEquals(50, landed);
        assertTrue(g.gameOver);
        assertEquals(6, g.phase);
        // The level data is released when the round ends.
        assertNull(g.levelData);
        assertEquals("STREET RESULT", m.result.getTitle());
        m.showMenu();
    }

    @Test
    public void resultRanksPaysAndOpensTheNextLevelOnlyForFirstPlace() {
        g.levelIndex = 0;
        g.totalScore = 120;
        // 0:40 puts the player first on level 0: 2000 paid, level 1 opened and 120 kept as best
        // points.
        g.skater.timers[1] = 40;
        m.showResult();
        assertEquals(0, g.rewardResult[0]);
        assertTrue(text(m).startsWith("1. YOU 0:40.00\n2. " + g.rankNames[g.rewardResult[1]] + " 2:05."));
        assertEquals(2000, g.getMoney());
        assertEquals(1, g.isLevelOpen(17, 1));
        assertEquals(1, g.achievements[0]);
        assertEquals(120, g.getPoints());

        g.levelIndex = 1;
        g.totalScore = 60;
        // 9:40 on level 1 is last place: no pay, level 2 stays closed and best points stay 120.
        g.skater.timers[0] = 9;
        m.showResult();
        assertEquals(4, g.rewardResult[0]);
        assertTrue(text(m).indexOf("5. YOU 9:40.00\nPRIZE $0\nNOT CLEAR") >= 0);
        assertEquals(2000, g.getMoney());
        assertEquals(0, g.isLevelOpen(17, 2));
        assertEquals(120, g.getPoints());
        m.showMenu();
    }

    @Test
    public void rankingNamesEachRivalOnce() {
        for (int round = 0; round < 20; round++) {
            g.computeRanking(false);
            int names = 0;
            for (int i = 1; i < 5; i++) {
                // All of bits 0..3 set means the four rival indices are 0..3, each once.
                names |= 1 << g.rewardResult[i];
            }
            assertEquals(15, names);
        }
    }

    @Test
    public void lastLevelCompletesInBothModes() {
        g.levelIndex = 9;
        m.showResult();
        assertEquals(1, g.achievements[9]);
        g.gameMode = 18;
        // Halfpipe level 9 maps to achievements[19], (18 - 17) * 10 + 9.
        assertTrue(g.completeLevel(true));
        assertEquals(1, g.achievements[19]);
        m.showMenu();
    }

    @Test
    public void keysMoveJumpPushAndTrick() {
        g.levelIndex = 1;
        c.startRound(0);
        // A held LEFT puts the skater in action 2 and left of center; releasing it returns action
        // 0.
        c.keyPressed(c.getKeyCode(Canvas.LEFT));
        c.tick();
        assertEquals(2, g.skater.action);
        assertTrue(g.skater.x < g.halfWidth);
        c.keyReleased(c.getKeyCode(Canvas.LEFT));
        c.tick();
        assertEquals(0, g.skater.action);
        c.keyPressed(c.getKeyCode(Canvas.RIGHT));
        c.tick();
        assertEquals(4, g.skater.action);
        c.keyReleased(c.getKeyCode(Canvas.RIGHT));
        c.tick();
        c.keyPressed(c.getKeyCode(Canvas.UP));
        c.tick();
        // Held UP gives pose 1, and its release gives pose 0.
        assertEquals(1, g.skater.pose);
        c.keyReleased(c.getKeyCode(Canvas.UP));
        c.tick();
        assertEquals(0, g.skater.pose);
        // The ollie, then a trick and FIRE in the air.
        g.maxHeight = 30;
        g.speedStep = 5;
        // With bonus 20, trick 2 can be paid and takes 6, leaving 14.
        g.skater.bonus = 20;
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        c.tick();
        assertEquals(9, g.skater.action);
        c.keyPressed(Canvas.KEY_NUM2);
        c.tick();
        assertEquals(2, g.currentTrick);
        assertEquals(14, g.skater.bonus);
        while (g.currentTrick != 0) {
            c.tick();
        }
        // FIRE after the trick ends confirms the landing.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        c.tick();
        assertTrue(g.landingConfirmed);
        c.state = 0;
    }

    @Test
    public void kickerAtStandstillCrashesOnceAndRecovers() {
        g.levelIndex = 1;
        c.startRound(0);
        // A kicker in row 7, lane 2, hit at standstill gives a jump of no height; the skater then
        // reaches action 16 and recovers to action 0 on the ground.
        g.inputWindow[7][2] = 128;
        c.tick();
        assertEquals(10, g.skater.action);
        assertEquals(0, g.maxHeight);
        for (int t = 0; t < 60 && g.skater.action != 16; t++) {
            c.tick();
        }
        assertEquals(16, g.skater.action);
        for (int t = 0; t < 120 && g.skater.action != 0; t++) {
            c.tick();
        }
        assertEquals(0, g.skater.action);
        assertEquals(-1, g.skater.trickState);
        c.state = 0;
    }

    @Test
    public void timeBonusOncePerPickupAndMessagesEnd() {
        g.levelIndex = 1;
        c.startRound(0);
        g.skater.timers[1] = 30;
        // A pickup in the same cell sets bonusKind 2 and takes 3 off timers[1] once.
        g.inputWindow[7][2] = 161;
        c.tick();
        assertEquals(2, g.bonusKind);
        assertEquals(27, g.skater.timers[1]);
        c.tick();
        assertEquals(27, g.skater.timers[1]);
        // Twelve more ticks take comboTimer past 10 and clear the message.
        for (int t = 0; t < 12; t++) {
            c.tick();
        }
        assertEquals(-1, g.bonusKind);
        assertEquals(0, g.comboTimer);
        c.state = 0;
    }

    @Test
    public void levelZeroHintPausesTheClockUntilAKey() {
        g.levelIndex = 0;
        c.startRound(0);
        // LEFT on level 0 raises the side-move hint in slot 2 within four ticks. While paused,
        // timers[2] does not move, and KEY_STAR closes the hint and marks the slot 256.
        c.keyPressed(c.getKeyCode(Canvas.LEFT));
        for (int t = 0; t < 4 && !g.paused; t++) {
            c.tick();
        }
        assertTrue(g.paused);
        assertEquals(2, g.stateFlags[2]);
        int time = g.skater.timers[2];
        c.tick();
        assertEquals(time, g.skater.timers[2]);
        c.keyPressed(Canvas.KEY_STAR);
        c.tick();
        assertFalse(g.paused);
        assertFalse(g.dirty);
        assertEquals(256, g.stateFlags[2]);
        c.state = 0;
    }
}

/*
 * Runs the game screen on its own thread. showNotify starts a thread that calls tick and then
 * repaint, every 100 ms during the intro and every 200 ms otherwise. The thread stops when
 * hideNotify clears the thread field or a later showNotify replaces it. The state field routes
 * both tick and paint. The intro places one logo piece per tick, then hands over to the menu. A
 * round drives SkateGame as street (gameMode 17) or halfpipe (18) until the game reports its end,
 * and then the result screen is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the intro and the rounds on a tick thread while it is shown, and draws them. Keys are
 * kept until the next tick, so the game changes on the tick thread alone.
 */
public final class SkateCanvas extends Canvas implements Runnable {
    public SkateMIDlet midlet;
    public SkateGame game;
    // 0 nothing, 1 intro, 2 round.
    public int state;
    public int introFrame;
    // The game action held, or -256; the key code pressed since the last tick, or 0.
    public int key = -256;
    public int pressed;
    // The stateFlags slot whose hint shows while the game is paused.
    public int hint = -1;
    public Thread thread;
    /**
     * Indexed by bonusKind while a bonus message shows; kind 4 draws an empty string.
     */
    public String[] bonusTexts = {"GRIND", "+30", "TIME BONUS", "SPEED UP", "", "COMBO"};
    /**
     * Indexed by the stateFlags value, 0..2, of the slot whose hint is showing.
     */
    public String[] hintTexts = {"1-5 IN THE AIR: TRICKS", "FIRE BEFORE LANDING", "LEFT/RIGHT: SIDE MOVES"};
    /**
     * Box colors by cell kind in paintRows; kind 5, the pickups, use itemColors instead.
     */
    public int[] kindColors = {0, 0x804020, 0xd00000, 0x808080, 0xffc000, 0};
    /**
     * Picked by getItemType masked to 0..3.
     */
    public int[] itemColors = {0x00c000, 0x00c0c0, 0x0000ff, 0xff00ff};

    public SkateCanvas(SkateMIDlet midlet) {
        this.midlet = midlet;
        game = new SkateGame(getWidth() / 2, getHeight() / 2);
    }

    protected void showNotify() {
        // Each showing gets a new thread; the previous one, once it wakes, no longer matches
        // thread and exits at its loop check.
        thread = new Thread(this);
        thread.start();
    }

    protected void hideNotify() {
        // The running thread exits at its next loop check, so no further tick starts while the
        // canvas is hidden.
        thread = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        // Each thread keeps going only while it is the one stored in thread.
        while (thread == current) {
            tick();
            repaint();
            try {
                // Intro frames advance twice as fast as round ticks.
                Thread.sleep(state == 1 ? 100 : 200);
            } catch (InterruptedException e) {
                // An interrupt ends this thread outright.
                return;
            }
        }
    }

    // The 13 logo pieces are blank placeholder boxes.
    public final void startIntro() {
        game.initImages();
        for (int i = 0; i < 13; i++) {
            game.images[i] = Image.createImage(10, 10);
            Graphics g = game.images[i].getGraphics();
            // Pieces 0..3 are red, 4..7 blue and 8..12 green, each 10 by 10.
            g.setColor(i < 4 ? 0xd02020 : (i < 8 ? 0x2040d0 : 0x20a020));
            g.fillRect(0, 0, 10, 10);
        }
        introFrame = 0;
        // state is set last, so tick and paint treat the intro as running only once all 13 pieces
        // exist.
        state = 1;
    }

    public final void startRound(int difficulty) {
        // The skater is reset before the round setup and before a street level places it.
        game.resetSkater();
        game.startRound(difficulty);
        // Street levels are read from a resource named by levelIndex, for example "/level3.txt"
        // for index 3.
        if (game.gameMode == 17) {
            // readNumbers fills this 943-entry buffer; each value is narrowed to a byte, which
            // keeps its low 8 bits, so 200 becomes -56.
            int[] values = new int[943];
            game.readNumbers("/level" + game.levelIndex + ".txt", values);
            game.levelData = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                game.levelData[i] = (byte) values[i];
            }
            game.loadLevel();
            // The street skater starts at the horizontal center, 10 pixels above the bottom edge.
            game.skater.setPosition(game.halfWidth, game.halfHeight * 2 - 10);
        } else {
            game.setupRun();
        }
        game.initParticles();
        game.gameOver = false;
        // Keys held or pressed on the menus are dropped so the first tick starts clean.
        key = -256;
        pressed = 0;
        // state 2 comes last, after everything the tick thread reads is in place.
        state = 2;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Only the latest key code before a tick is kept; two presses within one tick lose the
        // first.
        pressed = keyCode;
        // getGameAction returns 0 for keys with no game action; -256 matches no action constant.
        key = action == 0 ? -256 : action;
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the held action, even if another key is still down.
        key = -256;
    }

    public final void tick() {
        if (state == 1) {
            // Frames 0..34 place one piece each; the 36th intro tick releases the pieces and shows
            // the menu.
            if (introFrame < 35) {
                game.placeImage(introFrame++);
                return;
            }
            game.releaseImages();
            // state 0 makes later ticks return at once.
            state = 0;
            midlet.showMenu();
            return;
        }
        if (state != 2) {
            return;
        }
        SkateGame g = game;
        // The press is taken and cleared together, so each key code acts on one tick only.
        int code = pressed;
        pressed = 0;
        // While paused the press never reaches press, so the key that closes a hint is not also a
        // move.
        if (g.paused) {
            // A key closes the hint, and its slot is not shown again.
            if (code != 0) {
                g.paused = false;
                // Clearing dirty keeps the hint check below from pausing again on this tick.
                g.dirty = false;
                g.stateFlags[hint] = 256;
            }
            code = 0;
        }
        if (code != 0) {
            press(code);
        }
        // bonusKind as it was before this tick's update; comparing it below gives the time bonus
        // only on the tick it turns to 2.
        int kind = g.bonusKind;
        if (g.gameMode == 17) {
            // Only while idle on the ground: holding UP asks for pose 1, and once UP is no longer
            // held a skater in pose 1 goes back to pose 0.
            if (g.skater.action == 0 && g.skater.trickState == -1) {
                if (key == UP) {
                    g.setAnimation(-1, 1);
                } else if (g.skater.pose == 1) {
                    g.setAnimation(-1, 0);
                }
            }
            // The street updates, moves by the held action, then checks the cells it reached.
            g.updateStreet();
            g.moveStreet(key);
            g.checkObstacles();
        } else {
            // The halfpipe steps take no held key; their input comes only through press.
            g.updateRamp();
            g.moveRamp();
            g.advanceRampAnimation();
        }
        g.updateParticles();
        // Item 1 is a three-second time bonus, given once per pickup.
        if (g.bonusKind == 2 && kind != 2) {
            // For example timers[1] goes from 30 to 27 on the pickup tick and stays 27 on the
            // next.
            g.addTimer(1, -3);
        }
        // A bonus message ends once comboTimer passes 10, which also restarts comboTimer.
        if (g.bonusKind != -1 && g.comboTimer > 10) {
            g.bonusKind = -1;
            g.comboTimer = 0;
        }
        // dirty marks that a hint may be due; a slot found by hintSlot pauses the game.
        if (g.dirty && !g.paused) {
            hint = hintSlot();
            g.paused = hint != -1;
        }
        // A round ends only when gameOver is set and phase has reached 6; street levels drop their
        // data before the result screen.
        if (g.gameOver && g.phase == 6) {
            state = 0;
            if (g.gameMode == 17) {
                g.releaseLevel();
            }
            midlet.showResult();
        }
    }

    // Keys 1..5 and FIRE act in the air; the street also takes side moves and the ollie on the ground.
    public final void press(int code) {
        SkateGame g = game;
        int action = getGameAction(code);
        // A trickState other than -1 means the skater is in the air.
        if (g.skater.trickState != -1) {
            // Tricks 1..5 come from the key's offset from KEY_NUM0, so KEY_NUM3 starts trick 3.
            if (code >= KEY_NUM1 && code <= KEY_NUM5) {
                g.startTrick(code - KEY_NUM0, 0);
            } else if (action == FIRE) {
                g.confirmLanding();
            }
        } else if (g.gameMode == 17 && g.skater.action < 9) {
            if (action == LEFT) {
                g.setAnimation(2, 2);
            } else if (action == RIGHT) {
                g.setAnimation(4, 3);
            } else if (action == FIRE) {
                g.setAnimation(9, -1);
            }
        }
    }

    // The first slot of stateFlags a hint is waiting in, or -1.
    public final int hintSlot() {
        for (int i = 0; i < 4; i++) {
            // Values 0..2 are waiting hints and index hintTexts; 256 marks a shown hint and -1 a
            // cleared slot, so neither matches. For example {256, -1, 2, 0} gives 2.
            if (game.stateFlags[i] >= 0 && game.stateFlags[i] <= 2) {
                return i;
            }
        }
        return -1;
    }

    public static String time(int[] t, int o) {
        // The second and third fields are padded to two digits: {9, 40, 0} gives "9:40.00" and {1,
        // 5, 3} gives "1:05.03".
        return t[o] + ":" + (t[o + 1] < 10 ? "0" : "") + t[o + 1] + "." + (t[o + 2] < 10 ? "0" : "") + t[o + 2];
    }

    protected void paint(Graphics gr) {
        SkateGame g = game;
        // After the pieces are released state is no longer 1, so the screen falls through to the
        // black fill.
        if (state == 1 && g.images != null) {
            g.drawImages(gr);
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (state != 2) {
            gr.setColor(0);
            gr.fillRect(0, 0, w, h);
            return;
        }
        // The offset shifts ground, scene and skater; the sky bands stay put.
        int ox = g.offsetX[0];
        int oy = g.offsetY[0];
        int[] sky = g.skyColors[g.levelIndex % 4];
        // Ground sets are chosen per mode and level: street levels from entry 0, halfpipe levels
        // from entry 12.
        int[] ground = g.groundColors[(g.gameMode - 17) * 12 + g.levelIndex];
        // Each sky band runs from its start to the bottom and the next overdraws the rest; with
        // halfHeight 160 the bands start every 20 pixels from 0 to 140.
        for (int i = 0; i < 8; i++) {
            gr.setColor(sky[i]);
            gr.fillRect(0, g.halfHeight * i / 8, w, h);
        }
        // The ground bands split the lower half, shifted by oy, and overlap the same way.
        for (int i = 0; i < ground.length; i++) {
            gr.setColor(ground[i]);
            gr.fillRect(0, g.halfHeight + oy + g.halfHeight * i / ground.length, w, h);
        }
        String[] hud;
        if (g.gameMode == 17) {
            paintRows(gr, ox, oy);
            String held = "";
            for (int i = 0; i < g.getHeldCount(); i++) {
                held += " " + g.getHeld(i);
            }
            hud = new String[] {time(g.skater.timers, 0), "SCORE " + g.totalScore, "BONUS " + g.getBonus(),
                    "SPEED " + g.getSpeed(), "ITEMS" + held};
        } else {
            paintRamp(gr, ox, oy);
            hud = new String[] {time(g.skater.timers, 0), "SCORE " + g.totalScore,
                    "BONUS " + g.getBonus(), "RUN " + g.runCount + " BEST " + g.bestRun};
        }
        gr.setColor(0xff0000);
        // The skater is a 12 by 20 box centered on x, with its bottom at y lifted by the game's
        // height.
        gr.fillRect(g.skater.x - 6 + ox, g.skater.y - 20 - g.height + oy, 12, 20);
        gr.setColor(0xffffff);
        // Particle positions are read only while particlesReady is set.
        for (int i = 0; g.particlesReady && i < g.particleCount; i++) {
            gr.fillRect(g.particleDrawX[i], g.particleDrawY[i], 2, 2);
        }
        gr.setColor(0);
        // HUD lines stack 14 pixels apart from the top left.
        for (int i = 0; i < hud.length; i++) {
            gr.drawString(hud[i], 2, 2 + i * 14, Graphics.TOP | Graphics.LEFT);
        }
        String message = null;
        // A paused hint wins over a bonus message, which wins over the name of the trick in
        // progress; currentTrick counts from 1.
        if (g.paused && g.stateFlags[hint] <= 2) {
            message = hintTexts[g.stateFlags[hint]];
        } else if (g.bonusKind >= 0) {
            message = bonusTexts[g.bonusKind];
        } else if (g.currentTrick != 0) {
            message = g.trickNames[g.currentTrick - 1];
        }
        if (message != null) {
            gr.drawString(message, g.halfWidth, g.halfHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Each cell as a box at its lane, as checkObstacles places it: pickups on landArcs, the rest on
    // jumpArcs, lanes 3 and 4 of phase 0 and all of phase 2 mirrored.
    public final void paintRows(Graphics gr, int ox, int oy) {
        SkateGame g = game;
        int[][] rows = g.inputWindow;
        // Rows are drawn from 0 to 7, with width and height growing toward row 7.
        for (int r = 0; rows != null && r < 8; r++) {
            for (int lane = 0; lane < 5; lane++) {
                int kind = SkateGame.getMoveBits(rows[r][lane]);
                if (kind == 0) {
                    continue;
                }
                int[][] arcs = kind == 5 ? g.landArcs : g.jumpArcs;
                int phase = kind == 5 ? 1 : g.phase;
                // Pickups use block 3 + lane, phase 2 uses 7 - lane, and phase 0 folds lanes 3 and
                // 4 back onto blocks 1 and 0.
                int block = phase == 1 ? 3 + lane : (phase == 2 ? 7 - lane : (lane < 3 ? lane : 4 - lane));
                // A pickup in row 7 is 13 * 8 / 8 + 1 = 14 wide; another kind in row 0 is 31 / 8 +
                // 1 = 4 wide.
                int width = (kind == 5 ? 13 : 31) * (r + 1) / 8 + 1;
                int x = arcs[block * 8 + r][0];
                x = phase == 2 || (phase != 1 && lane > 2) ? g.halfWidth - x - width : g.halfWidth + x;
                // Arc heights run on a scale of 25, mapped to halfHeight less 10 pixels below the
                // center.
                int y = g.halfHeight + arcs[block * 8 + r][1] * (g.halfHeight - 10) / 25;
                // The item type is masked to 0..3 so it stays inside itemColors.
                gr.setColor(kind == 5 ? itemColors[SkateGame.getItemType(rows[r][lane]) & 3] : kindColors[kind]);
                gr.fillRect(x + ox, y + oy - 2 - r, width, 2 + r);
            }
        }
    }

    // The floor the run starts on, and on each side the four steps of stepTable up to the coping.
    public final void paintRamp(Graphics gr, int ox, int oy) {
        SkateGame g = game;
        // The floor is 18 pixels above the bottom, the y the halfpipe skater starts on.
        int floor = g.halfHeight * 2 - 18 + oy;
        // For example, halfWidth 120 puts the first step 44 pixels out from the center.
        int edge = (g.halfWidth - 32) / 2;
        gr.setColor(0x606060);
        gr.fillRect(0, floor, getWidth(), getHeight());
        for (int s = 0, out = edge; s < 4; out += g.stepTable[s][0], s++) {
            // Each step is 8 pixels higher than the last, and the fourth rises a further 60.
            int top = floor - 8 * (s + 1) - (s == 3 ? 60 : 0);
            // The left wall ends at halfWidth - out and the right starts at halfWidth + out; out
            // grows by stepTable[s][0] after each step.
            gr.fillRect(g.halfWidth - out - getWidth() + ox, top, getWidth(), floor - top);
            gr.fillRect(g.halfWidth + out + ox, top, getWidth(), floor - top);
        }
    }
}

/*
 * Drives the screens around the game canvas. startApp builds the canvas, loads saved progress or
 * starts a new game, and runs the intro, whose end calls showMenu. The menu sets gameMode to 17 or
 * 18 and leads to level select, which charges the entry fee and starts a round. When the round
 * ends the canvas calls showResult, which pays the prize and leads back to the menu. Progress is
 * packed from SkateGame arrays into four records of the "skate" record store: it is saved after
 * purchases, results, new games and exit, and read on start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the host starts: menus, level select, results and shop, and the saved progress.
 */
public final class SkateMIDlet extends MIDlet implements CommandListener {
    public Display display;
    public SkateCanvas canvas;
    public SkateGame game;
    public List menu;
    public List levels;
    public List shop;
    public Form result;
    // The startRound argument: 0 easy, 1 hard.
    public int difficulty;
    public Command back = new Command("BACK", Command.BACK, 1);
    public Command ok = new Command("OK", Command.OK, 1);

    protected void startApp() {
        // A startApp after a pause finds the canvas and leaves the running screens alone.
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new SkateCanvas(this);
        game = canvas.game;
        // Without a full save the game starts from a cleared state, which is saved at once.
        if (!loadProgress()) {
            newGame();
        }
        canvas.startIntro();
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Progress is saved whatever unconditional says.
        saveProgress();
    }

    public final void showMenu() {
        // The title shows money and best points; entry 3 shows the difficulty that commandAction
        // toggles.
        menu = new List("$" + game.getMoney() + " BEST " + game.getPoints(), List.IMPLICIT, new String[] {
                "STREET", "HALFPIPE", "SHOP", difficulty == 0 ? "DIFFICULTY: EASY" : "DIFFICULTY: HARD",
                "NEW GAME", "EXIT"}, null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    public final void showLevels() {
        String[] items = new String[10];
        for (int i = 0; i < 10; i++) {
            // Open levels show their price and locked ones LOCKED. A star marks the achievement at
            // (gameMode - 17) * 10 + i, so halfpipe level 0 reads achievements[10].
            items[i] = "LEVEL " + (i + 1) + (game.isLevelOpen(game.gameMode, i) == 1 ? " $" + game.priceList[i] : " LOCKED")
                    + (game.achievements[(game.gameMode - 17) * 10 + i] == 1 ? " *" : "");
        }
        levels = new List(game.gameMode == 17 ? "STREET" : "HALFPIPE", List.IMPLICIT, items, null);
        levels.addCommand(back);
        levels.setCommandListener(this);
        display.setCurrent(levels);
    }

    public final void showShop() {
        String[] items = new String[15];
        for (int i = 0; i < 6; i++) {
            int level = game.upgradeLevel[i];
            // The price shown is upgradeCost[i][level], the next level's cost; after the first buy
            // of upgrade 0 it reads $3500.
            items[i] = "UPGRADE " + (i + 1) + " LV " + level + "/4" + (level < 4 ? " $" + game.upgradeCost[i][level] : " FULL");
        }
        for (int i = 0; i < 9; i++) {
            int state = game.getUnlockState(i);
            // State 2 reads OWNED, state 5 BUY $ and any other state only $; buy refuses state 0
            // as not affordable.
            items[6 + i] = game.trickNames[i] + (state == 2 ? " OWNED" : (state == 5 ? " BUY $" : " $") + game.unlockCost[i]);
        }
        shop = new List("$" + game.getMoney() + " STATS " + game.getStat(0) + " " + game.getStat(1) + " "
                + game.getStat(2), List.IMPLICIT, items, null);
        shop.addCommand(back);
        shop.setCommandListener(this);
        display.setCurrent(shop);
    }

    // Shop entries 0..5 are upgrades, 6..14 tricks; a full upgrade or an owned trick is not sold.
    public final void buy(int i) {
        if (i < 6) {
            if (game.upgradeLevel[i] >= 4) {
                return;
            }
            if (!game.canBuyUpgrade(i)) {
                alert("NOT ENOUGH MONEY", shop);
                return;
            }
            // For example, 2500 buys the first level of upgrade 0 and leaves 500.
            game.buyUpgrade(i);
        } else {
            int state = game.getUnlockState(i - 6);
            if (state == 2) {
                return;
            }
            if (state == 0) {
                alert("NOT ENOUGH MONEY", shop);
                return;
            }
            game.unlockTrick(i - 6);
        }
        // Each purchase is saved at once, and the shop is rebuilt so its labels and title show the
        // new money.
        saveProgress();
        showShop();
    }

    public final void showResult() {
        result = new Form(game.gameMode == 17 ? "STREET RESULT" : "HALFPIPE RESULT");
        if (game.gameMode == 17) {
            // rewardResult[0] is the player's place, 0..4, and rewardResult[1..4] name the four
            // rivals by index into rankNames.
            game.computeRanking(false);
            // The others keep the order of rankTable around the player's place.
            for (int place = 0, j = 0; place < 5; place++) {
                if (place == game.rewardResult[0]) {
                    result.append((place + 1) + ". YOU " + SkateCanvas.time(game.skater.timers, 0) + "\n");
                } else {
                    result.append((place + 1) + ". " + game.rankNames[game.rewardResult[1 + j]] + " "
                            + SkateCanvas.time(game.rankTable, j * 3) + "\n");
                    j++;
                }
            }
        } else {
            result.append("SCORE " + game.totalScore + "\nBEST RUN " + game.bestRun + "\n");
            for (int i = 0; i < 9; i++) {
                result.append(game.trickNames[i] + " " + game.trickCounts[i] + "\n");
            }
        }
        // For halfpipe level 0 a score of 299 pays $0 and reads NOT CLEAR, while 300 pays $1000,
        // reads LEVEL CLEAR and opens level 1.
        int prize = game.getPrize();
        game.addMoney(prize);
        game.completeLevel(false);
        result.append("PRIZE $" + prize + "\n" + (game.getAchievement() == 1 ? "LEVEL CLEAR" : "NOT CLEAR") + "\n");
        // Only a higher score replaces the saved best.
        if (game.totalScore > game.getPoints()) {
            game.setPoints(game.totalScore);
        }
        saveProgress();
        result.addCommand(ok);
        result.setCommandListener(this);
        display.setCurrent(result);
    }

    public final void commandAction(Command c, Displayable d) {
        // BACK and OK lead to the menu from any screen.
        if (c == back || c == ok) {
            showMenu();
        } else if (d == menu) {
            int i = menu.getSelectedIndex();
            // Entries 0 and 1 pick mode 17 (street) or 18 (halfpipe) before listing its levels.
            if (i < 2) {
                game.gameMode = 17 + i;
                showLevels();
            } else if (i == 2) {
                showShop();
            } else if (i == 3) {
                // XOR flips difficulty between 0 and 1.
                difficulty ^= 1;
                showMenu();
            } else if (i == 4) {
                newGame();
                showMenu();
            } else {
                saveProgress();
                notifyDestroyed();
            }
        } else if (d == levels) {
            int i = levels.getSelectedIndex();
            if (game.isLevelOpen(game.gameMode, i) == 0) {
                alert("LEVEL LOCKED", levels);
                return;
            }
            // levelIndex is set before buyItem, so a refused fee still leaves it changed.
            game.levelIndex = i;
            // buyItem returns 0 when the fee cannot be paid; street level 1 taken with 1000 leaves
            // 200.
            if (game.buyItem(game.levelIndex) == 0) {
                alert("NOT ENOUGH MONEY", levels);
                return;
            }
            // The round is set up before the canvas is shown, so the thread showNotify starts
            // finds state 2 ready.
            canvas.startRound(difficulty);
            display.setCurrent(canvas);
        } else if (d == shop) {
            buy(shop.getSelectedIndex());
        }
    }

    public final void alert(String text, Displayable next) {
        // Once the alert is done, next is shown.
        display.setCurrent(new Alert(null, text, null, AlertType.INFO), next);
    }

    public final void newGame() {
        // The cleared state is saved, so a later start loads it instead of older records.
        game.resetProgress();
        game.clearStats();
        game.setMoney(0);
        game.setPoints(0);
        saveProgress();
    }

    // Record kind k holds these arrays' ints, four bytes each, and is record k + 1 of the store.
    public final int[][][] progress() {
        // The money and points pair is a fresh array, so loadProgress applies it afterwards; every
        // other array is the game's or skater's own and is written and filled in place.
        return new int[][][] {{{game.getMoney(), game.getPoints()}, game.skater.stats}, {game.upgradeLevel, game.unlocked},
                {game.tier1Done, game.tier2Done, game.tierClear}, {game.achievements, game.stateFlags}};
    }

    public final void saveProgress() {
        int[][][] parts = progress();
        try {
            // The store is created if missing; record ids start at 1, so kind k uses id k + 1.
            RecordStore store = RecordStore.openRecordStore("skate", true);
            for (int kind = 0; kind < 4; kind++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < parts[kind].length; i++) {
                    for (int j = 0; j < parts[kind][i].length; j++) {
                        out.writeInt(parts[kind][i][j]);
                    }
                }
                // The bytes pass through the game's record slot for the kind, and what getRecord
                // returns is written.
                game.setRecord(kind, 0, bytes.toByteArray());
                byte[] data = game.getRecord(kind, 0);
                // A store with more than kind records already has id kind + 1 to overwrite;
                // otherwise the record is appended, which gives that id as the kinds are written
                // in order.
                if (store.getNumRecords() > kind) {
                    store.setRecord(kind + 1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    public final boolean loadProgress() {
        int[][][] parts = progress();
        try {
            RecordStore store = RecordStore.openRecordStore("skate", true);
            // Fewer than four records counts as no save and leaves every array untouched.
            boolean saved = store.getNumRecords() >= 4;
            for (int kind = 0; saved && kind < 4; kind++) {
                game.setRecord(kind, 0, store.getRecord(kind + 1));
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(game.getRecord(kind, 0)));
                for (int i = 0; i < parts[kind].length; i++) {
                    for (int j = 0; j < parts[kind][i].length; j++) {
                        // Each int goes straight into the arrays, in the order saveProgress wrote
                        // them.
                        parts[kind][i][j] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
            if (!saved) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Money and points are applied only after all four kinds were read without an exception.
        game.setMoney(parts[0][0][0]);
        game.setPoints(parts[0][0][1]);
        return true;
    }
}

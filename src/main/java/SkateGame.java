/*
 * Keeps the whole play state of a two-mode skating game and advances it one tick at a time: mode
 * 17 feeds rows of level data through an eight-row window while the skater steers across five
 * lanes, and mode 18 moves the skater back and forth between climbs at the left and right edges.
 * Position, pose, action, timers, money, stats and held items live in the Skater object, while
 * this class owns the tables, scores, trick bookkeeping, shop and unlock progress. Mode 17 is
 * driven by updateStreet, moveStreet and checkObstacles, and mode 18 by updateRamp, moveRamp and
 * advanceRampAnimation. Those update and move methods return at once while gameOver is true, which
 * startRound sets. loadLevel needs levelData, and setupRun needs gameMode and levelIndex, set
 * before they run.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkateGame {
    /**
     * Shared source for randomRange, through which every random choice here goes: particle
     * placement, speed jitter, hazard spawns and rank times.
     */
    public Random random;
    public Skater skater;
    /**
     * Index 0 is the view offset: shiftBy and updatePose move it, and in moveRamp it always
     * changes by the opposite of the skater's step, so skater position plus offset stays put while
     * walking. Index 1 of offsetY carries the bump height from updateBonus and moveStreet.
     */
    public int[] offsetX;
    public int[] offsetY;
    /**
     * spinX and spinY are lean offsets that updatePose recomputes from phaseTimer while steering;
     * flipX and flipY are set by updateBonus as a bump rises and falls, and all four are zeroed
     * when a bump starts and in startRound.
     */
    public int[] spinX = new int[2];
    public int[] spinY = new int[2];
    public int[] flipX = new int[2];
    public int[] flipY = new int[2];
    /**
     * The code branches on 17 and 18, and arrays indexed by mode hold ten entries per mode.
     */
    public int gameMode = 17;
    /**
     * True from the row where the steering phase changes until a phase-0 change has settled five
     * level steps later; checkSteer only pushes the skater while it holds, and recoverSkater does
     * nothing while it does.
     */
    public boolean moving;
    /**
     * Stops the update and move methods. startRound sets it, running out of level rows sets it,
     * and in mode 18 so does the countdown reaching zero with the skater near the centre.
     */
    public boolean gameOver;
    public boolean onRail;
    /**
     * Blocks hazard spawning and the mode-17 clock; the mode-18 countdown runs regardless.
     */
    public boolean paused;
    /**
     * Set whenever a stateFlags entry is written; only startRound clears it.
     */
    public boolean dirty;
    /**
     * Four event markers, reset to -1 by resetProgress. On levelIndex 0 each is written when its
     * event happens (jump launch, falling in mode 17, rail end, falling in mode 18) unless it
     * already holds 256.
     */
    public int[] stateFlags;
    public int halfWidth;
    public int halfHeight;
    /**
     * Ticks since the last setAnimation; updateRail ends a rail action on its fourth call after
     * the change, when this has passed 2.
     */
    public int railTimer;
    /**
     * Counts mode-17 ticks spent in action 17; on the eleventh the skater returns to action 0.
     */
    public int stateTimer;
    /**
     * Counts level steps since the last hazard; once above eventIntervals[levelIndex], spawnHazard
     * is tried every step, and only an attempt that passes its early checks resets it.
     */
    public int eventTimer;
    /**
     * Counts ticks while bonusKind is not -1; only startRound clears it.
     */
    public int comboTimer;
    /**
     * Ticks since a mode-17 crash began; crashSkater zeroes it and updateStreet uses it to time
     * the crash bounce and recovery.
     */
    public int airTime;
    /**
     * Cycles 0, 1, 2, advancing once per slowed tick, that is every 3 - speedTier calls.
     */
    public int frame;
    /**
     * Cleared by prepareTrick at each launch.
     */
    public int pendingScore;
    /**
     * -1 means none. Pickups set 1..3, a combo landing in mode 17 sets 5 and action 18 sets 0;
     * while it is not -1, comboTimer counts up.
     */
    public int bonusKind;
    public int reserved;
    /**
     * Hazard spacing in level steps, one entry per levelIndex 0..9.
     */
    public int[] eventIntervals = {7, 7, 7, 7, 7, 5, 5, 5, 5, 3};
    public int[][] spinTable = {{3, 4, 2}, {4, 2, 3}, {2, 3, 4}};
    /**
     * Raw level: a four-byte header, then rows of five cells, one byte per lane. Mode-17 stepping
     * does nothing while it is null, and loadLevel reads the header, so it must be set first.
     */
    public byte[] levelData = null;
    /**
     * Steering phase from the low two bits of the newest row: 1 pushes the skater toward higher x,
     * 2 toward lower x, 0 straightens. setupRun and loadLevel set 5, the end of the data sets 6,
     * and -1 stops updateTimer.
     */
    public int phase;
    public int prevPhase;
    /**
     * Ranges 0..3. Shortens the tick divider 3 - speedTier, so tier 0 steps every third call and
     * tier 3 every call, and adds 3 per tier to the jump's speedStep.
     */
    public int speedTier;
    public int tickCount;
    /**
     * Level steps since the last phase change, counted up to 5; it sizes the lean in updatePose
     * and the push in checkSteer, and spawnHazard holds off while it is 1..4.
     */
    public int phaseTimer;
    /**
     * Steps of the current bump: 1..4 rise, then it keeps counting while the skater falls or rides
     * until bonusValue reaches 0.
     */
    public int bonusTimer;
    /**
     * Bump height: 10 per rising step up to 40, then 10 less per falling step, floored at 0.
     */
    public int bonusValue;
    /**
     * phaseChanged keeps updatePose counting phaseTimer; bonusActive marks a bump in progress and
     * also stops moveStreet from putting y back on the road.
     */
    public boolean phaseChanged;
    public boolean bonusActive;
    /**
     * dataOffset is the byte index of the next row, starting past the four-byte header; dataLength
     * is the product of the header's two dimensions, and reading stops once dataOffset reaches it.
     */
    public int dataOffset;
    public int dataLength;
    /**
     * Eight rows by five lanes of level cells. Row 0 is the newest row read, each step pushes
     * every row one index down, and row 7 is the one checkObstacles tests, so a cell reaches the
     * skater seven steps after it is read.
     */
    public int[][] inputWindow;
    /**
     * Selects the mode-17 speed divisor: 0 gives 16 and a top speed of 1400 / 16 = 87, any other
     * value gives 10 and 140.
     */
    public int difficulty;
    public int[][] jumpTable = {{-88, -31}, {-62, -22}, {-54, -15}, {-73, -29}, {-90, -32}, {-67, -22}, {-53, -15},
            {-81, -32}, {-89, -31}, {-66, -25}, {-52, -16}, {-86, -32}};
    public int[] hopOffsets = {-84, -6};
    public int[] landOffset = {-6, -6};
    public int[] speedLimits;
    /**
     * Frames each trick runs, indexed by currentTrick 0..9; mode 17 uses the street table and mode
     * 18 the ramp table, and a trick ends when trickTimer reaches its entry.
     */
    public int[] trickFramesStreet;
    public int[] trickFramesRamp;
    /**
     * 0 means no trick; otherwise the button number from startTrick, raised by 4 when an upgraded
     * trick is used near the top of a jump.
     */
    public int currentTrick;
    /**
     * Starts at the nFrame passed to startTrick and rises each tick while trickLanded is false;
     * both the hit window and the end are measured on it.
     */
    public int trickTimer;
    /**
     * trickHit is set inside the hit window; resetTrickFlags clears both flags and sets hitCount
     * back to -1.
     */
    public boolean trickHit;
    public boolean trickLanded;
    /**
     * Tricks since the last launch; it picks the trickScores column, capped at 4, and the pose 14
     * used while airborne.
     */
    public int comboCount;
    /**
     * trickCounts holds the round's banked tricks per button; pendingCounts holds the current
     * jump's tricks and, in mode 18, is added in on a confirmed landing and cleared on either
     * outcome.
     */
    public int[] trickCounts;
    public int[] pendingCounts;
    /**
     * Rises once per tick inside the hit window, from -1 after resetTrickFlags.
     */
    public int hitCount;
    /**
     * Points earned by the current jump's tricks, added to totalScore only on a confirmed landing.
     */
    public int pendingTrickScore;
    public boolean facingLeft;
    /**
     * runCount counts mode-18 tricks since the last crash; bestRun keeps the highest such run,
     * updated on a crash and when the mode-18 clock has run out, and checkUnlock reads it.
     */
    public int runCount;
    public int bestRun;
    /**
     * Mode-18 slowed-tick counter; every second one adds 2 bonus.
     */
    public int ticks;
    /**
     * maxHeight is set at launch by prepareTrick; height climbs by speedStep toward it, turns to
     * falling there and lands once below 0.
     */
    public int maxHeight;
    public int height;
    public int heightPrev;
    public int speedStep;
    /**
     * Whether the current jump may land cleanly: confirmLanding sets it, startTrick and
     * prepareTrick clear it, and a landing without it crashes.
     */
    public boolean landingConfirmed;
    public int[][] animFrames;
    public int[][] animFramesAlt;
    public int[][] poseOffsets;
    /**
     * Sixty-four {x, y} pairs in eight groups of eight. checkObstacles uses the x of a group's
     * last pair as a lane's obstacle start relative to halfWidth: entries 7, 15 and 23 when
     * running straight, and 31 + 8i or 63 - 8i while steering.
     */
    public int[][] jumpArcs;
    /**
     * Same layout as jumpArcs; checkObstacles takes the x of entry 31 + 8i as the pickup start in
     * lane i.
     */
    public int[][] landArcs;
    public int[] heightBonus;
    /**
     * Per-particle state for initParticles and updateParticles: phase is the sway angle in
     * degrees, base the unswayed position, amplitude the sway width, the two step arrays the
     * per-move increments, and draw the position to paint.
     */
    public int[] particlePhase;
    public int[] particleBaseX;
    public int[] particleBaseY;
    public int[] particleAmplitude;
    public int[] particlePhaseStep;
    public int[] particleFallStep;
    public int[] particleDrawX;
    public int[] particleDrawY;
    /**
     * Set to 17 by initParticles; particleTimer counts calls toward particleTick, and nothing
     * moves until particlesReady is set.
     */
    public int particleCount;
    public int particleTick;
    public int particleTimer;
    public boolean particlesReady;
    /**
     * Price of each of six upgrades at levels 0..3; buyUpgrade and canBuyUpgrade index it by
     * upgradeLevel, so that level must stay below 4 when they are called.
     */
    public int[][] upgradeCost;
    /**
     * Stat deltas per upgrade, one column per skater stat; resetProgress restores these same
     * values.
     */
    public int[][] upgradeEffect;
    public int[] upgradeLevel;
    /**
     * Unlock flags by button - 1; buttons 1 and 2 start open, and entry nButton + 3 also gates the
     * upgraded form of button nButton in startTrick.
     */
    public int[] unlocked;
    /**
     * Money price to unlock each trick slot; getUnlockState compares the skater's money against
     * it.
     */
    public int[] unlockCost;
    /**
     * Bonus cost per button as a percentage of the full bonus of 41: button 1 costs 41 * 12 / 100
     * = 4, and buttons 5..8 cost 41 * 34 / 100 = 13.
     */
    public int[] costFactor;
    public String[] trickNames;
    /**
     * Nine rows of four, indexed by (button - 1) * 4 + combo: button 3 as the third trick of a
     * jump, combo 2, reads entry 10, worth 200.
     */
    public int[] trickScores;
    public int totalScore;
    /**
     * Open flags per level for mode 17 and mode 18; level 0 starts open, and unlockTier or
     * checkTierComplete open the rest.
     */
    public int[] tier1Done;
    public int[] tier2Done;
    /**
     * Set for both modes when the last group is finished; once set, unlockTier opens nothing more
     * for that mode.
     */
    public int[] tierClear;
    public int levelIndex;
    /**
     * One completion flag per level: 0..9 for mode 17 and 10..19 for mode 18.
     */
    public int[] achievements;
    public boolean roundFlag;
    /**
     * buyItem prices for levels 0..9; level 0 is free.
     */
    public int[] priceList;
    /**
     * Level prizes: entries 0..9 for mode 17 and 10..19 for mode 18, both indexed by levelIndex.
     */
    public int[] prizeTable;
    public String[] rankNames;
    /**
     * Entry 0 is the rank from computeRanking, 0 best and 4 when the time is past every triple;
     * entries 1..4 are a rotation of 0..3.
     */
    public int[] rewardResult;
    /**
     * Twenty {timers[0], timers[1]} start values, ten per mode at offset (gameMode - 17) * 10;
     * setupRun loads one, while computeRanking reads a row by levelIndex alone.
     */
    public int[][] levelSettings;
    public int[] rankTable;
    /**
     * Four {x, width} pairs derived from halfWidth; checkObstacles reads only entry 3, the launch
     * zone.
     */
    public int[][] hitboxes;
    /**
     * 0 or 1: which side the mode-18 skater is on. Action and pose numbers for side 1 are those of
     * side 0 plus 8, and it flips on each mode-18 crash and each turn-around at the bottom.
     */
    public int playerSide;
    /**
     * Four {dx, dy} climb steps; stepIndex walks up from 0 to 4 while climbing and back down below
     * 0 while descending.
     */
    public int[][] stepTable;
    public int stepIndex;
    /**
     * Mirrors the jump height while airborne in mode 18 and is zeroed on landing or restart.
     */
    public int lastOffsetX;
    public int lastOffsetY;
    public int[][] skyColors;
    public int[][] groundColors;
    public int[][] dayColors;
    /**
     * One-entry cache for cosDegrees: the last angle asked for and its result.
     */
    public int lastAngle;
    public int cachedCos;

    /** Sine of 0..90 degrees, scaled to 64. */
    public static final byte[] sinTable = {
            64, 63, 63, 63, 63, 63, 63, 63, 63, 63,
            63, 62, 62, 62, 62, 61, 61, 61, 60,
            60, 60, 59, 59, 58, 58, 58, 57, 57, 56,
            55, 55, 54, 54, 53, 53, 52, 51, 51, 50,
            49, 49, 48, 47, 46, 46, 45, 44, 43, 42,
            41, 41, 40, 39, 38, 37, 36, 35, 34, 33,
            32, 31, 31, 30, 29, 28, 27, 26, 25, 23,
            22, 21, 20, 19, 18, 17, 16, 15, 14, 13,
            12, 11, 10, 8, 7, 6, 5, 4, 3, 2,
            1, 0
    };

    /**
     * Thirteen sprite slots with positions for drawImages; initImages parks them off-screen and
     * placeImage moves them.
     */
    public int[] imageX;
    public int[] imageY;
    public Image[] images;

    /**
     * halfWidth and halfHeight are half the play area, which drawImages fills from 0 to twice
     * each. Tables that resetProgress or startRound later reset are built here with the same
     * starting values.
     */
    public SkateGame(int halfWidth, int halfHeight) {
        speedLimits = new int[] {5, 10, 10, 20, 30, 35, 40, 45, 50};
        trickFramesStreet = new int[] {5, 2, 9, 9, 8, 8, 9, 9, 11, 8};
        trickFramesRamp = new int[] {2, 9, 10, 10, 9, 9, 10, 10, 12, 9};
        trickCounts = new int[9];
        pendingCounts = new int[9];
        animFrames = new int[][] {
                {10, 11, 12, 11, 13},
                {0, 1},
                {21, 22, 33, 34, 35, 154, 27, 11, 13},
                {21, 22, 23, 24, 25, 26, 27, 11, 13},
                {14, 15, 16, 17, 18, 19, 20, 13},
                {20, 19, 18, 17, 16, 15, 14, 13},
                {21, 22, 28, 128, 29, 26, 27, 11, 13},
                {21, 22, 30, 31, 32, 26, 27, 11, 13},
                {21, 36, 37, 38, 39, 45, 40, 66, 42, 139, 141},
                {21, 41, 43, 44, 66, 42, 139, 141}
        };
        animFramesAlt = new int[][] {
                new int[2],
                {58, 57, 56, 55, 55, 55, 56, 57, 58},
                {155, 21, 22, 33, 34, 35, 144, 27, 11, 30},
                {155, 21, 22, 23, 24, 25, 26, 27, 11, 30},
                {22, 14, 15, 16, 17, 18, 19, 20, 30},
                {22, 20, 19, 18, 17, 16, 15, 14, 30},
                {155, 21, 22, 28, 128, 29, 26, 27, 11, 30},
                {155, 21, 22, 30, 31, 32, 26, 27, 11, 30},
                {155, 21, 36, 37, 38, 39, 45, 40, 66, 42, 139, 158},
                {155, 21, 43, 43, 44, 66, 42, 139, 158}
        };
        poseOffsets = new int[][] {{-8, -3}, {-11, 0}, {-17, 6}, {-25, 13}};
        jumpArcs = new int[][] {
                {-26, 0}, {-27, 1}, {-29, 2}, {-32, 4}, {-38, 7}, {-53, 12}, {-64, 14}, {-76, 20},
                {-14, 0}, {-15, 1}, {-16, 2}, {-18, 4}, {-21, 7}, {-31, 12}, {-39, 14}, {-44, 20},
                {0, 0}, {0, 1}, {0, 2}, {0, 4}, {0, 7}, {0, 12}, {0, 14}, {0, 20},
                {-39, 0}, {-37, 1}, {-29, 2}, {-32, 4}, {-38, 7}, {-53, 12}, {-64, 14}, {-76, 20},
                {-39, 0}, {-37, 1}, {-16, 2}, {-18, 4}, {-21, 7}, {-31, 12}, {-39, 14}, {-44, 20},
                {-34, 0}, {-30, 1}, {-3, 2}, {-3, 4}, {-3, 7}, {-7, 12}, {-10, 14}, {-15, 20},
                {-23, 0}, {-18, 1}, {10, 2}, {12, 4}, {15, 7}, {17, 12}, {19, 14}, {14, 20},
                {-11, 0}, {-6, 1}, {23, 2}, {26, 4}, {32, 7}, {39, 12}, {44, 14}, {46, 20}
        };
        landArcs = new int[][] {
                {-17, 1}, {-18, 2}, {-19, 3}, {-23, 5}, {-29, 8}, {-37, 13}, {-47, 19}, {-59, 25},
                {-10, 1}, {-11, 2}, {-12, 3}, {-13, 5}, {-16, 8}, {-21, 13}, {-27, 19}, {-33, 25},
                {0, 1}, {0, 2}, {0, 3}, {0, 5}, {0, 8}, {0, 13}, {0, 19}, {0, 25},
                {-39, 1}, {-40, 2}, {-36, 3}, {-34, 5}, {-31, 8}, {-37, 13}, {-47, 19}, {-59, 25},
                {-39, 1}, {-33, 2}, {-28, 3}, {-24, 5}, {-18, 8}, {-21, 13}, {-27, 19}, {-33, 25},
                {-32, 1}, {-25, 2}, {-20, 3}, {-14, 5}, {-5, 8}, {-4, 13}, {-5, 19}, {-7, 25},
                {-25, 1}, {-17, 2}, {-12, 3}, {-4, 5}, {8, 8}, {13, 13}, {17, 19}, {19, 25},
                {-18, 1}, {-10, 2}, {-4, 3}, {6, 5}, {21, 8}, {29, 13}, {37, 19}, {45, 25}
        };
        heightBonus = new int[] {0, 3, 8, 14};
        upgradeCost = new int[][] {
                {2000, 3500, 7000, 13000},
                {800, 2000, 4000, 8000},
                {1200, 2000, 4000, 9000},
                {1500, 2800, 6000, 9000},
                {1000, 3000, 6500, 12000},
                {1300, 2200, 5000, 9500}
        };
        upgradeEffect = new int[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, 1}, {1, 0, 0}, {0, 1, 0}};
        upgradeLevel = new int[6];
        unlocked = new int[] {1, 1, 0, 0, 0, 0, 0, 0, 0};
        unlockCost = new int[] {0, 0, 2500, 4000, 6000, 9000, 10000, 12000, 15000};
        costFactor = new int[] {0, 12, 16, 20, 24, 34, 34, 34, 34};
        trickNames = new String[] {
                "HAND PLANT", "TAIL GRAB", "INDY GRAB", "FRONT FLIP", "BACK FLIP",
                "OLLIE", "METHOD", "RODEO", "ROCKET AIR"
        };
        trickScores = new int[] {
                50, 0, 0, 0, 10, 50, 100, 200, 20, 100, 200, 400, 30, 150,
                300, 600, 40, 200, 400, 800, 50, 250, 500, 1000, 60, 300, 600, 1200,
                70, 350, 700, 1400, 80, 400, 800, 1600
        };
        tier1Done = new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
        tier2Done = new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
        tierClear = new int[2];
        achievements = new int[20];
        priceList = new int[] {0, 800, 1300, 1500, 2000, 2500, 3500, 4000, 8000, 15000};
        prizeTable = new int[] {
                2000, 3000, 5000, 6000, 8000, 10000, 13000, 15000, 30000, 50000,
                1000, 1500, 2500, 3000, 4000, 5000, 8000, 10000, 20000, 40000
        };
        rankNames = new String[] {"MARK T.", "OWEN P.", "NINA K.", "LUCA B."};
        levelSettings = new int[][] {
                {2, 5}, {2, 15}, {2, 15}, {2, 0}, {2, 15}, {2, 15}, {2, 25}, {2, 25}, {2, 25}, {2, 25},
                {1, 30}, {1, 30}, {1, 30}, {1, 30}, {1, 30}, {1, 30}, {1, 30}, {1, 30}, {1, 30}, {1, 30}
        };
        stepTable = new int[][] {{10, 8}, {7, 8}, {5, 8}, {0, 8}};
        skyColors = new int[][] {
                {16777215, 14417919, 11993087, 7199743, 46847, 37631, 28159, 18943},
                {16777215, 16777130, 16767914, 9615018, 7180970, 4812202, 4802986, 4793514},
                {16777215, 16777130, 16767829, 16758357, 16749141, 16739669, 16730453, 16720981},
                {46847, 37631, 28159, 18943, 9471, 225, 9386, 3027090}
        };
        groundColors = new int[][] {
                {15824622, 13304261, 11862191, 9961875, 7735155, 4391232},
                {15300452, 13311745, 11868928, 9967361, 7739143, 4393985},
                {9238000, 117698, 46509, 104592, 489072, 82753},
                {15262308, 13353473, 11906304, 9998337, 7761927, 4407553},
                {1913686, 5266292, 5726861, 12501468, 7303827, 6651062},
                {3102237, 5862480, 6196567, 12573886, 7377775, 7779941},
                {5643571, 7622747, 9262946, 14466753, 9662322, 11953531},
                {4866826, 6644518, 8093226, 13751957, 8291644, 11250229},
                {10158084, 15806720, 16743188, 752290, 47871, 11402495},
                {4718747, 11010289, 15602943, 3318283, 4194048, 14024621},
                {39681, 61754, 12976059, 10619765, 16711856, 16756217},
                {6662147, 9433344, 13565831, 5311394, 7864575, 12627455},
                {730135, 2313295, 2461336, 7561815, 9865332, 12758677, 14670020},
                {336695, 1323877, 1395882, 6058861, 8099721, 11256743, 13426639},
                {3605773, 6625300, 11149077, 7560303, 9796503, 11511747, 14142687},
                {2362131, 5189411, 9979941, 7565143, 9737844, 12698261, 14278596},
                {339486, 608293, 26143, 33831, 48935, 15892, 10665383},
                {6437120, 8998656, 11429120, 14516224, 16557315, 5789274, 12826818},
                {6422605, 8978540, 11403401, 14483630, 16516021, 5658970, 12106691},
                {3932258, 5505161, 6946990, 8847581, 11338748, 5659225, 12108483},
                {2760990, 6243380, 7496028, 10445623, 10721684, 13749450, 15987699},
                {927797, 1989718, 4222840, 2137448, 8036781, 12243159, 15725558},
                {4736523, 8420633, 9538619, 12039708, 12237172, 14605750, 16250861},
                {3936788, 7545896, 11413037, 8734798, 11698820, 14270400, 16118000}
        };
        dayColors = new int[][] {
                {1380953, 2442108, 4153279, 34766, 7303538, 9280426, 13750737},
                {7143424, 10502413, 10707209, 16225309, 7434609, 10197915, 13750737},
                {9216, 22565, 1669680, 3781706, 7434609, 10197915, 13750737}
        };
        lastAngle = 0;
        cachedCos = 0;
        imageX = null;
        imageY = null;
        images = null;
        skater = new Skater();
        random = new Random();
        offsetX = new int[2];
        offsetY = new int[2];
        rankTable = new int[12];
        rewardResult = new int[5];
        stateFlags = new int[4];
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        // With halfWidth 88, entry 1 becomes {62, 52} and entry 3 {78, 20}, so the launch zone
        // spans x 78..98 around the centre.
        hitboxes = new int[4][2];
        hitboxes[0][0] = -62;
        hitboxes[0][1] = 20;
        hitboxes[1][0] = this.halfWidth - 26;
        hitboxes[1][1] = 52;
        hitboxes[2][0] = 62;
        hitboxes[2][1] = 20;
        hitboxes[3][0] = this.halfWidth - 10;
        hitboxes[3][1] = 20;
    }

    /**
     * Returns all progress to a fresh game: trick counts, upgrades, unlocks, open levels,
     * achievements and event markers. Money, stats and scores are left alone.
     */
    public final void resetProgress() {
        for (int i = 0; i < 9; i++) {
            trickCounts[i] = 0;
            pendingCounts[i] = 0;
        }
        upgradeEffect[0][0] = 1;
        upgradeEffect[0][1] = 0;
        upgradeEffect[0][2] = 0;
        upgradeEffect[1][0] = 0;
        upgradeEffect[1][1] = 1;
        upgradeEffect[1][2] = 0;
        upgradeEffect[2][0] = 0;
        upgradeEffect[2][1] = 0;
        upgradeEffect[2][2] = 1;
        upgradeEffect[3][0] = 0;
        upgradeEffect[3][1] = 0;
        upgradeEffect[3][2] = 1;
        upgradeEffect[4][0] = 1;
        upgradeEffect[4][1] = 0;
        upgradeEffect[4][2] = 0;
        upgradeEffect[5][0] = 0;
        upgradeEffect[5][1] = 1;
        upgradeEffect[5][2] = 0;
        for (int i = 0; i < 6; i++) {
            upgradeLevel[i] = 0;
        }
        unlocked[0] = 1;
        unlocked[1] = 1;
        unlocked[2] = 0;
        unlocked[3] = 0;
        unlocked[4] = 0;
        unlocked[5] = 0;
        unlocked[6] = 0;
        unlocked[7] = 0;
        unlocked[8] = 0;
        for (int i = 0; i < 9; i++) {
            if (i == 0) {
                tier1Done[i] = 1;
                tier2Done[i] = 1;
            } else {
                tier1Done[i] = 0;
                tier2Done[i] = 0;
            }
        }
        tierClear[0] = 0;
        tierClear[1] = 0;
        for (int i = 0; i < 20; i++) {
            achievements[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            stateFlags[i] = -1;
        }
        // Clears both held slots; -1 marks an empty slot wherever held is read.
        skater.held[0] = -1;
        skater.held[1] = -1;
    }

    /**
     * Clears everything a round accumulates and places the skater at (halfWidth, halfHeight)
     * through setPosition, then sets gameOver, so the round stays frozen until gameOver is
     * cleared.
     */
    public final void startRound(int difficulty) {
        this.difficulty = difficulty;
        bonusValue = 0;
        height = 0;
        heightPrev = 0;
        speedStep = 0;
        tickCount = 0;
        railTimer = 0;
        comboCount = 0;
        stateTimer = 0;
        eventTimer = 0;
        comboTimer = 0;
        frame = 0;
        // -1 is the idle value that resetTrickFlags also uses.
        hitCount = -1;
        pendingTrickScore = 0;
        runCount = 0;
        bestRun = 0;
        totalScore = 0;
        ticks = 0;
        bonusKind = -1;
        currentTrick = 0;
        trickTimer = 0;
        dirty = false;
        particlesReady = false;
        moving = false;
        onRail = false;
        facingLeft = false;
        landingConfirmed = false;
        trickHit = false;
        trickLanded = false;
        roundFlag = false;
        for (int j = 0; j < 2; j++) {
            offsetX[j] = 0;
            offsetY[j] = 0;
        }
        for (int j = 0; j < 2; j++) {
            spinX[j] = 0;
            spinY[j] = 0;
            flipX[j] = 0;
            flipY[j] = 0;
        }
        for (int j = 0; j < 9; j++) {
            trickCounts[j] = 0;
            pendingCounts[j] = 0;
        }
        skater.held[0] = -1;
        skater.held[1] = -1;
        skater.setPosition(halfWidth, halfHeight);
        gameOver = true;
    }

    /**
     * Places the mode-18 skater at the bottom centre, 18 pixels above the bottom edge, in action
     * 30 on side 0, with timers[3] = 20 as the per-tick clock step and the start time from
     * levelSettings.
     */
    public final void setupRun() {
        offsetX[0] = 0;
        offsetY[0] = 0;
        lastOffsetX = 0;
        lastOffsetY = 0;
        stepIndex = 0;
        phase = 5;
        playerSide = 0;
        setAnimation(30, 0);
        skater.resetPose();
        skater.timers[3] = 20;
        // Mode 18 on level 3 reads row 13, {1, 30}, so the clock starts at 1 and 30.
        skater.timers[0] = levelSettings[(gameMode - 17) * 10 + levelIndex][0];
        skater.timers[1] = levelSettings[(gameMode - 17) * 10 + levelIndex][1];
        setSkaterX(halfWidth);
        setSkaterY(halfHeight * 2 - 18);
    }

    /**
     * Resets the per-level stepping state and sizes the data from its header, so levelData needs
     * at least four bytes. Always returns true.
     */
    public final boolean loadLevel() {
        phaseChanged = false;
        bonusActive = false;
        speedTier = 0;
        phaseTimer = 0;
        bonusTimer = 0;
        lastOffsetX = 0;
        lastOffsetY = 0;
        dataOffset = 4;
        // The header holds two little-endian 16-bit dimensions whose product is the data length.
        dataLength = (levelData[1] & 0xff) << 8 | levelData[0] & 0xff;
        // Header bytes 5, 0, 40, 0 give 5 * 40 = 200, so rows are read from offset 4 while the
        // offset stays below 200.
        dataLength *= (levelData[3] & 0xff) << 8 | levelData[2] & 0xff;
        skater.resetPose();
        skater.timers[3] = 20;
        phase = 5;
        prevPhase = 0;
        // A fresh zeroed window, so the first seven steps test empty rows against the skater.
        inputWindow = new int[8][5];
        for (int i = 7; i >= 0; i--) {
            for (int j = 0; j < 5; j++) {
                inputWindow[i][j] = 0;
            }
        }
        return true;
    }

    /**
     * Scatters 17 particles over the screen with random sway and speed; updateParticles does
     * nothing until this has run.
     */
    public final void initParticles() {
        particleCount = 17;
        particleTick = 1;
        particleTimer = 0;
        particlePhase = new int[particleCount];
        particleBaseX = new int[particleCount];
        particleBaseY = new int[particleCount];
        particleAmplitude = new int[particleCount];
        particlePhaseStep = new int[particleCount];
        particleFallStep = new int[particleCount];
        particleDrawX = new int[particleCount];
        particleDrawY = new int[particleCount];

        for (int i = 0; i < particleCount; i++) {
            particleDrawX[i] = 0;
            particleDrawY[i] = 0;
            particlePhase[i] = 0;
            // randomRange(0, 100) acts as a percentage 0..99: with halfWidth 88, 99 * 126 / 100 =
            // 124, so particles start at least 50 short of the right edge.
            particleBaseX[i] = randomRange(0, 100) * (halfWidth * 2 - 50) / 100;
            particleBaseY[i] = randomRange(0, 100) * (halfHeight * 2) / 100;
            particleAmplitude[i] = randomRange(0, 10);
            particlePhaseStep[i] = 2 + randomRange(0, 100) / 10;
            // The initial fall step is 7..106 per move; respawned particles get 3..12 instead.
            particleFallStep[i] = 7 + randomRange(0, 100);
        }
        particlesReady = true;
    }

    /**
     * Mode-18 tick: every 3 - speedTier calls it refreshes the speed tier and the frame, which
     * holds still during trick 1; trick progress and the clock advance on every call.
     */
    public final void updateRamp() {
        if (gameOver) {
            return;
        }
        tickCount++;
        if (tickCount >= 3 - speedTier) {
            tickCount = 0;
            updateSpeedTier();
            if (currentTrick != 1) {
                frame++;
            }
            if (frame > 2) {
                frame = 0;
            }
        }
        advanceTrick(gameMode);
        if (bonusKind != -1) {
            comboTimer++;
        }
        updateTimer();
    }

    /**
     * Mode-18 movement: while airborne it steps the jump height, otherwise it walks the skater by
     * the current action. Every walking step goes through shiftBy so the view offset moves by the
     * opposite amount.
     */
    public final void moveRamp() {
        if (gameOver) {
            return;
        }
        if (skater.trickState != -1) {
            updateRampJump();
            // Rising and falling both copy the single height value into the two mirrored offsets.
            if (skater.trickState == 13 || skater.trickState == 14) {
                lastOffsetX = height;
                lastOffsetY = height;
            }
        }
        if (skater.trickState == -1) {
            switch (skater.action) {
                // Crash slide: walks back down the climb steps in reverse, then slides 8 per call,
                // toward higher x on side 1 and lower x on side 0, until advanceRampAnimation
                // restarts the run.
                case 16:
                    if (playerSide == 1) {
                        stepIndex--;
                        if (stepIndex >= 0) {
                            skater.x += stepTable[stepIndex][0];
                            skater.y += stepTable[stepIndex][1];
                            shiftBy(1, stepTable[stepIndex][0], 3, stepTable[stepIndex][1]);
                            return;
                        }
                        skater.x += 8;
                        shiftBy(1, 8, -1, 0);
                        return;
                    }
                    stepIndex--;
                    if (stepIndex >= 0) {
                        skater.x -= stepTable[stepIndex][0];
                        skater.y += stepTable[stepIndex][1];
                        shiftBy(0, stepTable[stepIndex][0], 3, stepTable[stepIndex][1]);
                        return;
                    }
                    skater.x -= 8;
                    shiftBy(0, 8, -1, 0);
                    break;

                // Rolling toward the left climb at 16 per call.
                case 32:
                    skater.x -= 16;
                    shiftBy(0, 16, -1, 0);
                    return;

                // Climbing uses stepTable[stepIndex] and then raises it. stepTable has four rows,
                // so this relies on advanceRampAnimation launching the jump once stepIndex passes
                // 3, before a fifth step is taken.
                case 33:
                case 34:
                    skater.x -= stepTable[stepIndex][0];
                    skater.y -= stepTable[stepIndex][1];
                    shiftBy(0, stepTable[stepIndex][0], 2, stepTable[stepIndex][1]);
                    stepIndex++;
                    return;

                // Coming down after a landing replays the climb steps in reverse with stepIndex
                // falling from 4; once it is below 0, advanceRampAnimation turns the skater
                // around.
                case 37:
                case 38:
                    stepIndex--;
                    if (stepIndex >= 0) {
                        skater.x += stepTable[stepIndex][0];
                        skater.y += stepTable[stepIndex][1];
                        shiftBy(1, stepTable[stepIndex][0], 3, stepTable[stepIndex][1]);
                        return;
                    }
                    break;

                // Rolling toward the right climb at 16 per call.
                case 40:
                    skater.x += 16;
                    shiftBy(1, 16, -1, 0);
                    return;

                // Right-side climb, the mirror of actions 33 and 34.
                case 41:
                case 42:
                    skater.x += stepTable[stepIndex][0];
                    skater.y -= stepTable[stepIndex][1];
                    shiftBy(1, stepTable[stepIndex][0], 2, stepTable[stepIndex][1]);
                    stepIndex++;
                    return;

                // Right-side descent, the mirror of actions 37 and 38.
                case 45:
                case 46:
                    stepIndex--;
                    if (stepIndex >= 0) {
                        skater.x -= stepTable[stepIndex][0];
                        skater.y += stepTable[stepIndex][1];
                        shiftBy(0, stepTable[stepIndex][0], 3, stepTable[stepIndex][1]);
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Moves the mode-18 action state machine on: start 30 to 31 to 32 (or their +8 forms on side
     * 1), roll, climb through 33 and 34 until the jump launches, land into 37 and 38, turn to side
     * 1 and repeat on the right with 40 to 46, then back to 32. Action 16, a crash, restarts at 30
     * once the pose passes 27.
     */
    public final void advanceRampAnimation() {
        if (gameOver) {
            return;
        }
        switch (skater.action) {
            default:
                break;

            case 30:
                setAnimation(31 + 8 * playerSide, 1 + 8 * playerSide);
                break;

            case 31:
            case 39:
                setAnimation(32 + 8 * playerSide, 2 + 8 * playerSide);
                break;

            case 32:
                // The climb starts 32 pixels from the left edge, with offsetX[0] added to express
                // that edge in skater coordinates.
                if (skater.x <= 32 + offsetX[0]) {
                    setAnimation(33, 3);
                    stepIndex = 0;
                }
                break;

            case 33:
                if (stepIndex > 1) {
                    setAnimation(34, 4);
                }
                break;

            case 34:
                // stepIndex 4 means all four steps are done; prepareTrick runs while the action is
                // still 34, which selects the mode-18 jump height.
                if (stepIndex > 3) {
                    prepareTrick();
                    setAnimation(35, 5);
                }
                break;

            case 37:
                if (stepIndex < 2) {
                    setAnimation(38, 8);
                }
                break;

            case 38:
                // Below 0 the descent is over: each turn-around adds 23 altitude, exactly one
                // mode-18 speedTier step, and moves the skater to side 1.
                if (stepIndex < 0) {
                    skater.altitude += 23;
                    facingLeft = true;
                    playerSide = 1;
                    setAnimation(40, 10);
                }
                break;

            case 40:
                if (skater.x >= (halfWidth * 2 - 32) + offsetX[0]) {
                    setAnimation(41, 11);
                    stepIndex = 0;
                }
                break;

            case 41:
                if (stepIndex > 1) {
                    setAnimation(42, 12);
                }
                break;

            case 42:
                if (stepIndex > 3) {
                    prepareTrick();
                    setAnimation(43, 13);
                }
                break;

            case 45:
                if (stepIndex < 2) {
                    setAnimation(46, 16);
                }
                break;

            case 46:
                if (stepIndex < 0) {
                    skater.altitude += 23;
                    facingLeft = false;
                    playerSide = 0;
                    setAnimation(32, 2);
                }
                break;

            // Mode-18 crashes start at pose 20, so eight calls take the pose past 27 and restart
            // the run from the centre with the view offset cleared.
            case 16:
                skater.pose++;
                if (skater.pose > 27) {
                    if (playerSide == 1) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                    offsetX[0] = 0;
                    offsetY[0] = 0;
                    lastOffsetX = 0;
                    lastOffsetY = 0;
                    setAnimation(30, 0);
                    setSkaterX(halfWidth);
                    setSkaterY(halfHeight * 2 - 18);
                    stepIndex = 0;
                }
                break;
        }
    }

    /**
     * Mode-18 jump: rises by speedStep in state 13, falls in state 14, turns at maxHeight and
     * lands once height drops below 0. With maxHeight 15 and speedStep 11 it goes 11, 22, then 11,
     * 0, -11 and lands on the fifth call. A landing with landingConfirmed banks the jump's score
     * and tricks and starts the descent; without it the skater crashes.
     */
    private void updateRampJump() {
        switch (skater.trickState) {
            default:
                break;

            case 14:
                height -= speedStep;
                if (stateFlags[3] != 256 && levelIndex == 0) {
                    stateFlags[3] = 1;
                    dirty = true;
                }
                break;

            case 13:
                height += speedStep;
                break;
        }
        if (height >= maxHeight) {
            skater.trickState = 14;
            // pose + 1 moves to the next pose number without changing the action.
            setAnimation(-1, skater.pose + 1);
        } else if (height < 0) {
            skater.trickState = -1;
            height = 0;
            heightPrev = 0;
            lastOffsetX = 0;
            lastOffsetY = 0;
            if (landingConfirmed) {
                totalScore += pendingTrickScore;
                for (int i = 0; i < 9; i++) {
                    trickCounts[i] += pendingCounts[i];
                }

                setAnimation(37 + 8 * playerSide, 7 + 8 * playerSide);
            } else {
                crashSkater();
            }
            // Cleared on both outcomes, so a crashed jump's tricks are never counted.
            for (int i = 0; i < 9; i++) {
                pendingCounts[i] = 0;
            }
        }
    }

    /**
     * direction 0 adds amount to offsetX[0] and 1 subtracts it; axis 2 adds delta to offsetY[0]
     * and 3 subtracts it. Any other value, such as the -1 callers pass, leaves that axis alone.
     */
    private void shiftBy(int direction, int amount, int axis, int delta) {
        if (direction == 0) {
            offsetX[0] = offsetX[0] + amount;
        } else if (direction == 1) {
            offsetX[0] = offsetX[0] - amount;
        }
        if (axis == 2) {
            offsetY[0] = offsetY[0] + delta;
        } else if (axis == 3) {
            offsetY[0] = offsetY[0] - delta;
        }
    }

    /**
     * Mode-17 tick: every 3 - speedTier calls it reads one level step, except while crash pose 8
     * is held; then it advances tricks, rail timing, the crash sequence and the clock on every
     * call.
     */
    public final void updateStreet() {
        if (gameOver) {
            return;
        }
        tickCount++;
        if (tickCount >= 3 - speedTier) {
            tickCount = 0;
            if (skater.pose != 8) {
                updateLevelStep();
                frame++;
                if (frame > 2) {
                    frame = 0;
                }
            }
        }
        advanceTrick(gameMode);

        updateRail();

        // Crash sequence: pose 6 turns to 7 on the first tick, the skater rises 2 pixels on each
        // of the next two, pose 8 starts when airTime is 3, and at airTime 10 the skater is
        // recentred on the road in action 17.
        if (skater.action == 16) {
            if (skater.pose == 6) {
                skater.pose = 7;
            } else if (skater.pose == 7) {
                if (airTime <= 1) {
                    skater.y -= 2 * airTime;
                } else if (airTime <= 2) {
                    skater.y += 2 * (airTime - 3);
                }
                if (airTime == 3) {
                    skater.pose = 8;
                }
            } else if (airTime >= 10) {
                setAnimation(17, 0);

                skater.x = halfWidth;
                skater.y = (halfHeight * 2) - 10;
            }
            airTime++;
        }
        // Action 17 holds for 11 ticks before the skater rides on in action 0 with the pose kept.
        if (skater.action == 17) {
            stateTimer++;
            if (stateTimer > 10) {
                setAnimation(0, -1);

                stateTimer = 0;
            }
        }
        if (bonusKind != -1) {
            comboTimer++;
        }
        updateTimer();
    }

    /**
     * Counts the running trick's frames for the given mode and ends it at its trickFramesStreet or
     * trickFramesRamp entry. Ticks 2..4, or 3..5 in mode 18, form the hit window.
     */
    private void advanceTrick(int mode) {
        if (currentTrick != 0) {
            if (!trickLanded) {
                trickTimer++;
            }
            int nFrame;
            if (mode == 17) {
                nFrame = trickFramesStreet[currentTrick];
            } else {
                nFrame = trickFramesRamp[currentTrick];
            }
            // Trick 1 is a hold: height is pinned at 14 with no climb. On finishing, it sets
            // height to -1 so the next height check ends the jump, and sets landingConfirmed, so
            // the landing banks the score.
            if (currentTrick == 1) {
                speedStep = 0;
                height = 14;
            } else if (trickTimer >= 2 + (mode - 17) && trickTimer <= 4 + (mode - 17)) {
                hitCount++;
                trickHit = true;
            }
            // Finishing a non-hold trick restores the climb speed that startTrick slowed to 5:
            // speedTier 2 gives 5 + 6 = 11. Tricks 8 and 9 in mode 17 also turn the skater around.
            if (trickTimer >= nFrame) {
                if (mode == 17) {
                    if (currentTrick == 8 || currentTrick == 9) {
                        if (facingLeft) {
                            facingLeft = false;
                        } else {
                            facingLeft = true;
                        }
                    }
                }
                if (currentTrick == 1) {
                    height = -1;
                    landingConfirmed = true;
                    speedStep = 0;
                    lastOffsetX = 0;
                    lastOffsetY = 0;
                } else {
                    speedStep = 5 + speedTier * 3;

                }
                currentTrick = 0;
                trickTimer = 0;
            }
        }
    }

    private void resetTrickFlags() {
        trickHit = false;
        trickLanded = false;
        hitCount = -1;
    }

    /**
     * A rail action 2 or 4 turns into its follow-on action 3 or 5 on the fourth call after its
     * last animation change; any other rail state just drops the rail flag then.
     */
    private void updateRail() {
        if (onRail) {
            if (railTimer > 2) {
                if (skater.action == 2) {
                    setAnimation(3, 4);

                } else if (skater.action == 4) {
                    setAnimation(5, 5);
                }
                if (stateFlags[2] != 256 && levelIndex == 0) {
                    stateFlags[2] = 2;
                    dirty = true;
                }
                onRail = false;
            }
            railTimer++;
        }
    }

    /**
     * Mode-17 jump: states 11 and 12 lift height by 3 and 5 as a run-up, 13 climbs by speedStep,
     * 14 falls and 15 resolves the landing. While a trick runs the pose shows low, combo or plain
     * trick frames; with maxHeight 50 the low poses are used below height 5.
     */
    private void updateTrickPhase() {
        if (skater.trickState == 11) {
            skater.pose = 10;
            skater.trickState = 12;
            height += 3;
        } else if (skater.trickState == 12) {
            skater.trickState = 13;
            height += 5;
        } else if (skater.trickState == 13) {
            if (currentTrick != 0) {
                if (height < maxHeight * 10 / 100) {
                    skater.pose = 11;
                } else if (comboCount > 0) {
                    skater.pose = 14;
                } else {
                    skater.pose = 12;
                }
            }
            height += speedStep;
        } else if (skater.trickState == 14) {
            if (currentTrick != 0) {
                if (height < maxHeight * 10 / 100) {
                    skater.pose = 13;
                } else if (comboCount > 0) {
                    skater.pose = 14;
                } else {
                    skater.pose = 12;
                }
            }
            height -= speedStep;
            if (stateFlags[1] != 256 && levelIndex == 0) {
                stateFlags[1] = 1;
                dirty = true;
            }
        } else if (skater.trickState == 15) {
            skater.trickState = -1;
            // A clean landing keeps 80% of altitude, so 460 becomes 368 and speed 36; action 9
            // keeps its altitude.
            if (landingConfirmed) {
                totalScore += pendingTrickScore;
                if (comboCount > 0) {
                    bonusKind = 5;
                }
                setAnimation(0, 0);
                if (skater.action != 9) {
                    skater.altitude -= (skater.altitude * 20 / 100);

                    if (skater.altitude < 0) {
                        skater.altitude = 0;
                    }
                    skater.speed = skater.altitude / 10;
                }
            } else {
                crashSkater();
            }
            // Drops held item 0, if held, after every mode-17 landing or crash.
            releaseHand(indexOfHeld(0));
            resetTrickFlags();
        }
        // Reaching maxHeight turns the jump to falling. Dropping below 0 clamps height to 0 and
        // moves to landing on the next call. A landed skater stays landed, even at maxHeight 0.
        if (skater.trickState != -1 && height >= maxHeight) {
            skater.trickState = 14;
        } else if (height < 0) {
            skater.pose = 14;
            skater.trickState = 15;
            height = 0;
        }
    }

    /**
     * Launches a jump for the current action. Action 10 gets maxHeight from stats and speed: stats
     * 2 and 1 at speed 46 give (6 + 5 + 20) * 70 / 100 = 21. Actions 34 and 42 get 15 plus a stat
     * term times speedTier, so tier 0 always yields 15. Any other action keeps the previous
     * maxHeight and speedStep.
     */
    private void prepareTrick() {
        if (skater.action == 10) {
            maxHeight = skater.stats[0] * 3 + skater.stats[1] * 5 + 5 * (skater.speed / 10);

            maxHeight = maxHeight * 70 / 100;
            speedStep = 5 + speedTier * 3;
            if (stateFlags[0] != 256 && levelIndex == 0) {
                stateFlags[0] = 0;
                dirty = true;
            }
        } else if (skater.action == 34 || skater.action == 42) {
            maxHeight = 15 + (skater.stats[0] * 2 + skater.stats[1] * 3) * speedTier;
            speedStep = 5 + speedTier * 3;

        }
        pendingTrickScore = 0;
        pendingScore = 0;
        comboCount = 0;
        landingConfirmed = false;
        height = 0;
        heightPrev = height;
        // The mode-18 climbs start rising at once; every other launch goes through the run-up from
        // state 11.
        if (skater.action == 34 || skater.action == 42) {
            skater.trickState = 13;
        } else {
            skater.trickState = 11;
            skater.pose = 10;
        }
    }

    /**
     * Moves the particles every particleTick + 1 calls; one that falls past the bottom starts again
     * at the top.
     */
    public final void updateParticles() {
        if (!particlesReady) {
            return;
        }
        particleTimer++;
        if (particleTimer > particleTick) {
            for (int i = 0; i < particleCount; i++) {
                particleBaseY[i] += particleFallStep[i];
                if (particleBaseY[i] > halfHeight * 2) {
                    particleBaseX[i] = randomRange(0, halfWidth * 2);
                    particleBaseY[i] = 0;

                    particlePhaseStep[i] = (20 + randomRange(0, 100) / 10) / 100;
                    // A respawned particle falls (30 + 0..99) / 10, that is 3..12 per move.
                    particleFallStep[i] = (30 + randomRange(0, 100)) / 10;
                }
                particlePhase[i] += particlePhaseStep[i];
                // cosDegrees returns a table value from -64 to 64, multiplied by the amplitude
                // 0..9, so amplitude 2 sways up to 128 either side.
                particleDrawX[i] = particleBaseX[i] + particleAmplitude[i] * cosDegrees(particlePhase[i]);
                particleDrawY[i] = particleBaseY[i];
            }

            particleTimer = 0;
        }
    }

    /**
     * Steers the grounded skater while a phase change is active: phase 1 pushes toward higher x
     * and phase 2 toward lower x by phaseTimer * 2 minus (stats[2] - 3) >> 1, never negative. At
     * phaseTimer 3, stats[2] 0 pushes 6 + 2 = 8 and stats[2] 5 pushes 6 - 1 = 5. The skater is
     * kept 16 pixels inside each edge.
     */
    private void checkSteer() {
        if (!moving || skater.trickState != -1) {
            return;
        }
        if (phase == 1) {
            int step;
            if ((step = phaseTimer * 2 - (skater.stats[2] - 3 >> 1)) < 0) {
                step = 0;
            }
            skater.x += step;
            if (skater.x + 6 >= halfWidth * 2 - 10) {
                skater.x = halfWidth * 2 - 10 - 6;
            }
            if (skater.action == 0) {
                skater.pose = 2;
            }
        } else if (phase == 2) {
            int step;
            if ((step = phaseTimer * 2 - (skater.stats[2] - 3 >> 1)) < 0) {
                step = 0;
            }
            skater.x -= step;
            if (skater.x - 6 <= 10) {
                skater.x = 10 + 6;
            }
            if (skater.action == 0) {
                skater.pose = 3;
            }
        }
    }

    /**
     * Updates speed and speedTier from altitude, skipped during actions 9..15. In mode 17, at or
     * above the top speed 1400 / divisor (87 or 140) the speed is jittered by -3..3 and nothing
     * else changes; below it altitude moves by +46 holding item 2, +34 in pose 1, -11 on actions 3
     * and 5, else +23. Speed is altitude / 10 and tiers split at 460, 920 and 1400 over the
     * divisor: with divisor 10, altitude 600 gives speed 60 and tier 1.
     */
    private void updateSpeedTier() {
        if (skater.action >= 9 && skater.action < 16) {
            return;
        }
        // In a crash the tier drops to 0; once crash pose 8 has lasted to airTime 6, altitude and
        // speed are zeroed.
        if (skater.action == 16) {
            speedTier = 0;
            if (skater.pose == 8 && airTime >= 6) {
                skater.altitude = 0;
                skater.speed = 0;
            }
            return;
        }

        if (gameMode == 17) {
            int speedDivisor;
            if (difficulty == 0) {
                speedDivisor = 16;
            } else {
                speedDivisor = 10;
            }
            if (skater.speed >= 1400 / speedDivisor) {
                skater.speed = 1400 / speedDivisor + randomRange(-3, 4);
                return;
            }
            if (indexOfHeld(2) != -1) {
                skater.altitude += 46;
            } else if (skater.pose == 1) {
                skater.altitude += 34;
            } else if (skater.action == 3 || skater.action == 5) {
                skater.altitude -= 11;
            } else {
                skater.altitude += 23;
            }

            if (skater.altitude < 0) {
                skater.altitude = 0;
            }

            skater.speed = skater.altitude / 10;
            if (skater.speed >= 1400 / speedDivisor) {
                speedTier = 3;
            } else if (skater.speed > 920 / speedDivisor) {
                speedTier = 2;
            } else if (skater.speed > 460 / speedDivisor) {
                speedTier = 1;
            } else {
                speedTier = 0;
            }
            if (skater.speed > 1400 / speedDivisor) {
                releaseHand(indexOfHeld(2));
                skater.speed = 1400 / speedDivisor;

            }
        } else if (gameMode == 18) {

            // Mode 18 takes the tier straight from altitude at 23 per tier, which each turn-around
            // adds; altitude 69 or more gives the cap of 3.
            speedTier = skater.altitude / 23;
            if (speedTier > 3) {
                speedTier = 3;
            }

            ticks++;
            if (ticks % 2 == 0) {
                skater.bonus += 2;
            }
            if (skater.bonus > 41) {
                skater.bonus = 41;
            }
        }
    }

    /**
     * Pushes the next five-byte row into the window and reacts to it. A new phase in lane 0 of the
     * newest row starts a steering change, and spin value 2 in lane 0 of row 3 starts a bump three
     * steps after that row was read. Every fifth row adds 1 bonus, capped at 41: after the fifth
     * row dataOffset is 29 and (29 - 4) % 25 is 0. Always returns true, ending the game when the
     * data runs out.
     */
    private boolean readNextFrame() {
        if (dataOffset >= dataLength) {
            gameOver = true;
            phase = 6;
            return true;
        }

        // Shift window
        for (int i = 7; i >= 0; i--) {
            for (int j = 0; j < 5; j++) {
                if (i != 0) {
                    inputWindow[i][j] = inputWindow[i - 1][j];
                } else {
                    inputWindow[i][j] = levelData[dataOffset + j] & 0xffff;
                }
            }
        }

        // Parse
        int cellPhase = getPhaseBits(inputWindow[0][0]);
        if (prevPhase != cellPhase) {
            phase = cellPhase;
            phaseChanged = true;
            phaseTimer = 0;
            prevPhase = cellPhase;
            moving = true;
        }
        if (getSpinBits(inputWindow[3][0]) == 2) {
            if (!bonusActive) {
                bonusActive = true;
                bonusTimer = 0;
                flipX[0] = 0;
                flipX[1] = 0;
                flipY[0] = 0;
                flipY[1] = 0;
            }
        }

        dataOffset += 5;

        if ((dataOffset - 4) % 25 == 0) {
            skater.bonus++;
            if (skater.bonus > 41) {
                skater.bonus = 41;
            }
        }
        checkSteer();
        return true;
    }

    /**
     * One mode-17 level step in a fixed order: read the row, move the bump, lean, recompute speed,
     * then maybe spawn a hazard into the newest row, which checkObstacles tests seven steps later.
     */
    private void updateLevelStep() {
        if (levelData == null) {
            return;
        }
        readNextFrame();
        updateBonus();
        updatePose();
        updateSpeedTier();
        eventTimer++;
        if (eventTimer > eventIntervals[levelIndex]) {
            spawnHazard();
        }
    }

    /**
     * Drives a bump: during steps 1..4 bonusValue climbs 10, 20, 30, 40 while the flip offsets
     * shrink 21, 14, 7, 0, and step 3 launches the jump with action 10. Afterwards, only while the
     * skater falls or is grounded, it counts down 30, 20, 10, 0 and ends once grounded at 0.
     */
    private void updateBonus() {
        if (!bonusActive) {
            return;
        }
        if (bonusTimer <= 3) {
            bonusTimer++;
            flipX[1] = 7 * (4 - bonusTimer);
            flipY[1] = 7 * (4 - bonusTimer);
            bonusValue = 10 * bonusTimer;
            offsetY[1] = bonusValue;
        } else if (bonusTimer >= 4 && (skater.trickState >= 14 || skater.trickState == -1)) {
            bonusTimer++;
            bonusValue = 10 * (4 - (bonusTimer - 4));
            flipX[1] = 2 * (bonusTimer - 4);
            flipY[1] = 2 * (bonusTimer - 4);
            if (bonusValue < 0) {
                bonusValue = 0;
            }
            offsetY[1] = bonusValue;
            if (skater.trickState == -1 && bonusValue == 0) {
                offsetY[1] = 0;
                bonusActive = false;
                bonusTimer = 0;
            }
        }
        if (bonusTimer == 3) {
            setAnimation(10, -1);
            prepareTrick();
        }
    }

    /**
     * Counts phaseTimer up to 5 after a phase change; at 5 a phase-0 change stops steering. The
     * lean grows with phaseTimer: phase 1 at 3 gives spinX {-18, 6}, spinY {-12, 0} and offsetX[0]
     * -9. Phase 0 unwinds whichever lean the sign of spinX[0] shows, reaching zero at 5.
     */
    private void updatePose() {
        if (phaseChanged) {
            phaseTimer++;
            if (phaseTimer == 5) {
                phaseChanged = false;
                if (phase == 0) {
                    moving = false;
                    if (skater.action == 0) {
                        skater.pose = 0;
                    }
                }
            }
        }
        switch (phase) {
            case 1:
                spinX[0] = -(6 * phaseTimer);
                spinX[1] = 2 * phaseTimer;
                spinY[0] = -(4 * phaseTimer);
                spinY[1] = 0;
                offsetX[0] = spinX[0] / 2;
                break;

            case 2:
                spinX[0] = 4 * phaseTimer;
                spinX[1] = 0;
                spinY[0] = 6 * phaseTimer;
                spinY[1] = 2 * phaseTimer;
                offsetX[0] = -(spinY[0] / 2);
                break;

            case 0:
                if (spinX[0] < 0) {
                    spinX[0] = -(6 * (5 - phaseTimer));
                    spinX[1] = 2 * (5 - phaseTimer);
                    spinY[0] = -(4 * (5 - phaseTimer));
                    spinY[1] = 0;
                    offsetX[0] = spinX[0] / 2;
                } else if (spinX[0] > 0) {
                    spinX[0] = 4 * (5 - phaseTimer);
                    spinX[1] = 0;
                    spinY[0] = 6 * (5 - phaseTimer);
                    spinY[1] = 2 * (5 - phaseTimer);
                    offsetX[0] = -(spinY[0] / 2);
                }
                break;
        }
    }

    // Bits 5..7 of a level cell: obstacle type.
    public static int getMoveBits(int cell) {
        return cell >> 5 & 7;
    }

    // Bits 2..3 of a level cell.
    private static int getSpinBits(int cell) {
        return cell >> 2 & 3;
    }

    // Bits 0..1 of a level cell: steering phase.
    private static int getPhaseBits(int cell) {
        return cell & 3;
    }

    /**
     * Reports whether either body edge, x - 6 or x + 6, lies strictly inside start..start + width.
     * Width 13 is the pickup test and only reports; any other width crashes the skater on overlap.
     * With start 50 and width 31, x 47 puts the right edge at 53 and crashes.
     */
    private boolean checkCollision(int start, int width) {
        if ((skater.x - 6 > start && skater.x - 6 < start + width) || (skater.x + 6 > start && skater.x + 6 < start + width)) {
            if (width != 13) {
                crashSkater();
            }
            return true;
        }

        return false;
    }

    /**
     * Runs the mode-17 collisions against row 7, the oldest row in the window, and keeps rail
     * actions inside the play area. Actions 9 and above skip the lane tests, so an airborne skater
     * passes over every cell.
     */
    public final void checkObstacles() {

        if (skater.action < 9) {
            switch (skater.action) {
                default:
                    break;

                // Actions 2 and 3 stop at x 16, actions 4 and 5 at twice halfWidth less 16; 2 and
                // 4 also set the rail flag.
                case 2:
                    if (skater.x - 6 <= 10) {
                        skater.x = 10 + 6;
                    }
                    onRail = true;
                    break;

                case 3:
                    if (skater.x - 6 <= 10) {
                        skater.x = 10 + 6;
                    }
                    break;

                case 4:
                    if (skater.x + 6 >= (halfWidth * 2 - 10)) {
                        skater.x = halfWidth * 2 - 10 - 6;
                    }

                    onRail = true;
                    break;

                case 5:
                    if (skater.x + 6 >= (halfWidth * 2 - 10)) {
                        skater.x = halfWidth * 2 - 10 - 6;
                    }
                    break;
            }
        }

        // Check the cells that have reached the end of the window
        if (skater.action < 9) {
            for (int i = 0; i < 5; i++) {
                switch (getMoveBits(inputWindow[7][i])) {
                    // Obstacle: its start x depends on the lane and the steering phase. Running
                    // straight, lanes 0..2 use group ends 7, 15 and 23 and lanes 3 and 4 mirror
                    // lanes 1 and 0: with halfWidth 88, lane 0 spans 12..43 and lane 4 spans
                    // 133..164. Steering shifts the lanes using entries 31 + 8i or the mirrored 63
                    // - 8i.
                    case 1:
                        switch (phase) {
                            case 0:
                                if (i == 0) {
                                    checkCollision(halfWidth + jumpArcs[7][0], 31);
                                }
                                if (i == 1) {
                                    checkCollision(halfWidth + jumpArcs[15][0], 31);
                                }
                                if (i == 2) {
                                    checkCollision(halfWidth + jumpArcs[23][0], 31);
                                }
                                if (i == 3) {
                                    checkCollision((halfWidth - jumpArcs[15][0]) - 31, 31);
                                }
                                if (i == 4) {
                                    checkCollision((halfWidth - jumpArcs[7][0]) - 31, 31);
                                }
                                break;

                            case 1:
                                checkCollision(halfWidth + jumpArcs[31 + i * 8][0], 31);
                                break;

                            case 2:
                                checkCollision((halfWidth - jumpArcs[63 - i * 8][0]) - 31, 31);
                                break;
                        }
                        continue;
                    // Type 2 sits at halfWidth - 25 in lane 1 or halfWidth + 25 in lane 3 and
                    // crashes a skater whose body covers that point; other lanes ignore it.
                    case 2:
                        if (i == 1) {
                            if (halfWidth - 25 >= skater.x - 6 && halfWidth - 25 <= skater.x + 6) {
                                crashSkater();
                            }
                            break;
                        }
                        if (i == 3 && halfWidth + 25 >= skater.x - 6 && halfWidth + 25 <= skater.x + 6) {
                            crashSkater();
                        }
                        break;
                    // Type 3 at the same points, caught within 10 pixels, switches to action 18,
                    // which setAnimation snaps 33 pixels off centre on that side.
                    case 3:
                        if (i == 1) {
                            if (halfWidth - 25 >= skater.x - 10 && halfWidth - 25 <= skater.x + 10) {
                                setAnimation(18, 9);

                                facingLeft = true;
                            }
                            break;
                        }
                        if (i == 3 && halfWidth + 25 >= skater.x - 10 && halfWidth + 25 <= skater.x + 10) {
                            setAnimation(18, 9);
                        }
                        break;
                    // Type 4 launches a jump when either body edge lies inside hitboxes[3], unless
                    // the skater is in action 17.
                    case 4:
                        if ((hitboxes[3][0] <= skater.x - 6 && hitboxes[3][0] + hitboxes[3][1] >= skater.x - 6) || (hitboxes[3][0] <= skater.x + 6 && hitboxes[3][0] + hitboxes[3][1] >= skater.x + 6)) {
                            if (skater.action != 17) {
                                setAnimation(10, -1);
                            }
                        }
                        break;
                    // Type 5 is a pickup chosen by its low four bits: 0 holds item 0, 1 sets
                    // bonusKind 2, 2 sets bonusKind 3 and holds item 2, which raises altitude gain
                    // in updateSpeedTier, and 3 sets bonusKind 1 and adds 30 points.
                    case 5:
                        if (checkCollision(halfWidth + landArcs[31 + i * 8][0], 13)) {
                            switch (getItemType(inputWindow[7][i])) {
                                case 0:
                                    grabHand(0);
                                    break;

                                case 1:
                                    bonusKind = 2;
                                    break;

                                case 2:
                                    bonusKind = 3;
                                    grabHand(2);
                                    break;

                                case 3:
                                    bonusKind = 1;
                                    totalScore += 30;
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        // Action 18 sets bonusKind 0 and scores 10 per call until the cell on its side (lane 1 on
        // the left, lane 3 on the right) is no longer type 2 or 3 while it is still at the snapped
        // height; then it drops back to the road in action 0.
        if (skater.action == 18) {
            bonusKind = 0;
            if (getMoveBits(inputWindow[7][1]) != 2 && getMoveBits(inputWindow[7][1]) != 3
                    && skater.x <= halfWidth && skater.y == halfHeight * 2 - 12) {
                setAnimation(0, 0);
                skater.y = (halfHeight * 2) - 10;
                facingLeft = false;
                return;
            }

            if (getMoveBits(inputWindow[7][3]) != 2 && getMoveBits(inputWindow[7][3]) != 3
                    && skater.x >= halfWidth && skater.y == halfHeight * 2 - 12) {
                setAnimation(0, 0);
                skater.y = (halfHeight * 2) - 10;
                return;
            }
            if (skater.action == 18) {
                totalScore += 10;
            }
        }
    }

    /**
     * Mode-17 movement per tick: an airborne skater advances its jump and the offsets follow
     * height plus bump, so height 20 and bonusValue 40 give offsetY 24 and 120. A grounded skater
     * slides along rail actions, and key -256 recovers only when halfWidth - x is even. A skater
     * below the road line is lifted back onto it unless a bump is active, with LEFT or RIGHT
     * choosing the lean pose.
     */
    public final void moveStreet(int key) {
        if (gameOver) {
            return;
        }
        if (skater.trickState != -1) {
            updateTrickPhase();
            if (skater.action == 10 && skater.trickState >= 13 && skater.trickState <= 15) {
                offsetY[0] = (height + bonusValue) * 2 / 5;
                offsetY[1] = (height + bonusValue) * 2;
            }
        }
        if (skater.trickState == -1) {
            if (skater.action == 16) {
                return;
            }

            if (skater.action == 18) {
                return;
            }

            if (key == -256 && ((halfWidth - skater.x) % 2 == 0)) {
                recoverSkater();

                return;
            }

            // Rail speed bonus from stats[0]: (stats[0] - 3) >> 1 is -2 at 0 and +1 at 5, so
            // action 4 moves 6 or 9 pixels.
            int j = skater.stats[0] - 3 >> 1;
            switch (skater.action) {
                default:
                    break;

                case 4:
                    skater.x = skater.x + (8 + j);
                    break;

                case 5:
                    skater.x = skater.x + (6 + j);
                    break;

                case 2:
                    skater.x = skater.x - (8 + j);
                    break;

                case 3:
                    skater.x = skater.x - (6 + j);
                    break;
            }
            if (skater.y > (halfHeight * 2 - 10) && !bonusActive) {
                skater.y = (halfHeight * 2) - 10;
                if (key == Canvas.LEFT) {
                    skater.pose = 2;
                } else if (key == Canvas.RIGHT) {
                    skater.pose = 3;
                }
            }
        }
    }

    /**
     * Sets action and pose, where -1 leaves either unchanged, and refreshes the rail flag and
     * timer; the pair (16, 7) is ignored entirely. Action 18 snaps the skater 33 pixels off centre
     * on its current side, 12 above the bottom. Because the test reads skater.action after the
     * update, any call while the action is 9 or 10, even with action -1, relaunches the jump
     * through prepareTrick.
     */
    public final void setAnimation(int action, int pose) {
        if (action == 16 && pose == 7) {
            return;
        }
        if (action != -1) {
            skater.action = action;
            if (skater.action == 18) {
                if (skater.x > halfWidth) {
                    skater.x = halfWidth + 33;
                } else {
                    skater.x = halfWidth - 33;
                }
                skater.y = halfHeight * 2 - 12;
            }
        }
        if (pose != -1) {
            skater.pose = pose;
        }

        if (skater.action == 9 || skater.action == 10) {
            prepareTrick();
        }
        if (skater.action > 0 && skater.action <= 5) {
            onRail = true;
        } else {
            onRail = false;
        }
        railTimer = 0;
    }

    /**
     * Starts trick nButton mid-jump when none is running and height is above 5% of maxHeight, so
     * above 2 for maxHeight 40. The button must be unlocked and the bonus must exceed its cost,
     * which is then spent; at 80% of maxHeight or more an unlocked upgrade swaps in button nButton
     * + 4 for scoring, counting and frames. trickTimer starts at nFrame, so a larger nFrame gives
     * a shorter trick.
     */
    public final void startTrick(int nButton, int nFrame) {
        if (currentTrick == 0 && height > maxHeight * 5 / 100) {
            if (unlocked[nButton - 1] == 0) {
                return;
            }
            if (41 * costFactor[nButton] / 100 >= skater.bonus) {
                return;
            }

            skater.bonus -= 41 * costFactor[nButton] / 100;

            if (height >= maxHeight - maxHeight * 20 / 100 && nButton > 1) {
                if (unlocked[(nButton - 1) + 4] != 0) {
                    nButton += 4;
                }
            }
            int rate = comboCount > 4 ? 4 : comboCount;
            pendingTrickScore += trickScores[(nButton - 1) * 4 + rate];

            comboCount++;

            currentTrick = nButton;
            trickTimer = nFrame;
            pendingCounts[nButton - 1]++;
            if (currentTrick != 1) {
                // Trick 1 is the hold and sets speedStep itself; every other trick slows the jump
                // to 5 per tick until it ends.
                speedStep = 5;
            }

            if (gameMode == 18) {
                runCount++;
            }
            resetTrickFlags();
            landingConfirmed = false;
        }
    }

    /**
     * Returns to riding only when no steering change is in progress; from action 17 it keeps the
     * action and only resets the pose.
     */
    private void recoverSkater() {
        if (moving) {
            return;
        }
        if (skater.action == 17) {
            setAnimation(-1, 0);
        } else {
            setAnimation(0, 0);
        }
    }

    /**
     * Uses the same ten-per-mode offset as levelSettings.
     */
    public final int getAchievement() {
        return achievements[(gameMode - 17) * 10 + levelIndex];
    }

    public final int getRelativeX(int x) {
        return skater.x - x;
    }

    public final int getRelativeY(int y) {
        return skater.y - y;
    }

    public final int getX() {
        return skater.x;
    }

    public final int getY() {
        return skater.y;
    }

    private void setSkaterX(int x) {
        skater.x = x;
    }

    private void setSkaterY(int y) {
        skater.y = y;
    }

    public final int getAction() {
        return skater.action;
    }

    public final int getTrickState() {
        return skater.trickState;
    }

    public final int getPose() {
        return skater.pose;
    }

    public final int getMoney() {
        return skater.money;
    }

    public final void addMoney(int amount) {
        skater.money += amount;
    }

    public final void setMoney(int money) {
        skater.money = money;
    }

    public final int getStat(int i) {
        return skater.stats[i];
    }

    public final void setStat(int index, int value) {
        skater.stats[index] = value;
    }

    public final int getSpeed() {
        return skater.speed;
    }

    public final int getTimer(int i) {
        return skater.timers[i];
    }

    public final void resetSkater() {
        skater.reset();
    }

    /**
     * timers[1] rolls over at 60 into timers[0], and timers[0] never goes below 0. Only one carry
     * or borrow happens per call, so amount should stay within ±60: {1, 55} plus 10 gives {2, 5}.
     * timers[2] is not normalized here.
     */
    public final void addTimer(int index, int amount) {
        skater.timers[index] += amount;
        if (skater.timers[1] >= 60) {
            skater.timers[1] = skater.timers[1] - 60;
            skater.timers[0]++;
        }
        if (skater.timers[1] < 0) {
            skater.timers[1] = 60 + skater.timers[1];
            skater.timers[0]--;
        }
        if (skater.timers[0] < 0) {
            skater.timers[0] = 0;
        }
    }

    public final void clearStats() {
        skater.stats[0] = 0;
        skater.stats[1] = 0;
        skater.stats[2] = 0;
    }

    /**
     * Stores data in one of four per-skater record arrays chosen by kind; other kinds are ignored.
     */
    public final void setRecord(int kind, int index, byte[] data) {
        switch (kind) {
            case 0:
                skater.records0[index] = data;
                return;
            case 1:
                skater.records1[index] = data;
                return;
            case 2:
                skater.records2[index] = data;
                return;
            case 3:
                skater.records3[index] = data;
                break;
            default:
                break;
        }
    }

    public final byte[] getRecord(int kind, int index) {
        // Stays null for a kind outside 0..3.
        byte[] data = null;
        switch (kind) {
            case 0:
                data = skater.records0[index];
                break;
            case 1:
                data = skater.records1[index];
                break;
            case 2:
                data = skater.records2[index];
                break;
            case 3:
                data = skater.records3[index];
                break;
            default:
                break;
        }
        return data;
    }

    public final int getPoints() {
        return skater.points;
    }

    public final void setPoints(int points) {
        skater.points = points;
    }

    public final int getBonus() {
        return skater.bonus;
    }

    public final void releaseLevel() {
        inputWindow = null;
        levelData = null;
    }

    /**
     * Mode 17 pays only for rank 0 from computeRanking; mode 18 pays when checkUnlock's goals are
     * met, so mode 18 on level 2 pays prizeTable[12], 2500.
     */
    public final int getPrize() {
        if (gameMode == 17) {
            if (rewardResult[0] == 0) {
                return prizeTable[levelIndex];
            }
        } else {
            if (checkUnlock()) {
                return prizeTable[10 + levelIndex];
            }
        }
        return 0;
    }

    /**
     * Mode-18 goals per levelIndex, mixing totalScore, banked trickCounts by button - 1 and
     * bestRun; level 1 needs five of trick 1 and a run of 5. Levels outside 0..9 never pass.
     */
    private boolean checkUnlock() {
        if (levelIndex == 0) {
            if (totalScore >= 300) {
                return true;
            }
        } else if (levelIndex == 1) {
            if (trickCounts[0] >= 5 && bestRun >= 5) {
                return true;
            }
        } else if (levelIndex == 2) {
            if (trickCounts[2] >= 5 && trickCounts[1] >= 5 && bestRun >= 10) {
                return true;
            }
        } else if (levelIndex == 3) {
            if (totalScore >= 2500) {
                return true;
            }
        } else if (levelIndex == 4) {
            if (totalScore >= 3000 && trickCounts[2] >= 7 && trickCounts[3] >= 5 && bestRun >= 15) {
                return true;
            }
        } else if (levelIndex == 5) {
            if (trickCounts[0] >= 3 && trickCounts[1] >= 10 && trickCounts[4] >= 3 && bestRun >= 17) {
                return true;
            }
        } else if (levelIndex == 6) {
            if (totalScore >= 5000) {
                return true;
            }
        } else if (levelIndex == 7) {
            if (trickCounts[3] >= 5 && trickCounts[4] >= 5 && trickCounts[5] >= 3 && trickCounts[6] >= 3 && bestRun >= 20) {
                return true;
            }
        } else if (levelIndex == 8) {
            if (totalScore >= 6000) {
                return true;
            }
        } else if (levelIndex == 9) {
            if (totalScore >= 7000 && trickCounts[1] >= 5 && trickCounts[4] >= 5
                    && trickCounts[7] >= 3 && trickCounts[8] >= 3
                    && bestRun >= 25) {
                return true;
            }
        }
        return false;
    }

    /**
     * Charges priceList[level] and returns 1 if the money covers it; otherwise returns 0 and
     * charges nothing.
     */
    public final int buyItem(int level) {
        if (skater.money < priceList[level]) {
            return 0;
        }
        skater.money -= priceList[level];

        return 1;
    }

    /**
     * force completes the level whatever the result. Achievements use the same offset of 10 per
     * mode as levelSettings.
     */
    public final boolean completeLevel(boolean force) {
        if (gameMode == 17 && (rewardResult[0] == 0 || force)) {
            achievements[levelIndex] = 1;
            unlockTier(gameMode, levelIndex + 1);
            return true;
        }
        if (gameMode == 18 && (checkUnlock() || force)) {
            achievements[10 + levelIndex] = 1;
            unlockTier(gameMode, levelIndex + 1);
            return true;
        }
        return false;
    }

    /**
     * Charges unlockCost[trick] without checking money; getUnlockState is what reports
     * affordability.
     */
    public final void unlockTrick(int trick) {
        skater.money -= unlockCost[trick];
        unlocked[trick] = 1;
    }

    /**
     * Returns 2 when already unlocked, 0 when the money falls short, 5 when it can be bought.
     */
    public final int getUnlockState(int trick) {
        if (unlocked[trick] == 1) {
            return 2;
        }
        if (skater.money < unlockCost[trick]) { // no money
            return 0;
        }
        return 5;
    }

    /**
     * Charges the price for the upgrade's current level, raises the level and adds its effect row
     * to the three stats: upgrade 1 at level 0 costs 800 and adds 1 to stats[1].
     */
    public final void buyUpgrade(int upgrade) {
        skater.money -= upgradeCost[upgrade][upgradeLevel[upgrade]];
        upgradeLevel[upgrade]++;
        for (int j = 0; j < 3; j++) {
            skater.stats[j] += upgradeEffect[upgrade][j];
        }
    }

    /**
     * Same price lookup as buyUpgrade, so it also needs upgradeLevel below 4.
     */
    public final boolean canBuyUpgrade(int upgrade) {
        if (skater.money < upgradeCost[upgrade][upgradeLevel[upgrade]]) {
            return false;
        }
        return true;
    }

    public final int getHeldCount() {
        int count = 0;
        for (int j = 0; j < 2; j++) {
            if (skater.held[j] != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Empties a slot; clearing slot 0 moves slot 1's item into it, so held items stay packed from
     * slot 0. A -1 from indexOfHeld is ignored.
     */
    private void releaseHand(int slot) {
        if (slot == -1) {
            return;
        }

        skater.held[slot] = -1;
        if (slot == 0) {
            skater.held[0] = skater.held[1];
            skater.held[1] = -1;
        }
    }

    public final int getHeld(int i) {
        return skater.held[i];
    }

    public final int indexOfHeld(int item) {
        for (int j = 0; j < 2; j++) {
            if (skater.held[j] == item) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Refuses an item already held with false, otherwise fills the first empty slot; with both
     * slots taken it returns true without storing anything.
     */
    private boolean grabHand(int item) {
        for (int j = 0; j < 2; j++) {
            if (skater.held[j] == item) {
                return false;
            }
        }

        for (int k = 0; k < 2; k++) {
            if (skater.held[k] == -1) {
                skater.held[k] = item;
                return true;
            }
        }

        return true;
    }

    /**
     * Tries to plant a random pickup in the newest row: 20% of attempts are dropped, as are
     * attempts while paused or in steps 1..4 of a phase change. OR-ing 160 + 0..3 gives move bits
     * 5, a pickup, and item type 0..3.
     */
    private void spawnHazard() {
        if ((randomRange(0, 100) < 20)) {
            return;
        }

        if (paused) {
            return;
        }

        if (phaseTimer > 0 && phaseTimer < 5) {
            return;
        }

        // Starts at a random lane and, if it already holds a move type, tries the following lanes,
        // wrapping from 4 to 0, up to five times; a full row gets nothing.
        int lane = randomRange(0, 5);
        if (getMoveBits(inputWindow[0][lane]) == 0) {
            inputWindow[0][lane] |= 160 + randomRange(0, 4);
        } else {
            for (int j = 0; j < 5; j++) {
                if (lane + 1 > 4) {
                    lane = lane + 1;
                    lane -= 5;
                } else {
                    lane += 1;
                }
                if (getMoveBits(inputWindow[0][lane]) == 0) {
                    inputWindow[0][lane] |= 160 + randomRange(0, 4);
                    break;
                }
            }
        }

        // Reached only after the early checks pass, so blocked attempts retry on the next step.
        eventTimer = 0;
    }

    public static int getItemType(int cell) {
        return cell & 0xf;
    }

    /**
     * Ends the jump and the run in a crash, ignored if already crashing. Mode 17 starts at pose 6
     * for updateStreet's sequence; mode 18 switches side and starts at pose 20 for
     * advanceRampAnimation. Speed, altitude, trick and held items are cleared and the current run
     * is folded into bestRun.
     */
    private void crashSkater() {
        if (skater.action == 16) {
            return;
        }

        if (gameMode == 17) {
            setAnimation(16, 6);
        } else {
            playerSide ^= 1; // Toggle binary value between 0 and 1.
            setAnimation(16, 20);
        }

        skater.altitude = 0;
        skater.speed = 0;
        skater.trickState = -1;
        height = 0;
        currentTrick = 0;
        trickTimer = 0;
        skater.held[0] = -1;
        skater.held[1] = -1;
        if (runCount > bestRun) {
            bestRun = runCount;
        }
        runCount = 0;
        airTime = 0;
    }

    /**
     * landingConfirmed is set true only when the jump is not rising (trickState 13) and no trick
     * is running. The landing code banks pendingTrickScore when it is true and calls crashSkater
     * when it is false.
     */
    public final void confirmLanding() {
        if (skater.trickState != 13 && currentTrick == 0) {
            landingConfirmed = true;
            return;
        }
    }

    /**
     * rankTable holds four time triples. The first comes from levelSettings; each later triple
     * adds 1..3 to the middle field, with a carry at 60, and gets a random third field of 0..99.
     * The rank is the first triple the player's time does not exceed, or 4 if there is none.
     * zeroTime zeroes the time, which forces rank 0 because every first field is at least 1.
     */
    public final void computeRanking(boolean zeroTime) {
        // levelIndex 1 gives a first triple {2, 15, r}; a later triple whose middle field reaches
        // 61 from 58 plus 3 carries to {first + 1, 1}.
        rankTable[0] = levelSettings[levelIndex][0];
        rankTable[1] = levelSettings[levelIndex][1];
        rankTable[2] = randomRange(0, 100);

        for (int i = 0; i < 3; i++) {
            rankTable[3 + i * 3] = rankTable[i * 3];
            rankTable[4 + i * 3] = rankTable[1 + i * 3] + randomRange(1, 4);
            rankTable[5 + i * 3] = randomRange(0, 100);
            if (rankTable[4 + i * 3] >= 60) {
                rankTable[3 + i * 3] = rankTable[3 + i * 3] + 1;
                rankTable[4 + i * 3] = rankTable[4 + i * 3] - 60;
            }
        }

        if (zeroTime) {
            skater.timers[0] = 0;
            skater.timers[1] = 0;
            skater.timers[2] = 0;
        }

        // A time of {2, 20, 50} against a first triple {2, 15, 40} fails that rank, since 20 > 15,
        // and the next triple decides.
        for (int j = 0; j < 4; j++) {
            if (skater.timers[0] < rankTable[j * 3]) {
                rewardResult[0] = j;
                break;
            } else if (skater.timers[0] == rankTable[j * 3]) {
                if (skater.timers[1] < rankTable[1 + j * 3]) {
                    rewardResult[0] = j;
                    break;
                } else if (skater.timers[1] == rankTable[1 + j * 3] && skater.timers[2] <= rankTable[2 + j * 3]) {
                    rewardResult[0] = j;
                    break;
                }
            }
            if (j == 3) {
                rewardResult[0] = 4;
            }
        }

        // rewardResult[1] is random in 0..3. The next three entries follow it, with 4..6 wrapping
        // to 0..2, so 2 gives 3, 0, 1 and each of the four names is used once.
        rewardResult[1] = randomRange(0, 4);
        for (int j = 0; j < 3; j++) {
            rewardResult[2 + j] = rewardResult[1] + j + 1;
            if (rewardResult[2 + j] > 3) {
                rewardResult[2 + j] = rewardResult[2 + j] - 4;
            }
        }

    }

    /**
     * Advances the round clock once per tick unless phase is -1. Mode 18 counts down from the
     * setupRun time: timers[2] drops by timers[3], and a borrow sets it to 99 and takes one from
     * timers[1], which borrows from timers[0] and resets to 59. At all zero it stops the step,
     * records bestRun and ends the game once the skater is within 10 of centre. Mode 17 counts up
     * unless paused, carrying at 100 and 60.
     */
    private void updateTimer() {
        if (phase == -1) {
            return;
        }
        if (gameMode == 18) {
            if (skater.timers[0] <= 0 && skater.timers[1] <= 0 && skater.timers[2] <= 0) {
                if (runCount > bestRun) {
                    bestRun = runCount;
                }
                skater.timers[3] = 0;
                if (skater.x > halfWidth - 10 && skater.x < halfWidth + 10) {
                    gameOver = true;
                    phase = 6;
                }
            }
            // {1, 0, 10} minus 20 borrows twice to {0, 59, 99}; {0, 0, 10} clamps to all zero.
            skater.timers[2] -= skater.timers[3];
            if (skater.timers[2] < 0) {
                skater.timers[1]--;

                if (skater.timers[1] < 0) {
                    skater.timers[0]--;
                    if (skater.timers[0] < 0) {
                        skater.timers[0] = 0;
                        skater.timers[1] = 0;
                        skater.timers[2] = 0;
                        return;
                    }
                    skater.timers[1] = 59;
                    skater.timers[2] = 99;
                } else {
                    skater.timers[2] = 99;
                }
            }

        } else {
            if (paused)
                return;
            // With timers[3] 20, five calls advance timers[1] by one.
            skater.timers[2] += skater.timers[3];
            if (skater.timers[2] >= 100) {
                skater.timers[1]++;
                skater.timers[2] = 0;
                if (skater.timers[1] >= 60) {
                    skater.timers[0]++;
                    skater.timers[1] = 0;
                }
            }

        }
    }

    private void unlockTier(int tier, int level) {
        // checkTierComplete returns -1 except on levels 2, 5 and 8, so other levels simply open
        // the next one. On those three it returns 1 while any level up to this one lacks both
        // opens and both achievements, and that holds the next level back. When it returns 0 it
        // has already opened the next group itself, and on level 8 sets tierClear instead. Level 9
        // has no next level in the nine-entry arrays, so it writes nothing.
        if (checkTierComplete() == 1) {
            return;
        }
        if (tierClear[tier - 17] == 1 || level > 8) {
            return;
        }
        if (tier == 17) {
            tier1Done[level] = 1;
        } else {
            tier2Done[level] = 1;
        }
    }

    /**
     * Levels 9 and up always report open, as the flag arrays stop at index 8.
     */
    public final int isLevelOpen(int tier, int level) {
        if (level >= 9) {
            return 1;
        }
        if (tier == 17) {
            return tier1Done[level];
        } else {
            return tier2Done[level];
        }
    }

    /**
     * Only levels 2, 5 and 8 close a group, and only when every level from this one down to 0 is
     * open and achieved in both modes. Finishing level 5 that way opens level 6 in both modes;
     * finishing 8 sets tierClear instead.
     */
    public final int checkTierComplete() {
        if (levelIndex % 3 != 2) {
            return -1;
        }

        for (int i = levelIndex; i >= 0; i--) {
            if (tier1Done[i] == 1 && tier2Done[i] == 1 && achievements[i] == 1 && achievements[10 + i] == 1) {
                continue;
            }

            return 1;
        }
        if (levelIndex == 8) {
            tierClear[0] = 1;
            tierClear[1] = 1;
        } else {
            tier1Done[levelIndex + 1] = 1;
            tier2Done[levelIndex + 1] = 1;
        }

        return 0;
    }

    /**
     * Returns a value from min to max - 1 as the absolute value of nextInt modulo the span plus
     * min; max must exceed min. randomRange(-3, 4) gives -3..3.
     */
    public final int randomRange(int min, int max) {
        int r;
        if ((r = random.nextInt()) < 0) {
            r = -r;
        }
        return r % (max - min) + min;
    }

    /**
     * Folds an angle into 0..359 with at most two corrections each way, so inputs from -720 to 719
     * are handled, then maps each quadrant onto table indices 0..90 by symmetry, negating in the
     * second and third.
     */
    private static int sinDegrees(int i) {
        if (i < 0) {
            i += 360;
        }
        if (i >= 360) {
            i -= 360;
        }

        if (i < 0) {
            i += 360;
        }
        if (i >= 360) {
            i -= 360;
        }

        if (i >= 0 && i < 90) {
            return sinTable[i];
        } else if (i >= 90 && i < 180) {
            return -sinTable[180 - i];
        } else if (i >= 180 && i < 270) {
            return -sinTable[i - 180];
        } else {
            return sinTable[360 - i];
        }
    }

    // Caches the last computed value.
    private int cosDegrees(int i) {
        // Works as sinDegrees(90 - i), so i must stay within -629..810 for the fold to reach the
        // table. Only one angle is remembered, so alternating angles recompute each time.
        if (i == lastAngle) {
            return cachedCos;
        }

        lastAngle = i;

        return cachedCos = sinDegrees(90 - i);
    }

    /**
     * Allocates thirteen image slots and parks each at -20, -20 so nothing shows until placeImage
     * moves it; the Image entries start null.
     */
    public final void initImages() {
        images = new Image[13];
        imageX = new int[13];
        imageY = new int[13];
        for (int i = 0; i < 13; i++) {
            imageX[i] = -20;
            imageY[i] = -20;
        }
    }

    public final void releaseImages() {
        images = null;
        imageX = null;
        imageY = null;
    }

    /**
     * Clears the whole play area to white and draws all thirteen slots at their top-left
     * positions, so every slot must hold an image by then.
     */
    public final void drawImages(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, halfWidth * 2, halfHeight * 2);
        for (int j = 0; j < 13; j++) {
            g.drawImage(images[j], imageX[j], imageY[j], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves sprites for step i of a sequence: steps 2..5 and 8..11 set slots 0..7, steps 12..21
     * shift slots 8..12 along, and steps 22, 23 and 34 set the x of every slot together. Other
     * steps change nothing.
     */
    public final void placeImage(int i) {
        switch (i) {
            case 2:
                imageX[0] = halfWidth - 4;
                imageY[0] = halfHeight - 11;
                break;
            case 3:
                imageX[1] = halfWidth - 13;
                imageY[1] = halfHeight - 5;
                break;
            case 4:
                imageX[2] = halfWidth - 21;
                imageY[2] = halfHeight + 3;
                break;
            case 5:
                imageX[3] = halfWidth - 30;
                imageY[3] = halfHeight + 11;
                break;
            case 8:
                imageX[4] = halfWidth - 15;
                imageY[4] = halfHeight - 12;
                break;
            case 9:
                imageX[5] = halfWidth - 14;
                imageY[5] = halfHeight - 7;
                break;
            case 10:
                imageX[6] = halfWidth - 11;
                imageY[6] = halfHeight - 2;
                break;
            case 11:
                imageX[7] = halfWidth - 4;
                imageY[7] = halfHeight + 4;
                break;
            case 12:
                imageX[8] = halfWidth - 57;
                imageY[8] = halfHeight + 69;
                break;
            case 13:
                imageX[8] = halfWidth - 50;
                imageY[8] = halfHeight + 41;
                imageX[9] = halfWidth - 6;
                imageY[9] = halfHeight - 72;
                break;
            case 14:
                imageX[8] = halfWidth - 44;
                imageY[8] = halfHeight + 17;
                imageX[9] = halfWidth - 12;
                imageY[9] = halfHeight - 43;
                imageX[10] = halfWidth - 18;
                imageY[10] = halfHeight + 69;
                break;
            case 15:
                imageX[8] = halfWidth - 38;
                imageY[8] = halfHeight - 6;
                imageX[9] = halfWidth - 18;
                imageY[9] = halfHeight - 19;
                imageX[10] = halfWidth - 11;
                imageY[10] = halfHeight + 41;
                imageX[11] = halfWidth + 26;
                imageY[11] = halfHeight - 90;
                break;
            case 16:
                imageX[8] = halfWidth - 38;
                imageY[8] = halfHeight - 6;
                imageX[9] = halfWidth - 24;
                imageY[9] = halfHeight - 6;
                imageX[10] = halfWidth - 5;
                imageY[10] = halfHeight + 17;
                imageX[11] = halfWidth + 20;
                imageY[11] = halfHeight - 54;
                break;
            case 17:
                imageX[9] = halfWidth - 24;
                imageY[9] = halfHeight - 6;
                imageX[10] = halfWidth + 1;
                imageY[10] = halfHeight - 6;
                imageX[11] = halfWidth + 14;
                imageY[11] = halfHeight - 30;
                break;
            case 18:
                imageX[10] = halfWidth + 1;
                imageY[10] = halfHeight - 6;
                imageX[11] = halfWidth + 12;
                imageY[11] = halfHeight - 6;
                break;
            case 19:
                imageX[11] = halfWidth + 8;
                imageY[11] = halfHeight - 6;
                break;
            case 20:
                imageX[12] = halfWidth + 55;
                imageY[12] = halfHeight - 6;
                break;
            case 21:
                imageX[12] = halfWidth + 29;
                break;
            case 22:
                imageX[0] = halfWidth - 7;
                imageX[1] = halfWidth - 16;
                imageX[2] = halfWidth - 24;
                imageX[3] = halfWidth - 33;
                imageX[4] = halfWidth - 18;
                imageX[5] = halfWidth - 17;
                imageX[6] = halfWidth - 14;
                imageX[7] = halfWidth - 7;
                imageX[8] = halfWidth - 41;
                imageX[9] = halfWidth - 27;
                imageX[10] = halfWidth - 2;
                imageX[11] = halfWidth + 5;
                imageX[12] = halfWidth + 18;
                break;
            case 23:
                imageX[0] = halfWidth - 5;
                imageX[1] = halfWidth - 14;
                imageX[2] = halfWidth - 22;
                imageX[3] = halfWidth - 31;
                imageX[4] = halfWidth - 16;
                imageX[5] = halfWidth - 15;
                imageX[6] = halfWidth - 12;
                imageX[7] = halfWidth - 5;
                imageX[8] = halfWidth - 39;
                imageX[9] = halfWidth - 25;
                imageX[10] = halfWidth;
                imageX[11] = halfWidth + 7;
                imageX[12] = halfWidth + 20;
                break;
            case 34:
                imageX[0] = halfWidth - 4;
                imageX[1] = halfWidth - 13;
                imageX[2] = halfWidth - 21;
                imageX[3] = halfWidth - 30;
                imageX[4] = halfWidth - 15;
                imageX[5] = halfWidth - 14;
                imageX[6] = halfWidth - 11;
                imageX[7] = halfWidth - 4;
                imageX[8] = halfWidth - 37;
                imageX[9] = halfWidth - 23;
                imageX[10] = halfWidth + 1;
                imageX[11] = halfWidth + 8;
                imageX[12] = halfWidth + 21;
                break;
            default:
                break;
        }
    }

    // Reads whitespace-separated decimal numbers from a resource and adds them into values.
    public final void readNumbers(String s, int[] values) {
        byte[] digits = new byte[4];
        int digitCount = 0,
                valueIndex = 0,
                pos = 0,
                scale = 0;

        try {
            InputStream inputstream = getClass().getResourceAsStream(s);
            // Only the first 943 bytes are read; unfilled buffer bytes stay 0 and are skipped as
            // neither digit nor whitespace.
            byte[] buffer = new byte[943];
            inputstream.read(buffer);
            inputstream.close();
            for (; pos < 943;) {
                char c = (char) buffer[pos++];
                if (c == ' ' || c == '\t' || c == '\n'
                        || c == '\r') {
                    // Digit k is scaled by 10 to the power digitCount - k - 1, so "305" adds 3 *
                    // 100 + 0 * 10 + 5 * 1.
                    for (int k = 0; k < digitCount; k++) {
                        char digit = (char) digits[k];
                        for (int power = 0; power < digitCount - k; power++) {
                            if (power == 0) {
                                scale = 1;
                            } else {
                                scale *= 10;
                            }
                        }

                        values[valueIndex] += Integer.parseInt(String.valueOf(digit)) * scale;
                    }

                    // A run of whitespace advances valueIndex only once, since only a separator
                    // after digits moves it; a number with no whitespace after it inside the
                    // buffer is dropped.
                    if (digitCount != 0) {
                        valueIndex++;
                    }
                    digitCount = 0;
                    for (int k = 0; k < 4; k++) {
                        digits[k] = 0;
                    }

                    continue;
                }
                if (c >= '0' && c <= '9') {
                    // digits holds four characters, so a fifth digit throws and the catch below
                    // ends reading with the values filled so far.
                    digits[digitCount] = (byte) c;
                    digitCount++;
                }
            }
        } catch (Exception exception) {
            // A missing resource or a values array that is too short also ends here, and nothing
            // is reported to the caller.
            return;
        }
    }
}

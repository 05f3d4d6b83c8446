/**
 * The player's skater: position, animation, run values and the progress SkateGame keeps on it.
 */
public final class Skater {
    public int x;
    public int y;
    public int action;
    public int pose;
    public int trickState = -1;
    public int altitude;
    public int speed;
    public int bonus;
    public int money;
    public int points;
    public int[] timers = new int[4];
    public int[] stats = new int[3];
    public int[] held = {-1, -1};
    // One saved record per kind; SkateMIDlet packs and writes them.
    public byte[][] records0 = new byte[1][];
    public byte[][] records1 = new byte[1][];
    public byte[][] records2 = new byte[1][];
    public byte[][] records3 = new byte[1][];

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Clears what a run starts from; action and pose stay as setAnimation left them.
     */
    public final void resetPose() {
        trickState = -1;
        altitude = 0;
        speed = 0;
        bonus = 0;
        for (int i = 0; i < 4; i++) {
            timers[i] = 0;
        }
    }

    public final void reset() {
        resetPose();
        action = 0;
        pose = 0;
    }
}

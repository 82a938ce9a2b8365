import static org.junit.Assert.*;

/** Helpers for tests that play in the dungeon: a fixed random source and message handling. */
abstract class DungeonPlay {
    static class Fixed extends java.util.Random {
        int v;
        public int nextInt() {
            return v;
        }
    }

    Game g;
    int[] s;
    final Fixed rnd = new Fixed();

    /** A new run of the game, a new game, and out of town into the dungeon entrance. */
    void toDungeon() throws Exception {
        g = DD2MIDlet.instance == null ? Game.start() : Game.restart();
        g.newGame();
        leaveTown();
    }

    /** Town 离开 (row 4), with a fixed random source in the dungeon. */
    void leaveTown() throws Exception {
        s = g.state();
        run(52, 4, 50);
        for (int n = 0; n < 6 && s[41] != 4; n++) {
            g.key(Game.DOWN);
        }
        g.key(Game.FIRE);
        g.until(47, 10, 100);
        g.until(48, 2, 100);
        g.set("random", rnd);
    }

    boolean waiting() {
        return s[19] == 1 && s[20] != 0;
    }

    /** Frames until state[i] == v, confirming every message that waits for FIRE. */
    void run(int i, int v, int max) {
        for (int n = 0; n < max && s[i] != v; n++) {
            if (waiting()) {
                g.key(Game.FIRE);
            } else {
                g.frame();
            }
        }
        assertEquals("state[" + i + "]", v, s[i]);
    }

    /** Frames until the current message waits for FIRE; returns its text. */
    String message() {
        for (int n = 0; n < 100 && !waiting(); n++) {
            g.frame();
        }
        assertTrue(waiting());
        StringBuffer[] lines = (StringBuffer[]) g.get("messageRows");
        return lines[0].toString() + lines[1];
    }

    /** The random encounter timer runs out on this frame. */
    void encounter(int v) {
        rnd.v = v;
        s[3] = 1;
        g.frame();
        assertEquals(8, s[48]);
        run(50, 3, 50);
    }

    Object call(String name, Object... args) throws Exception {
        return g.call(name, args);
    }

    void give(int item) throws Exception {
        call("addItem", item);
    }

    void command(int row) {
        for (int n = 0; n < 3 && s[29] != row; n++) {
            g.key(Game.LEFT);
        }
        assertEquals(row, s[29]);
        g.key(Game.FIRE);
    }

    /** Loads floor f through the game's own level loading. */
    void toFloor(int f) {
        s[49] = f;
        s[48] = 21;
        run(48, 2, 50);
    }

    /** Puts the hero on a floor cell beside the given cell, facing it, and steps onto it. */
    void stepOnto(int cell) {
        byte[] map = (byte[]) g.get("mapCells");
        int[] off = {-32, 1, 32, -1};
        for (int d = 0; d < 4; d++) {
            if (map[cell - off[d]] == 1) {
                g.stats()[8] = cell - off[d];
                g.stats()[9] = d;
                g.key(Game.UP);
                return;
            }
        }
        fail("no floor beside " + cell);
    }

    /** The cell of the first event row on this floor whose map tile is t and column 2 is c2. */
    int eventCell(int t, String c2) {
        byte[] map = (byte[]) g.get("mapCells");
        for (String[] row : (String[][]) g.get("events")) {
            if (row != null && map[Integer.parseInt(row[0])] == t && (c2 == null || row[2].equals(c2))) {
                return Integer.parseInt(row[0]);
            }
        }
        throw new AssertionError("no tile " + t + " with " + c2);
    }

    int monsterCell(int m) {
        return eventCell(6, "" + m);
    }
}

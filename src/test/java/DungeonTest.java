/*
 * Drives the dungeon after a setup that leaves town with a Dice random source whose draws all
 * return v, 149 unless a test changes it. Helpers place the hero by cell and facing on a 32-wide
 * map (cell = y * 32 + x, facing 0 north to 3 west). They load floors through state[48] 21 and
 * read messages, prompts, flags, explored bits and minimap pixels. The tests step, turn and press
 * FIRE, then check positions, floor numbers, tile kinds in state[32], stats and texts.
 */
import static org.junit.Assert.*;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class DungeonTest {
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE;

    /** randomBelow(n) gives v % n. */
    static class Dice extends Random {
        int v = 149;

        public int nextInt() {
            return v;
        }
    }

    final Dice dice = new Dice();
    Game game;
    int[] s, st;
    String[] t;
    byte[] map;

    @Before
    public void toDungeon() throws Exception {
        game = DD2MIDlet.instance == null ? Game.start() : Game.restart();
        game.newGame();
        // The dice is installed before leaving town, so every draw in the dungeon is predictable.
        game.set("random", dice);
        s = game.state();
        st = game.stats();
        t = game.texts();
        // Town row 4 leads to the dungeon, so DOWN is pressed until the cursor state[41] reaches
        // it.
        while (s[41] != 4) {
            game.key(DOWN);
        }
        game.key(FIRE);
        game.until(47, 10, 60);
        game.until(48, 2, 60);
        map = (byte[]) game.get("mapCells");
    }

    void at(int cell, int facing) {
        st[8] = cell;
        st[9] = facing;
        // This frame lets the game take in the new cell and facing before the next key.
        game.frame();
    }

    void load(int floor, int cell, int facing) {
        s[49] = floor;
        // state[48] 21 runs the game's floor loading, and the cell and facing given are kept:
        // load(2, 487, 1) leaves the hero at 487 facing 488.
        s[48] = 21;
        at(cell, facing);
        game.until(48, 2, 60);
        // The map array is read again because a load replaces it.
        map = (byte[]) game.get("mapCells");
    }

    /** The message once it has been typed out. */
    String shown() {
        // state[19] turns nonzero once the message is fully typed, and up to 100 frames are
        // allowed for that.
        for (int i = 0; i < 100 && s[19] == 0; i++) {
            game.frame();
        }
        StringBuffer[] l = (StringBuffer[]) game.get("messageRows");
        return l[0].toString() + l[1];
    }

    /** A two-choice prompt showing text n: answers 确定. */
    void yes(int n) {
        yes(t[n]);
    }

    void yes(String text) {
        assertEquals(text, shown());
        // state[51] 11 is the two-choice prompt, and state[24] 0 means the first choice is
        // selected, so FIRE confirms it.
        game.until(51, 11, 20);
        assertEquals(0, s[24]);
        game.key(FIRE);
    }

    /** Confirms a message that waits for FIRE, then back to walking. */
    void ok() {
        shown();
        game.key(FIRE);
        game.until(48, 2, 60);
    }

    int flag(int i) {
        return ((int[]) game.get("flags"))[i];
    }

    boolean explored(int x, int y) {
        // exploredBits[3] is floor 3's bitmap: each row y takes 4 bytes (32 bits), so (2, 27) is
        // bit 2 of byte 108.
        return (((byte[][]) game.get("exploredBits"))[3][y * 4 + x / 8] & (1 << x % 8)) != 0;
    }

    /** Whether the minimap shows cell (x, y) as unexplored (grey), the hero being at (hx, hy). */
    boolean grey(int x, int y, int hx, int hy) {
        int[] rgb = new int[1];
        // The minimap draws 5-pixel cells with the hero 6 cells in from its corner at (134, 18);
        // with the hero at (2, 30), cell (2, 26) is sampled at (164, 28).
        game.screen.getRGB(rgb, 0, 1, 134 + 5 * (x - hx + 6), 18 + 5 * (y - hy + 6), 1, 1);
        return (rgb[0] & 0xffffff) == 0x808080;
    }

    boolean holds(int item) {
        for (int id : (int[]) game.get("itemIds")) {
            if (id == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void walkTurnWallAndMaps() {
        // The entrance is floor 3, cell 962 = (2, 30), facing north.
        assertEquals(3, s[49]);
        assertEquals(962, st[8]);
        assertEquals(0, st[9]);
        // At the start the marks reach (2, 27) but not (2, 26); one step north to (2, 29) marks
        // (2, 26) and removes its grey, while (2, 25) stays grey.
        assertTrue(explored(2, 27));
        assertFalse(explored(2, 26));
        assertTrue(grey(2, 26, 2, 30));
        game.key(UP);
        assertEquals(930, st[8]);
        assertTrue(explored(2, 26));
        assertFalse(grey(2, 26, 2, 29));
        assertTrue(grey(2, 25, 2, 29));
        game.key(RIGHT);
        assertEquals(1, st[9]);
        // East of 930 is a wall, so the step shows text 38 and leaves the hero in place.
        game.key(UP);
        assertEquals(t[38], shown());
        assertEquals(930, st[8]);
        // LEFT turns one facing counter-clockwise, so two presses from east face west (3), and
        // DOWN turns round to east (1).
        game.keys(LEFT, LEFT);
        assertEquals(3, st[9]);
        game.key(DOWN);
        assertEquals(1, st[9]);
        // RSK opens the map view (state[48] 9) with its cursor state[38], state[39] on the hero's
        // (2, 29); LSK closes it.
        game.key(Game.RSK);
        assertEquals(9, s[48]);
        assertEquals(2, s[38]);
        assertEquals(29, s[39]);
        game.keys(UP, LEFT, LEFT);
        assertEquals(28, s[39]);
        assertEquals(1, s[38]);
        game.key(Game.LSK);
        assertEquals(2, s[48]);
    }

    @Test
    public void doorsOpenLockedAndKeyed() {
        at(771, 1); // floor 3: door (tile 4) at 772, locked door (tile 5, key flag 4) at 516
        // FIRE at a plain door shows text 35 and carries the hero through to the cell beyond, 773.
        game.key(FIRE);
        assertEquals(t[35], shown());
        game.until(48, 2, 20);
        assertEquals(773, st[8]);
        at(515, 1);
        // Without flag 4 the locked door shows text 36 and the hero stays at 515; once the flag is
        // set, it opens with text 37.
        game.key(FIRE);
        assertEquals(t[36], shown());
        game.until(48, 2, 20);
        assertEquals(515, st[8]);
        ((int[]) game.get("flags"))[4] = 1;
        game.key(FIRE);
        assertEquals(t[37], shown());
        game.until(48, 2, 20);
        assertEquals(517, st[8]);
    }

    @Test
    public void stairsDownUpAndBackToTown() {
        at(518, 1); // stairs down at 519; on floor 4 the same cell holds stairs up
        game.key(UP);
        yes(40);
        game.until(48, 21, 30);
        game.until(48, 2, 30);
        assertEquals(4, s[49]);
        assertEquals(519, st[8]);
        // RIGHT faces south, UP steps off the stairs, DOWN turns north, and UP steps back onto the
        // same cell, now stairs up.
        game.keys(RIGHT, UP, DOWN, UP);
        yes(41);
        game.until(48, 21, 30);
        game.until(48, 2, 30);
        assertEquals(3, s[49]);
        assertEquals(519, st[8]);
        // Cell 961, west of the entrance, is the way out; confirming text 39 returns to town
        // (state[47] 9).
        at(962, 3);
        game.key(UP);
        yes(39);
        game.until(47, 9, 30);
    }

    @Test
    public void tileEvents() {
        at(773, 1); // floor 3: treasure at 774 (no event row: gold)
        game.key(UP);
        yes(42);
        ok();
        // Gold rises by 1 + 149 % 11 = 7, from 200 to 207, and the chest's cell becomes floor (1).
        assertEquals(200 + 1 + 149 % 11, st[1]);
        assertEquals(1, map[774]);
        at(386, 0); // hidden chest: 调查 in the info menu
        game.keys(FIRE, DOWN, FIRE);
        yes(((String[]) game.get("itemNames"))[30] + t[43]);
        ok();
        assertTrue(holds(30));
        // Taking the hidden chest sets flag 0.
        assertEquals(1, flag(0));
        at(898, 1); // inscription at 899
        game.key(UP);
        assertEquals(t[45], shown());
        game.key(FIRE);
        // After text 45, state[51] 2 shows the first event row's inscription, which is then also
        // kept in notes.
        game.until(51, 2, 10);
        String note = ((String[][]) game.get("events"))[0][1];
        assertEquals(note, shown());
        ok();
        assertArrayEquals(new String[]{note}, (String[]) game.get("notes"));
        at(674, 1); // trap at 675
        game.key(UP);
        assertEquals(t[46], shown());
        game.until(48, 2, 40);
        // The trap costs 5 of the 20 HP, and the fountain restores all 20.
        assertEquals(20 - 5, st[6]);
        at(834, 1); // fountain at 835 (heal)
        game.key(UP);
        yes(47);
        ok();
        assertEquals(20, st[6]);

        load(2, 487, 1); // floor 2: NPC 1 at 488
        game.key(UP);
        yes(50);
        assertEquals(t[68], shown());
        ok();
        // With the roll at 3, the spinner leaves the hero facing west (3).
        dice.v = 3;
        at(361, 1); // spinner at 362
        game.key(UP);
        assertEquals(t[49], shown());
        assertEquals(3, st[9]);
        game.until(48, 2, 20);
        at(547, 3); // pit at 546 (fall)
        game.key(UP);
        game.frame();
        // "AD" is the name typed in newGame with keys 2 and 3; the pit drops the hero from floor 2
        // to floor 3 at the same cell, 546.
        assertEquals(t[48] + "AD" + t[62], shown());
        ok();
        assertEquals(3, s[49]);
        assertEquals(546, st[8]);

        load(1, 304, 2); // floor 1: teleporter at 336 to 404
        game.key(UP);
        assertEquals(t[71], shown());
        assertEquals(404, st[8]);
    }

    @Test
    public void emptyNotesListScrolls() {
        // With no notes yet, FIRE, FIRE opens the notes list (state[48] 50); DOWN keeps it there
        // on the empty list, and FIRE returns to the menu (11).
        assertNull(game.get("notes"));
        game.keys(FIRE, FIRE);
        assertEquals(50, s[48]);
        game.key(DOWN);
        assertEquals(50, s[48]);
        game.key(FIRE);
        assertEquals(11, s[48]);
    }

    @Test
    public void classifyTileKinds() {
        // Each pair is the map byte written north of the entrance and the kind the step leaves in
        // state[32]; bytes 1, 8 and 17 all give 0.
        int[][] cases = {{1, 0}, {2, 4}, {3, 5}, {6, 6}, {7, 7}, {8, 0}, {9, 9}, {10, 10}, {11, 11}, {12, 12},
                {13, 13}, {14, 14}, {15, 7}, {16, 19}, {17, 0}};
        for (int[] c : cases) {
            map[930] = (byte) c[0];
            step(962, 0);
            assertEquals("byte " + c[0], c[1], s[32]);
        }
        // Byte 15 depends on the roll: 149 gives kind 7, and a roll of 0 gives 6.
        dice.v = 0;
        map[930] = 15;
        step(962, 0);
        assertEquals(6, s[32]);
        step(962, 3);
        // Facing west steps onto 961, the way out, which is kind 3.
        assertEquals("cell 961", 3, s[32]);
    }

    /** One step forward, up to the tile's kind (the event itself runs on the next frame). */
    void step(int cell, int facing) {
        // state[48] is set to 2 so the step is taken from walking; only one frame runs while UP is
        // held, unlike Game.key, which runs another after the release.
        s[48] = 2;
        st[8] = cell;
        st[9] = facing;
        game.canvas.keyPressed(UP);
        game.frame();
        game.canvas.keyReleased(UP);
    }

    @Test
    public void keyedDoorWithoutKeyFlagOpens() {
        // Tile 5 written at 930 or 613, away from 516, opens with the plain-door text 35 and
        // passes the hero through without flag 4.
        map[930] = 5;
        game.key(FIRE);
        assertEquals(t[35], shown());
        game.until(48, 2, 20);
        assertEquals(898, st[8]);
        map[613] = 5;
        at(612, 1);
        game.key(FIRE);
        assertEquals(t[35], shown());
        game.until(48, 2, 20);
        assertEquals(614, st[8]);
    }

    @Test
    public void dangerSenseWarnsBeforeEventTiles() throws Exception {
        // Item 29 makes the game warn with text 73 when the hero turns toward the inscription at
        // 899, and again when facing 613.
        game.call("addItem", 29);
        at(898, 0);
        game.key(RIGHT);
        assertEquals(t[73], shown());
        game.until(48, 2, 20);
        at(612, 0);
        game.key(RIGHT);
        assertEquals(t[73], shown());
        game.until(48, 2, 20);
        ((int[]) game.get("flags"))[7] = 1;
        // With flag 7 set the warning is no longer given, and the message stays empty.
        game.keys(LEFT, RIGHT);
        assertEquals("", shown());
        // Stepping onto kind 13 with a trap byte ahead warns with text 73, and the step's own
        // event still reaches state[48] 10 with kind 13.
        map[930] = 13;
        map[898] = 10;
        at(962, 0);
        game.key(UP);
        assertEquals(t[73], shown());
        game.until(48, 10, 20);
        assertEquals(13, s[32]);
    }

    @Test
    public void stairsStopAtTopAndBottomFloors() {
        load(7, 692, 0);
        // Stairs down (2) on floor 7 and stairs up (3) on floor 0 still prompt and reload, but the
        // floor stays 7 or 0 and the hero stays on the stairs' cell.
        map[660] = 2;
        game.key(UP);
        yes(40);
        game.until(48, 21, 30);
        game.until(48, 2, 30);
        assertEquals(7, s[49]);
        assertEquals(660, st[8]);
        load(0, 248, 0);
        map[216] = 3;
        game.key(UP);
        yes(41);
        game.until(48, 21, 30);
        game.until(48, 2, 30);
        assertEquals(0, s[49]);
        assertEquals(216, st[8]);
    }

    @Test
    public void ownLoopKeepsItsFramePaceInTheMaze() throws Exception {
        load(3, 386, 0);
        int timer = s[3];
        // running is set before the thread starts, because the helper's constructor cleared it to
        // stop the game's own loop.
        GameCanvas.running = true;
        Thread loop = new Thread(game.canvas);
        loop.start();
        Thread.sleep(2000);
        GameCanvas.running = false;
        loop.join(5000);
        assertEquals("no battle", 2, s[48]);
        assertTrue("the loop ran", s[3] < timer);
        // The timer state[3] drops once a frame; two seconds at ten frames a second is about 20,
        // so the bound of 40 leaves slack, and a battle would fail the first check.
        assertTrue("about ten frames a second: " + (timer - s[3]), timer - s[3] <= 40);
    }

    @Test
    public void twelveChineseCharactersFillTwoRows() throws Exception {
        // Twelve wide characters split six to a row, leaving overflowText empty.
        game.call("showText", "一二三四五六七八九十百千", 0);
        shown();
        StringBuffer[] l = (StringBuffer[]) game.get("messageRows");
        assertEquals("一二三四五六", l[0].toString());
        assertEquals("七八九十百千", l[1].toString());
        assertEquals("", game.get("overflowText").toString());
    }

    @Test
    public void encounterTimerOnlyOnFloorsAboveTheLevel() {
        // On floor 3 with stats[5] at 4, the timer state[3] does not move in 400 frames; at 3 it
        // counts down one per frame and starts a battle (state[48] 8) after timer frames.
        st[5] = 4;
        int timer = s[3];
        game.frames(400);
        assertEquals(2, s[48]);
        assertEquals(timer, s[3]);
        st[5] = 3;
        game.frames(timer - 1);
        assertEquals(2, s[48]);
        game.frame();
        assertEquals(8, s[48]);
        // The enemy id is state[55] plus the roll modulo state[56].
        assertEquals(149 % s[56], s[27] - s[55]);
    }
}

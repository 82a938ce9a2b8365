/*
 * Exercises the town menus through key presses: church healing and saving, shop buying and
 * selling, item use and equipping, the status panel, evasion rules and the save record layout.
 * Each test calls town, which boots or restarts the game and waits for town sub-state 4. After
 * that, pick moves a cursor slot down and presses FIRE, go advances frames until a sub-state is
 * reached, and msg returns the message text once it is complete. The tests change the game's stats
 * and arrays in place and expect the game to see those changes.
 */
import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class TownTest {
    static final int FIRE = Game.FIRE, DOWN = Game.DOWN, LSK = Game.LSK;
    /**
     * Static, so it survives the new instance JUnit creates for each test: the first test starts
     * the emulator and later tests restart it.
     */
    static boolean booted;
    Game g;

    private void town() throws Exception {
        g = booted ? Game.restart() : Game.start();
        booted = true;
        g.newGame();
        go(4);
    }

    /** Frames until town sub-state s; a message that waits for FIRE gets it. */
    private void go(int s) {
        // The 500-frame limit stops a wrong state from looping forever; the assertion that follows
        // then reports the failure.
        for (int i = 0; i < 500 && g.state()[52] != s; i++) {
            // FIRE is sent instead of a frame here, so a message shown along the way does not hold
            // up the wait.
            if (g.state()[19] == 1 && g.state()[20] == 1) {
                g.key(FIRE);
            } else {
                g.frame();
            }
        }
        assertEquals(s, g.state()[52]);
    }

    /** Moves cursor state[c] down to row r, then FIRE. */
    private void pick(int c, int r) {
        // Only DOWN is pressed, and at most 40 times; the assertion catches a cursor that never
        // reaches row r.
        for (int i = 0; i < 40 && g.state()[c] != r; i++) {
            g.key(DOWN);
        }
        assertEquals(r, g.state()[c]);
        g.key(FIRE);
    }

    /** The message once it has finished showing. */
    private String msg() {
        // Waits at most 100 frames for state()[19] to become 1; the rows are read either way, so a
        // timeout shows up as a text mismatch.
        for (int i = 0; i < 100 && g.state()[19] != 1; i++) {
            g.frame();
        }
        StringBuffer[] l = (StringBuffer[]) g.get("messageRows");
        // The leading "" makes the four StringBuffers join as one string.
        return "" + l[0] + l[1] + l[2] + l[3];
    }

    private String t(int n) {
        return g.texts()[n];
    }

    private int[] ints(String f) {
        return (int[]) g.get(f);
    }

    private int call(String name, Object... a) throws Exception {
        Object r = g.call(name, a);
        // Results that are not an Integer, including void calls, become 0, so this helper can wrap
        // any game method.
        return r instanceof Integer ? (Integer) r : 0;
    }

    private int bagItem(int pos) {
        // Bag position leads to a slot index, and that slot index leads to an item id.
        return ints("itemIds")[ints("itemSlots")[pos]];
    }

    private int[] panel() throws Exception {
        return new int[]{call("getAttack"), call("getDefense"), call("getEvasion", 0)};
    }

    @Test
    public void churchRecoversHpAndCuresPoison() throws Exception {
        town();
        // stats()[6] is lowered and stats()[13] set, so the church has something to restore;
        // afterwards stats()[6] must equal hpTable[0] and stats()[13] must be 0.
        g.stats()[6] = 3;
        g.stats()[13] = 1;
        pick(41, 0);
        go(6);
        pick(42, 0);
        go(16);
        pick(24, 0);
        go(6);
        assertEquals(ints("hpTable")[0], g.stats()[6]);
        assertEquals(0, g.stats()[13]);
        assertEquals(t(106), msg());
    }

    @Test
    public void churchSaveThenContinueResumesInTown() throws Exception {
        town();
        g.stats()[1] = 1234;
        call("addItem", 24);
        String[] notes = {"石碑上的字"};
        g.set("notes", notes);
        pick(41, 0);
        go(6);
        pick(42, 1);
        go(16);
        pick(24, 0);
        go(19);
        g.key(FIRE);
        go(6);
        assertEquals(t(116), msg());
        int[] stats = g.stats().clone();
        g = Game.restart();
        g.toTitle();
        // Row 1 is only reachable when a save exists; up to 4 DOWN presses look for it.
        for (int i = 0; i < 4 && g.state()[44] != 1; i++) {
            g.key(DOWN);
        }
        assertEquals("continue offered", 1, g.state()[44]);
        g.key(FIRE);
        g.until(47, 14, 10);
        g.key(FIRE);
        assertEquals(9, g.state()[47]);
        go(4);
        // The entire stats array must come back unchanged, including the 1234 gold set before
        // saving.
        assertArrayEquals(stats, g.stats());
        assertEquals("AD", g.get("playerName"));
        assertEquals(24, bagItem(0));
        assertArrayEquals("the notes kept by the church save", notes, (String[]) g.get("notes"));
    }

    @Test
    public void shopBuyRefusalsAndEquipNow() throws Exception {
        town();
        pick(41, 1);
        go(8);
        pick(43, 0);
        go(12);
        pick(14, 0);
        go(16);
        pick(24, 0);
        go(16);
        assertEquals(t(127), msg());
        // Gold starts at 200 and the row 0 item costs 40: 200 - 40 = 160.
        assertEquals(160, g.stats()[1]);
        pick(24, 0);
        go(12);
        assertEquals(t(110), msg());
        // The equipped slot in stats()[10] points at item 0, the item just bought.
        assertEquals(0, ints("itemIds")[g.stats()[10]]);
        // 39 is one below the 40 price, so the purchase is refused with t(108) and gold stays at
        // 39.
        g.stats()[1] = 39;
        pick(14, 0);
        go(16);
        pick(24, 0);
        go(12);
        assertEquals(t(108), msg());
        assertEquals(39, g.stats()[1]);
        assertEquals(1, g.state()[60]);
        g.stats()[1] = 200;
        // state()[60] counts the bag's items; filling the bag to 30 makes the next purchase fail
        // with t(109) even though 200 gold is enough.
        while (g.state()[60] < 30) {
            call("addItem", 24);
        }
        pick(14, 0);
        go(16);
        pick(24, 0);
        go(12);
        assertEquals(t(109), msg());
        assertEquals(200, g.stats()[1]);
    }

    @Test
    public void shopSellAndUnsellableRefused() throws Exception {
        town();
        call("addItem", 0);
        call("addItem", 7);
        pick(41, 1);
        go(8);
        pick(43, 4);
        go(13);
        pick(14, 0);
        go(16);
        pick(24, 0);
        go(13);
        assertEquals(t(110), msg());
        // Item 0 sells for 20: 200 + 20 = 220, and the count drops to 1.
        assertEquals(220, g.stats()[1]);
        assertEquals(1, g.state()[60]);
        pick(14, 0);
        // Item 7 is now in row 0; selling it shows t(145) with no confirm step, and gold, count
        // and bag stay as they were.
        assertEquals(t(145), msg());
        go(13);
        assertEquals(220, g.stats()[1]);
        assertEquals(1, g.state()[60]);
        assertEquals(7, bagItem(0));
    }

    @Test
    public void itemsPotionAntidoteEquipUnequip() throws Exception {
        town();
        // A Random whose nextInt always returns 0 gives a fixed healing amount.
        g.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        g.stats()[6] = 5;
        g.stats()[13] = 1;
        for (int id : new int[]{24, 25, 1, 8, 15}) {
            call("addItem", id);
        }
        pick(41, 2);
        go(9);
        pick(14, 0);
        go(9);
        // HP goes from 5 to 9, the expected value written as 5 + 20 / 5; the potion is used up and
        // item 25 moves to position 0.
        assertEquals(5 + 20 / 5, g.stats()[6]);
        assertEquals(25, bagItem(0));
        pick(14, 0);
        go(9);
        assertEquals(0, g.stats()[13]);
        assertEquals(3, g.state()[60]);
        int[] slots = ints("itemSlots");
        // Each remaining row is fired once to equip it into stats()[10 + r], then fired again to
        // clear it to -1; the bag slots do not change.
        for (int r = 0; r < 3; r++) {
            pick(14, r);
            assertEquals(slots[r], g.stats()[10 + r]);
        }
        for (int r = 0; r < 3; r++) {
            pick(14, r);
            assertEquals(-1, g.stats()[10 + r]);
        }
        assertEquals(9, g.state()[52]);
    }

    @Test
    public void statusNumbersFollowEquipment() throws Exception {
        town();
        for (int id : new int[]{6, 8, 15}) {
            call("addItem", id);
        }
        pick(41, 3);
        go(11);
        // With nothing equipped the panel reads attack 10, defense 10, evasion 1.
        assertArrayEquals(new int[]{10, 10, 1}, panel());
        g.key(FIRE);
        go(4);
        pick(41, 2);
        go(9);
        pick(14, 0);
        pick(14, 1);
        pick(14, 2);
        g.key(LSK);
        go(4);
        pick(41, 3);
        go(11);
        // With items 6, 8 and 15 equipped, attack rises by 34, defense by 2 + 1, and evasion
        // becomes -1.
        assertArrayEquals(new int[]{10 + 34, 10 + 2 + 1, -1}, panel());
    }

    @Test
    public void evasionModifiersFirstMatchWins() throws Exception {
        town();
        int[] ids = ints("itemIds"), s = g.stats();
        // The first five itemIds are overwritten with these ids, so slot numbers 0-4 in
        // stats()[10..12] refer to these items directly.
        System.arraycopy(new int[]{6, 13, 14, 20, 21}, 0, ids, 0, 5);
        s[4] = 5;
        // Each case is {stats()[10], stats()[11], stats()[12], expected}, with stats()[4] at 5.
        // For example, in {-1, 1, 4, 1} slot 1 (item 13) decides the result even though slot 4 is
        // also set. In {-1, -1, 4, 4} slot 4 alone gives 4, and with nothing equipped the result
        // is stats()[4].
        int[][] cases = {{0, 1, -1, -1}, {-1, 1, 4, 1}, {-1, 2, -1, 2}, {-1, -1, 3, 2}, {-1, -1, 4, 4}, {-1, -1, -1, 5}};
        for (int[] c : cases) {
            s[10] = c[0];
            s[11] = c[1];
            s[12] = c[2];
            assertEquals(Arrays.toString(c), c[3], call("getEvasion", 0));
        }
        s[12] = 4;
        // Slot 4 in stats()[12] with an argument of 3 gives 5 + 3 - 1 = 7.
        assertEquals(5 + 3 - 1, call("getEvasion", 3));
    }

    /** From the shop menu: buys row 0 of shop row r with this gold, answers the equip prompt if one is given. */
    private String buy(int r, int gold, int... equip) {
        pick(43, r);
        go(12);
        // Gold is set after entering the list but before choosing, so the price check sees this
        // amount.
        g.stats()[1] = gold;
        pick(14, 0);
        go(16);
        pick(24, 0);
        // Without an equip argument only the confirm prompt is answered.
        if (equip.length > 0) {
            go(16);
            pick(24, equip[0]);
        }
        go(12);
        String m = msg();
        // LSK goes back to sub-state 8, so the next buy starts from the shop menu.
        g.key(LSK);
        go(8);
        return m;
    }

    @Test
    public void shopRules() throws Exception {
        town();
        int[] ids = ints("itemIds"), s = g.stats();
        pick(41, 1);
        go(8);
        pick(43, 0);
        go(12);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, -2}, Arrays.copyOf(ints("listItemIds"), 6));
        pick(14, 0);
        go(16);
        // Answering row 1 of the confirm prompt refuses the purchase with t(118) and leaves the
        // bag empty.
        pick(24, 1);
        go(12);
        assertEquals(t(118), msg());
        assertEquals(0, g.state()[60]);
        g.key(LSK);
        go(8);
        assertEquals(t(110), buy(0, 40, 0));
        assertEquals(0, s[1]);
        int weapon = s[10];
        assertEquals(0, ids[weapon]);
        // stats()[10] keeps the earlier item and stats()[12] now holds item 15.
        buy(2, 20, 0);
        assertEquals(weapon, s[10]);
        assertEquals(15, ids[s[12]]);
        // Answering row 1 of the equip prompt leaves stats()[11] empty; item 8 goes into bag
        // position 2.
        buy(1, 30, 1);
        assertEquals(-1, s[11]);
        assertEquals(8, bagItem(2));
        assertEquals(t(110), buy(3, 20));
        assertEquals(24, bagItem(3));
        assertEquals(0, s[1]);
        pick(43, 4);
        go(13);
        // 99990 + 20 = 100010 goes over the limit, so gold must stop at 99999. The first attempt
        // is declined through row 1 with t(120), and the count stays at 4.
        s[1] = 99990;
        pick(14, 0);
        go(16);
        pick(24, 1);
        go(13);
        assertEquals(t(120), msg());
        assertEquals(4, g.state()[60]);
        pick(14, 0);
        go(16);
        pick(24, 0);
        go(13);
        assertEquals(99999, s[1]);
        // The sold item 0 was equipped in stats()[10], which is cleared. Item 15 moves to position
        // 0 and stays equipped in stats()[12].
        assertEquals(-1, s[10]);
        assertEquals(15, ids[s[12]]);
        assertEquals(15, bagItem(0));
    }

    @Test
    public void saveRecordLayoutAndLoad() throws Exception {
        town();
        int[] s = g.stats(), ids = ints("itemIds"), slots = ints("itemSlots"), flags = ints("flags");
        byte[][] seen = (byte[][]) g.get("exploredBits");
        for (int id : new int[]{24, 1, 15}) {
            call("addItem", id);
        }
        // Removes one of the three added items, leaving 2, the count loadGame must restore into
        // state()[60].
        call("removeItem", 0);
        s[0] = 77;
        s[1] = 4321;
        s[10] = 1;
        s[13] = 1;
        flags[5] = 3;
        seen[3][7] = 0x5A;
        call("saveGame");
        RecordStore rs = RecordStore.openRecordStore("DeepDungeon", false);
        assertEquals(1, rs.getNumRecords());
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        // The record is read back field by field: int 1, a 10-byte name padded with zeros, every
        // stats int, the int 1000, itemIds, itemSlots, 128 bytes per exploredBits row, then flags,
        // with nothing after.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        assertEquals(1, in.readInt());
        byte[] name = new byte[10];
        in.readFully(name);
        assertArrayEquals(Arrays.copyOf("AD".getBytes(), 10), name);
        for (int[] a : new int[][]{s, {1000}, ids, slots}) {
            for (int v : a) {
                assertEquals(v, in.readInt());
            }
        }
        for (byte[] b : seen) {
            byte[] r = new byte[128];
            in.readFully(r);
            assertArrayEquals(b, r);
        }
        for (int v : flags) {
            assertEquals(v, in.readInt());
        }
        assertEquals(-1, in.read());
        // Offset 70 is 4 + 10 + 14 × 4, the int after the 14 stats that held 1000 before; with
        // state()[47] at 10 the save writes state()[49], 5, there instead.
        g.state()[47] = 10;
        g.state()[49] = 5;
        call("saveGame");
        g.state()[47] = 9;
        rs = RecordStore.openRecordStore("DeepDungeon", false);
        // Still one record: saving again replaces the first record instead of adding a second.
        assertEquals(1, rs.getNumRecords());
        assertEquals(5, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1), 70, 4)).readInt());
        rs.closeRecordStore();
        int[][] before = {s.clone(), ids.clone(), slots.clone(), flags.clone()};
        // Everything is cleared before loadGame, so the equality checks show that loading restored
        // each value, the item count and the name.
        Arrays.fill(s, 0);
        Arrays.fill(ids, -1);
        Arrays.fill(slots, -1);
        Arrays.fill(flags, 0);
        seen[3][7] = 0;
        g.state()[60] = 0;
        g.set("playerName", "");
        call("loadGame");
        assertArrayEquals(before, new int[][]{s, ids, slots, flags});
        assertEquals(0x5A, seen[3][7]);
        assertEquals(2, g.state()[60]);
        assertEquals(5, g.state()[49]);
        assertEquals("AD", g.get("playerName"));
    }
}

/*
 * Plays battles in the dungeon against a fixed random source whose every draw returns rnd.v, so
 * enemy choice, damage, healing and flight come out as exact numbers. Each test enters a battle
 * through DungeonPlay's encounter() or by stepping onto a monster cell. It then picks commands
 * with command(), reads the screen's message rows and waits for walking (state[48] 2) to return.
 * Hit rates and the experience-to-level table are checked directly through call().
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class BattleTest extends DungeonPlay {
    @Test
    public void attackItemSpellFleeEnemyTurnVictory() throws Exception {
        toDungeon();
        give(24);
        give(26);
        // Hit points start at 10 so the potion and the enemy's blow give distinct totals: 10 + 6 =
        // 16, then 16 - 4 = 12.
        g.stats()[6] = 10;
        encounter(50);
        assertEquals(2, s[27]);
        // Each LEFT moves the command cursor state[29] by one, so two presses from 0 reach 2, and
        // RIGHT steps back to 1.
        g.keys(Game.LEFT, Game.LEFT);
        assertEquals("the wheel turns more than once", 2, s[29]);
        g.key(Game.RIGHT);
        assertEquals(1, s[29]);
        g.key(Game.FIRE);
        assertEquals(7, s[50]);
        g.key(Game.FIRE);
        run(50, 18, 100);
        assertEquals("potion: 20 * 2 / 10 + 50 % 3", 16, g.stats()[6]);
        run(50, 3, 100);
        assertEquals("enemy: (11 - 10) * (2 + 50 % 3)", 12, g.stats()[6]);
        command(2);
        // With the roll at 50 flight succeeds and the hero is back to walking, while the later
        // test shows that a roll of 35 fails.
        assertEquals(g.texts()[81], message());
        run(48, 2, 50);

        // A roll of 0 picks enemy 0 and zeroes every modulo term, so the enemy's blow is 1 * 2 =
        // 2, taking HP from 9 to 7.
        encounter(0);
        assertEquals(0, s[27]);
        command(1);
        g.key(Game.FIRE);
        run(50, 17, 100);
        assertEquals(g.get("enemyName") + g.texts()[99], message());
        assertEquals("the spell costs 3", 9, g.stats()[6]);
        run(50, 3, 100);
        assertEquals("enemy: 1 * (2 + 0)", 7, g.stats()[6]);
        command(0);
        // With the roll still 0 the attack wins, and the victory message ends in the experience
        // gained, 3, which is now all of stats[0].
        run(50, 30, 100);
        assertEquals(g.texts()[79] + "3", message());
        assertEquals(3, g.stats()[0]);
        run(48, 2, 100);
    }

    @Test
    public void levelUpWithPointAllocation() throws Exception {
        toDungeon();
        // Experience 19 is one below the level-2 threshold of 20 checked in experienceToLevel, so
        // the 3 points from enemy 0 cross it.
        g.stats()[0] = 19;
        encounter(0);
        g.key(Game.FIRE);
        run(50, 37, 200);
        assertEquals(2, g.stats()[5]);
        assertEquals(g.get("playerName") + g.texts()[83], message());
        // state[50] 42 is point allocation with state[6] points to spend; the RIGHT, UP, FIRE
        // answer is refused with text 135 and both points come back.
        run(50, 42, 50);
        assertEquals(2, s[6]);
        g.keys(Game.RIGHT, Game.UP, Game.FIRE);
        assertEquals(g.texts()[135], message());
        run(50, 42, 50);
        assertEquals("a refused confirm starts again", 2, s[6]);
        g.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT, Game.DOWN, Game.FIRE);
        assertEquals(38, s[50]);
        int[] p = g.stats();
        assertArrayEquals(new int[]{11, 10, 1, 2}, new int[]{p[2], p[3], p[4], p[7]});
        run(48, 2, 50);
    }

    @Test
    public void hitDamageAndFleeRules() throws Exception {
        toDungeon();
        int[] foe = (int[]) g.get("enemyStats");
        int[] p = g.stats();
        // Each row holds enemy stat 4, player stat 7, state[68] and the expected percentage; the
        // dodge rows below use player stat 4 and state[68].
        int[][] hit = {{1, 1, 0, 100}, {10, 1, 0, 50}, {5, 3, 1, 60}, {3, 9, 0, 100}};
        for (int[] c : hit) {
            foe[4] = c[0];
            p[7] = c[1];
            s[68] = c[2];
            assertEquals("player hits " + c[0] + "/" + c[1] + "/" + c[2], c[3], call("getPlayerHitRate"));
        }
        int[][] dodge = {{1, 0, 98}, {30, 0, 50}, {10, 2, 88}, {1, 3, 100}};
        for (int[] c : dodge) {
            p[4] = c[0];
            s[68] = c[1];
            assertEquals("enemy hits " + c[0] + "/" + c[1], c[2], call("getEnemyHitRate"));
        }
        p[4] = 1;
        p[7] = 1;
        s[68] = 0;
        give(1);
        give(15);
        p[10] = 0;
        p[12] = 1;
        // A roll of 35 picks enemy 5, and the damage uses 35 % 5 = 0 and 35 % 3 = 2, giving 8 to
        // the enemy and 4 to the hero.
        encounter(35);
        assertEquals(5, s[27]);
        g.key(Game.FIRE);
        run(50, 14, 100);
        assertEquals("(10 + 5 - 7) * (1 + 35 % 5)", g.texts()[77] + "8", message());
        assertEquals(8, foe[0]);
        run(50, 3, 100);
        assertEquals("(12 - (10 + 1)) * (2 + 35 % 3)", 20 - 4, p[6]);
        command(2);
        assertEquals("a roll under 50 fails", g.texts()[80], message());
        run(50, 3, 100);

        rnd.v = 99;
        command(0);
        run(48, 2, 100);
        toFloor(3);
        // A monster from the event table starts an event battle, which leaves state[25] other than
        // -1; there a roll of 50, which fled a random battle, still fails.
        stepOnto(monsterCell(6));
        run(50, 3, 50);
        assertNotEquals(-1, s[25]);
        rnd.v = 50;
        command(2);
        assertEquals("no flight from an event battle", g.texts()[80], message());
    }

    @Test
    public void experienceToLevel() throws Exception {
        g = DD2MIDlet.instance == null ? Game.start() : Game.restart();
        g.toTitle();
        // Pairs of experience and level: 20 reaches level 2, 50 level 3, 14500 level 20, and 65535
        // gives 21.
        int[][] c = {{0, 1}, {19, 1}, {20, 2}, {49, 2}, {50, 3}, {14499, 19}, {14500, 20}, {65534, 20}, {65535, 21}};
        for (int[] e : c) {
            assertEquals("exp " + e[0], e[1], call("getLevelForExp", e[0]));
        }
    }

    @Test
    public void questItemsOnMonsters46And48() throws Exception {
        toDungeon();
        give(33);
        give(32);
        toFloor(7);
        int cell = monsterCell(46);
        stepOnto(cell);
        run(50, 3, 50);
        assertEquals(46, s[27]);
        command(1);
        // DOWN picks the second entry of the row-1 list; against monster 46 it ends the battle at
        // state[50] 39, and the monster's cell turns to floor (1).
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        run(50, 39, 50);
        assertEquals(g.texts()[87], message());
        run(48, 2, 50);
        assertEquals(1, ((byte[]) g.get("mapCells"))[cell]);
        stepOnto(monsterCell(48));
        run(50, 3, 50);
        assertEquals(48, s[27]);
        command(1);
        g.key(Game.FIRE);
        run(50, 35, 50);
        assertEquals(g.texts()[88], message());
        run(48, 2, 50);
        // Beating both quest monsters sets flags 11 and 12 and moves state[47] to 10.
        int[] f = (int[]) g.get("flags");
        assertArrayEquals(new int[]{1, 1}, new int[]{f[11], f[12]});
        assertEquals(10, s[47]);
    }
}

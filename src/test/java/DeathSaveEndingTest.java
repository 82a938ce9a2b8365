/*
 * Covers how a run ends or resumes: death from poison and revival in town, saving in the dungeon
 * and continuing after a restart that keeps the in-memory record stores, and the two boss endings.
 * Bosses are fought with stat 2 at 2000 and a roll of 0, so the first attack wins. The portrait
 * test compares a screen pixel with the enemy image's middle.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class DeathSaveEndingTest extends DungeonPlay {
    @Test
    public void gameOverAndRevivalInTown() throws Exception {
        toDungeon();
        int[] p = g.stats();
        // With one HP and poison at 1, a turn drains the last point, and a turn takes no step, so
        // no tile event interferes.
        p[1] = 201;
        p[6] = 1;
        p[13] = 1;
        g.keys(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals("poison took the last HP", 0, p[6]);
        assertEquals(g.get("playerName") + g.texts()[61], message());
        run(47, 11, 50);
        run(58, 0, 20);
        g.key(Game.FIRE);
        g.until(47, 9, 20);
        // Revival leaves 1 HP, clears the poison and lowers gold from 201 to 150.
        assertArrayEquals(new int[]{1, 0, 150}, new int[]{p[6], p[13], p[1]});
    }

    @Test
    public void dungeonSaveWithNotesThenContinue() throws Exception {
        toDungeon();
        int cell = eventCell(9, null);
        stepOnto(cell);
        run(48, 2, 100);
        String[] notes = (String[]) g.get("notes");
        assertNotNull("the inscription went into the notes", notes);
        int facing = g.stats()[9];
        g.key(Game.FIRE);
        assertEquals(11, s[48]);
        // From the info menu, four DOWN presses and two FIREs reach the save entry and confirm it;
        // state[48] passes 16 and then 20 while the save is written.
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        run(48, 16, 50);
        g.key(Game.FIRE);
        run(48, 20, 5);
        // The "Info" store holds one record for each note.
        RecordStore rs = RecordStore.openRecordStore("Info", false);
        assertEquals(notes.length, rs.getNumRecords());
        rs.closeRecordStore();

        g = Game.restart();
        s = g.state();
        g.toTitle();
        // Because a save exists, the title cursor state[44] starts on row 1.
        assertEquals("the cursor starts on 继续游戏", 1, s[44]);
        g.key(Game.FIRE);
        g.until(47, 14, 5);
        g.key(Game.FIRE);
        assertEquals(10, s[47]);
        run(48, 2, 50);
        assertArrayEquals(new int[]{3, cell, facing}, new int[]{s[49], g.stats()[8], g.stats()[9]});
        assertArrayEquals(notes, (String[]) g.get("notes"));
    }

    void fightBoss(int m) {
        toFloor(7);
        g.stats()[2] = 2000;
        stepOnto(monsterCell(m));
        run(50, 3, 50);
        assertEquals(m, s[27]);
        rnd.v = 0;
        command(0);
        run(50, 33, 100);
        assertEquals(g.get("enemyName") + g.texts()[78], message());
        assertEquals("no experience for a boss", 0, g.stats()[0]);
    }

    @Test
    public void bothEndings() throws Exception {
        toDungeon();
        fightBoss(48);
        // Boss 48 leads to state[47] 22, and boss 49 to 23, 24 and 25; after both, FIRE returns to
        // the title (2).
        run(47, 22, 20);
        g.frames(5);
        g.key(Game.FIRE);
        assertEquals(2, s[47]);

        g.newGame();
        leaveTown();
        fightBoss(49);
        run(47, 23, 20);
        g.until(47, 24, 500);
        g.until(47, 25, 20);
        g.key(Game.FIRE);
        assertEquals(2, s[47]);
    }

    @Test
    public void npcPictureIsCentred() throws Exception {
        toDungeon();
        toFloor(1);
        stepOnto(eventCell(14, "0"));
        run(51, 11, 50);
        Image img = ((Image[]) g.get("enemyImages"))[19 - ((int[]) g.get("firstEnemyIds"))[1]];
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[2];
        img.getRGB(px, 0, 1, w / 2, h / 2, 1, 1);
        // The portrait is centred across the 176-pixel width with its top at 208 * (139 - h) /
        // 224; for a 40-pixel-wide image the middle column is 68 + 20 = 88.
        g.screen.getRGB(px, 1, 1, (176 - w) / 2 + w / 2, 208 * (139 - h) / 224 + h / 2, 1, 1);
        assertEquals("the portrait's middle is at x 88", px[0] & 0xffffff, px[1] & 0xffffff);
    }
}

/*
 * Boots through the logo, loading and intro to the title. It checks that loading applies the
 * default options and fills every text and stat table. It then calls the text parsers directly on
 * CRLF-separated input. parseTable fills a fixed string table with comma-separated cells, one row
 * per line, and splitLines fills a string array with one line per entry.
 */
import static org.junit.Assert.*;
import com.nokia.mid.ui.DeviceControl;
import java.io.InputStream;
import org.junit.Test;

public class StartTest {
    @Test
    public void logoLoadingIntroTitle() throws Exception {
        Game game = Game.start();
        game.until(47, 1, 500);
        // Before loading, entry 0 of the text table is still null.
        assertNull(game.texts()[0]);
        game.until(47, 100, 100);
        // loading: default options applied, no save found, every table filled
        assertArrayEquals(new byte[]{1, 1, 1, 1}, (byte[]) game.get("optionValues"));
        assertEquals(1, DeviceControl.lightLevel);
        assertEquals(1, game.state()[71]);
        for (String f : new String[]{"texts", "enemyNames", "itemNames", "itemDescriptions", "openingLines", "endingALines", "endingBLines", "helpLines"}) {
            for (String s : (String[]) game.get(f)) {
                assertNotNull(f, s);
            }
        }
        assertTrue(((int[][]) game.get("enemyStatTable"))[0][0] > 0);
        assertTrue(((int[][]) game.get("itemStats"))[24][1] > 0);
        assertNotNull(game.get("spriteSheet"));
        game.frames(100);
        assertEquals(100, game.state()[47]);
        game.toTitle();
        // The glyph images are released by the time the title shows.
        assertNull(game.get("glyphImages"));
        // no save: the cursor starts on 新游戏 and Down skips 继续游戏
        assertEquals(0, game.state()[44]);
        game.key(Game.DOWN);
        assertEquals(2, game.state()[44]);
    }

    @Test
    public void textParsersOnCrlfTables() throws Exception {
        Game game = Game.start();
        String[][] table = new String[3][3];
        // The middle row has an empty cell between two commas, which must come out as "" so that
        // -1 stays in the third column; the last row checks multibyte text.
        game.call("parseTable", "ab,c,12\r\nd,,-1\r\n名字,说明,7\r\n", table);
        assertArrayEquals(new String[]{"ab", "c", "12"}, table[0]);
        assertArrayEquals(new String[]{"d", "", "-1"}, table[1]);
        assertArrayEquals(new String[]{"名字", "说明", "7"}, table[2]);
        String[] lines = new String[3];
        game.call("splitLines", "one\r\n\u4e8c\r\nthree 3\r\n", lines);
        assertArrayEquals(new String[]{"one", "\u4e8c", "three 3"}, lines);
        // readTextResource decodes UTF-8 and returns the whole file, CRLF kept for the parsers
        InputStream in = getClass().getResourceAsStream("/d/tx.txt");
        String file = new String(in.readAllBytes(), "UTF-8");
        String read = (String) game.call("readTextResource", "d/tx", 4);
        // Only the common prefix is compared, so a length difference between the two strings does
        // not fail here; the full content is checked line by line below.
        int n = Math.min(file.length(), read.length());
        assertEquals(file.substring(0, n), read.substring(0, n));
        // The array of 146 must match the number of lines in d/tx.txt exactly, because
        // assertArrayEquals against file.split checks both length and content.
        String[] texts = new String[146];
        game.call("splitLines", read, texts);
        assertArrayEquals(file.split("\r\n"), texts);
    }
}

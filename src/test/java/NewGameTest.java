import static org.junit.Assert.*;
import org.junit.Test;

public class NewGameTest {
    @Test
    public void nameOpeningScrollTown() throws Exception {
        Game game = Game.start().toTitle();
        // notes of an earlier game in this run
        game.set("notes", new String[]{"石碑上的字"});
        org.microemu.cldc.sms.Connection.setAccepting(true);
        game.key(Game.FIRE);
        game.command("sendCommand");
        game.command("okCommand");
        assertEquals(15, game.state()[47]);
        game.key(Game.FIRE);
        assertEquals(17, game.state()[47]);
        // an empty name is refused
        game.key(Game.FIRE);
        assertEquals(17, game.state()[47]);
        // key 9 cycles its own group
        for (char c : "WXYZwxyz9".toCharArray()) {
            game.key('9');
            assertEquals(String.valueOf(c), game.get("playerName"));
        }
        game.keys('6', '6', Game.FIRE);
        assertEquals("9N", game.get("playerName"));
        game.frame();
        assertEquals(21, game.state()[47]);
        // the opening scroll ends by itself and the game starts in town
        game.frames(500);
        assertEquals(21, game.state()[47]);
        game.until(47, 9, 200);
        assertArrayEquals(new int[]{0, 200, 10, 10, 1, 1, 20, 1, 0, 0, -1, -1, -1, 0}, game.stats());
        game.until(52, 4, 30);
        assertEquals("9N", game.get("playerName"));
        assertNull("a new game starts with no notes", game.get("notes"));
    }
}

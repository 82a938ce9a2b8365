/*
 * Takes the game from the title into the dungeon and back to town, checking which track plays in
 * each place. Hiding the canvas must stop the player and set currentTrack to -1, and showing it
 * again must start the same track again.
 */
import static org.junit.Assert.*;
import javax.microedition.media.Player;
import org.junit.Test;

public class MusicTest {
    @Test
    public void trackForTitleTownDungeonReleasedWhenHidden() throws Exception {
        Game game = Game.start().toTitle();
        assertEquals(0, game.get("currentTrack"));
        game.newGame().until(52, 4, 30);
        game.keys(Game.UP, Game.UP, Game.FIRE);
        game.until(48, 2, 60);
        assertEquals(1, game.get("currentTrack"));
        Player player = (Player) game.get("musicPlayer");
        assertEquals(Player.STARTED, player.getState());
        // hideNotify and showNotify are called on the canvas directly, the way MIDP calls them
        // when the screen is covered and uncovered.
        game.canvas.hideNotify();
        assertEquals(-1, game.get("currentTrack"));
        assertNotEquals(Player.STARTED, player.getState());
        game.canvas.showNotify();
        assertEquals(1, game.get("currentTrack"));
        // musicPlayer is fetched again here, so the check holds whether showNotify reuses the
        // earlier player or makes a new one.
        assertEquals(Player.STARTED, ((Player) game.get("musicPlayer")).getState());
        // west of the entrance lies the way back to town
        game.keys(Game.LEFT, Game.UP);
        game.until(51, 11, 100);
        game.key(Game.FIRE);
        game.until(47, 9, 30);
        assertEquals(0, game.get("currentTrack"));
    }
}

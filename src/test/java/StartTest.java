import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void logoLoadingIntroTitle() throws Exception {
        Game game = Game.start();
        game.until(47, 1, 500);
        game.until(47, 100, 500);
        game.toTitle();
        game.newGame();
        assertEquals("AD", game.get("pendingLabel"));
    }
}

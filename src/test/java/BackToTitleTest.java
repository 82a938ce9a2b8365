import static org.junit.Assert.*;
import org.junit.Test;

public class BackToTitleTest {
    static final int UP = Game.UP, DOWN = Game.DOWN, FIRE = Game.FIRE;

    @Test
    public void quitToTitleFromTownAndDungeon() throws Exception {
        Game game = Game.start().newGame();
        game.until(52, 4, 30);
        // town 退出 → 终止 → 确定 (返回 is preselected)
        game.keys(UP, FIRE, FIRE);
        game.until(52, 16, 100);
        assertEquals(1, game.state()[24]);
        game.keys(UP, FIRE);
        game.until(47, 2, 20);
        // a second new game in the same run: the caret starts at the first slot
        game.keys(FIRE, FIRE);
        assertEquals(17, game.state()[47]);
        assertEquals(0, game.get("caretX"));
        game.keys('2', '3', FIRE);
        game.until(47, 21, 5);
        game.key(FIRE);
        game.until(52, 4, 30);
        // 离开, then the dungeon's info menu 系统 → 终止 → 确定
        game.keys(UP, UP, FIRE);
        game.until(48, 2, 60);
        game.keys(FIRE, UP, UP, FIRE, DOWN, FIRE);
        game.until(48, 17, 100);
        assertEquals(1, game.state()[24]);
        game.keys(UP, FIRE);
        game.until(47, 2, 20);
    }
}

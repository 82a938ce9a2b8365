import static org.junit.Assert.*;
import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

public class DeviceTest {
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE, LSK = Game.LSK;

    @Test
    public void vibrationOnATrapAndLightFromGameOverSettings() throws Exception {
        Game game = Game.start().newGame();
        game.until(52, 4, 30);
        game.keys(UP, UP, FIRE);
        game.until(48, 2, 60);
        // a trap on the entrance floor, stepped on from the west with one hit point left
        byte[] map = (byte[]) game.get("buffer2");
        int trap = 0;
        while (map[trap] != 10) {
            trap++;
        }
        assertNotEquals(0, map[trap - 1]);
        int[] st = game.stats();
        st[6] = 1;
        st[8] = trap - 1;
        st[9] = 1;
        game.frame();
        game.key(UP);
        assertEquals(trap, st[8]);
        for (int i = 0; i < 100 && !DeviceControl.vibrating; i++) {
            game.frame();
        }
        assertTrue(DeviceControl.vibrating);
        assertEquals(600, DeviceControl.vibraMillis);
        // six frames in all, counting the one that started it
        game.frames(4);
        assertTrue(DeviceControl.vibrating);
        game.frame();
        assertFalse(DeviceControl.vibrating);
        // once the death is told, Fire leads to the game-over screen
        game.until(51, 4, 100);
        game.until(19, 1, 100);
        game.key(FIRE);
        game.until(47, 11, 40);
        // settings from the game-over screen stay open
        game.key(LSK);
        game.frames(3);
        assertEquals(6, game.state()[47]);
        game.keys(DOWN, DOWN, DOWN, LEFT);
        assertEquals(0, DeviceControl.lightLevel);
        game.key(RIGHT);
        assertEquals(1, DeviceControl.lightLevel);
        game.key(LSK);
        assertEquals(11, game.state()[47]);
    }
}

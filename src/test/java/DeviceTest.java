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
        byte[] map = (byte[]) game.get("mapCells");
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

    @Test
    public void scaledImageTakesEachPixelFromItsOwnSourceRowAndColumn() throws Exception {
        Game game = Game.start();
        // 2x2 up to 4x4: each source pixel becomes a 2x2 block
        int[] small = {1, 2, 3, 4};
        int[] up = pixels((javax.microedition.lcdui.Image) game.call("scaleImage",
                javax.microedition.lcdui.Image.createRGBImage(small, 2, 2, false), 4, 4), 4, 4);
        assertArrayEquals(new int[]{1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4}, up);
        // 4x4 down to 2x2: one row and one column of each pair, never the same source row twice
        int[] big = new int[16];
        for (int i = 0; i < 16; i++) {
            big[i] = i;
        }
        int[] down = pixels((javax.microedition.lcdui.Image) game.call("scaleImage",
                javax.microedition.lcdui.Image.createRGBImage(big, 4, 4, false), 2, 2), 2, 2);
        assertArrayEquals(new int[]{5, 7, 13, 15}, down);
    }

    static int[] pixels(javax.microedition.lcdui.Image image, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }
}

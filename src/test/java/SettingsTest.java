/*
 * Changes every option on the title's settings screen and opens the help text. It then restarts to
 * check that the options were stored and applied again. After the restart the backlight is off, no
 * track plays, and text appears one character per frame.
 */
import static org.junit.Assert.*;
import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsSavedAndAppliedAfterRestart() throws Exception {
        Game game = Game.start().toTitle();
        game.keys(Game.DOWN, Game.FIRE);
        assertEquals(6, game.state()[47]);
        // each row one step left: text speed 慢, music, vibration and light off
        game.keys(Game.LEFT, Game.DOWN, Game.LEFT, Game.DOWN, Game.LEFT, Game.DOWN, Game.LEFT);
        assertArrayEquals(new byte[]{0, 0, 0, 0}, (byte[]) game.get("optionValues"));
        assertEquals(0, DeviceControl.lightLevel);
        assertEquals(-1, game.get("currentTrack"));
        // 游戏介绍
        game.keys(Game.DOWN, Game.FIRE);
        assertEquals(26, game.state()[47]);
        assertEquals("【目标】", ((String[]) game.get("helpLines"))[0]);
        game.key(Game.FIRE);
        assertEquals(6, game.state()[47]);
        game.key(Game.LSK);
        assertEquals(2, game.state()[47]);

        // Setting lightLevel back to -1 proves that the restart itself calls setLights again,
        // rather than the check reading the value left from the first run.
        DeviceControl.lightLevel = -1;
        game = Game.restart().toTitle();
        assertArrayEquals(new byte[]{0, 0, 0, 0}, (byte[]) game.get("optionValues"));
        assertEquals(0, DeviceControl.lightLevel);
        // A track is still requested at the title after the restart, but with music off
        // currentTrack stays -1.
        assertEquals(0, game.get("lastRequestedTrack"));
        assertEquals(-1, game.get("currentTrack"));
        // text speed 慢: the town prompt comes one character a frame
        game.newGame().until(52, 4, 30);
        // At the slowest speed, row 0 grows by one character per frame, from 1 to 2.
        assertEquals(1, ((StringBuffer[]) game.get("messageRows"))[0].length());
        game.frame();
        assertEquals(2, ((StringBuffer[]) game.get("messageRows"))[0].length());
    }
}

/*
 * Covers the two ways the MIDlet ends from the title: refusing the purchase offer and the exit
 * entry. Each run boots or restarts the game through run, then reads the MIDlet's private
 * destroyed flag by reflection. The tests check that this flag turns true only at the expected
 * command. The offer's selected row is read from the game's selectedIndex field.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Tests that end the MIDlet (notifyDestroyed; Headless without --quit keeps the JVM). */
public class QuitTest {
    /**
     * Starts the emulator on first use and restarts it after that, depending on whether
     * DD2MIDlet.display is already set, so the tests work in any order.
     */
    static Game run() throws Exception {
        return (DD2MIDlet.display == null ? Game.start() : Game.restart()).toTitle();
    }

    /**
     * destroyed has no public getter on MIDlet, so the field is opened with setAccessible before
     * it is read.
     */
    static boolean destroyed(MIDlet m) throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(m);
    }

    static int offer(Game game) {
        return ((Number) game.get("selectedIndex")).intValue();
    }

    @Test
    public void purchaseGateOfferRefusedSendAndQuitPrompt() throws Exception {
        Game game = run();
        MIDlet midlet = DD2MIDlet.instance;
        game.key(Game.FIRE);
        game.settle();
        assertSame(game.get("smsForm"), DD2MIDlet.display.getCurrent());
        assertEquals(0, offer(game));
        game.command("backCommand");
        // backCommand leaves the offer with no row selected (-1), and noCommand returns it to row
        // 0 without ending the MIDlet.
        assertEquals(-1, offer(game));
        game.command("noCommand");
        assertEquals(0, offer(game));
        assertFalse(destroyed(midlet));
        // the billing stand-in refuses by default: the game quits unbought
        game.command("sendCommand");
        assertTrue(destroyed(midlet));
        // After the refused send, no message is counted and no SMS5 record store exists, so no
        // purchase was recorded.
        assertEquals(0, org.microemu.cldc.sms.Connection.sent);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("SMS5"));
        // next run: 是 on the quit prompt
        game = run();
        midlet = DD2MIDlet.instance;
        game.key(Game.FIRE);
        game.command("backCommand");
        game.command("yesCommand");
        assertTrue(destroyed(midlet));
    }

    @Test
    public void exitFromTitle() throws Exception {
        Game game = run();
        MIDlet midlet = DD2MIDlet.instance;
        game.keys(Game.UP, Game.FIRE);
        assertTrue(destroyed(midlet));
    }
}

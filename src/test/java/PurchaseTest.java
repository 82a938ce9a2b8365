import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class PurchaseTest {
    @Test
    public void purchaseStoredAndReadBackAfterRestart() throws Exception {
        Game game = Game.start().newGame();
        assertEquals("PRODUCT_CODE", org.microemu.cldc.sms.Connection.lastText);
        RecordStore store = RecordStore.openRecordStore("SMS5", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[]{8, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
        // the next run goes from 新游戏 straight to the name prompt, with the billing refusing again
        org.microemu.cldc.sms.Connection.setAccepting(false);
        game = Game.restart().toTitle();
        game.key(Game.FIRE);
        assertEquals(15, game.state()[47]);
        assertNull(game.get("smsForm"));
    }
}

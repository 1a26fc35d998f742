import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Job 22: Exit saves stage reached, options and scores in "/p"; the next start reads them back.
public class QuitTest {

    @Test
    public void exitSavesTheRecordAndAStartReadsItBack() throws Exception {
        GameDriver.toMainMenu(0, false);
        GameDriver.reachStage(4);
        GameCanvas.optionFlags = 2;
        ((int[])GameDriver.object("highScoreScores"))[0] = 12345;
        ((char[][])GameDriver.object("highScoreNames"))[4] = "BCDEZ".toCharArray();
        // Exit is the last of the 6 items.
        GameDriver.select(5);
        // The game loop ends, then writes the record.
        RecordStore rs = RecordStore.openRecordStore("/p", true);
        for(int i = 0; i < 500 && rs.getNumRecords() == 0; i++) {
            Thread.sleep(10);
        }
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // maxStage, optionFlags, then five rows of 5 chars and an int.
        assertEquals(72, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(4, in.read());
        assertEquals(2, in.read());
        String rows = "";
        for(int i = 0; i < 25; i++) {
            rows += in.readChar() + (i % 5 == 4 ? " " + in.readInt() + ";" : "");
        }
        assertEquals("AAAAA 12345;AAAAA 2000;AAAAA 1500;AAAAA 1000;BCDEZ 500;", rows);

        // A second start gets a new emulator whose memory store is empty: defaults apply.
        GameCanvas.instance = null;
        GameDriver.start();
        rs = RecordStore.openRecordStore("/p", false);
        assertEquals(0, rs.getNumRecords());
        // With the saved record in this store, the real constructor reads it back.
        rs.addRecord(record, 0, 72);
        rs.closeRecordStore();
        new GameCanvas(GameCanvas.midlet);
        assertEquals(4, GameDriver.get("maxStage"));
        assertEquals(2, GameCanvas.optionFlags);
        assertEquals(12345, ((int[])GameDriver.object("highScoreScores"))[0]);
        assertEquals("BCDEZ", new String(((char[][])GameDriver.object("highScoreNames"))[4]));
    }
}

/*
 * Reads all 15 entries of the sprite archive in order, then opens a fresh archive and checks seeks
 * back and forth, skips and buffered reads against that first copy.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * ResourceArchive reads the same entry bytes whichever way it seeks.
 */
@RunWith(InEmulator.class)
public class ResourceArchiveTest {

    @Test
    public void seeksForwardAndBack() throws Exception {
        ResourceArchive archive = new ResourceArchive("/res/sprites.dat");
        int count = archive.getEntryCount();
        assertEquals(15, count);
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = archive.readEntry();
        }
        archive.close();

        archive = new ResourceArchive("/res/sprites.dat");
        assertTrue(Arrays.equals(entries[9], archive.readEntryAt(9)));
        assertTrue(Arrays.equals(entries[3], archive.readEntryAt(3)));
        // After readEntryAt(3) the archive sits just past entry 3, so skipEntry passes entry 4,
        // readEntry gives 5, and readInto copies 6 and returns its length.
        assertTrue(archive.skipEntry());
        assertTrue(Arrays.equals(entries[5], archive.readEntry()));
        byte[] buffer = new byte[4096];
        assertEquals(entries[6].length, archive.readInto(buffer));
        assertEquals(entries[6][0], buffer[0]);
        assertTrue(Arrays.equals(entries[14], archive.readEntryAt(14)));
        // Past the last entry skipEntry returns false, yet readEntryAt(0) can still seek back to
        // the start.
        assertFalse(archive.skipEntry());
        assertTrue(Arrays.equals(entries[0], archive.readEntryAt(0)));
        archive.close();
    }
}

/*
 * Checks how Setup reads and writes its settings and save stores through the MIDP record store
 * API. The store helper replaces a store with the given 4-byte records, so each test starts from a
 * known layout. A store whose record count is wrong makes Setup fall back to its defaults and
 * write a complete store back. Values are packed low byte first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Setup's record stores: "se" holds the 3 settings, "sa" the 6 save values, 4 bytes each. */
public class SetupStoreTest {

	@BeforeClass
	public static void host() {
		GameRunner.start();
	}

	private static RecordStore store(String name, byte[]... records) throws Exception {
		try {
			// Deleting fails when the store does not exist yet, and that failure is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception none) {
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		for (byte[] record : records) {
			store.addRecord(record, 0, 4);
		}
		return store;
	}

	@Test
	public void aStoreOfTheWrongSizeGivesTheDefaults() throws Exception {
		byte[] one = { 1, 0, 0, 0 };
		// Two records where three are expected.
		store("se", one, one).closeRecordStore();
		Setup.loadSettings();
		assertArrayEquals(new int[] { 2, 1, -1 }, Setup.settings);
		store("sa", one, one, one, one, one).closeRecordStore();
		Setup.loadSaveGame();
		assertArrayEquals(new int[] { 0, 0, 0, 0, 500, 0 }, Setup.saveData);

		// written back, the wrong store is replaced by a whole one
		Setup.saveSaveGame();
		RecordStore save = RecordStore.openRecordStore("sa", false);
		assertEquals(6, save.getNumRecords());
		// Record ids start at 1, so record 5 holds saveData[4] = 500 = 0x1f4, stored as f4 01 00
		// 00.
		assertArrayEquals(new byte[] { (byte) 0xf4, 1, 0, 0 }, save.getRecord(5));
	}

	@Test
	public void valuesAreLittleEndian() throws Exception {
		store("se", new byte[] { 2, 1, 0, 0 }, new byte[] { -1, -1, -1, -1 }, new byte[] { 1, 0, 0, (byte) 0x80 }).closeRecordStore();
		Setup.loadSettings();
		// {2,1,0,0} reads as 2 + 1 * 256 = 258, and a top byte of 0x80 gives a negative int.
		assertArrayEquals(new int[] { 258, -1, 0x80000001 }, Setup.settings);

		Setup.settings[1] = 0x01020304;
		Setup.saveSettings();
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, RecordStore.openRecordStore("se", false).getRecord(2));
	}
}

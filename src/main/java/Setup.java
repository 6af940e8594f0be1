/*
 * Loads a packed resource bundle into objects that are looked up by name. Keeps two small int
 * arrays, settings and save data, in record stores with one four-byte record per value. Tracks a
 * loading progress value for Game to draw. Loading and saving report progress through
 * advanceProgress, setProgress and stepProgress, which do nothing unless beginProgress has enabled
 * them; endProgress returns Game to its earlier mode. Each persisted array has a saved copy of
 * what was last read or written, so a save rewrites only changed values unless the dirty flag
 * forces all of them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class Setup {

	/**
	 * Index 0 names the settings store and index 1 the save store, as hasRecordStore and the load
	 * and save methods use them.
	 */
	private static String[] recordStoreNames = new String[] { "se", "sa" };
	private static int[] defaultSettings = new int[] { 2, 1, -1 };
	private static int[] defaultSaveData = new int[] { 0, 0, 0, 0, 500, 0 };
	/**
	 * Set when defaults are loaded, so the next save writes every record rather than only those
	 * that differ from the saved copy.
	 */
	private static boolean settingsDirty;
	private static boolean saveDirty;
	public static int[] settings = new int[defaultSettings.length];
	private static int[] savedSettings = new int[settings.length];
	public static int[] saveData = new int[defaultSaveData.length];
	private static int[] savedSaveData = new int[saveData.length];
	private Object[] loadedObjects;
	private int[] resourceIds;
	private String[] resourceNames;
	public static int previousMode;
	public static int progressTotal;
	public static int progressStep;
	public static int progressCount;
	/**
	 * Width of one progress phase, in units where 65536 is full; set by beginProgress.
	 */
	public static int progressUnit;
	public static int stepSize;
	public static int progressValue;
	public static boolean progressEnabled;

	/**
	 * Reads a leading int that is passed over, then an entry count. Each entry then has an int, a
	 * type byte, a subtype byte, a payload size int, a length-prefixed name and the payload. Types
	 * 1 and 3 keep size raw bytes; type 2 with subtype 0 is parsed as a SpriteSheet, which reports
	 * its own progress. Any exception is shown and stops reading, which leaves later entries null.
	 */
	public Setup(DataInputStream stream) {
		int mixIndex = 0;
		try {
			int signature = stream.readInt();		
			// The entry count also sets the number of progress parts for this phase.
			advanceProgress(mixIndex = stream.readInt());
			loadedObjects = new Object[mixIndex];
			resourceNames = new String[mixIndex];
			resourceIds = new int[mixIndex];
			for (int index = 0; index < mixIndex; index++) {
				int rsSize = stream.readInt();
				byte type = stream.readByte();
				byte subtype = stream.readByte();
				// The type goes in the high byte and the subtype in the low byte: type 2, subtype
				// 0 gives 512.
				resourceIds[index] = type << 8 | subtype;
				int size = stream.readInt();
				resourceNames[index] = readString(stream);
				switch (type) {
				case 0x1:
					loadedObjects[index] = readBytes(stream, size);
					stepProgress();
					continue;
				case 0x2:
					switch (subtype) {
					case 0:
						loadedObjects[index] = new SpriteSheet(stream);
						break;
					default:
						break;
					}
					continue;
				case 0x3:
					loadedObjects[index] = readBytes(stream, size);
					stepProgress();
					continue;
				default:
					continue;
				}
			}
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("").append(e).toString());
		}
	}

	public final void clearResources() {
		if (loadedObjects != null) {
			for (int i = 0; i < loadedObjects.length; i++) {
				loadedObjects[i] = null;
				resourceNames[i] = null;
			}
		}
		loadedObjects = null;
		resourceNames = null;
	}

	/**
	 * The name is one length byte followed by that many bytes.
	 */
	private String readString(DataInputStream stream) throws Exception {
		byte length = stream.readByte();
		return new String(readBytes(stream, length));
	}

	private static byte[] readBytes(DataInputStream stream, int length) throws Exception {
		byte[] bytes = new byte[length];
		TextRenderer.readFully(stream, bytes, 0, length);
		return bytes;
	}

	/**
	 * Linear search by exact name match; returns null when no entry has that name.
	 */
	public final Object getObject(String s) {
		for (int i = 0; i < resourceNames.length; i++) {
			if (s.compareTo(resourceNames[i]) == 0) {
				return loadedObjects[i];
			}
		}
		return null;
	}

	/**
	 * Same search as getObject, but returns the packed type and subtype, or -1 when the name is
	 * absent.
	 */
	public final int getResourceId(String s) {
		for (int i = 0; i < resourceNames.length; i++) {
			if (s.compareTo(resourceNames[i]) == 0) {
				return resourceIds[i];
			}
		}
		return -1;
	}

	private static boolean hasRecordStore(int index) {
		String[] names;
		// The store list is checked first because opening a store with create set to false fails
		// when the store does not exist.
		if (index >= 0 && index < recordStoreNames.length && (names = RecordStore.listRecordStores()) != null) {
			for (int j = 0; j < names.length; j++) {
				if (names[j].equals(recordStoreNames[index])) {
					return true;
				}
			}
		}
		return false;
	}

	private static void resetDefaults() {
		settingsDirty = true;
		for (int i = 0; i < settings.length; i++) {
			settings[i] = defaultSettings[i];
			savedSettings[i] = defaultSettings[i];
		}
	}

	/**
	 * Reads settings only when the store exists and holds exactly one record per setting; any
	 * other count falls back to the defaults.
	 */
	public static void loadSettings() {
		advanceProgress(1);
		try {			
			if (hasRecordStore(0)) {
				RecordStore store;
				if ((store = RecordStore.openRecordStore(recordStoreNames[0], false)).getNumRecords() == settings.length) {
					int recordIndex = 0;
					for (int i = 0; i < settings.length; i++) {
						// Record IDs start at 1, so value i sits in record i + 1.
						settings[i] = bytesToInt(store.getRecord(recordIndex + 1));
						savedSettings[i] = settings[i];
						recordIndex++;
						// Each record read reports its share of the phase: with three settings,
						// the second record reports 170 of 256.
						setProgress((recordIndex << 8) / settings.length);
					}
					stepProgress();
					store.closeRecordStore();
					return;
				}
				store.closeRecordStore();
			}
			resetDefaults();
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("Setup.readSettings: ").append(e.toString()).toString());
		}
		stepProgress();
	}

	public static void saveSettings() {
		advanceProgress(1);
		RecordStore store = null;
		try {
			int numRecords;
			// A store whose record count differs from the array length is deleted and recreated
			// empty, so the loop below appends records 1 to n in order instead of updating
			// mismatched ones.
			if ((numRecords = (store = RecordStore.openRecordStore(recordStoreNames[0], true)).getNumRecords()) != 0 && numRecords != settings.length) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreNames[0]);
				store = RecordStore.openRecordStore(recordStoreNames[0], true);
				numRecords = 0;
			}
			int recordIndex = 0;
			for (int i = 0; i < settings.length; i++) {
				byte[] bytes = intToBytes(settings[i]);
				if (numRecords != 0) {
					// With existing records, a value is rewritten only if it changed since the
					// last load or save, or if defaults were loaded.
					if (settingsDirty || settings[i] != savedSettings[i]) {
						store.setRecord(recordIndex + 1, bytes, 0, bytes.length);
					}
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}
				// The saved copy follows each value written, and settingsChanged compares against
				// it.
				savedSettings[i] = settings[i];
				recordIndex++;
				setProgress((recordIndex << 8) / settings.length);
			}
			store.closeRecordStore();
			settingsDirty = false;
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("Setup.writeSettings: ").append(e.toString()).toString());
			// a failed write still closes the store it opened
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
		stepProgress();
	}

	public static void resetSaveDefaults() {
		saveDirty = true;
		for (int i = 0; i < saveData.length; i++) {
			saveData[i] = defaultSaveData[i];
			savedSaveData[i] = defaultSaveData[i];
		}
	}

	/**
	 * Uses the same record layout and fallback to defaults as loadSettings, applied to the save
	 * data.
	 */
	public static void loadSaveGame() {
		try {
			if (hasRecordStore(1)) {
				RecordStore store;
				if ((store = RecordStore.openRecordStore(recordStoreNames[1], false)).getNumRecords() == saveData.length) {
					int recordIndex = 0;
					for (int i = 0; i < saveData.length; i++) {
						saveData[i] = bytesToInt(store.getRecord(recordIndex + 1));
						savedSaveData[i] = saveData[i];
						recordIndex++;
						setProgress((recordIndex << 8) / saveData.length);
					}
					stepProgress();
					store.closeRecordStore();
					return;
				}
				store.closeRecordStore();
			}
			resetSaveDefaults();
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("Setup.readSaveGame: ").append(e.toString()).toString());
		}
		stepProgress();
	}

	/**
	 * Uses the same scheme as saveSettings for the save data, including deleting a store whose
	 * record count does not match.
	 */
	public static void saveSaveGame() {
		RecordStore store = null;
		try {
			int numRecords;
			if ((numRecords = (store = RecordStore.openRecordStore(recordStoreNames[1], true)).getNumRecords()) != 0 && numRecords != saveData.length) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreNames[1]);
				store = RecordStore.openRecordStore(recordStoreNames[1], true);
				saveDirty = true;
				numRecords = 0;
			}
			int recordIndex = 0;
			for (int i = 0; i < saveData.length; i++) {
				byte[] bytes = intToBytes(saveData[i]);
				if (numRecords != 0) {
					if (saveDirty || saveData[i] != savedSaveData[i]) {
						store.setRecord(recordIndex + 1, bytes, 0, bytes.length);
					}
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}
				savedSaveData[i] = saveData[i];
				recordIndex++;
				setProgress((recordIndex << 8) / saveData.length);
			}
			store.closeRecordStore();
			saveDirty = false;
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("Setup.writeSaveGame: ").append(e.toString()).toString());
			// a failed write still closes the store it opened
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
		stepProgress();
	}

	/**
	 * True when any setting differs from the values last loaded or saved.
	 */
	public static boolean settingsChanged() {
		for (int i = 0; i < settings.length; i++) {
			if (settings[i] != savedSettings[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Little-endian: byte 0 holds the lowest eight bits. 500 is stored as 0xF4, 0x01, 0, 0 and
	 * reads back as 500.
	 */
	private static int bytesToInt(byte[] bytes) {
		return (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | bytes[0] & 0xff;
	}

	/**
	 * Inverse of bytesToInt; the masks keep each byte to eight bits before the narrowing cast.
	 */
	private static byte[] intToBytes(int value) {
		byte[] bytes;
		(bytes = new byte[4])[0] = (byte) (value & 0xff);
		bytes[1] = (byte) (value >> 8 & 0xff);
		bytes[2] = (byte) (value >> 16 & 0xff);
		bytes[3] = (byte) (value >> 24 & 0xff);
		return bytes;
	}

	public static DataInputStream openResource(String s) {
		try {
			InputStream resourceAsStream;
			// The leading slash resolves the name from the root of the application's resources; a
			// missing resource returns null without showing an error.
			if ((resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString())) == null) {
				return null;
			}
			return new DataInputStream(resourceAsStream);
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("Res.openResource(String) error: ").append(e).toString());
			return null;
		}
	}

	public static boolean closeResource(DataInputStream stream) {
		try {
			stream.close();
			return true;
		} catch (Exception e) {
			Main.showError(new StringBuffer().append("Res.closeResource(): ").append(e).toString());
			return false;
		}
	}

	/**
	 * Saves the current Game mode and switches to mode 2 until endProgress. total is the number of
	 * phases and must not be zero, since 65536 is divided by it. progressStep starts at -1, so the
	 * first advanceProgress makes it phase 0.
	 */
	public static void beginProgress(int total, boolean enabled, boolean unused1, boolean unused2) {
		previousMode = Game.mode;
		Game.mode = 2;
		progressTotal = total;
		progressUnit = 65536 / progressTotal;
		progressStep = -1;
		progressEnabled = enabled;
	}

	public static void advanceProgress(int parts) {
		if (progressEnabled) {
			// Splits the current phase into parts: with total 4, each phase is 16384, and two
			// parts give a stepSize of 8192.
			stepSize = progressUnit / parts;
			progressStep++;
			progressCount = 0;
		}
	}

	public static void stepProgress() {
		if (progressEnabled) {
			progressCount++;
			setProgress(0);
		}
	}

	public static void setProgress(int percent) {
		if (progressEnabled) {
			if (percent > 256) {
				percent = 256;
			}
			if (progressStep >= 0) {
				// percent is a fraction of one part, out of 256. Continuing the example, in phase
				// 1 after one stepProgress, setProgress(128) gives 16384 + 8192 + 4096 = 28672.
				progressValue = progressUnit * progressStep + stepSize * progressCount + (stepSize * percent >> 8);
				if (progressValue > 65536) {
					progressValue = 65536;
				}
			} else {
				progressValue = 0;
			}
			Game.refreshProgress();
		}
	}

	public static void endProgress() {
		progressEnabled = false;
		Game.mode = previousMode;
	}
}

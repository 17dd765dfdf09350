/*
 * Saves and restores career progress, two sound settings and a score table of a name and a score
 * per slot and rank, each encoded with data streams. save(0) first copies live game state from
 * CarController, Mole and TileMap into the fields. Any save then writes those fields and every
 * name and score into one record, which loadCareer reads back field by field in the same order, so
 * the two must change together. findRank and insertScore work on the static scores and names row
 * picked by slot, and restoreNames resets both to their defaults. reset creates
 * GameGlobals.soundSettings, which loadSettings and saveSettings need.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persists the career save, the sound and music settings and the high score table (names plus
 * scores) in separate record stores.
 */
public abstract class CareerData extends Layered {
	/**
	 * Variables
	 */
	// Main
	public byte careerMode;
	public byte quickRaceCar;
	private boolean loaded;

	// Info
	public int carX, carY;
	public int carDir;
	public int score = 0;
	public int tips;
	public int moleScore;
	public int targetIndex;
	public int maxLevel;
	public int bonusUnlocked;
	public long raceTime;
	public long timeLeft;
	public byte careerCar;
	public int level;
	public int customers;
	public int spare;
	public byte timeOption = 0;
	public WideString name;

	/**
	 * One row per slot, with three ranks each and the highest first; restoreNames indexes it
	 * through the scoreTables and scoreRanks loops, so those may not exceed 4 and 3.
	 */
	private static int[][] defaultScores = { { 25000, 24000, 23000 },
			{ 2000, 1500, 1000 }, { 5000, 4000, 3000 },
			{ 15000, 14000, 13000 } };

	public static int[][] scores = { { 25000, 24000, 23000 },
			{ 2000, 1500, 1000 }, { 5000, 4000, 3000 },
			{ 15000, 14000, 13000 } };
	public static byte slot = 0;
	/**
	 * Rows are indexed by slot and columns by rank; sized scoreTables by scoreRanks to match the
	 * loops that save and load it.
	 */
	public static WideString[][] names = new WideString[GameGlobals.scoreTables][GameGlobals.scoreRanks];

	public CareerData() {
	}

	public int reset() {
		loaded = false;
		// Made once: the sound and music settings outlive a career's reset.
		if (GameGlobals.soundSettings == null)
			GameGlobals.soundSettings = new int[2];
		prepare(true);
		return 0;
	}

	/**
	 * Local Methods
	 * ======================================================
	 */
	public final void prepare(boolean active) {
		// Defaults apply only when the caller passes false and no career was loaded; reset passes
		// true, so it leaves these fields as they are.
		if (!active && loaded == false) {
			name = ImageStore.texts[26];
			restoreNames();
			careerCar = 0;
			customers = 0;
			level = 0;
		}
	}

	public final void autoSave() {
		if (careerMode == 1) {
			try {
				save(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void loadNextLevel() {
		try {
			// Feeds key code 51, KEY_NUM3, and then command -6 to the game canvas; any exception
			// is dropped.
			GameGlobals.gameCanvas.handleKey(51);
			GameGlobals.gameCanvas.runCommand(-6);
		} catch (Exception e) {
		}
	}

	/**
	 * In the tutorial it just closes; otherwise it opens the name-entry screen if the score ranks, or
	 * saves the career, and in both cases then writes the score values.
	 */
	public final void finishGame() {
		name = ImageStore.texts[26];
		if (CarController.tutorialMode == 1) {
			GameGlobals.gameCanvas.showModeMenu();
			return;
		} else {

			// A ranked score goes to the results screen with 44 and is not saved here. An unranked
			// one uses -68 and is saved at once, with live state captured only in career mode
			// (save(0)) and the fields written as held otherwise.
			if (findRank() > -1) {
				GameGlobals.gameCanvas.showResults(true, 13, 44);
			} else {
				GameGlobals.gameCanvas.showResults(true, 13, -68);
				try {
					if (GameGlobals.careerData.careerMode == 1) {
						save(0);
					} else {
						save(1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Only the tutorial returns before this. saveSettings writes just the two sound settings,
		// so scores reach storage only through save.
		try {
			saveSettings();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final int loadRecords() {
		// The && skips loadCareer when the name record fails; 0 means both calls succeeded.
		return ((loadNameRecord() == 0) && (loadCareer() == 0)) ? 0 : -1;
	}

	public final int saveAll() {
		try {
			saveSettings();
			System.gc();
			return 0;
		} catch (IOException ex) {
			return -1;
		}
	}

	public static int loadSettings() {
		try {
			byte totalRead[];
			if ((totalRead = ImageStore
					.readRecordStore(GameGlobals.recordNames[2])) == null) {
				// A missing record starts both settings at 0. A record shorter than 8 bytes ends
				// in an EOFException and a return of -1, possibly after the first value is already
				// set.
				GameGlobals.soundSettings[0] = 0;
				GameGlobals.soundSettings[1] = 0;
			} else {
				ByteArrayInputStream pStream = new ByteArrayInputStream(
						totalRead);
				DataInputStream dStream = new DataInputStream(pStream);
				for (int i = 0; i < 2; i++)
					GameGlobals.soundSettings[i] = dStream.readInt();
				dStream.close();
				System.gc();
			}
			return 0;
		} catch (IOException ex) {
			return -1;
		}
	}

	private int loadNameRecord() {
		try {
			byte totalRead[];
			if ((totalRead = ImageStore
					.readRecordStore(GameGlobals.recordNames[0])) != null) {
				ByteArrayInputStream pStream = new ByteArrayInputStream(
						totalRead);
				DataInputStream dStream = new DataInputStream(pStream);
				dStream.close();
				System.gc();
			}
			return 0;
		} catch (IOException ex) {
			return -1;
		}
	}

	private int loadCareer() {
		try {
			byte totalRead[];
			if ((totalRead = ImageStore
					.readRecordStore(GameGlobals.recordNames[1])) != null) {
				ByteArrayInputStream pStream = new ByteArrayInputStream(
						totalRead);
				DataInputStream dStream = new DataInputStream(pStream);
				carX = dStream.readInt();
				carY = dStream.readInt();
				carDir = dStream.readInt();
				score = dStream.readInt();
				tips = dStream.readInt();
				moleScore = dStream.readInt();
				targetIndex = dStream.readInt();
				maxLevel = dStream.readInt();
				bonusUnlocked = dStream.readInt();
				careerCar = dStream.readByte();
				level = dStream.readInt();

				customers = dStream.readInt();
				new StringBuffer().append("LOAD..num_customers=").append(customers).toString();
				raceTime = dStream.readLong();
				timeLeft = dStream.readLong();
				int nameLength;
				for (int i = 0; i < GameGlobals.scoreTables; i++) {
					for (int j = 0; j < GameGlobals.scoreRanks; j++) {
						nameLength = dStream.readInt();
						// A name length outside 1 to 24 bytes marks the record bad: names and
						// scores go back to defaults and -1 is returned, while the career fields
						// read so far keep their loaded values.
						if ((nameLength > 24) || (nameLength < 1)) {
							new StringBuffer().append("ERROR reading hiscore name length >7:")
									.append(nameLength).toString();
							restoreNames();
							dStream.close();
							return -1;
						}
						byte b[] = new byte[nameLength];

						dStream.read(b, 0, nameLength);
						names[i][j] = new WideString(b, 0, nameLength);
						scores[i][j] = dStream.readInt();
					}
				}
				dStream.close();
				loaded = true;
				System.gc();
			} else
				loaded = false;
			return 0;
		} catch (IOException ex) {
			return -1;
		}
	}

	public static void saveSettings() throws IOException {
		ByteArrayOutputStream p1Stream = new ByteArrayOutputStream(8);
		DataOutputStream d1Stream = new DataOutputStream(p1Stream);
		for (int i = 0; i < 2; i++)
			d1Stream.writeInt((GameGlobals.soundSettings[i]));
		byte totalwrite[] = p1Stream.toByteArray();
		d1Stream.close();
		AppCore.store.saveRecord(GameGlobals.recordNames[2], totalwrite);
	}

	public final void save(int type) throws IOException {
		ByteArrayOutputStream pStream = new ByteArrayOutputStream(300);
		DataOutputStream dStream = new DataOutputStream(pStream);

		// Type 0 captures live state first; any other type writes the fields as they stand, such
		// as values just loaded.
		if (type == 0) {
			// A pending level restarts at that level's start point with moleScore and targetIndex
			// cleared.
			if (Mole.pendingLevel > -1) {
				carX = CarController.startX(Mole.pendingLevel);
				carY = CarController.startY(Mole.pendingLevel);
				carDir = CarController.startFace(Mole.pendingLevel);
				moleScore = 0;
				targetIndex = 0;
			} else {
				carX = CarController.savedX;
				carY = CarController.savedY;
				carDir = CarController.savedDir;
				moleScore = Mole.score;
				targetIndex = CarController.savedTargetIndex;
			}
			score = CarController.savedScore;
			tips = CarController.savedTips;
			// A pending level is stored as itself only up to 2: pendingLevel 1 saves level 1,
			// while 5 saves TileMap.levelIndex.
			if (Mole.pendingLevel > -1) {
				level = Mole.pendingLevel;
				if (level > 2) {
					level = TileMap.levelIndex;
				}
			} else {
				level = TileMap.levelIndex;
			}
			customers = CarController.savedCustomers;
			raceTime = CarController.raceTime;
			timeLeft = CarController.timeLeft;
		}

		// The header is seven ints, two more ints, a byte, two ints and two longs, which makes 61
		// bytes before the name and score entries.
		dStream.writeInt(carX);
		dStream.writeInt(carY);
		dStream.writeInt(carDir);
		dStream.writeInt(score);
		dStream.writeInt(tips);
		dStream.writeInt(moleScore);
		dStream.writeInt(targetIndex);

		dStream.writeInt(maxLevel);
		dStream.writeInt(bonusUnlocked);
		dStream.writeByte(careerCar);
		dStream.writeInt(level);

		dStream.writeInt(customers);
		dStream.writeLong(raceTime);
		dStream.writeLong(timeLeft);
		for (int i = 0; i < GameGlobals.scoreTables; i++) {
			for (int j = 0; j < GameGlobals.scoreRanks; j++) {
				// One null name makes restoreNames reset every name and score, not just this
				// entry.
				if (names[i][j] == null) {
					restoreNames();
				}
				byte b[] = names[i][j].getData();
				new StringBuffer().append("Writing hiscorename:").append(names[i][j].toString()).append("=")
						.append(scores[i][j]).toString();
				// Each entry is a length int, the raw name bytes and a score int, so a 10-byte
				// name takes 18 bytes.
				dStream.writeInt(b.length);
				dStream.write(b);
				dStream.writeInt(scores[i][j]);
			}
		}
		byte b[] = pStream.toByteArray();
		new StringBuffer().append("!!!!!!!!!!!important moto must be set to exact size for v600!!! careerData len = ")
				.append(b.length).toString();
		dStream.close();
		AppCore.store.saveRecord(GameGlobals.recordNames[1], b);
	}

	public final boolean hasCareer() {
		if (loaded == false)
			loaded = ImageStore.hasRecordStore(GameGlobals.recordNames[1]);
		return loaded;
	}

	public static void restoreNames() {
		if (ImageStore.texts == null) {
			return;
		}
		int c = 0;
		for (int i = 0; i < GameGlobals.scoreTables; i++) {
			for (int j = 0; j < GameGlobals.scoreRanks; j++) {
				// Names come from consecutive text entries from 60 onward in row-major order: with
				// 3 ranks, slot 1 rank 2 takes texts[65].
				names[i][j] = ImageStore.texts[(60 + c)];
				c += 1;
				new StringBuffer().append("Restore hiscorename:").append(names[i][j].toString()).toString();
				scores[i][j] = defaultScores[i][j];
			}
		}
	}

	public static int findRank() {
		for (int j = 0; j < GameGlobals.scoreRanks; j++) {
			// The test is strictly greater, so a tie does not rank. With slot 1 at 2000, 1500,
			// 1000, a score of 1500 gets rank 2.
			if (CarController.scoreValue > scores[slot][j])
				return j;
		}
		return -1;
	}

	public static boolean isBlankName(WideString name) {
		int c = 0;
		byte[] b = name.getData();
		for (int k = 0; k < b.length; k += 2) {
			// Names hold two bytes per character, high byte first, and the pair 0 then 0x20 is a
			// space. A 4-byte name of two spaces counts 2, equal to 4/2, so it is blank, as is an
			// empty name.
			if ((0 == b[k]) && (b[k + 1] == 0x20)) {
				c += 1;
			}
		}
		if ((c == b.length / 2) || (b.length < 1)) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean insertScore() {
		if (CarController.scoreValue > scores[slot][GameGlobals.scoreRanks - 1]) {
			for (int j = 0; j < GameGlobals.scoreRanks; j++) {
				if (CarController.scoreValue > scores[slot][j]) {
					int k;
					// Ranks below j shift down by one and the last is dropped: 1800 in slot 1 over
					// 2000, 1500, 1000 gives 2000, 1800, 1500.
					for (k = GameGlobals.scoreRanks - 1; k > j; k--) {
						scores[slot][k] = scores[slot][k - 1];
						names[slot][k] = names[slot][k - 1];
					}
					scores[slot][j] = CarController.scoreValue;
					names[slot][j] = null;
					byte b[] = name.getData();
					names[slot][j] = new WideString(b, 0, b.length);
					new StringBuffer().append("I=").append(k).append(names[slot][j].toString()).append(",")
							.append(scores[slot][j]).toString();
					return true;
				}
			}
		}
		return false;
	}

}

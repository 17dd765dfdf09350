import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Career: saved as it goes, when quit and when the host ends it, and continued after a restart; the level-jump customer carries the player on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	@BeforeClass
	public static void boot() {
		Game.boot(true);
	}

	/**
	 * Methods run in name order, and each starts from the game state the previous one left.
	 */
	@Test
	public void a_savedCareerContinuesAfterRestart() throws Exception {
		startCareer();
		assertEquals(1, GameGlobals.careerData.careerMode);
		deliver(0, 0);
		int score = CarController.scoreValue;
		assertTrue(score > 0);
		DataInputStream saved = record();
		// Record offsets as read here: car x at 0, y at 4, score at 12, customers at 41, clock (a
		// long) at 45.
		int carX = saved.readInt(), carY = saved.readInt();
		saved.skip(4);
		assertEquals(score, saved.readInt());
		saved.skip(25);
		assertEquals(1, saved.readInt()); // customers
		long clock = saved.readLong();
		Game.press(Game.FIRE);
		Game.keys(new int[] { Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE });
		Game.waitMenu(1, 5000);
		// Quitting the career keeps sound and music on.
		assertArrayEquals(new int[] { 2, 2 }, GameGlobals.soundSettings);
		// A restart: a fresh career handler reads the record store as the start-up load does.
		GameGlobals.careerData = new LevelScene();
		assertEquals(0, GameGlobals.careerData.loadRecords());
		Game.keys(new int[] { Game.FIRE, Game.UP, Game.DOWN, Game.FIRE });
		Game.waitMenu(42, 3000);
		// At menu 42 the live score is still 0. The saved score returns only once the race starts.
		assertEquals(0, CarController.scoreValue);
		Game.keys(new int[] { Game.FIRE, Game.FIRE });
		Game.waitState(9, 15000);
		Game.sleep(200);
		assertEquals(score, CarController.scoreValue);
		assertEquals(1, CarController.savedCustomers);
		assertEquals(score, Mole.score);
		assertEquals(0, TileMap.levelIndex);
		// The race clock counts down. The restored time is at most the saved one and less than 3 s
		// below it.
		assertTrue(CarController.raceTime <= clock && CarController.raceTime > clock - 3000);
		// Within 16 px of the saved spot on each axis. >> 8 turns 24.8 into pixels.
		assertTrue(Math.abs((CarController.x - carX) >> 8) < 16 && Math.abs((CarController.y - carY) >> 8) < 16);
		Game.keys(new int[] { Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE });
		Game.waitMenu(1, 5000);
	}

	@Test
	public void b_newCareerThenLevelJumpCarriesCustomerOn() throws Exception {
		Game.keys(new int[] { Game.FIRE, Game.UP, Game.DOWN, Game.FIRE });
		Game.waitMenu(42, 3000);
		// New Career asks first, then drops the saved one.
		Game.keys(new int[] { Game.DOWN, Game.FIRE });
		Game.waitMenu(47, 3000);
		Game.keys(new int[] { Game.RIGHT, Game.FIRE });
		Game.waitMenu(29, 3000);
		DataInputStream saved = record();
		saved.skip(45);
		// A new career saves a clock of 0 at offset 45.
		assertEquals(0L, saved.readLong());
		Game.keys(new int[] { Game.FIRE, Game.FIRE });
		Game.waitState(9, 15000);
		assertEquals(0, CarController.scoreValue);
		Mole.score = 250000;
		int jumper = 20;
		assertEquals(1, GameConstants.customerRecords[0][jumper * 12 + 11]);
		Game.sleep(300);
		// Tries the cell pairs at bytes 1, 3 and 5 until one picks the customer up.
		for (int p = 0; p < 3 && CarController.targetIndex == -1; p++) {
			Game.stopAt(jumper, 1 + 2 * p);
		}
		assertEquals(jumper, CarController.targetIndex);
		assertEquals(1, Mole.pendingLevel);
		Game.press(Game.FIRE);
		Game.waitState(15, 5000);
		Game.waitState(9, 15000);
		Game.sleep(200);
		assertEquals(1, TileMap.levelIndex);
		assertEquals(0, CarController.targetIndex);
		saved = record();
		saved.skip(37);
		assertEquals(1, saved.readInt());
		// -1 skips the pickup, since customer 0 is already carried in this area.
		deliver(-1, 0);
		assertEquals(-1, CarController.targetIndex);
		assertEquals(1, CarController.savedCustomers);
	}

	/** The host ends the MIDlet in a career race: the race is saved as it stands. */
	@Test
	public void c_hostDestroyInARaceSavesTheCareer() throws Exception {
		Game.sleep(300);
		Game.press(Game.FIRE);
		Game.sleep(2000);
		long clock = CarController.raceTime;
		// The record is read with no wait after this call, so the save must happen inside
		// destroyApp.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		DataInputStream saved = record();
		saved.skip(45);
		long left = saved.readLong();
		// The saved clock must be at most the value read before destroyApp and less than 1 s below
		// it.
		assertTrue(left <= clock && left > clock - 1000);
	}

	private static void startCareer() {
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.FIRE });
		Game.waitMenu(29, 3000);
		Game.keys(new int[] { Game.FIRE, Game.FIRE });
		Game.waitState(9, 15000);
	}

	/** Picks up customer i (unless one is carried) and drops it off at its destination. */
	private static void deliver(int pick, int drop) {
		int customers = CarController.savedCustomers;
		if (pick >= 0) {
			Game.sleep(300);
			Game.stopAt(pick, 1);
			assertEquals(pick, CarController.targetIndex);
			Game.press(Game.FIRE);
		}
		// Byte 7 of the customer's record holds the drop-off cell pair.
		Game.stopAt(drop, 7);
		assertEquals(customers + 1, CarController.savedCustomers);
	}

	private static DataInputStream record() {
		byte[] data = ImageStore.readRecordStore(GameGlobals.recordNames[1]);
		assertNotNull(data);
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}

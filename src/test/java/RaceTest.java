import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick race from the main menu: the city loads, the car drives, customers ride, and the clock
 * running out leads to the results, name entry and the high-score table. Then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	/**
	 * A condition that until() polls.
	 */
	interface Cond {
		boolean ok();
	}

	/**
	 * Boots once for the class. The tests run in name order and share one running game, so later
	 * tests reuse the race that a_ starts.
	 */
	@BeforeClass
	public static void boot() {
		Game.boot(false);
	}

	/** Quick Race, 5 minutes, the second driver; the level loads in state 15, play starts in state 9. */
	@Test
	public void a_quickRaceLoadsTheCity() {
		// race() calls this method again, so a race already in play skips the menu steps.
		if (AppCore.getState() == 9) {
			return;
		}
		Game.waitMenu(1, 5000);
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE });
		assertEquals(20, BaseCanvas.getMenuId());
		// Lengths 3, 5, 10 minutes and drivers 0-3 remember their last choice: go to the first, then one right.
		Game.keys(new int[] { Game.LEFT, Game.LEFT, Game.RIGHT, Game.FIRE, Game.LEFT, Game.LEFT, Game.RIGHT, Game.FIRE });
		assertEquals(51, BaseCanvas.getMenuId());
		// The soft key stays pressed until loading (state 15) begins, and is released only then.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.SOFT_LEFT);
		Game.waitState(15, 3000);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.SOFT_LEFT);
		Game.waitState(9, 30000);
		Game.sleep(300);
		// Five minutes is 5 × 60000 = 300000 ms, and part of the first 5 s may already have run by
		// now.
		assertTrue(CarController.raceTime > 295000 && CarController.raceTime <= 300000);
		assertEquals(1, CarController.carType);
		// The second driver is index 1.
		assertEquals(1 + GameGlobals.slotOffset, CareerData.slot);
		assertEquals(32, CarController.x >> 8);
		// Heading 4 is a quarter turn: 4 × 5760 = 23040 of the 92160 full circle.
		assertEquals(4, CarController.faceDir);
		assertEquals(-1, CarController.targetIndex);
		assertEquals(1, Enemy.count);
		assertEquals(4, Zone.groupCount);
		// This is the hydrant's decor tile. Hitting it turns the tile to -111.
		assertEquals(-112, TileMap.getDecorTile(21, 6));
	}

	/** Gears, steering, a wall, brake and reverse, the hop, a hydrant and the ramp for tips, traffic. */
	@Test
	public void b_driving() {
		race();
		Game.hold(Game.UP, 900);
		assertEquals(3, CarController.gear);
		assertTrue(CarController.x >> 8 > 45);
		Game.press(Game.DOWN);
		assertEquals(2, CarController.gear);
		// Steer left up into the border wall (rows 0-1): the car slides off it and stays out.
		boolean slid = false;
		MIDletKeys.down(Game.LEFT);
		// Polls up to 60 × 20 ms = 1.2 s for slide state 3 or 6.
		for (int i = 0; i < 60 && !slid; i++) {
			slid = CarController.state == 3 || CarController.state == 6;
			Game.sleep(20);
		}
		MIDletKeys.up(Game.LEFT);
		assertTrue(slid);
		Game.sleep(1000);
		assertTrue(CarController.y >> 8 >= 20);
		// Brake to a stop, then reverse.
		assertTrue(until(() -> {
			if (CarController.speed > 0) {
				Game.press(Game.DOWN);
			}
			return CarController.speed == 0;
		}, 5000));
		// place() zeroes speed and gear, so DOWN from a standstill reverses.
		place(60, 36, 4);
		Game.press(Game.DOWN);
		Game.sleep(300);
		assertTrue(CarController.speed < 0);
		assertTrue(CarController.x >> 8 < 60);
		// Fire hops.
		MIDletKeys.down(Game.FIRE);
		// A negative bounceVel means the hop has started upward.
		assertTrue(until(() -> CarController.bounceVel < 0, 1000));
		MIDletKeys.up(Game.FIRE);
		// With a customer on board, a hydrant and the ramp pay tips.
		keepWaiting(15);
		place(184, 36, 4);
		assertTrue(until(() -> CarController.targetIndex == 15, 2000));
		Game.sleep(300);
		Game.press(Game.FIRE);
		int tips = CarController.tipsValue;
		place(150, 46, 4);
		Game.hold(Game.UP, 150);
		// The hydrant pays 100 in tips.
		assertTrue(until(() -> TileMap.getDecorTile(21, 6) == -111, 3000));
		assertEquals(tips + 100, CarController.tipsValue);
		place(100, 224, 4);
		Game.hold(Game.UP, 300);
		// The ramp jump is state 4 and pays 500 more, 600 above the pickup figure. The car lands
		// past x 200.
		assertTrue(until(() -> CarController.state == 4, 3000));
		assertEquals(tips + 600, CarController.tipsValue);
		assertTrue(until(() -> CarController.state == 0, 3000));
		assertTrue(CarController.x >> 8 > 200);
		// Traffic: stand in the path of vehicle 1 and be hit (sparks of type 7).
		HudPanel vehicle = GameScreen.vehiclePool[1];
		int x0 = vehicle.position.x, y0 = vehicle.position.y;
		Game.sleep(250);
		// The sign of the movement over 250 ms gives the vehicle's heading. The car is put 24 px
		// ahead of it, facing the same way: 4 right, 12 left, 8 down, 0 otherwise.
		int dx = Integer.signum(vehicle.position.x - x0), dy = Integer.signum(vehicle.position.y - y0);
		place((vehicle.position.x >> 8) + dx * 24, (vehicle.position.y >> 8) + dy * 24, dx > 0 ? 4 : dx < 0 ? 12 : dy > 0 ? 8 : 0);
		assertTrue(until(() -> {
			for (int i = 0; i < GameScreen.particlePool.length; i++) {
				if (GameScreen.particlePool[i].active && GameScreen.particlePool[i].type == 7) {
					return true;
				}
			}
			return false;
		}, 3000));
	}

	/** A customer rides: ring, pickup, arrow and seconds, delivery in time; another one times out. */
	@Test
	public void c_customers() {
		race();
		dropCustomer();
		keepWaiting(0);
		keepWaiting(28);
		assertEquals(0, GameScreen.customerPool[0].state);
		place(160, 326, 4);
		assertTrue(until(() -> CarController.targetIndex == 0, 2000));
		assertTrue(GameScreen.resultShown);
		assertEquals(5000, CarController.tipsValue);
		// The drop-off cell is 16 px left of (312, 448), inside the |dx| < 22 box.
		assertEquals(296, Mole.lastCellX);
		assertEquals(448, Mole.lastCellY);
		Game.sleep(300);
		Game.press(Game.FIRE);
		assertFalse(GameScreen.resultShown);
		long left = CarController.timeLeft;
		assertTrue(left > 10000 && left < 12000);
		int score = CarController.scoreValue, customers = CarController.savedCustomers;
		place(312, 448, 4);
		assertTrue(until(() -> CarController.targetIndex == -1, 2000));
		assertEquals(score + 5000, CarController.scoreValue);
		assertEquals(customers + 1, CarController.savedCustomers);
		// In time, the delivery adds 5000 to the score and gives tier 3.
		assertEquals(3, resultTier());
		Game.sleep(300);
		Game.press(Game.FIRE);
		// Customer 28 waits by the same road; let its seconds run out.
		Game.sleep(600);
		place(184, 326, 4);
		assertTrue(until(() -> CarController.targetIndex == 28, 2000));
		Game.sleep(300);
		Game.press(Game.FIRE);
		// With 500 ms left the ride times out. That gives tier 0, puts the customer back in state
		// 0 and leaves the score unchanged.
		CarController.timeLeft = 500;
		assertTrue(until(() -> CarController.targetIndex == -1, 2000));
		assertEquals(0, resultTier());
		assertEquals(0, GameScreen.customerPool[28].state);
		assertEquals(score + 5000, CarController.scoreValue);
		Game.sleep(300);
		Game.press(Game.FIRE);
	}

	/** TIME UP, results, name entry as the score ranks, the table with the new name. */
	@Test
	public void d_clockRunsOutToHighScores() {
		race();
		dropCustomer();
		// A score with no rank (-1) skips name entry, so a delivery is earned first.
		if (CareerData.findRank() < 0) {
			keepWaiting(15);
			deliver(15, 184, 36, 85, 415, 20000);
		}
		dropCustomer();
		int score = CarController.scoreValue;
		int rank = CareerData.findRank();
		// One second left: raceTime stops at 0, not below.
		CarController.raceTime = 1000;
		assertTrue(until(() -> GameScreen.timeUpPending, 3000));
		assertEquals(0, CarController.raceTime);
		Game.sleep(300);
		Game.press(Game.FIRE);
		// Menu 50 shows the results, 44 the name entry and 45 the table.
		Game.waitMenu(50, 3000);
		Game.press(Game.FIRE);
		Game.waitMenu(44, 3000);
		// Up to A on the first row, fire, right to B, fire, right to C, fire, down to the space
		// button, right to DEL, fire, then Done.
		Game.keys(new int[] { Game.UP, Game.FIRE, Game.RIGHT, Game.FIRE, Game.RIGHT, Game.FIRE, Game.DOWN,
				Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT, Game.FIRE, Game.SOFT_RIGHT });
		Game.waitMenu(45, 3000);
		assertEquals(score, CareerData.scores[CareerData.slot][rank]);
		assertEquals("AB", new String(CareerData.names[CareerData.slot][rank].getData(), java.nio.charset.StandardCharsets.UTF_16BE));
		// Cutting the last character: from two bytes before the end to the end.
		WideString abc = new WideString("ABC");
		// "ABC" is 3 characters × 2 bytes = 6 bytes in UTF-16BE.
		abc.truncate(4, 6);
		assertArrayEquals(new byte[] { 0, 'A', 0, 'B' }, abc.getData());
		Game.press(Game.FIRE);
		Game.waitMenu(1, 3000);
	}

	/** Pickup box |dx| < 25, |dy| < 15; drop-off box |dx| < 22, |dy| < 18; tiers by seconds left. */
	@Test
	public void e_pickupDeliveryBoxesAndResultTiers() {
		race();
		dropCustomer();
		// Customer 15 waits at (184, 48), drops at (64, 432); customer 3 waits at (200, 64).
		keepWaiting(15);
		keepWaiting(3);
		// dx = 25 fails the strict pickup bound.
		place(209, 40, 4);
		// dy = -15 fails the strict pickup bound.
		place(174, 33, 4);
		Game.sleep(500);
		assertEquals(-1, CarController.targetIndex);
		// dx = 24 and dy = -14 lie inside the box.
		place(208, 34, 4);
		assertTrue(until(() -> CarController.targetIndex == 15, 2000));
		assertEquals(15000, CarController.tipsValue);
		assertEquals(28000, CarController.timeLeft);
		Game.sleep(300);
		Game.press(Game.FIRE);
		// dx = 22 fails the drop-off bound.
		place(86, 424, 12);
		// dy = -18 fails the drop-off bound.
		place(64, 414, 12);
		Game.sleep(500);
		assertEquals(15, CarController.targetIndex);
		// 10999 ms left gives tier 2, and 4999 ms below gives tier 1.
		CarController.timeLeft = 10999;
		// dx = 21 and dy = -17 lie inside the box.
		place(85, 415, 12);
		assertTrue(until(() -> CarController.targetIndex == -1, 2000));
		assertEquals(2, resultTier());
		Game.sleep(300);
		Game.press(Game.FIRE);
		deliver(3, 214, 64, 472, 422, 4999);
		assertEquals(1, resultTier());
	}

	/** Base layer and decor from their RLE records, glyph kinds from the lookup. */
	@Test
	public void f_rleAndLookupKinds() {
		race();
		byte[] out = new byte[8];
		// 127 starts a run of 4 × -126, and -128 ends the record, which gives 6.
		assertEquals(6, TileMap.decodeRle(new byte[] { 5, 127, 4, -126, 9, -128 }, 0, out));
		assertArrayEquals(new byte[] { 5, -126, -126, -126, -126, 9, 0, 0 }, out);
		// Output full before the end mark.
		assertEquals(0, TileMap.decodeRle(new byte[] { 1, 2, 3, 4, 5, -128 }, 0, new byte[4]));
		// Tile values are stored less 127.
		assertEquals(4 - 127, TileMap.getBaseTile(0, 0));
		assertEquals(1 - 127, TileMap.getBaseTile(4, 4));
		assertEquals(2 - 127, TileMap.getBaseTile(6, 9));
		assertEquals(3 - 127, TileMap.getBaseTile(8, 9));
		assertEquals(0, TileMap.lookupByte(1 - 127));
		assertEquals(0, TileMap.lookupByte(2 - 127));
		assertEquals(1, TileMap.lookupByte(3 - 127));
		assertEquals(4, TileMap.lookupByte(4 - 127));
		assertEquals(-127, TileMap.getOverlayTile(30, 30));
	}

	/** Rank: the first place strictly beaten; insertion shifts the rest down. */
	@Test
	public void g_rankInsertion() {
		int[] saved = CareerData.scores[0].clone();
		WideString[] names = CareerData.names[0].clone();
		byte slot = CareerData.slot;
		int score = CarController.scoreValue;
		try {
			CareerData.slot = 0;
			CarController.scoreValue = 24000;
			// A tie with 24000 ranks below it, because only a strictly beaten score gives way.
			assertEquals(2, CareerData.findRank());
			CarController.scoreValue = 24001;
			assertEquals(1, CareerData.findRank());
			GameGlobals.careerData.name = new WideString("ZED");
			assertTrue(GameGlobals.careerData.insertScore());
			// The table keeps three scores, so the old last one drops out.
			assertArrayEquals(new int[] { 25000, 24001, 24000 }, CareerData.scores[0]);
			CarController.scoreValue = 1;
			assertEquals(-1, CareerData.findRank());
			assertFalse(GameGlobals.careerData.insertScore());
		} finally {
			// The tables, slot and score are restored because later tests share them.
			CareerData.scores[0] = saved;
			CareerData.names[0] = names;
			CareerData.slot = slot;
			CarController.scoreValue = score;
		}
	}

	/** 24.8 fixed point: products, quotients, the sine table, decimal text, angle wrap, easing and the direction toward a point. */
	@Test
	public void h_fixedPointMaths() {
		// (512 × 384) >> 8 = 768, that is 2.0 × 1.5 = 3.0.
		assertEquals(768, GameScreen.fixedMul(512, 384));
		assertEquals(-720, GameScreen.fixedMul(1024, -180));
		// 4 / 5 = 0.8, and 0.8 × 256 = 204.8 truncates to 204.
		assertEquals(204, GameScreen.fixedDiv(1024, 1280));
		assertEquals(256, GameScreen.fixedDiv(92160, 92160));
		assertEquals(0, GameScreen.sinFixed(0));
		assertEquals(256, GameScreen.sinFixed(90));
		assertEquals(256, GameScreen.cosFixed(0));
		assertEquals(64, FixedMath.fromString("0.25"));
		assertEquals(640, FixedMath.fromString("2.5"));
		// A full turn is 92160, which is 360 × 256.
		assertEquals(92160 - 1280, CarController.wrapAngle(-1280));
		assertEquals(0, CarController.wrapAngle(92160));
		// Moves at most 512 toward the target: 1000 - 512 = 488. A step that would pass the target
		// stops on it.
		assertEquals(488, CarController.approachValue(1000, 0, 512));
		assertEquals(1200, CarController.approachValue(1000, 1200, 512));
		// Toward a point below: the target less half the car (384, 512).
		GameScreen.computeDirection(0, 0, 384, 2816, 0);
		assertEquals(0, GameScreen.dirX);
		assertEquals(2304, GameScreen.dirY);
	}

	/**
	 * Starts a race afresh only when none is in play.
	 */
	private static void race() {
		if (AppCore.getState() != 9) {
			new RaceTest().a_quickRaceLoadsTheCity();
		}
	}

	/** Ends a ride or overlay left from another test, away from the customers. */
	private static void dropCustomer() {
		place(32, 32, 4);
		// At most six rounds. A ride in progress is made to time out, and fire closes each
		// overlay.
		for (int i = 0; i < 6 && (GameScreen.resultShown || CarController.targetIndex > -1); i++) {
			if (CarController.targetIndex > -1) {
				CarController.timeLeft = 100;
			}
			Game.sleep(300);
			Game.press(Game.FIRE);
		}
		Game.sleep(600);
	}

	/** Picks up customer i stopped at (px, py), delivers it at (dx, dy) with ms left. */
	private static void deliver(int i, int px, int py, int dx, int dy, long ms) {
		dropCustomer();
		place(px, py, 4);
		assertTrue(until(() -> CarController.targetIndex == i, 2000));
		Game.sleep(300);
		Game.press(Game.FIRE);
		CarController.timeLeft = ms;
		place(dx, dy, 4);
		assertTrue(until(() -> CarController.targetIndex == -1, 2000));
		Game.sleep(300);
		Game.press(Game.FIRE);
	}

	/** Puts the car at pixel (px, py), stopped, facing heading dir, over a few frames. */
	private static void place(int px, int py, int dir) {
		// Written three times, 70 ms apart, so that game frames run with these values in place.
		for (int i = 0; i < 3; i++) {
			CarController.x = px << 8;
			CarController.y = py << 8;
			CarController.faceDir = dir;
			// dir × 5760 is a sixteenth of a turn per heading, so dir 4 gives 23040.
			CarController.faceAngle = dir * 5760;
			CarController.speed = 0;
			CarController.gear = 0;
			set("prevX", px << 8);
			set("prevY", py << 8);
			set("driveMode", 3);
			CarController.state = 0;
			Game.sleep(70);
		}
	}

	/** Keeps customer i waiting at its first spot. */
	private static void keepWaiting(int i) {
		Mole customer = GameScreen.customerPool[i];
		set(customer, "pathIndex", 0);
		try {
			Field f = Mole.class.getDeclaredField("nextSpawnTime");
			f.setAccessible(true);
			// Long.MAX_VALUE puts the customer's next move out of reach.
			f.setLong(customer, Long.MAX_VALUE);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void set(String name, int v) {
		set(null, name, v);
	}

	private static void set(Object o, String name, int v) {
		try {
			// With a null object this sets a static field of CarController. getDeclaredField sees
			// only fields declared on that exact class, not inherited ones.
			Field f = (o == null ? CarController.class : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(o, v);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int resultTier() {
		try {
			Field f = Mole.class.getDeclaredField("resultTier");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean until(Cond c, long ms) {
		// The condition is polled every 20 ms. With ms <= 0 it is never checked and the result is
		// false.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.ok()) {
				return true;
			}
			Game.sleep(20);
		}
		return false;
	}

	private static final class MIDletKeys {
		static void down(int key) {
			// A press with no release keeps the key held.
			org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		}

		static void up(int key) {
			org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		}
	}
}

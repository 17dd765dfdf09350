import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play > Tutorial: each page waits for its goal; the end returns to the Play menu; a second tutorial starts over. */
public class TutorialTest {
	@BeforeClass
	public static void boot() {
		Game.boot(true);
	}

	@Test
	public void phasesRunToTheEndAndRestart() {
		Game.keys(new int[] { Game.FIRE, Game.FIRE });
		Game.waitState(9, 15000);
		page(0);
		// Drive: up through the gears, steer, brake to a stop.
		Game.keys(new int[] { Game.UP, Game.UP, Game.UP, Game.UP });
		Game.sleep(1500);
		Game.keys(new int[] { Game.LEFT, Game.DOWN, Game.DOWN });
		page(1);
		// Stops at up to three points until a customer is picked up.
		for (int p = 0; p < 3 && CarController.targetIndex == -1; p++) {
			Game.stopAt(0, 1 + 2 * p);
		}
		page(2);
		Game.stopAt(0, 7);
		// Page 3 is read; page 4 follows at once.
		page(3);
		page(4);
		// Hop: double-tap up while moving, once the car is back on the road.
		for (int i = 0; i < 100 && CarController.state != 0; i++) {
			Game.sleep(50);
		}
		Game.keys(new int[] { Game.UP, Game.UP });
		page(5);
		// Slide: double-tap down while driving forward.
		Game.keys(new int[] { Game.UP, Game.UP, Game.UP });
		Game.sleep(500);
		Game.keys(new int[] { Game.DOWN, Game.DOWN });
		page(6);
		// Crash: a quick double left at speed spins the car.
		Game.keys(new int[] { Game.UP, Game.UP, Game.UP });
		Game.sleep(800);
		Game.hold(Game.LEFT, 400);
		Game.hold(Game.LEFT, 400);
		page(7);
		// Finish: fire makes the car hop; the goal is met when it lands.
		Game.press(Game.FIRE);
		page(8);
		Game.waitMenu(25, 8000);
		// The end of the tutorial lands on menu 25 with the first item selected.
		assertEquals(0, BaseCanvas.selectedIndex);
		Game.press(Game.FIRE);
		Game.waitState(9, 15000);
		Game.sleep(300);
		// A second tutorial starts over from phase 0 with its first page shown.
		assertEquals(1, CarController.tutorialMode);
		assertEquals(0, CarController.phase);
		assertEquals(1, CarController.overlayShown);
	}

	/** Waits for the page of phase n and reads it away with fire. */
	private static void page(int n) {
		long end = System.currentTimeMillis() + 15000;
		// Fails after 15 s and names the phase reached.
		while (CarController.phase != n || CarController.overlayShown != 1) {
			assertTrue("phase " + CarController.phase + " waited for page of " + n, System.currentTimeMillis() < end);
			Game.sleep(20);
		}
		Game.sleep(200);
		Game.press(Game.FIRE);
	}
}

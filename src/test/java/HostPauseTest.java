import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host pauses or hides the MIDlet in a race: play and music stop; shown again it is in the pause menu. */
public class HostPauseTest {
	@BeforeClass
	public static void boot() {
		Game.boot(true);
	}

	@Test
	public void pauseAndHideStopTheRaceAndResumeFromThePauseMenu() throws Exception {
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE });
		Game.waitState(9, 15000);
		Game.sleep(500);
		// Host pause first, then hiding behind another screen. Both must stop play the same way.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertStopped();
		MIDletBridge.getMIDletAccess().startApp();
		resume();
		Display display = Display.getDisplay(GameMidlet.instance);
		// A blank Form hides the game canvas without a host pause.
		display.setCurrent(new Form(""));
		assertStopped();
		display.setCurrent(GameGlobals.gameScreen);
		resume();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Game.sleep(500);
		assertTrue(AppCore.exitRequested);
	}

	private static void assertStopped() {
		Game.sleep(300);
		assertTrue(AppCore.paused);
		assertFalse(AudioManager.isPlaying(0));
		long clock = CarController.raceTime;
		// The race clock must stay the same across 500 ms while stopped.
		Game.sleep(500);
		assertEquals(clock, CarController.raceTime);
	}

	/** Shown again: the pause menu is up; Resume goes on with the race and its clock. */
	private static void resume() {
		Game.waitState(10, 3000);
		assertEquals(13, BaseCanvas.getMenuId());
		long clock = CarController.raceTime;
		Game.press(Game.FIRE);
		Game.waitState(9, 3000);
		Game.sleep(500);
		// The clock counts down, so after 500 ms of racing it is below the value taken on return.
		assertTrue(CarController.raceTime < clock);
	}
}

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first: No goes back, Yes ends the MIDlet (the host stays up). Its own JVM: nothing runs after it. */
public class ExitTest {
	@BeforeClass
	public static void boot() {
		// Sound off. This class runs in its own JVM, and boot honours only the first answer per
		// JVM.
		Game.boot(false);
	}

	@Test
	public void exitConfirmsNoGoesBackYesEndsTheMidlet() {
		// Five DOWN presses reach item 5. After No the menu comes back with item 5 still selected.
		Game.keys(new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE });
		assertEquals(10, BaseCanvas.getMenuId());
		assertEquals(0, BaseCanvas.selectedIndex);
		Game.press(Game.FIRE); // No
		assertEquals(1, BaseCanvas.getMenuId());
		assertEquals(5, BaseCanvas.selectedIndex);
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.FIRE }); // Yes
		// Waits up to 100 x 50 ms for the host to replace the current MIDlet.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GameMidlet.instance; i++) {
			Game.sleep(50);
		}
		assertTrue(AppCore.exitRequested);
		assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}

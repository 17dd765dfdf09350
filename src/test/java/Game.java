
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless host, sharing the game's statics,
 * with record stores in memory, and drives it with key events as a player would.
 */
public final class Game {
	/**
	 * Negative codes for arrows, fire and soft keys. Tests send digits as their char codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean booted;

	/** Starts the MIDlet, answers the sound question with left (on) or right (off) and waits for the main menu. */
	public static synchronized void boot(boolean sound) {
		// Only the first call boots. Later sound arguments are ignored, so all classes in one JVM
		// share the first answer.
		if (booted) {
			return;
		}
		booted = true;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--propertiesjad", "target/catx.jad", "GloftCATX" });
		// State 3 is where the sound question waits for a softkey.
		waitState(3, 20000);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitMenu(1, 30000);
	}

	public static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		// The pauses let the game loop run between the press and the release.
		sleep(150);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(150);
	}

	/** Presses each key in turn. */
	public static void keys(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** Holds a key for ms milliseconds. */
	public static void hold(int key, long ms) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(100);
	}

	public static void waitState(int state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (AppCore.getState() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + AppCore.getState() + ", waited for " + state);
			}
			sleep(20);
		}
	}

	public static void waitMenu(int id, long ms) {
		long end = System.currentTimeMillis() + ms;
		// layouts is checked for null before getMenuId is asked.
		while (AppCore.getState() != 8 || BaseCanvas.layouts == null || BaseCanvas.getMenuId() != id) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + AppCore.getState() + " menu "
						+ (BaseCanvas.layouts == null ? -1 : BaseCanvas.getMenuId()) + ", waited for menu " + id);
			}
			sleep(20);
		}
		// Waits after the menu appears, before keys are sent.
		sleep(200);
	}

	/** Stops the car on the cell pair at byte b of customer i's record in the current area. */
	public static void stopAt(int i, int b) {
		byte[] customers = GameConstants.customerRecords[TileMap.levelIndex];
		// Set repeatedly, with speed and velocity zeroed each time, so the car stays on the cell
		// over several game ticks.
		for (int r = 0; r < 3; r++) {
			// Same mapping as Enemy.toPixel: a biased cell byte to 24.8 world pixels.
			CarController.x = ((customers[i * 12 + b] + 127) << 3) << 8;
			CarController.y = ((customers[i * 12 + b + 1] + 127) << 3) << 8;
			CarController.speed = 0;
			CarController.velX = 0;
			CarController.velY = 0;
			sleep(70);
		}
		sleep(300);
	}

	/** UI text id as a Java string (the texts are UTF-16BE). */
	public static String text(int id) {
		byte[] data = ImageStore.texts[id].getData();
		StringBuffer sb = new StringBuffer();
		// An odd trailing byte is dropped.
		for (int i = 0; i + 1 < data.length; i += 2) {
			sb.append((char) (((data[i] & 255) << 8) | (data[i + 1] & 255)));
		}
		return sb.toString();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

}

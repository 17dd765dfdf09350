/*
 * Runs the game on a Canvas with its own thread. Each pass of run advances the image store, calls
 * the subclass's update, asks for a repaint and then sleeps out the rest of the sleepMs budget,
 * until exitRequested ends the loop through onExit. Key callbacks fold keys into bit masks in the
 * static keyState through keyToMask, and the show and hide callbacks clear keys and call
 * resumeGame or pauseGame. Nearly all state is static and shared. init must run before the canvas
 * is shown, because showNotify and hideNotify use the display it stores, and the constructor reads
 * GameMidlet.instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AppCore extends Canvas implements Runnable {
	/**
	 * Variables
	 ***/

	public static int keyState;
	public static int keyActive;
	public static int keyEvent;
	public static int keyMask;
	public static int lastKey;
	public static int transition;
	public static boolean musicResume;
	private Thread thread;
	private static Display display;
	public static AppCore instance;
	public static ImageStore store;
	public static Random random;
	private static boolean repaintEnabled;
	private static boolean paintReady;
	public static boolean exitRequested;
	private static boolean shown;
	public static int spareCounter;
	public static boolean visibilityChanged;
	private static int gameState;
	public static boolean stateDirty;
	public static long sleepMs;
	public static long frameStart;
	private static long frameTime;
	private static long frameCount;
	public static int screenHeight;
	public static int screenWidth;
	public static String version;
	public static volatile long elapsedTotal;
	public static boolean dirty;
	public static GameMidlet midlet;
	public static boolean paused;
	public static boolean debugMode;
	private static int runLevel = 4;
	public static int spareLevel = 21;
	private long sleepTime;
	private long cyclelength;
	private final Object lock;

	static {
		int[] keyCodes = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7,
				KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND};
		FixedMath.fromString("0.04");
		FixedMath.fromString("0.25");
		FixedMath.fromString("0.09");
	}

	/**
	 * Keys 2, 8, 4, 6 and 5, and the codes -1 to -5 in the same order, give bits 1, 2, 4, 8 and
	 * 16. Diagonals give their sums, such as 9 for key 3, and -6 and -7 give 256 and 512. With
	 * cancel set it first clears the opposing bits in keyState: holding key 4 (keyState 4) and
	 * pressing key 6 clears bit 4, and the caller then ORs in 8.
	 */
	private static final int keyToMask(int keyCode, boolean cancel)
	{
		// diagonal keys are only accepted in state 9
		if ((gameState != 9) && ((keyCode == KEY_NUM1) || (keyCode == KEY_NUM3) || (keyCode == KEY_NUM7)
				|| (keyCode == KEY_NUM9))) {
			// Returning before the switch also skips the cancel clearing, so a refused diagonal
			// leaves keyState unchanged.
			return 0;
		}
		switch (keyCode) {
		case -5:
		case KEY_NUM5:
			return 16;
		case -4:
		case KEY_NUM6:
			if (cancel) {
				//undo
				keyState &= 0xfffb;
			}
			return 8;			
		case -3:
		case KEY_NUM4:
			if (cancel) {
				keyState &= 0xfff7;
			}
			return 4;
		case -2:
		case KEY_NUM8:
			if (cancel) {
				keyState &= 0xfffe;
			}
			return 2;
		case -1:
		case KEY_NUM2:
			if (cancel) {
				keyState &= 0xfffd;
			}
			return 1;
		case -6:
			if (cancel) {
				keyState = 0;
			}
			return 256;
		case -7:
			if (cancel) {
				keyState = 0;
			}
			return 512;
		case KEY_NUM3:
			if (cancel) {
				keyState &= 0xfff9;
			}
			return 9;
		case KEY_NUM7:
			if (cancel) {
				keyState &= 0xfff6;
			}
			return 6;
		case KEY_NUM9:
			if (cancel) {
				keyState &= 0xfffa;
			}
			return 10;
		case KEY_NUM1:
			if (cancel) {
				keyState &= 0xfff5;
			}
			return 5;
		case KEY_NUM0:
			return 64;
		case KEY_POUND:
			return 128;
		case KEY_STAR:
			return 32;
		default:
			return 0;
		}
	}

	public static void init(MIDlet midlet) {
		System.gc();

		display = Display.getDisplay(midlet);

		// The logical screen is fixed at 128 by 160 whatever the canvas size; getScreenWidth and
		// getScreenHeight report these, while getCanvasHeight and landscape use the real canvas.
		screenWidth = 128;

		screenHeight = 160;

		midlet.getAppProperty("MIDlet-Name");
		version = midlet.getAppProperty("MIDlet-Version");
		midlet.getAppProperty("MIDlet-Vendor");
		random = new Random();
		store = new ImageStore();
	}

	public void close() {
		if (store != null) {
			store.release();
		}
		store = null;
		System.gc();
	}

	/**
	 * Audio stops only on the move into state 10 from another state, so setting 10 again leaves it
	 * playing; every call raises stateDirty.
	 */
	public static void setState(int aState)
	{
		int currentState = gameState;
		int newState = aState;

		System.out.println("set gs to " + aState);
		if((currentState != 10) && (newState == 10))
			AudioManager.stopAll();

		stateDirty = true;

		gameState = aState;
	}

	public static int getState()
	{
		return gameState;
	}

	public AppCore() {
		String[] keyRows = {"1", "2", "3", "4", "5", "6",
				"7", "8", "9", "*", "0", "#"};

		long start = System.currentTimeMillis();

		sleepTime = 0L;
		cyclelength = 0L;
		lock = new Object();
		thread = null;
		exitRequested = false;
		paintReady = repaintEnabled = true;

		shown = false;

		instance = this;

		keyState = 0;
		AppCore.keyActive = 0;
		lastKey = 0;

		String tmpSleepMs;
		// sleepMs is set only when MaxGameSleep exists: an unparsable value gives 140, while a
		// missing one leaves sleepMs as it was, zero on first construction, so each frame then
		// only yields.
		if ((tmpSleepMs = GameMidlet.instance
				.getAppProperty("MaxGameSleep")) != null) {
			try {
				sleepMs = Integer.parseInt(tmpSleepMs);
			} catch (Exception e) {
				sleepMs = 140L;
			}
		}

		gameState = 0;

		dirty = true;

		setFullScreenMode(true);
		landscape = getWidth() > getHeight();
	}

	public abstract void onExit();

	protected abstract void update();

	protected abstract void render(Graphics g);

	public final void run() {
		for (;;) {
			try {
				if (exitRequested) {
					onExit();
					return;
				}
				if ((paused) || (runLevel <= 3)) {
					Thread.sleep(100L);
					continue;
				}
				frameStart = System.currentTimeMillis();
				frameCount += 1L;
				try {
					// A result of -1 releases the store and writes gameState 12 directly, so
					// setState's stateDirty flag and audio stop do not run.
					if ((store != null)
							&& (store.advance() == -1)) {
						store.release();
						System.gc();
						gameState = 12;
					}

				} catch (Throwable ex) {
					Alert alert = new Alert("update");
					alert.setString(ex.toString());
					alert.setTimeout(3000);
					Display.getDisplay(GameMidlet.instance)
							.setCurrent(alert);
				}
				update();
				//Repaint
				if (repaintEnabled)
				{
				    repaint();
				}
				cyclelength = System.currentTimeMillis()
						- frameStart;

				// With sleepMs 140 and a 40 ms frame it sleeps 100 ms; a 137 ms frame leaves 3, at
				// or under 5, so it only yields.
				sleepTime = sleepMs - cyclelength;
				if (sleepTime <= 5L) {
					sleepTime = 5L;
					Thread.yield();
				} else {
					try {
						Thread.sleep(sleepTime);
					} catch (Throwable e) {
					}
				}

				frameTime = System.currentTimeMillis() - frameStart;

				// Frames while hidden, and frames of 1000 ms or more, are kept out of elapsedTotal
				// so a stall does not make the running time jump.
				if (shown && (frameTime < 1000)) {
					elapsedTotal += frameTime;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();

				Alert alert = new Alert(
						"error");
				alert.setString(ex.toString());
				alert.setTimeout(3000);
				Display.getDisplay(GameMidlet.instance)
						.setCurrent(alert);
			}
		}
	}

	public final int getCanvasHeight() {
		return getHeight();
	}

	public static final int getScreenWidth()
	{
		return screenWidth;
	}

	public static final int getScreenHeight()
	{
		return screenHeight;
	}

	public static final void setRepaintEnabled(boolean aTriggerPaint) {
		repaintEnabled = aTriggerPaint;
	}

	public void paint(Graphics g) {
		if ((repaintEnabled) && (paintReady)) {
			// Clearing paintReady blocks paint from running render again while a render is already
			// under way.
			paintReady = false;
			// Catching render failures means paintReady is always restored below; one uncaught
			// exception would otherwise block every later paint.
			try {
				render(g);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			paintReady = true;
		}
	}

	public final void startThread() {
		synchronized (lock) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void stopThread() {
		synchronized (lock) {
			this.thread = null;
		}
	}

	public abstract void pauseGame();

	public abstract void resumeGame();

	protected final void showNotify() {
		keyActive = 0;
		keyState = 0;

		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}

		// resumeGame runs only on the first show after a hide, tracked by shown, which hideNotify
		// clears.
		if (!shown) {
			visibilityChanged = true;

			resumeGame();
			shown = true;
			System.gc();
		}

		dirty = true;

		paintReady = true;
	}

	protected final void hideNotify() {
		// A hide while this canvas is still current is the host re-showing it, not a hide.
		if (exitRequested || display.getCurrent() == this) {
			return;
		}
		keyActive = 0;
		keyState = 0;
		visibilityChanged = true;
		pauseGame();
		shown = false;
		dirty = true;
		paintReady = true;
	}

	public static void resetSpareCounter() {
		spareCounter = 0;
	}

	public static boolean isFeatureEnabled() {
		return false;
	}

	/**
	 * Splits the quad along the diagonal from point 1 to point 3 into triangles 0-1-3 and 1-2-3,
	 * so points must run in order round the outline and each array needs at least four entries.
	 */
	public static void fillQuad(Graphics g, int[] xpoints, int[] ypoints, int color)
	{
		g.setColor(color);
		g.fillTriangle(xpoints[0], ypoints[0], xpoints[1], ypoints[1], xpoints[3],
				ypoints[3]);
		g.fillTriangle(xpoints[1], ypoints[1], xpoints[2], ypoints[2], xpoints[3],
				ypoints[3]);
	}

	public void keyPressed(int keyCode){		
		// Bits 512, 16 and 256 are dropped on every new press, so they never stay set past the
		// next key.
		keyState &= 0xfdff;
		keyState &= 0xffef;
		keyState &= 0xfeff;
		keyMask = keyToMask(keyCode, true);
		keyEvent = 1;	
		
		keyState &= 0xfdff;
		lastKey = keyCode;
		keyState |= keyToMask(lastKey, true);

		keyActive = 1;

		dirty = true;
	}

	public void keyRepeated(int keyCode){
		dirty = true;
	}
	
	public void keyReleased(int keyCode){
		lastKey = keyCode;
		// Subtracting the mask from 65535 clears just that key's bits: releasing key 3 (mask 9)
		// ANDs with 0xfff6, dropping 1 and 8.
		keyState &= 65535 - keyToMask(lastKey, false);
		lastKey = 0;
		if (keyState == 0) {
			keyActive = 0;
		}

		dirty = true;
	}
	
	public void sizeChanged(int width, int height){
		landscape = width > height;
		dirty = true;
	}
	
	private static volatile boolean landscape;
}

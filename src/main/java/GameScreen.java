/*
 * Runs the game as a numbered state machine: update() advances loading, menus, dialogs and play
 * once per tick, and render() draws the current state, with states 3, 4 and 9 also changing game
 * state from render. Startup is a chain of asset batches in the shared store: 0 starts the splash
 * batch, then 2, 24, 25, 19 and 20 each poll store.getStatus() == 2 before starting the next
 * batch. Then 4, 3 (sound prompt), 17, 5, 21, 23 and 22 lead to the menu, state 8. Most fields are
 * public statics read and written by the car, map, particle and menu code, so their order of setup
 * matters. Q8 fixed-point helpers and a degree-indexed sine table serve movement, orbits and the
 * target arrow.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: drives the state machine, asset loading and
// the in-game rendering.
public final class GameScreen extends AppCore implements GameConstants {

	/**
	 * Only the first entry is read in this class, as the size passed to store.init in state 0.
	 */
	public static long[] chunkSizes = new long[]
	{
		27207L,
		16939L,
		53842L,
		56471L,
		42293L,
		21125L,
		9334L,
		5256L,
		18549L,
	};

	/**
	 * Sound batch: started in state 25, handed to AudioManager.load in state 19, then evicted from
	 * the store because the audio code has taken it over.
	 */
	private static long[] soundAssetKeys = new long[]
	{
		-4294967296L,
		17576632081L,
		94274927660481L,
		99608523716977L,
		104180955219409L,
		107956411617233L,
		107956411617233L,
		107993191740385L,
		107956411617233L,
	};

	/**
	 * Started in state 24 once the text batch is done; state 25 calls initFonts when it completes.
	 */
	private static long[] fontAssetKeys = new long[]
	{
		-4294967296L,
		17682565714L,
		23619104727970L,
		47220309222562L,
		64055997332514L,
	};

	/**
	 * The three per-level key lists are reached in this class only through levelKeyLists.
	 */
	private static long[] levelKeysA = new long[]
	{
		-4294967296L,
		19242786739L,
		46216751142243L,
		48504971742515L,
		47365468605427L,
		211964355892595L,
		190672492990883L,
	};

	private static long[] levelKeysB = new long[]
	{
		-4294967296L,
		17419096388L,
		52943416103684L,
		54873751928788L,
		53736520302388L,
		207289973156964L,
		186685649123892L,
	};

	private static long[] levelKeysC = new long[]
	{
		-4294967296L,
		19696544357L,
		50753291841653L,
		49611361538453L,
		155728180459765L,
		141972268698373L,
		48945669485173L,
	};

	/**
	 * Evicted as a whole when state 8 frees a finished level's buffer; render also fetches two of
	 * its entries directly by key, the enemy sheet and the digit strip used for the timer, gauge
	 * and score.
	 */
	public static long[] mapAssetKeys = new long[]
	{
		-4294967296L, 18135012390L,
		7487327111174L, 20303503916566L,
		37383409724054L, 45765549011046L,
		47500913143878L, 48545900236678L,
		51928929438534L, 53002362747318L,
		54046159771334L, 54669524270358L,
		55758127729574L, 57178818198678L,
		58033516492102L, 58820381541766L,
		59474195486998L, 60070664254934L,
		61316660285510L, 62144808609606L,
		63131326784054L, 64086168623558L,
		64621344354118L, 65156931967558L,
		66234559929798L, 67285483725862L,
		68370389821494L
	};

	/**
	 * Entry 1 is the sheet that every later entry is cut from in state 22, so composing starts at
	 * index 2; the whole list is started as a batch in state 21 and evicted at the end of state
	 * 22.
	 */
	private static long[] tileAssetKeys = new long[]
	{
		-4294967296L, 19030223543L, 4558893576791L, 4894838855079L,
		5331113607239L, 5802087733159L, 6432429387895L, 7035265880439L,
		7658357518711L, 8289331626311L, 8846018536711L, 9381643784599L,
		9903447999367L, 10420708400887L, 10998332858487L, 11599681150103L,
		12118216195623L, 12639952092663L, 13167948228343L, 13608621170583L,
		14147452855623L, 14612176182711L, 15128731179383L, 15690677657735L,
		16272529643031L, 16746072486791L, 17348154512343L, 17908368682215L,
		18532971038295L, 19115065550967L, 19697229785767L, 20052724439351L,
		20408010277879L, 20759402370103L, 21115822093271L, 21477043282759L,
		21834029890199L, 22198070000263L, 22564880117927L, 22990782100759L,
		23399512786391L, 23812567864551L, 24186863313095L, 24545945751047L,
		24897357247175L, 25331796458439L, 25757850239143L, 26162298568903L,
		26589273236855L, 26960866341911L, 27365108231927L, 27767833653927L,
		28121938057591L, 28472921703527L, 28839818813831L, 29191052869383L,
		29562337785431L, 29924875714535L, 30273391774919L, 30617456608247L,
		30960186065703L, 31324605017127L, 31687665743847L, 32042403467575L,
		32489715961415L, 32912078309511L, 33339382283895L, 33772830146535L,
		34210198436135L, 34632624986231L, 35074053368631L, 35502693758327L,
		36042980123527L, 36664366380727L, 37244039016631L, 37872121899799L,
		38473427664311L, 39051982755879L, 39585466068743L
	};

	/**
	 * Started in state 17; state 5 waits for it while showing the splash and a bar.
	 */
	private static long[] introAssetKeys = new long[]
	{
		-4294967296L,
		17712818264L,
		1011354474168L,
		4345933858104L,
		19916192137352L,
		20744921887512L,
		21589948439928L,
	};

	/**
	 * First batch, started at the end of state 0; state 2 waits for it and state 22 evicts it when
	 * startup ends.
	 */
	private static long[] splashAssetKeys = new long[]
	{
		-4294967296L,
		20671045113L,
		7266330772217L,
		73334262288281L,
		4631260472473L,
	};

	/**
	 * Started in state 2 right after ImageStore.setSizes, so the sizes are set before the texts
	 * load.
	 */
	private static long[] textLoadKeys = new long[]
	{
		-4294967295L,
	};

	/**
	 * Indexed by level; public so the level loader can pick a level's key list.
	 */
	public static long[][] levelKeyLists = { levelKeysA, levelKeysB, levelKeysC };

	public static Image newBadge;

	public static int nameX;
	/**
	 * When set, state 13 restarts the menu music as soon as the dialog closes, then clears it.
	 */
	public static boolean musicPending;
	public static int stateCounter;

	private static boolean audioReady;
	private static int loadStep;
	private static int lastMenuItem;
	private static int lastBgIndex;
	private static int lastFrameKey;
	private static int lastKeyMask;
	private static int lastTileX;
	private static int lastTileY;
	private static boolean inputLocked;

	/**
	 * Idle music limit, 20 s from the static block; copied into idleLimitMs each time a level
	 * starts.
	 */
	private static long idleTimeoutMs;
	/**
	 * Starts at 0, so before a level's timer starts the limit test in state 9 passes at once.
	 */
	private static long idleLimitMs;
	/**
	 * Set by state 15 on level start; state 9 then stamps idleStartMs on its first tick, after
	 * loading time has passed.
	 */
	private static boolean timerNeedsStart;
	/**
	 * Set in state 9 while a customer is aboard; keeps music playing past the idle limit until the
	 * car is empty again.
	 */
	public static boolean keepMusic;
	private static long idleStartMs;

	/**
	 * State 2 stays on the logo until stateTimeoutMs (1 s) has passed since stateStartMs, even if
	 * the batch finished sooner.
	 */
	private static long stateStartMs;
	private static long stateTimeoutMs;

	/**
	 * Raised from outside; the next gameplay frame recomputes the view tile origin and redraws
	 * every tile into the back buffer.
	 */
	public static boolean needsRecenter;

	/**
	 * Back buffer for the tile map, created in state 15 and dropped in state 8; state 8 uses a
	 * non-null bufferImage as its sign that a level is still loaded.
	 */
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * Tile size in pixels, 8 by 8 from the static block; buffer sizes and the view tile origin
	 * divide by these.
	 */
	public static int tileW;
	public static int tileH;
	/**
	 * Tile coordinates one tile up and left of the scroll position, so the buffer holds partial
	 * tiles at both edges.
	 */
	public static int viewTileX;
	public static int viewTileY;

	/**
	 * Written -1 at the start of each gameplay frame; volatile because other threads may read it.
	 */
	private volatile int pendingState;

	/**
	 * 256 blank 8x8 images made 32 per tick in state 21.
	 */
	public static Image[] glyphImages;
	/**
	 * Filled in state 22 from index 1 upward; slot 0 is never filled here.
	 */
	public static Image[] tileImages;

	// Direction vector components (normalized to 0x900)
	public static int dirX;
	/**
	 * See dirX; both are written only by computeDirection, and only when the vector is not zero.
	 */
	public static int dirY;

	/**
	 * Shared loading counter: glyph slot in state 21 (steps of 32) and tile slot in state 22 (from
	 * 1); the bars in render states 21 and 22 are derived from it.
	 */
	private static int loadIndex;

	// Game logic controller - handles game data, state, and logic updates
	public static CarController carController;

	/**
	 * Game clock in ms, advanced by a fixed 62 per gameplay frame rather than read from the system
	 * clock, so it stops while paused or in menus. Particle lifetimes and resultTime are compared
	 * against it.
	 */
	private static long frameTime;

	// Camera object; controls the tilemap and scrolling
	public static TileMap tileMap;

	/**
	 * Fixed pools; the render loops walk particlePool whole but draw only the first Enemy.count
	 * enemies.
	 */
	public static final Mole[] customerPool = new Mole[40];
	public static final Particle[] particlePool = new Particle[120];
	public static final Enemy[] enemies = new Enemy[10];
	public static final Zone[] zonePool = new Zone[25];
	public static final HudPanel[] vehiclePool = new HudPanel[15];

	/**
	 * While true the world update is skipped and the frame is only redrawn with the result
	 * overlay.
	 */
	public static boolean resultShown;
	/**
	 * Set on the first frame with no time left; stays set until the end-of-level step runs.
	 */
	public static boolean timeUpPending;
	public static long resultTime;

	// Sine table in Q8 fixed point, indexed by degrees; filled at startup.
	// It runs 90 degrees past a full turn so cosine can read it at +90.
	private static short[] sinTable;

	/**
	 * Counts every render call in every state; particle emitters test it against a bit mask.
	 */
	public static int frameIndex;

	/**
	 * Sine of 0..90 degrees in Q8, 91 entries, the last being 256 (1.0); state 0 mirrors it into
	 * the full table.
	 */
	private static final short[] sinQuarterTable = {
		0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
		44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
		87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
		128, 131, 135, 139, 143, 146, 150, 154, 157, 161,
		164, 167, 171, 174, 177, 181, 184, 187, 190, 193,
		196, 198, 201, 204, 207, 209, 212, 214, 217, 219,
		221, 223, 226, 228, 230, 232, 233, 235, 237, 238,
		240, 242, 243, 244, 246, 247, 248, 249, 250, 251,
		252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256
	};

	/**
	 * Scratch vertices for the target arrow, overwritten for each of its two quads.
	 */
	private static final int[] polyX;
	private static final int[] polyY;

	/**
	 * Set at the end of state 0; close tears down audio and the menu canvas only when it is set.
	 */
	private static boolean initialized;
	/**
	 * Counted down in state 7; the state moves to 16 on the tick it reaches zero.
	 */
	private int exitCountdown = 0;

	/**
	 * -1 until state 15 draws a value while waiting for level assets; reset to -1 when play
	 * begins.
	 */
	private static int nextRandomTrigger;

	private Image splashImage;
	private int splashX;
	private int splashY;
	private long splashStartMs = 0L;
	/**
	 * -1 means no splash shown yet; state 6 reads splashDurations[splashIndex + 1] for the one on
	 * screen.
	 */
	private int splashIndex = -1;
	/**
	 * State 6 shows these in order; loadSplashImage always fetches the second.
	 */
	private long[] splashKeys = { 20671045113L, 7266330772217L };
	private long[] splashDurations = { 4000L, 4000L, 4000L, 4000L };
	private int[] splashColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };

	/**
	 * Loaded from the jar on first use in gameplay; while the load fails it is retried every
	 * frame.
	 */
	private static Image pauseIcon;

	/**
	 * Two-byte strings, a zero high byte then '.' or ','; drawn as thousands marks in the score
	 * and tips.
	 */
	private byte[] dotLabel;
	private byte[] commaLabel;

	static {
		long[] keys = { 17576632081L, 99608523716977L, 94274927660481L, 107956411617233L, 104180955219409L,
				107956411617233L, 107956411617233L, 107993191740385L };
		int[] counts = { 1, 1, 1, 3, 3, 3, 3, 3 };
		// Allocated here but filled in state 0, so sinFixed and cosFixed return 0 until update has
		// run once.
		sinTable = new short[450];
		lastMenuItem = -1;
		lastBgIndex = -1;
		lastFrameKey = -1;
		lastKeyMask = -1;
		lastTileX = -1;
		lastTileY = -1;
		// Tile size must be fixed before state 15 sizes the back buffer.
		tileW = 8;
		tileH = 8;
		musicPending = false;
		stateCounter = 0;
		audioReady = false;
		loadStep = 0;
		inputLocked = false;
		// Idle limit for music during play: 20 s.
		idleTimeoutMs = 20000L;
		idleLimitMs = 0L;
		timerNeedsStart = false;
		keepMusic = false;
		idleStartMs = 0L;
		stateStartMs = 0L;
		// Minimum logo time in state 2: 1 s.
		stateTimeoutMs = 1000L;
		needsRecenter = false;
		bufferGraphics = null;
		bufferImage = null;
		glyphImages = new Image[256];
		tileImages = new Image[TILE_COUNT];
		polyX = new int[4];
		polyY = new int[4];
		nextRandomTrigger = -1;
		pauseIcon = null;
	}

	// Draws a region of an image, clipped to the part that lies on the screen
	public static void drawClipped(int originX, int originY,
			int w, int h, Image image, Graphics graphics,
			int offsetX, int offsetY)
		{
			// Three horizontal cases, left edge crossed, right edge crossed and fully within the
			// width, each split by the vertical cases top crossed, bottom crossed and inside; e.g.
			// originX -5 and w 20 give clipW 15 starting at x 0.
			if (originX < 0)
			{
				if (originX + w > 0)
				{
					int clipW = originX + w;
					if (originY <= 0 && originY + h > 0)
					{
						graphics.setClip(0, 0, clipW, originY + h);
						// The image is shifted by the offset so the sprite-sheet frame at
						// (offsetX, offsetY) lands at the origin and the clip shows only that
						// frame.
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
					if (originY + h > screenHeight && originY < screenHeight)
					{
						graphics.setClip(0, originY, clipW, screenHeight - originY);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
					if (originY + h < screenHeight && originY > 0)
					{
						graphics.setClip(0, originY, clipW, h);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
				}
			}
			else
			{
				// Right edge crossed: the clip runs from originX to the screen edge, e.g. originX
				// 170, screen 176 gives clipW 6.
				if (originX + w > screenWidth && originX < screenWidth)
				{
					int clipW = screenWidth - originX;
					if (originY <= 0 && originY + h > 0)
					{
						graphics.setClip(originX, 0, clipW, originY + h);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
					if (originY + h > screenHeight && originY < screenHeight)
					{
						graphics.setClip(originX, originY, clipW, screenHeight - originY);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
					if (originY + h < screenHeight && originY > 0)
					{
						graphics.setClip(originX, originY, clipW, h);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
				}
				else if (originX >= 0 && originX + w <= screenWidth)
				{
					int clipW = w;
					if (originY <= 0 && originY + h > 0)
					{
						graphics.setClip(originX, 0, clipW, originY + h);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
					if (originY + h > screenHeight && originY < screenHeight)
					{
						graphics.setClip(originX, originY, clipW, screenHeight - originY);
						graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
					}
				}
			}
			// Wholly on screen: a single clip of the sprite rectangle.
			if (originX >= 0 && originY >= 0 && originX + w <= screenWidth && originY + h <= screenHeight)
			{
				graphics.setClip(originX, originY, w, h);
				graphics.drawImage(image, originX - offsetX, originY - offsetY, 0x00);
			}
		}

	/**
	 * Registers this canvas in GameGlobals before updateMenuState runs; state 0 of update does the
	 * real setup on the first tick.
	 */
	public GameScreen(GameMidlet midlet)
	{
		super();
		new WideString("TASK");
		dotLabel = new byte[] { 0x00, 0x2E };
		commaLabel = new byte[] { 0x00, 0x2C };
		AppCore.midlet = midlet;
		GameGlobals.gameScreen = this;
		GameGlobals.updateMenuState();
		// 62 ms per tick matches the 62 ms added to frameTime per gameplay frame.
		sleepMs = 62L;
		// frameStart doubles as the clock for splash timing in state 6.
		frameStart = System.currentTimeMillis();
	}

	public final int getWidth()
	{
		return screenWidth;
	}

	public final int getHeight()
	{
		return screenHeight;
	}

	public static long getFrameTime()
	{
		return frameTime;
	}

	/**
	 * Draws one frame for the current state; states 3 and 4 also move the state machine from here,
	 * and state 9 runs the whole gameplay step before drawing.
	 */
	protected final void render(Graphics graphics)
	{
		frameIndex++;
		switch (AppCore.getState())
		{
		// State 1 is shutting down and draws nothing.
		case 1:
			return;
		case 2:
		{
			Image logoImage;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// The logo is drawn centred, e.g. screen 176 and image 100 wide give x 38; until it
			// loads only white shows.
			if ((logoImage = store.getImage(20671045113L)) != null)
			{
				graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
						screenHeight - logoImage.getHeight() >> 1, 0x00);
				return;
			}
			break;
		}
		case 3:
		{
			int selection;
			// Returns -1 until the player chooses; 0 turns effects and music off, anything else
			// sets both to 2, and state 17 then starts the intro batch.
			if ((selection = GameGlobals.gameCanvas.paintSoundPrompt(graphics,
					keyMask)) >= 0)
			{
				if (selection == 0)
				{
					GameGlobals.soundSettings[0] = 0;
					GameGlobals.soundSettings[1] = 0;
				}
				else
				{
					GameGlobals.soundSettings[0] = 2;
					GameGlobals.soundSettings[1] = 2;
				}
				AppCore.setState(17);
				AppCore.setRepaintEnabled(true);
				try
				{
					CareerData.saveSettings();
				}
				catch (Exception err)
				{
				}
			}

			// The prompt text is drawn every frame, including the one where the choice is made.
			BaseCanvas.fonts[2].drawCentered(graphics,
					screenWidth >> 1, screenHeight - 30, ImageStore.texts[219].getData());

			Image thbImage;
			if ((thbImage = store.getImage(73334262288281L)) != null)
			{
				graphics.drawImage(thbImage, screenWidth - thbImage.getWidth() >> 1,
						10, 0x00);
				return;
			}
			break;
		}
		// Passes through in one frame: clears flags, saves settings, marks the screen dirty and
		// opens the sound prompt in state 3.
		case 4:
			GameScreen2.clearFlags();
			AppCore.setState(3);
			try
			{
				CareerData.saveSettings();
			}
			catch (Exception err)
			{
			}
			AppCore.dirty = true;
			return;
		case 5:
			drawSplash(graphics);
			if (splashImage != null)
			{
				int percent;
				// Intro loading fills only the first quarter of the bar, 0..25, and only once the
				// splash image is present.
				percent = store.getProgress() / 4;
				GameGlobals.gameCanvas.drawProgressBar(graphics,
						percent, false);
				return;
			}
			break;
		case 6:
		{
			drawSplash(graphics);
			int percent;
			percent = store.getProgress();
			GameGlobals.gameCanvas.drawProgressBar(graphics,
					percent, false);
			return;
		}
		case 7:
			return;

		// Menu and pause states are drawn entirely by the menu canvas.
		case 8:
		case 10:
		case 11:
			clipToScreen(graphics);
			GameGlobals.gameCanvas.paintMenu(graphics);
			return;

		case 9:
		{
			pendingState = -1;

			try
			{
				// One fixed step of game time per gameplay frame.
				frameTime += 62L;
				CarController.clearInputs();
				// keyState bits 1, 2, 4 and 8 are accelerate, brake, left and right; firstPress
				// and canReverse are set when their key is up.
				if ((AppCore.keyState & 1) == 1) CarController.accelHeld = true;
				else CarController.firstPress = true;
				if ((AppCore.keyState & 2) == 2) CarController.brakeHeld = true;
				else CarController.canReverse = true;
				if ((AppCore.keyState & 4) == 4) CarController.leftHeld = true;
				if ((AppCore.keyState & 8) == 8) CarController.rightHeld = true;
				// Opposite directions held together cancel each other out
				if ((CarController.leftHeld && CarController.rightHeld) || (CarController.accelHeld && CarController.brakeHeld))
				{
					// All four are cleared even if only one pair clashed: left, right and
					// accelerate together also drop accelerate.
					CarController.leftHeld = false;
					CarController.brakeHeld = false;
					CarController.accelHeld = false;
					CarController.rightHeld = false;
				}
				// keyEvent is cleared so a held key triggers firePressed only once.
				if ((keyMask & 16) == 16 && keyEvent == 1)
				{
					keyEvent = 0;
					CarController.firePressed = true;
				}

				// While a result is shown the world is frozen and only drawn.
				if (!resultShown)
				{
					carController.update();
					// Counts only active types 17..24 this frame, after off-screen ones are
					// dropped.
					Particle.liveCount = 0;
					for (byte i = 0; i < particlePool.length; i++)
					{
						Particle particle = particlePool[i];
						int scrollX = TileMap.getScrollX();
						int scrollY = TileMap.getScrollY();
						if (particle.active)
						{
							if (particle.type == 0)
							{
								// Emitter: spawns a particle of its stored kind every few frames
								if ((frameIndex & particle.frameDelay) == 0)
								{
									// frameDelay is used as a bit mask, not a count: with 3 a
									// particle spawns when frameIndex is a multiple of 4. The
									// stored frame is the kind spawned.
									Particle.spawnEffect((byte) particle.frame, particle.x, particle.y, 0, 0, 0);
								}
							}
							else
							{
								// Types 17..24 are dropped once more than 32 px past any screen
								// edge, before they move.
								if (particle.type >= 17 && particle.type <= 24)
								{
									Particle.liveCount++;
									if (isFarOffscreen((particle.x >> 8) - scrollX, (particle.y >> 8) - scrollY))
									{
										particle.active = false;
										continue;
									}
								}
								// Linear motion in Q8: acceleration into velocity, velocity into
								// position; x >> 8 gives pixels.
								if (particle.motion != 5 && particle.motion != 4)
								{
									particle.velX += particle.ax;
									particle.velY += particle.ay;
									particle.x += particle.velX;
									particle.y += particle.velY;
								}
								else
								{
									// Orbit: velX/velY hold the centre, ay the angle,
									// ax the radius (high byte) and step (low byte)
									int angle = particle.ay;
									int radius = particle.ax >> 8;
									int step = particle.ax & 0xff;
									int newAngle;
									if (particle.motion == 5)
									{
										// Motion 5 steps the angle down and 4 steps it up, wrapped
										// into 0..359 so table reads stay in range; e.g. angle 2,
										// step 5 gives 357.
										if ((newAngle = angle - step) < 0)
										{
											newAngle += 360;
										}
									}
									else if ((newAngle = angle + step) > 359)
									{
										newAngle -= 360;
									}
									// Y subtracts the cosine, so angle 0 is straight above the
									// centre and 90 to its right; a Q8 sine times a pixel radius
									// gives a Q8 offset, e.g. radius 10 at 90 degrees adds 2560.
									particle.y = particle.velY - cosFixed(newAngle) * radius;
									particle.x = particle.velX + sinTable[newAngle] * radius;
									particle.ay = newAngle;
								}
								// Motion 3 keeps its frame; others advance one frame every
								// frameDelay ticks.
								if (particle.motion != 3)
								{
									particle.frameTimer++;
									if (particle.frameTimer >= particle.frameDelay)
									{
										particle.frameTimer = 0;
										particle.frame++;
										// At the end of its frames motion 2 stops on the last
										// frame and deactivates, motion 1 holds the last frame,
										// and any other motion loops.
										if (particle.frame >= PARTICLE_FIRST_FRAME[particle.type] + PARTICLE_FRAME_COUNT[particle.type])
										{
											if (particle.motion == 2)
											{
												particle.active = false;
												particle.frame = (short) (PARTICLE_FIRST_FRAME[particle.type] + PARTICLE_FRAME_COUNT[particle.type] - 1);
											}
											else if (particle.motion == 1)
											{
												particle.frame = (short) (PARTICLE_FIRST_FRAME[particle.type] + PARTICLE_FRAME_COUNT[particle.type] - 1);
											}
											else
											{
												particle.frame = (short) PARTICLE_FIRST_FRAME[particle.type];
											}
										}
									}
								}
							}
							// time is an absolute frameTime deadline; it also ends emitters.
							if (frameTime >= particle.time)
							{
								particle.active = false;
							}
						}
					}
					// The camera moves first so the car and customers are placed against this
					// frame's scroll position.
					tileMap.updateCamera(false);
					CarController.setCameraOffset(TileMap.getScrollX(), TileMap.getScrollY());
					Mole.update(TileMap.getScrollX(), TileMap.getScrollY(), customerRecords[TileMap.levelIndex]);
					HudPanel.tick();

					if (needsRecenter)
					{
						needsRecenter = false;
						// The origin is one tile before the scroll tile, the same rule state 15
						// uses when the buffer is built.
						viewTileX = TileMap.getScrollX() / tileW - 1;
						viewTileY = TileMap.getScrollY() / tileH - 1;
						TileMap.renderTiles();
					}
					TileMap.scrollTiles();
					clipToScreen(graphics);
				}

				// Draw order: ground layers, customers, particle layer 1, enemies, HUD back, car,
				// top map layer 2 over the car, then front HUD and particle layer 0.
				tileMap.drawLayer(graphics, 0);
				tileMap.drawLayer(graphics, 1);
				Mole.paint(graphics);
				Particle.render(graphics, 1);
				Mole.paintIcons(graphics);

				// Draw enemies
				{
					int scrollX = TileMap.getScrollX();
					int scrollY = TileMap.getScrollY();
					Image image = AppCore.store.getImage(37383409724054L);
					{
						int i = 0;

						for (; i < Enemy.count; i++)
						{
							int xOffset;
							int yOffset;
							Enemy e;
							// Enemies are drawn 2 px right of and below their position, skipped
							// when more than 40 px off screen, and their frame comes from the
							// per-kind size and offset tables.
							int x = ((e = enemies[i]).x >> 8) - scrollX;
							int y = (e.y >> 8) - scrollY;
							xOffset = x + 2;
							yOffset = y + 2;
							if (!isOffscreen(xOffset, yOffset))
							{
								drawClipped(xOffset, yOffset,
										spriteW[e.kind],
										spriteH[e.kind], image, graphics,
										spriteOffsetX[e.kind], spriteOffsetY[e.kind]);
							}
						}

					}
				}

				HudPanel.drawBack(graphics);
				CarController.drawShadow(graphics);
				CarController.drawCar(graphics);
				clipToScreen(graphics);
				tileMap.drawLayer(graphics, 2);

				// Draw player car icon
				if (CarController.onRoadTile == 1)
				{
					CarController.drawIcon(graphics,
							CarController.screenX, CarController.screenY, CarController.faceDir);
				}
				HudPanel.drawFront(graphics);
				Mole.paintLabels(graphics);
				Particle.render(graphics, 0);
				clipToScreen(graphics);
				// The arrow is anchored 12 px right of and 8 px above the car.
				int x = CarController.screenX + 12;
				int y = CarController.screenY - 8;

				clipToScreen(graphics);
				if (CarController.targetIndex > -1)
				{
					// Arrow next to the car pointing at the target cell
					{
						// angleOf gives 0..359 with 0 pointing up, so it indexes the tables
						// directly; each vertex is rotated with x cos - y sin and y cos + x sin,
						// and fixedMul divides by 256, so pixel vertices stay in pixels.
						int angle = angleOf(CarController.x >> 8, CarController.y >> 8,
								Mole.lastCellX, Mole.lastCellY);
						for (int i = 0; i < 4; i++)
						{
							polyX[i] = (fixedMul(vertexX1[i], cosFixed(angle)) - fixedMul(vertexY1[i], sinTable[angle]));
							polyY[i] = (fixedMul(vertexY1[i], cosFixed(angle)) + fixedMul(vertexX1[i], sinTable[angle]));

							polyX[i] += x;
							polyY[i] += y;
						}
						AppCore.fillQuad(graphics,
								polyX, polyY, 0xFF2222);
						for (int i = 0; i < 4; i++)
						{
							polyX[i] = (fixedMul(vertexX2[i], cosFixed(angle)) - fixedMul(vertexY2[i], sinTable[angle]));
							polyY[i] = (fixedMul(vertexY2[i], cosFixed(angle)) + fixedMul(vertexX2[i], sinTable[angle]));
							polyX[i] += x;
							polyY[i] += y;
						}
						AppCore.fillQuad(graphics,
								polyX, polyY, 0xFF2222);
					}
					// Time left for the current fare, shown beside the car.
					CarController.drawTimeLeft(graphics,
							CarController.screenX + 16, CarController.screenY - 8);
				}
				// Capped at 10 minutes so the minutes fit two digits.
				if (CarController.raceTime > 600000L)
				{
					CarController.raceTime = 600000L;
				}
				long totalSeconds;
				// E.g. 83500 ms gives 83 s, shown as 0, 1, 2, 3 for 01 and 23.
				long minutes = (totalSeconds = CarController.raceTime / 1000L) / 60L; // minutes
				long seconds = totalSeconds % 60L; // seconds

				// Draw time
				Image digits = AppCore.store.getImage(68370389821494L);
				// Frames in the strip are 11 px wide; frame 10 sits between minutes and seconds
				// and frame 11 after them.
				drawTimerDigit(graphics,
						1, 1, (int) minutes / 10, digits);
				drawTimerDigit(graphics,
						12, 1, (int) minutes % 10, digits);
				drawTimerDigit(graphics,
						20, 1, 10, digits);
				drawTimerDigit(graphics,
						26, 1, (int) seconds / 10, digits);
				drawTimerDigit(graphics,
						37, 1, (int) seconds % 10, digits);
				drawTimerDigit(graphics,
						49, 1, 11, digits);
				clipToScreen(graphics);

				// Draws the speedometer
				graphics.setColor(0x000000);
				// Empty gauge: a black bar 26 px tall whose bottom edge is y 143.
				graphics.fillRect(113, 117, 9, 26);
				if (CarController.speed > 0)
				{
					// Speed as a fraction of gearSpeeds[3] is scaled by 26.0 (6656 in Q8), the full
					// bar height in pixels.
					int level = fixedMul(fixedDiv(CarController.speed, gearSpeeds[3]), 6656);
					graphics.setColor(0xFF4444);
					int barH;
					if ((barH = level >> 8) > 26)
					{
						barH = 26;
					}
					graphics.fillRect(113, 143 - barH, 9, barH);
				}
				if (CarController.speed < 0)
				{
					// Reverse uses the magnitude, so the bar is the same height either way.
					int level = fixedMul(fixedDiv(-CarController.speed, gearSpeeds[3]), 6656);
					graphics.setColor(0xFF4444);
					int barH;
					if ((barH = level >> 8) > 26)
					{
						barH = 26;
					}
					graphics.fillRect(113, 143 - barH, 9, barH);
				}

				// Gauge parts are blitted from fixed areas of the digit strip; the speed sign
				// selects which indicator area is shown.
				graphics.setClip(109, 111, 18, 33);
				graphics.drawImage(digits, 31, 88, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(94, 117, 18, 25);
				graphics.drawImage(digits, 33, 94, Graphics.TOP | Graphics.LEFT);
				if (CarController.speed >= 0)
				{
					graphics.setClip(101, 124, 6, 5);
					graphics.drawImage(digits, 37, 76, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					graphics.setClip(101, 133, 6, 5);
					graphics.drawImage(digits, 31, 85, Graphics.TOP | Graphics.LEFT);
				}

				{
					WideString text;
					// Positions of ',' (44) and '.' (46) in text 174, less one; a mark at 2 or 3
					// is drawn at x 83, at 6 or 7 at x 104, and any other position draws none.
					int commaPos = (text = ImageStore.texts[174]).indexOf(44) - 1;
					int dotPos = text.indexOf(46) - 1;
					graphics.setClip(63, 0, 61,
							33);
					graphics.drawImage(digits, 63,
							-23, Graphics.TOP | Graphics.LEFT);
					// draw score
					int digitIndex = 0;
					// Seven digits from millions down; each shows a 5 px cell of the strip
					// starting at x 90 + digit * 5, e.g. digit 3 shows strip column 105 at digitX.
					int divisor = 1000000;
					for (int i = 0; i < 7; i++)
					{
						int digit = CarController.scoreValue / divisor % 10;
						int digitX = scoreDigitX[digitIndex++];
						graphics.setClip(digitX * 1, 5, 5, 7);
						graphics.drawImage(digits, 1 * (digitX - (90 + digit * 5)),
								-7, 0x00);
						divisor /= 10;
					}
					clipToScreen(graphics);
					if (dotPos != 3 && dotPos != 2)
					{
						if (dotPos == 7 || dotPos == 6)
						{
							BaseCanvas.fonts[2].drawString(graphics, 104, 6, dotLabel);
						}
					}
					else
					{
						BaseCanvas.fonts[2].drawString(graphics, 83, 6, dotLabel);
					}
					if (commaPos != 3 && commaPos != 2)
					{
						if (commaPos == 7 || commaPos == 6)
						{
							BaseCanvas.fonts[2].drawString(graphics, 104, 6, commaLabel);
						}
					}
					else
					{
						BaseCanvas.fonts[2].drawString(graphics, 83, 6, commaLabel);
					}

					// draw tips
					digitIndex = 0;
					divisor = 100000;
					int value;
					// Tips show as zero with no customer aboard.
					if (CarController.targetIndex == -1)
						value = 0;
					else
						value = CarController.tipsValue;
					// Six tip digits from hundred-thousands down, each placed one pixel right of
					// its fareDigitX entry.
					for (int i = 0; i < 6; i++)
					{
						int digit = value / divisor % 10;
						int digitX = fareDigitX[digitIndex++];
						digitX++;
						graphics.setClip(digitX * 1, 16, 5, 7);
						graphics.drawImage(digits, 1 * (digitX - (90 + digit * 5)), 4, 0x00);
						divisor /= 10;
					}
					clipToScreen(graphics);
					if (dotPos != 3 && dotPos != 2)
					{
						if (dotPos == 7 || dotPos == 6)
						{
							BaseCanvas.fonts[2].drawString(graphics,
									107, 17, dotLabel);
						}
					}
					else
					{
						BaseCanvas.fonts[2].drawString(graphics, 85, 17, dotLabel);
					}
					if (commaPos != 3 && commaPos != 2)
					{
						if (commaPos == 7 || commaPos == 6)
						{
							BaseCanvas.fonts[2].drawString(graphics, 107, 17, commaLabel);
						}
					}
					else
					{
						BaseCanvas.fonts[2].drawString(graphics, 85, 17, commaLabel);
					}
				}

				carController.paint(graphics);
				// Input locked by a finished transition stays locked until one full gameplay frame
				// has been drawn.
				inputLocked = false;

				if (resultShown)
				{
					Mole.paintOverlay(graphics);
				}
				else
				{
					GameScreen2.pendingLength = -1;
				}

				// On the first frame of zero time the end is scheduled; later, once resultShown
				// has been cleared, play stops and the game returns to the menu.
				if (CarController.raceTime == 0L)
				{
					// Time is up: end the level
					if (!timeUpPending)
					{
						// resultTime is 200 ms of game clock ahead, about four frames at 62 ms.
						keepMusic = false;
						GameScreen2.createCount = 0;
						playSfx(1);
						timeUpPending = true;
						resultShown = true;
						resultTime = frameTime + 200L;
					}
					else if (!resultShown && timeUpPending)
					{
						// Second phase: record the game, stop all sound and return to the menu,
						// where update frees the level buffer and map assets.
						timeUpPending = false;
						GameGlobals.careerData.finishGame();
						AudioManager.stopAll();
						AppCore.setState(8);
					}
				}
				else if (CarController.nextLevel > -1)
				{
					// Only checked while time remains.
					CareerData.loadNextLevel();
				}
			}
			catch (Exception err)
			{
				// A failure anywhere in the step skips the rest of it, but the pause icon and
				// tutorial hint below are still drawn.
				err.printStackTrace();
			}
			if (!timeUpPending)
			{
				if (pauseIcon == null)
				{
					try
					{
						pauseIcon = Image.createImage("/soft_pause.png");
					}
					catch (Exception e)
					{
					}
				}
				if (pauseIcon != null)
				{
					clipToScreen(graphics);
					graphics.drawImage(pauseIcon, screenWidth - 1,
							screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			// Tutorial hint text 187 at the bottom left until key 0x100 sets overlayShown in
			// update.
			if (CarController.tutorialMode == 1 && CarController.overlayShown == 0)
			{
				BaseCanvas.fonts[1].spacing = 0;
				BaseCanvas.fonts[1].drawTextId(graphics, 2,
						screenHeight - BaseCanvas.fonts[1].height - 2,
						187);
			}
			return;
		}

		case 12:
			GameGlobals.gameCanvas.drawLoadError(graphics);
			return;

		case 13:
			// Falls through to the end of render after drawing the dialog.
			Dialog.paint(graphics);
			break;

		case 14:
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			GameGlobals.gameCanvas.drawProgress(graphics,
					store.getProgress());
			return;

		case 15:
			GameGlobals.gameCanvas.drawLoading(graphics,
					store.getProgress());
			return;

		case 16:
			GameGlobals.gameCanvas.drawProgress(graphics,
					store.getProgress());
			return;

		case 19:
		case 20:
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			Image logoImage = store.getImage(20671045113L);
			graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
					screenHeight - logoImage.getHeight() >> 1, 0);
			return;
		}

		case 21:
		{
			drawSplash(graphics);
			int progress;
			// fixedDiv by 65536 returns loadIndex itself, and fixedMul by 6400 gives loadIndex *
			// 25, so the bar runs from 25 to 50 as loadIndex goes 0 to 256; e.g. 128 gives 3200 >>
			// 8 = 12, bar 37.
			progress = fixedDiv(loadIndex << 8, 65536);
			progress = fixedMul(progress, 6400) >> 8;
			GameGlobals.gameCanvas.drawProgressBar(graphics,
					progress + 25, false);
			return;
		}

		case 22:
		{
			drawSplash(graphics);
			int progress;
			progress = fixedDiv(loadIndex << 8, 65536);
			// Same scheme with factor 15 from 85: loadIndex 64 gives 960 >> 8 = 3, bar 88.
			progress = fixedMul(progress, 3840) >> 8;
			GameGlobals.gameCanvas.drawProgressBar(graphics,
					progress + 85, false);
			return;
		}

		case 23:
		{
			drawSplash(graphics);
			int progress;
			// 1/3 of progress
			progress = store.getProgress() / 3;
			GameGlobals.gameCanvas.drawProgressBar(graphics,
					progress + 50, false);
			return;
		}

		case 24:
		case 25:
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			Image logoImage = store.getImage(20671045113L);
			graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
					screenHeight - logoImage.getHeight() >> 1, 0);
			return;
		}

		default:
			break;
		}
	}

	/**
	 * Advances the current state once per tick; loading states poll store.getStatus() == 2 (batch
	 * done), then start the next batch and switch state.
	 */
	protected final void update()
	{
		// Transition 3 completes here and locks input until the next gameplay frame is drawn.
		if (transition == 3)
		{
			transition = 0;
			inputLocked = true;
		}
		switch (AppCore.getState())
		{
		case 0:
			stateStartMs = System.currentTimeMillis();
			AppCore.store.init((int) chunkSizes[0], 200, 20384, "x1");
			GameGlobals.careerData = new LevelScene();
			GameGlobals.careerData.reset();
			// Failures while creating or initialising the menu canvas are swallowed here.
			try
			{
				GameGlobals.gameCanvas = new GameScreen2();
			}
			catch (Throwable err)
			{
			}
			try
			{
				if (GameGlobals.gameCanvas != null)
				{
					GameGlobals.gameCanvas.init();
				}
			}
			catch (Throwable err)
			{
			}
			tileMap = new TileMap();
			carController = new CarController();
			frameTime = 0L;
			// Build the full sine table from the quarter wave
			for (int i = 0; i < 90; i++)
			{
				sinTable[i] = sinQuarterTable[i];
				// Each pass writes one entry in each quarter turn and one in the wrap range; e.g.
				// i 30 sets index 120 to quarter[60] = 221, about 0.866 in Q8, and index 90 comes
				// from i 0 as quarter[90] = 256.
				sinTable[i + 90] = sinQuarterTable[90 - i];
				sinTable[i + 180] = (short) -sinQuarterTable[i];
				sinTable[i + 270] = (short) -sinQuarterTable[90 - i];
				sinTable[i + 360] = sinQuarterTable[i];
			}
			frameIndex = 0;
			resultShown = false;
			GameGlobals.gameCanvas.initLayout(this, 3, GameScreen2.menuLayouts);
			initialized = true;
			// Dialog is sized from this canvas after the layout is set up.
			Dialog.init(GameMidlet.instance, GameGlobals.gameScreen, getWidth(), getHeight());
			GameGlobals.updateMenuState();
			// The splash batch is started last; state 2 polls it.
			AppCore.store.start(splashAssetKeys);
			AppCore.setRepaintEnabled(true);
			AppCore.setState(2);
			return;

		case 1:
			// close may already have saved and set exitRequested; the save then runs only once.
			if (!AppCore.exitRequested)
			{
				try
				{
					GameGlobals.careerData.autoSave();
				}
				catch (Exception err)
				{
				}
			}
			AppCore.exitRequested = true;
			return;

		case 2:
			// Both the splash batch and the minimum logo time must be done before text loading
			// starts.
			if (AppCore.store.getStatus() == 2 && System.currentTimeMillis() - stateStartMs > stateTimeoutMs)
			{
				ImageStore.setSizes(229, 36, 36, 36);
				AppCore.store.start(textLoadKeys);
				AppCore.setState(24);
				stateStartMs = System.currentTimeMillis();
				return;
			}
			break;

		case 3:
		case 4:
			// The work of these states happens in render; here only the transition is cleared.
			AppCore.transition = 0;
			return;

		case 5:
			// Once the intro batch is loaded: names and records are restored, the menu metrics are
			// set up, and glyph creation starts.
			if (store.getStatus() == 2)
			{
				CareerData.restoreNames();
				try
				{
					GameGlobals.careerData.loadRecords();
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
				GameGlobals.gameCanvas.initMetrics();
				System.gc();
				AppCore.setState(21);
				return;
			}
			loadSplashImage();
			return;

		case 6:
			// Each splash stays for its own duration from splashStartMs, measured against
			// frameStart.
			if (frameStart > splashStartMs + splashDurations[splashIndex + 1])
			{
				// After the last splash the splash images are evicted and the menu opens.
				if (splashIndex + 1 == splashKeys.length)
				{
					long[] splashAssets = { 20671045113L, 73334262288281L, 7266330772217L };
					store.evictAll(splashAssets);
					splashImage = null;
					System.gc();
					AppCore.setState(8);
					GameGlobals.gameCanvas.returnToMenu();
					return;
				}
				splashImage = store.getImage(splashKeys[splashIndex + 1]);
				// If the next image is not yet available the check repeats on the next tick.
				if (splashImage != null)
				{
					splashIndex++;
					splashX = (screenWidth - splashImage.getWidth()) >> 1;
					splashY = (screenHeight - splashImage.getHeight()) >> 1;
					splashStartMs = frameStart;
					return;
				}
			}
			break;

		case 7:
			if (--exitCountdown == 0)
			{
				AppCore.setState(16);
				AppCore.dirty = true;
				return;
			}
			break;

		case 8:
			// Runs once per return from a level: the null check skips it while no level buffer
			// exists.
			if (bufferImage != null)
			{
				TileMap.baseLayer = null;
				TileMap.decorLayer = null;
				TileMap.overlayLayer = null;
				bufferGraphics = null;
				bufferImage = null;
				store.evictAll(mapAssetKeys);
				System.gc();
			}
			// Transition 1 set by pauseGame opens the menu pause state 11.
			if (AppCore.transition == 1)
			{
				AppCore.transition = 2;
				AppCore.setState(11);
				GameGlobals.gameCanvas.handleKey(14);
			}
			AppCore.spareCounter++;
			// Menu music starts after a state change that is not mid-transition, or after a resume
			// that interrupted music, and only with music enabled.
			if (GameGlobals.soundSettings[1] != 0 && (AppCore.stateDirty && AppCore.transition != 2 || AppCore.musicResume))
			{
				AppCore.stateDirty = false;
				AudioManager.play(0, -1);
				AppCore.musicResume = false;
			}
			GameGlobals.gameCanvas.processInput(AppCore.keyMask);
			return;

		case 9:
			try
			{
				if (CarController.targetIndex == -1)
				{
					keepMusic = false;
				}
				else
				{
					// With a customer aboard the idle timer origin is zeroed, so the time since it
					// always passes the limit and only keepMusic keeps the music playing.
					idleStartMs = 0L;
				}
				if (timerNeedsStart)
				{
					// Starts the idle clock on the first gameplay tick after loading.
					idleStartMs = System.currentTimeMillis();
					idleLimitMs = idleTimeoutMs;
					timerNeedsStart = false;
				}
				// A pause raised by pauseGame during play opens the in-game pause menu.
				if (transition == 1)
				{
					AppCore.setState(10);
					transition = 2;
					GameGlobals.gameCanvas.handleKey(13);
				}
				// Music stops once the idle limit passes with keepMusic clear, while leaving
				// to the pause menu (transition 2), or with music off.
				if (System.currentTimeMillis() - idleStartMs >= idleLimitMs && !keepMusic
						|| transition == 2 || GameGlobals.soundSettings[1] == 0)
				{
					if (AudioManager.isPlaying(0))
					{
						AudioManager.stopAll();
					}
				}
				else
				{
					if (CarController.targetIndex != -1)
					{
						keepMusic = true;
					}
					if (!AudioManager.isPlaying(0))
					{
						stateDirty = false;
						AudioManager.play(0, 1);
					}
				}
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			// The block above may have changed the state; key 0x200 opens the pause menu, but not
			// after time is up.
			if (AppCore.getState() == 9)
			{
				if (!timeUpPending && (AppCore.keyMask & 0x200) == 512 && !AppCore.isFeatureEnabled())
				{
					AppCore.setState(10);
					GameGlobals.gameCanvas.handleKey(13);
				}
				if (CarController.tutorialMode == 1 && (AppCore.keyMask & 0x100) == 256 && !AppCore.isFeatureEnabled())
				{
					CarController.overlayShown = 1;
				}
				return;
			}
			break;

		case 10:
		case 11:
			GameGlobals.gameCanvas.processInput(AppCore.keyMask);
			return;

		case 12:
			// Either of the keys in mask 0x110 leaves the load-error screen and shuts down through
			// state 1.
			if ((AppCore.keyMask & 0x110) != 0)
			{
				System.gc();
				AppCore.setState(1);
				return;
			}
			break;

		case 13:
		{
			int input = 0;
			if (AppCore.keyEvent == 1)
			{
				int code = 0;
				// Only a single key maps to a dialog code; a mask with several keys gives 0. Keys
				// 16 and 256 both give 25.
				switch (AppCore.keyMask)
				{
				case 1:
					code = 21;
					break;
				case 2:
					code = 32;
					break;
				case 4:
					code = 23;
					break;
				case 8:
					code = 24;
					break;
				case 16:
				case 256:
					code = 25;
					break;
				case 512:
					code = 26;
					break;
				default:
					break;
				}
				input = code;
				// The event is consumed so a held key is passed to the dialog once.
				AppCore.keyEvent = 0;
			}
			if (Dialog.process(input))
			{
				AppCore.setState(8);
				if (musicPending)
				{
					AudioManager.play(0, -1);
					musicPending = false;
				}
			}
			break;
		}

		case 14:
			if (store.getStatus() == 2)
			{
				GameGlobals.gameCanvas.initMetrics();
				AppCore.setState(8);
				return;
			}
			break;

		case 15:
			// Wait until all assets are ready before starting the level.
			if (store.getStatus() == 2)
			{
				// The world is reset before the buffer is sized, as sizing reads
				// TileMap.viewHeight and the scroll position.
				GameGlobals.careerData.resetWorld();
				System.gc();
				try
				{
					// Screen plus at least one spare tile, rounded to whole tiles: width 176 with
					// 8 px tiles gives 184, and width 170 gives 178 / 8 * 8 + 8 = 184.
					if (screenWidth % tileW == 0)
						bufferWidth = screenWidth + tileW;
					else
						bufferWidth = (screenWidth + tileW) / tileW * tileW + tileW;
					if (TileMap.viewHeight % tileH == 0)
						bufferHeight = TileMap.viewHeight + tileH;
					else
						bufferHeight = (TileMap.viewHeight + tileH) / tileH * tileH + tileH;
					viewTileX = TileMap.getScrollX() / tileW - 1;
					viewTileY = TileMap.getScrollY() / tileH - 1;
					// Recreate the back buffer for the level
					bufferImage = Image.createImage(
							bufferWidth, bufferHeight);
					bufferGraphics = bufferImage.getGraphics();
					TileMap.renderTiles();
				}
				catch (Throwable err)
				{
					err.printStackTrace();
					Alert alert = new Alert("cberror");
					alert.setString(err.toString());
					alert.setTimeout(3000);
					Display.getDisplay(GameMidlet.instance).setCurrent(alert);
				}

				nextRandomTrigger = -1;
				AppCore.setState(9);
				AppCore.transition = 0;
				System.gc();
				// Keys held during loading are dropped, and the idle timer starts on the next
				// tick.
				AppCore.keyMask = 0;
				timerNeedsStart = true;
				return;
			}
			if (nextRandomTrigger == -1)
			{
				// Drawn once per wait, using nextRandom(5).
				nextRandomTrigger = nextRandom(5);
				return;
			}
			break;

		case 16:
			if (store.getStatus() == 2)
			{
				AppCore.setState(8);
				System.gc();
				return;
			}
			break;

		case 17:
			// Waits while isFeatureEnabled is true, then starts the intro batch.
			if (!AppCore.isFeatureEnabled())
			{
				store.start(introAssetKeys);
				AppCore.dirty = true;
				AppCore.setState(5);
				return;
			}
			break;

		case 19:
			if (store.getStatus() == 2)
			{
				// AudioManager reads the sounds from the store before their entries are evicted.
				AudioManager.load(AppCore.store);
				AppCore.store.evictAll(soundAssetKeys);
				AppCore.dirty = true;
				AppCore.setState(20);
				return;
			}
			break;

		case 20:
			if (store.getStatus() == 2)
			{
				AppCore.setState(4);
				System.gc();
				return;
			}
			break;

		case 21:
			loadSplashImage();
			try
			{
				int i = loadIndex;
				// 32 slots per tick; 256 is eight batches, so the last batch covers 224..255 and
				// stays inside the array.
				for (; i < loadIndex + 32L; i++)
				{
					try
					{
						// A failed creation leaves the slot null and loading continues.
						GameScreen.glyphImages[i] = Image.createImage(8, 8);
					}
					catch (Exception e)
					{
					}
					// At slot 255 the tile batch starts and the state moves to 23; the rest of the
					// loop still finishes.
					if (i >= 255)
					{
						store.start(tileAssetKeys);
						AppCore.setState(23);
					}
				}

				loadIndex = (int) (loadIndex + 32L);
				return;
			}
			catch (Exception err)
			{
				err.printStackTrace();
				return;
			}

		case 22:
			loadSplashImage();
			// 16 tiles per tick, so startup stays responsive.
			for (int i = 0; i < 16; ++i)
			{
				// Each pass composes one tile from the tile sheet; tileAssetKeys[0] is skipped, so
				// loadIndex starts at 1 in state 23.
				tileImages[loadIndex] =
						store.composeImage(19030223543L, tileAssetKeys[loadIndex + 1]);
				new StringBuffer().append("Created mid tile").append(loadIndex).toString();
				// Stops after the last key is composed; tileImages[0] is never written here.
				if (++loadIndex >= tileAssetKeys.length - 1)
				{
					AppCore.setState(8);
					GameGlobals.gameCanvas.returnToMenu();
					// The offsets array doubles as the list of keys to evict, followed by the splash
					// assets.
					store.evictAll(tileAssetKeys);
					store.evictAll(splashAssetKeys);
					ImageStore.buffer = null;
					splashImage = null;
					System.gc();
					System.gc();
					return;
				}
			}
			return;

		case 23:
			loadSplashImage();
			if (store.getStatus() == 2)
			{
				System.gc();
				AppCore.setState(22);
				// Composing starts at slot 1 because entry 1 is the sheet.
				loadIndex = 1;
				return;
			}
			break;

		case 24:
			if (store.getStatus() == 2)
			{
				// Fonts load only after the texts.
				store.start(fontAssetKeys);
				AppCore.setState(25);
				return;
			}
			break;

		case 25:
			if (store.getStatus() == 2)
			{
				// Fonts are built before the sound batch starts; state 19 waits for that batch.
				GameGlobals.gameCanvas.initFonts();
				AppCore.setState(19);
				AppCore.store.start(soundAssetKeys);
				System.gc();
				stateStartMs = System.currentTimeMillis();
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches the second splash; each successful fetch advances splashIndex, re-centres the image
	 * and restarts its timer from frameStart.
	 */
	private void loadSplashImage()
	{
		if ((splashImage = store.getImage(splashKeys[1])) != null)
		{
			splashIndex++;
			splashX = (screenWidth - splashImage.getWidth()) >> 1;
			splashY = (screenHeight - splashImage.getHeight()) >> 1;
			splashStartMs = frameStart;
		}
	}

	/**
	 * Draws with AppCore.random; the test retries when the sum overflows below zero, as most
	 * negative draws do: with bound 5, randInt -7 gives value -2 and -7 + 2 + 4 = -1.
	 */
	static int nextRandom(int bound)
	{
		int value;
		if (bound <= 0)
		{
			throw new IllegalArgumentException("n must be positive");
		}
		int randInt;
		// Rejection sampling to avoid modulo bias
		while (((randInt = AppCore.random.nextInt()) - (value = randInt %
				bound) + (bound - 1)) < 0)
			;
		return value;
	}

	/**
	 * Paints nothing until a splash image is loaded; the background is splashColors[0].
	 */
	private void drawSplash(Graphics graphics)
	{
		if (splashImage != null)
		{
			graphics.setColor(splashColors[0]);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(splashImage, splashX, splashY, 0);
		}
	}

	public final void close()
	{
		try
		{
			// State 1 saves on the game thread's next frame, after the teardown below; the save
			// is made here first, and exitRequested keeps state 1 from making it again.
			if (initialized && !AppCore.exitRequested)
			{
				AppCore.exitRequested = true;
				GameGlobals.careerData.autoSave();
			}
			// State 1 and repaint off come before stopThread so no further frame runs game logic;
			// exceptions are swallowed so super.close is always reached.
			AppCore.setState(1);
			AppCore.setRepaintEnabled(false);
			stopThread();
			if (initialized)
			{
				AudioManager.release();
				GameGlobals.gameCanvas.close();
				GameGlobals.gameCanvas = null;
				GameGlobals.careerData = null;
				initialized = false;
			}

		}
		catch (Exception err)
		{
		}
		super.close();
	}

	public final void onExit()
	{
		AppCore.midlet.exit();
	}

	private static volatile boolean paused;

	/** Pause the game run. */
	public final void pauseGame()
	{
		if (paused)
		{
			return;
		}
		// The guard makes repeated pause calls harmless; whether music was playing is kept in
		// musicResume so state 8 can restart it.
		paused = true;
		AppCore.paused = true;
		AppCore.musicResume = AudioManager.isMusicPlaying();
		AppCore.resetSpareCounter();
		AudioManager.stopAll();
		if (AppCore.getState() == 9
				&& AppCore.transition == 0)
		{
			// During play with no transition running, transition 1 makes state 9 open the pause
			// menu on its next tick.
			AppCore.transition = 1;
		}
	}

	/**
	 * degrees must be 0..449; values outside throw ArrayIndexOutOfBoundsException.
	 */
	public static short sinFixed(int degrees)
	{
		return sinTable[degrees];
	}

	/**
	 * Reads 90 entries on, so degrees must be 0..359.
	 */
	public static short cosFixed(int degrees)
	{
		return sinTable[degrees + 90];
	}

	/**
	 * True when more than 40 px past any edge.
	 */
	public static boolean isOffscreen(int x, int y)
	{
		return !(x < -40 || x > screenWidth + 40) &&
				!(y < -40 || y > screenHeight + 40) ? false : true;
	}

	/**
	 * Same test as isOffscreen with a 32 px margin.
	 */
	public static boolean isFarOffscreen(int x, int y)
	{
		if (x < -32 || x > screenWidth + 32)
		{
			return true;
		}
		if (y < -32 || y > screenHeight + 32)
		{
			return true;
		}
		return false;
	}

	/**
	 * Plain int squares: overflow once a coordinate difference passes 46340.
	 */
	public static int distanceSquared(int x0, int y0, int x1, int y1, int clampFlag)
	{
		int dx;
		int dy;
		int distSq;
		dx = x0 - x1;
		dy = y0 - y1;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		distSq = dx * dx + dy * dy;
		return distSq;
	}

	/**
	 * Q8 multiply, a * b / 256, without 64-bit math; when either value has no fraction it is one
	 * shift and one multiply, e.g. 768 (3.0) * 384 (1.5) gives 3 * 384 = 1152 (4.5).
	 */
	public static int fixedMul(int fx0, int fx1)
	{
		int result;
		boolean negative;
		int shift;
		int mask;
		if ((fx0 & 0xFF) == 0)
		{
			return (fx0 >> 8) * fx1;
		}
		if ((fx1 & 0xFF) == 0)
		{
			return fx0 * (fx1 >> 8);
		}
		negative = false;
		if ((fx0 < 0 && fx1 > 0) || (fx0 > 0 && fx1 < 0))
		{
			negative = true;
		}
		if (fx0 < 0)
		{
			fx0 = -fx0;
		}
		if (fx1 < 0)
		{
			fx1 = -fx1;
		}
		shift = 8;
		mask = 0xFF;
		// Both values are halved together until the larger fits below 2^(31 - shift), trading
		// fraction bits for range.
		while (max(fx0, fx1) >= 1 << 31 - shift)
		{
			fx0 >>= 1;
			fx1 >>= 1;
			mask >>= 1;
			shift--;
		}
		// Integer parts, fraction parts and the two cross products are summed separately; e.g. 384
		// * 384: 256 + 64 + 128 + 128 = 576, which is 2.25.
		result = ((fx0 >> shift) * (fx1 >> shift) << shift) + ((fx0 &
				mask) * (fx1 & mask) >> shift) + ((fx0 & ~mask) * (fx1 & mask) >>
				shift) + ((fx0 & mask) * (fx1 & ~mask) >> shift) << 8 - shift;
		if (result < 0)
		{
			throw new ArithmeticException("Overflow");
		}
		if (negative)
		{
			return -result;
		}
		return result;
	}

	/**
	 * Q8 divide, a * 256 / b; divisor 256 returns the dividend, and a divisor with no fraction
	 * divides by its integer part, so a zero divisor throws ArithmeticException.
	 */
	public static int fixedDiv(int dividend, int divisor)
	{
		int result;
		boolean negative;
		int shift;
		if (divisor == 1 << 8)
		{
			return dividend;
		}
		if ((divisor & 0xFF) == 0)
		{
			return dividend / (divisor >> 8);
		}
		negative = false;
		if ((dividend < 0 && divisor > 0) || (dividend > 0 && divisor < 0))
		{
			negative = true;
		}
		if (dividend < 0)
		{
			dividend = -dividend;
		}
		if (divisor < 0)
		{
			divisor = -divisor;
		}
		// Scales both values down together so dividend << shift cannot overflow; each step drops
		// one bit of precision.
		for (shift = 8; max(dividend, divisor) >= 1 << 31 - shift; divisor >>= 1, shift--)
		{
			dividend >>= 1;
		}
		// E.g. 384 / 192: (384 << 8) / 192 = 512, which is 2.0.
		result = (dividend << shift) / divisor << 8 - shift;
		if (negative)
		{
			return -result;
		}
		return result;
	}

	private static int max(int a, int b)
	{
		if (a >= b)
		{
			return a;
		}
		return b;
	}

	public static void computeDirection(int originX, int originY, int targetX, int targetY, int extra)
	{
		// The 768 and 1024 halves shift the target point.
		int dx = targetX - originX - 768 / 2;
		int dy = targetY - originY - 1024 / 2;
		// Manhattan length of the vector
		int dist = 0;
		if (dx >= 0)
		{
			if (dy >= 0)
				dist = dx + dy;
			else
				dist = dx - dy;
		}
		else if (dy >= 0)
			dist = -dx + dy;
		else
			dist = -dx - dy;
		// Scaled so |dirX| + |dirY| is about 0x900: dx 300, dy -100 gives dist 400, dirX 1728 and
		// dirY -576; a zero vector leaves the previous direction.
		if (dist != 0)
		{
			dirX = (dx * 0x900 / dist);
			dirY = (dy * 0x900 / dist);
		}
	}

	public final int random(int bound)
	{
		return nextRandom(bound);
	}

	public final int randomRange(int bound, int offset)
	{
		return nextRandom(bound) + offset;
	}

	/**
	 * Touching edges count as overlap, since only a strict gap returns false: x0 0, w0 10 and x1
	 * 10 overlap.
	 */
	public static boolean rectsOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
	{
		if (x1 > x0 + w0)
		{
			return false;
		}
		if (x1 + w1 < x0)
		{
			return false;
		}
		if (y1 > y0 + h0)
		{
			return false;
		}
		if (y1 + h1 < y0)
		{
			return false;
		}
		return true;
	}

	public static int absValue(int value)
	{
		if (value >= 0)
		{
			return value;
		}
		return -value;
	}

	/**
	 * Starts from (x + 1.0) / 2 and runs 16 Newton steps; e.g. 1024 (4.0): 640, then (640 + 409)
	 * >> 1 = 524, closing on 512.
	 */
	private static int fixedSqrt(int fixed)
	{
		if (fixed < 0)
		{
			throw new ArithmeticException("Bad Input");
		}
		if (fixed == 0)
		{
			return 0;
		}
		// Newton iteration
		int guess = fixed + (1 << 8) >> 1;
		for (int i = 0; i < 16; i++)
		{
			guess = guess + fixedDiv(fixed, guess) >> 1;
		}

		if (guess < 0)
		{
			throw new ArithmeticException("Overflow");
		}
		return guess;
	}

	// Arctangent in Q8 radians, computed as asin(x / sqrt(1 + x^2))
	private static int fixedAtan(int fixedX)
	{
		// x is the sine of the angle in Q8 and must lie within plus or minus 256.
		int x = fixedDiv(fixedX, fixedSqrt(256 + fixedMul(fixedX, fixedX)));
		if (absValue(x) > 256)
			throw new ArithmeticException("Bad Input");
		// Arcsin is an odd function, so work on |x| and restore the sign
		boolean xIsNeg = (x < 0);
		if (xIsNeg)
			x = -x;
		// asin(x) ~ pi/2 - sqrt(1 - x) * poly(x)
		int poly = fixedMul(fixedMul(fixedMul(fixedMul(2, x) - 9, x) + 21, x) - 54, x) + 402;
		// 402 is pi/2 in Q8, so r is the arcsine in Q8 radians.
		int r = 402 - fixedMul(fixedSqrt(256 - x), poly);
		if (xIsNeg)
			return -r;
		return r;
	}

	/**
	 * Returns the direction from (fromX, fromY) to (toX, toY) in whole degrees, 0..359.
	 * The zero vector leaves angle 0 before the shifts below.
	 */
	public static int angleOf(int fromX, int fromY, int toX, int toY)
	{
		int dx = toX - fromX;
		int dy = toY - fromY;
		int angle = 0;
		// Vector points right
		if (dx > 0)
		{
			// Left-hand quadrants add or subtract pi (804) so the result spans a full turn.
			angle = fixedAtan(fixedDiv(dy, dx));
		}
		else if (dx < 0 && dy >= 0)
		{
			angle = (fixedAtan(fixedDiv(dy, dx)) + (402 * 2));
		}
		// Vector is on positive Y axis
		else if (dx == 0 && dy > 0)
		{
			angle = 402;
		}
		else if (dx < 0 && dy < 0)
		{
			angle = (fixedAtan(fixedDiv(dy, dx)) - (402 * 2));
		}
		// Vector is on negative Y axis
		else if (dx == 0 && dy < 0)
		{
			angle = -402;
		}
		// The quarter-turn rotation and the later +180 make 0 point up and angles grow clockwise
		// on screen: right gives 90, down 180, left 270. The zero vector comes out as 90.
		angle = (angle - 402);
		if (angle < 0)
			angle += (402 * 4);
		// Convert Q8 radians to whole degrees
		angle = fixedDiv(angle << 8, 1141);
		angle = (angle >> 8) + 180;
		if (angle > 359)
			angle = (angle - 360);
		return angle;
	}

	/**
	 * Clears only the pause flags; music is restarted by state 8 through musicResume.
	 */
	public final void resumeGame()
	{
		if (!paused)
		{
			return;
		}
		AppCore.paused = false;
		paused = false;
		AppCore.spareCounter = 0;
	}

	public static void stopAudio(int i)
	{
		AudioManager.stopAll();
	}

	/**
	 * Negative ids are ignored.
	 */
	public static void playSfx(int sfxId)
	{
		if (sfxId < 0)
		{
			return;
		}
		// Effects play only when soundSettings[0] is on and not in the pause menus (states 10 and
		// 11).
		if (GameGlobals.soundSettings[0] != 0
				&& AppCore.getState() != 10 && AppCore.getState() != 11)
		{
			AudioManager.playSfx(sfxId);
			new StringBuffer().append("INFO: (gAudioManager) SFX ").append(sfxId).append(" start").toString();
		}
	}

	/**
	 * Drops every per-level asset for all three levels in one call.
	 */
	public static void releaseAssets()
	{
		long[] tilesets =
		{
			LEVEL_TILESET_KEYS[0], LEVEL_TILESET_KEYS[1], LEVEL_TILESET_KEYS[2],
			LEVEL_LOOKUP_KEYS[0], LEVEL_LOOKUP_KEYS[1], LEVEL_LOOKUP_KEYS[2],
			LEVEL_BASE_KEYS[0], LEVEL_BASE_KEYS[1], LEVEL_BASE_KEYS[2],
			LEVEL_DECOR_KEYS[0], LEVEL_DECOR_KEYS[1], LEVEL_DECOR_KEYS[2],
			LEVEL_OVERLAY_KEYS[0], LEVEL_OVERLAY_KEYS[1], LEVEL_OVERLAY_KEYS[2],
			LEVEL_ZONE_KEYS[0], LEVEL_ZONE_KEYS[1], LEVEL_ZONE_KEYS[2]
		};
		AppCore.store.evictAll(tilesets);
		System.gc();
	}

	/**
	 * Frames are 11 px wide; e.g. digit 3 at x 26 draws the strip at -7, so columns 33..43 show. y
	 * is not used; the row is always 1.
	 */
	private static void drawTimerDigit(Graphics graphics, int x, int y,
			int digit, Image image)
	{
		graphics.setClip(x, 1, 11, 12);
		graphics.drawImage(image, x -
			(0 + digit * 11), 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 9 px frames read from row 12 of the strip; e.g. digit 2 at x 50 draws the strip at 32 and
	 * shows columns 18..26.
	 */
	static void drawSmallDigit(Graphics graphics, int x, int y, int digit, Image image)
	{
		graphics.setClip(x, y, 9, 11);
		graphics.drawImage(image, x -
				(0 + digit * 9), y - 12, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clips left narrowed by sprite and digit blits must be reset before full-screen drawing.
	 */
	public static void clipToScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
}

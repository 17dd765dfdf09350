/*
 * Runs the game's menu screens: it loads menu images and fonts, turns menu commands into changes
 * to career data, sound settings and app state, and paints each screen's body, item list and
 * panel. runCommand handles negative command codes and either switches menus with setMenu or
 * prepares a level; code -6 frees map layers, loads the level and moves the app to state 15.
 * paintScreen draws per-screen content by screen id, drawMenuItems draws the list in the style
 * from row[9], and drawPanel draws the title and softkeys, all from the current row of
 * BaseCanvas.layouts. Most state is static and shared with BaseCanvas, AppCore, GameGlobals and
 * CarController. initFonts and then initMetrics must run before drawing, because drawing reads the
 * fonts, line heights and frame images they set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Concrete menu canvas. BaseCanvas supplies menu switching, settings, fonts and layout rows, and
 * this class fills in the screen-specific commands and painting.
 */
public class GameScreen2 extends BaseCanvas implements GameConstants {
    /**
     * Name-entry cursor. Values 0 to 35 select a key of the on-screen grid, 40 selects the button
     * drawn from text 39 (adds a space) and 41 the button from text 40 (deletes). Values 36 to 39
     * are skipped by the movement rules in drawNameEntry.
     */
    private static int cursorPos;
    /**
     * Set by command -7 and cleared by -42 and -3. Screen 41 reads it to decide whether a career
     * race being resumed shows its stored level description.
     */
    public static boolean resumingRace;
    /**
     * One row per menu, in the column layout that drawPanel and drawMenuItems read: column 2 title
     * text, 3 left softkey text, 5 right softkey text, 8 item count, 9 list style, then one triple
     * per item from column 11 (text id, command, option). Command -60 rewrites column 2 of the
     * current row at run time, so titles here are not fixed.
     */
    public static final int[][] menuLayouts = {
            { 1, 0, 14, 5, 0, 0, 0, 0, 6, 7, 1, 155, 25, 0, 157, 46, 0, 16, 4, 0, 15, 2, 0, 35, 3, 0, 4, -23, 0 },
            { 83, 1, 14, 5, 0, 0, 0, 59, 6, 7, 1, 197, 84, 0, 187, -66, 0, 16, 4, 0, 15, 2, 0, 35, 3, 0, 4, -23, 0 },
            { 86, 1, 14, 5, 0, 0, 0, 59, 7, 7, 1, 200, -81, 0, 197, 84, 0, 187, -66, 0, 16, 4, 0, 15, 2, 0, 35, 3, 0, 4,
                    -23, 0 },
            { 89, 1, 14, 5, 0, 0, 0, 59, 8, 7, 1, 155, 25, 0, 224, -80, 0, 228, -83, 0, 157, 46, 0, 16, 4, 0, 15, 2, 0,
                    35, 3, 0, 4, -23, 0 },
            { 82, 1, 14, 5, 0, 0, 0, 59, 7, 7, 1, 155, 25, 0, 224, -80, 0, 157, 46, 0, 16, 4, 0, 15, 2, 0, 35, 3, 0, 4,
                    -23, 0 },
            { 80, 5, 0, 0, 0, 3, 82, 60, 0, 7, 1 }, { 81, 5, 198, 202, -81, 14, -68, 61, 0, 7, 1 },
            { 87, 5, 198, 202, -81, 4, -22, 61, 0, 7, 1 }, { 84, 5, 198, 205, -82, 3, -68, 62, 0, 7, 1 },
            { 25, 0, 155, 5, 0, 3, -68, 0, 3, 7, 1, 187, -66, 0, 154, -3, 0, 156, -2, 0 },
            { 20, 0, 76, 5, 0, 3, 25, 10, 3, 5, 2, 72, -4, 0, 73, -4, 1, 74, -4, 2 },
            { 26, 0, 82, 5, 0, 3, 1, 0, 3, 5, 2, 23, -65, 0, 24, -65, 1, 25, -65, 2 },
            { 27, 0, 155, 5, -90, 3, 1, 0, 3, 5, 2, 23, -90, 0, 24, -90, 1, 25, -90, 2 },
            { 29, 0, 82, 5, 0, 3, 25, 33, 4, 5, 2, 78, -8, 0, 79, -8, 1, 80, -8, 2, 81, -8, 3 },
            { 30, 0, 82, 5, 0, 3, 20, 33, 4, 5, 2, 78, -9, 0, 79, -9, 1, 80, -9, 2, 81, -9, 3 },
            { 50, 0, 13, 6, 0, 0, 0, 40, 0, 0, 1 }, { 51, 0, 0, 155, -25, 3, -25, 41, 0, 0, 1 },
            { 42, 0, 17, 5, 0, 3, 25, 0, 2, 7, 1, 18, -7, -1, 75, 47, -1 },
            { 47, 5, 75, 5, 0, 3, 42, 51, 2, 5, 2, 2, 42, -1, 1, -42, -1 },
            { 49, 5, 77, 5, 0, 3, -7, 0, 2, 7, 1, 2, -7, -1, 1, -68, -1 }, { 44, 1, 27, 5, 44, 158, -18, 32, 0, 0, 1 },
            { 45, 1, 157, 14, -68, 0, 0, 25, 0, 0, 1 },
            { 46, 0, 157, 0, 0, 3, -68, 26, 4, 5, 2, 154, -25, 0, 72, -25, 1, 73, -25, 2, 74, -25, 3 },
            { 2, 1, 15, 5, 0, 3, -68, 0, 3, 8, 1, 19, -30, 0, 20, -31, 1, 188, 58, -1 },
            { 58, 5, 188, 5, 0, 0, 0, 50, 2, 7, 1, 2, 2, -1, 1, -67, -1 },
            { 12, 5, 203, 5, 0, 0, 0, 50, 2, 7, 1, 2, 13, -1, 1, -70, -1 },
            { 4, 0, 16, 5, 0, 3, -68, 0, 4, 7, 1, 175, -60, -1, 44, -60, -1, 176, -60, -1, 177, -60, -1 },
            { 5, 0, 16, 0, 0, 3, 4, 3, 0, 0, 1 }, { 3, 0, 35, 0, 0, 3, -68, 2, 0, 0, 1 },
            { 14, 5, 8, 5, 0, 0, 0, 0, 1, 7, 1, 9, -21, -1 },
            { 13, 5, 8, 5, 0, 0, 0, 0, 5, 8, 1, 9, -20, -1, 19, -30, 0, 20, -31, 1, 14, 11, -1, 4, -23, -1 },
            { 10, 5, 4, 5, 0, 0, 0, 50, 2, 7, 1, 2, -21, -1, 1, -22, -1 },
            { 11, 5, 11, 5, 0, 0, 0, 50, 2, 7, 1, 2, 13, -1, 1, -70, -1 } };
    /**
     * Index of the help entry picked by command -60. Screen 3 shows text 55 + helpTopic, so topic
     * 2 shows text 57.
     */
    private static int helpTopic;
    /**
     * A key counts toward the sequence only on a paint where AppCore.keyEvent is 1, and any
     * wrong key sends progress back to the start.
     */
    private static int[] cheatKeys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
    private static int slotCount = 4;
    /**
     * Number of keys of cheatKeys matched so far. It returns to 0 on a wrong key and after the
     * full sequence is applied.
     */
    private static int cheatProgress = 0;
    /**
     * Time of the last key that handleKey passed on to processKey.
     */
    private long lastInputTime;
    /**
     * Height of font 0, copied by initMetrics. It stays 0 until then, so layouts drawn earlier
     * collapse their spacing.
     */
    private static int fontHeight = 0;
    /**
     * Height of font 1, copied by initMetrics, used for item spacing and key-grid rows.
     */
    private static int lineHeight = 0;
    /**
     * Bottom y of the wrapped text on screen 51, as returned by drawWrapped. drawMenuItems starts
     * menu 47's list one line below it.
     */
    private static int menuBottomY = 0;
    /**
     * Up and down arrow images for drawScrollArrows, loaded once by init.
     */
    private volatile Image[] arrowImages;
    private static boolean busy = false;
    /**
     * Cleared while the name typed on screen 32 is blank. drawPanel hides the right softkey while
     * it is false.
     */
    private static boolean nameValid = true;
    /**
     * Screen 32 clears the career name on each paint while this is below 3, so the field starts
     * empty. It only counts up in the code here.
     */
    public static int createCount = 0;
    /**
     * Visibility phase for items 224 and 228 on menus 82 and 89. It flips when more than 800 ms
     * have passed since blinkTime.
     */
    private static boolean blinkOn = true;
    private static long blinkTime = 0;
    /**
     * Scroll position used by drawScrollText when the text's byte length equals pendingLength.
     */
    private static int pendingScrollLine = 0;
    /**
     * Byte length of the text that scrolls with pendingScrollLine. At -1 no text array can match,
     * so non-zero modes draw centred.
     */
    public static int pendingLength = -1;
    /**
     * First visible line for mode 0 of drawScrollText. Command -70 resets it to 0 after a level.
     */
    public static int scrollLine = 0;
    /**
     * Time of the last scroll step, shared by both scroll modes so that together they step at most
     * once per 150 ms.
     */
    private static long lastScrollTime = 0L;
    
    /**
     * Loads the scroll arrows and the badge image on the first call only. An exception skips the
     * rest of the loads and leaves those entries null, and because the array already exists, later
     * calls do not retry.
     */
    public final void init() {
        if (this.arrowImages == null) {
            this.arrowImages = new Image[2];
            try {
                this.arrowImages[0] = Image.createImage("/ta_up.png");
                this.arrowImages[1] = Image.createImage("/ta_down.png");
                GameScreen.newBadge = Image.createImage("/new.png");
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Sets up the base canvas with the menu rows and fixes the colour palette. Entries 8 and 9 are
     * the outline and fill colours that drawProgressBar uses. Scrolling text runs from y 35 to 16
     * pixels above the screen bottom, and drawText compares against textBottom to show the down
     * arrow.
     */
    public final void initLayout(final AppCore core, final int mode, final int[][] menuData) {
        super.setup(core, 3, menuData, 20);
        BaseCanvas.colors[0] = 16777215;
        BaseCanvas.colors[1] = 0;
        BaseCanvas.colors[2] = 0;
        BaseCanvas.colors[8] = 14540253;
        BaseCanvas.colors[9] = 5592575;
        BaseCanvas.colors[3] = 0;
        BitmapFont.textTop = 35;
        BitmapFont.textBottom = core.getScreenHeight() - 16;
    }
    
    public final void close() {
        super.close();
    }
    
    /**
     * Menus 10, 11, 13 and 14 swallow keys without passing them to processKey or updating
     * lastInputTime. keyState is cleared in every case so a key acts only once.
     */
    public final void handleKey(final int target) {
        switch (BaseCanvas.getMenuId()) {
            case 10:
            case 11:
            case 13:
            case 14:
                break;
            default:
                processKey(target);
                this.lastInputTime = System.currentTimeMillis();
                break;
        }
        AppCore.keyState = 0;
    }
    
    /**
     * Central command dispatcher. Negative codes come from menu items and from the commands
     * themselves. Several cases chain into others, such as -6 to start a level and -68 for the
     * start screen. Codes without a case fall through and do nothing.
     */
    public final void runCommand(final int command) {
        final LevelScene career = GameGlobals.careerData;
        final int selection = BaseCanvas.selectedIndex;
        switch (command) {
            case -90: {
                // The level picked in setting 2 is stored, and then the same load path as -6 runs.
                career.level = BaseCanvas.getSetting(2);
                runCommand(-6);
                return;
            }
            case -83: {
                // Only acts while a dialog is open. Otherwise it breaks out and nothing changes.
                if (Dialog.isOpen()) {
                    Dialog.dismiss();
                    AppCore.setState(13);
                    return;
                }
                break;
            }
            case -82: {
                // Clears every progress field of the career, including maxLevel and bonusUnlocked,
                // then starts level 0 through -6 outside tutorial mode.
                CarController.tutorialMode = 0;
                career.quickRaceCar = 0;
                career.timeOption = 0;
                career.careerMode = 0;
                CarController.resetStatics();
                career.level = 0;
                career.maxLevel = 0;
                career.bonusUnlocked = 0;
                runCommand(-6);
                return;
            }
            case -81: {
                return;
            }
            case -80: {
                // States 1 and 2 stop the current audio, keeping it in musicPending, and show string
                // 7 converted to UTF-8 in a dialog. State 2 never reaches the second branch,
                // because the first one returns.
                if (GameGlobals.menuState == 1 || GameGlobals.menuState == 2) {
                    GameScreen.musicPending = AudioManager.isMusicPlaying();
                    AudioManager.stopAll();
                    AppCore.setState(13);
                    String message = null;
                    try {
                        message = new String(toUtf8(ImageStore.texts[7].getData()), "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Dialog.show(message, 0);
                    return;
                }
                // In state 3 the result of platformRequest picks the next step: true moves the app
                // to state 1, and false shows menu 82. Exceptions are swallowed and leave the
                // screen as it is.
                if (GameGlobals.menuState == 2 || GameGlobals.menuState == 3) {
                    try {
                        if (AppCore.midlet.platformRequest(null)) {
                            AppCore.setState(1);
                            break;
                        }
                        setMenu(82);
                    } catch (Exception e) {}
                    return;
                }
                break;
            }
            // After a level ends, this drops the back buffer and tile layers before System.gc so
            // their memory can be reclaimed. Career mode (state 1) also resets the handler.
            // Progress is saved last, and save errors are ignored.
            case -70: {
                GameScreen.resultShown = false;
                GameScreen.resultTime = 0L;
                AppCore.setState(8);
                GameScreen.bufferImage = null;
                GameScreen.bufferGraphics = null;
                TileMap.baseLayer = null;
                TileMap.overlayLayer = null;
                TileMap.decorLayer = null;
                GameScreen2.scrollLine = 0;
                System.gc();
                AppCore.transition = 3;
                // careerMode 0 and 1 both return to the start screen. Any other careerMode value
                // skips the navigation, but settings are still saved.
                if (GameGlobals.careerData.careerMode == 0) {
                    runCommand(-68);
                }
                else if (GameGlobals.careerData.careerMode == 1) {
                    career.reset();
                    runCommand(-68);
                }
                try {
                    CareerData.saveSettings();
                }
                catch (Exception ex) {}
                return;
            }
            case -68: {
                showStartScreen();
                return;
            }
            // Wipes the career data, zeroes every savedSelection entry, then saves slot 0 before going
            // back to the start screen.
            case -67: {
                CareerData.restoreNames();
                CarController.raceTime = 0L;
                career.maxLevel = 0;
                career.bonusUnlocked = 0;
                for (int i = 0; i < BaseCanvas.savedSelection.length; ++i) {
                    BaseCanvas.savedSelection[i] = 0;
                }
                try {
                    career.save(0);
                } catch (Exception e) {}
                runCommand(-68);
                return;
            }
            case -66: {
                // Tutorial start: the controller and its statics are reset, tutorialMode becomes 1
                // and level 0 is loaded through -6.
                CarController.resetStatics();
                GameScreen.carController.resetAll();
                CarController.tutorialMode = 1;
                career.quickRaceCar = 0;
                career.timeOption = 1;
                career.careerMode = 0;
                career.level = 0;
                runCommand(-6);
                return;
            }
            case -65: {
                CarController.tutorialMode = 0;
                career.quickRaceCar = 0;
                career.timeOption = 1;
                career.careerMode = 0;
                CarController.resetStatics();
                // Non-tutorial start at the level from setting 2. The level loads only after the
                // loading dialog, which showDialog configures with 20 as its next value.
                career.level = BaseCanvas.getSetting(2);
                showDialog(51, 155, -6, 20);
                return;
            }
            case -60: {
                // Records the topic, opens help menu 5 and sets that row's title to the text of
                // the chosen entry: 175, 44, 176 or 177. A selection above 3 leaves the title
                // unchanged.
                GameScreen2.helpTopic = selection;
                setMenu(5);
                if (selection == 0) {
                    GameScreen2.menuLayouts[BaseCanvas.layoutIndex][2] = 175;
                    return;
                }
                if (selection == 1) {
                    GameScreen2.menuLayouts[BaseCanvas.layoutIndex][2] = 44;
                    return;
                }
                if (selection == 2) {
                    GameScreen2.menuLayouts[BaseCanvas.layoutIndex][2] = 176;
                    return;
                }
                if (selection == 3) {
                    GameScreen2.menuLayouts[BaseCanvas.layoutIndex][2] = 177;
                    return;
                }
                break;
            }
            case -42: {
                // Starts a new career: progress is prepared afresh, the race time is cleared and
                // slot 0 is saved before menu 29 opens through showOrRun.
                career.prepare(false);
                CarController.raceTime = 0L;
                try {
                    career.save(0);
                } catch (Exception e) {}
                CarController.resetStatics();
                GameScreen2.resumingRace = false;
                showOrRun(29);
                return;
            }
            case -31: {
                // Toggles the value between 0 and 2. drawMenuItems shows options 0 and 1 as text
                // 30 for 0 and text 31 for any other value. Music stops when the value becomes 0
                // and starts when it becomes 2, and the setting is saved.
                GameGlobals.soundSettings[1] = ((GameGlobals.soundSettings[1] == 0) ? 2 : 0);
                if (GameGlobals.soundSettings[1] == 0) {
                    AudioManager.stopAll();
                }
                else {
                    AudioManager.play(0, 1);
                }
                try {
                    CareerData.saveSettings();
                }
                catch (Exception e) {
                    break;
                }
                return;
            }
            case -30: {
                // Same 0 and 2 toggle for soundSettings[0], with no audio call. A save failure
                // breaks out of the switch, which has the same effect as returning.
                GameGlobals.soundSettings[0] = ((GameGlobals.soundSettings[0] == 0) ? 2 : 0);
                if (BaseCanvas.getMenuId() == 13) {
                    System.out.println("check here..");
                }
                try {
                    CareerData.saveSettings();
                }
                catch (Exception e2) {
                    break;
                }
                return;
            }
            case -23: {
                processKey(10);
                return;
            }
            case -22: {
                AppCore.setState(1);
                return;
            }
            case -21: {
                AppCore.transition = 3;
                // Returning to the race: the saved state is restored before resumeGame so the game
                // resumes from it, and pending keys are cleared.
                restoreState();
                GameGlobals.gameScreen.resumeGame();
                AppCore.keyState = 0;
                return;
            }
            case -20: {
                AppCore.setState(9);
                AppCore.transition = 3;
                System.currentTimeMillis();
                runCommand(-68);
                return;
            }
            case -18: {
                // A blank name keeps the player on the entry screen. Otherwise the score is
                // inserted and saved to slot 0 in career mode or slot 1 otherwise, and the table
                // menu 45 opens.
                if (CareerData.isBlankName(career.name)) {
                    return;
                }
                AppCore.keyState = 0;
                career.insertScore();
                try {
                    if (GameGlobals.careerData.careerMode == 1) {
                        career.save(0);
                    }
                    else {
                        career.save(1);
                    }
                }
                catch (Exception e) {}
                setMenu(45);
                return;
            }
            case -17: {
                // Puts the cursor on the first key of the second grid row before opening name
                // entry.
                cursorPos = 10;
                setMenu(44);
                AppCore.keyState = 0;
                return;
            }
            // With nothing unlocked, this goes straight to the loading dialog. Otherwise it opens
            // selector menu 27 with maxLevel + 1 entries.
            case -9: {
                career.level = 0;
                // Quick race: the car comes from setting 2 and careerMode is 0.
                career.quickRaceCar = (byte) BaseCanvas.getSetting(2);
                career.careerMode = 0;
                if (career.maxLevel == 0) {
                    showDialog(51, 155, -6, 30);
                    return;
                }
                showSelector(27, 30, career.maxLevel + 1);
                return;
            }
            case -8: {
                career.level = 0;
                // Career car is taken from setting 2. With maxLevel 0 the loading dialog opens at
                // once with next value 29. Otherwise a selector opens with maxLevel + 1 entries,
                // so maxLevel 2 gives 3.
                career.careerCar = (byte) BaseCanvas.getSetting(2);
                if (career.maxLevel == 0) {
                    showDialog(51, 155, -6, 29);
                    return;
                }
                showSelector(27, 29, career.maxLevel + 1);
                return;
            }
            case -7: {
                // Marks the race as resumed so screen 41 can show the stored level, then opens the
                // loading dialog with -68 as its next value.
                GameScreen2.resumingRace = true;
                showDialog(51, 155, -6, -68);
                return;
            }
            case -6: {
                // Level load: audio stops, the map layers and back buffer are dropped and the map
                // assets are evicted before loadLevel, so old and new maps are not held at once.
                // State 15 follows.
                AudioManager.stopAll();
                TileMap.baseLayer = null;
                TileMap.overlayLayer = null;
                TileMap.decorLayer = null;
                GameScreen.keepMusic = false;
                GameScreen.bufferGraphics = null;
                GameScreen.bufferImage = null;
                AppCore.store.evictAll(GameScreen.mapAssetKeys);
                career.loadLevel();
                System.gc();
                AppCore.setState(15);
                return;
            }
            case -5: {
                // Opens the loading dialog whose next value is -7.
                showDialog(51, 155, -6, -7);
                return;
            }
            // The high-score table index is the chosen setting plus slotOffset. timeOption gets
            // the setting without that offset.
            case -4: {
                final int setting = BaseCanvas.getSetting(2);
                CareerData.slot = (byte) setting;
                // For example, setting 1 with slotOffset 2 gives slot 3, and timeOption 1.
                CareerData.slot = (byte) (CareerData.slot + GameGlobals.slotOffset);
                career.timeOption = (byte) setting;
                showOrRun(30);
                return;
            }
            case -3: {
                CarController.resetStatics();
                // Career entry uses slot 0. An existing career with race time left opens menu 42.
                // An existing career without race time goes to menu 29 as is. With no career,
                // prepare(false) sets one up first.
                career.careerMode = 1;
                CareerData.slot = 0;
                if (career.hasCareer()) {
                    if (career.raceTime > 0L) {
                        setMenu(42);
                        return;
                    }
                    GameScreen2.resumingRace = false;
                    showOrRun(29);
                    return;
                }
                else {
                    career.prepare(false);
                    GameScreen2.resumingRace = false;
                    showOrRun(29);
                    return;
                }
            }
            case -2: {
                // Non-career path: statics are reset and menu 20 opens.
                CarController.resetStatics();
                career.careerMode = 0;
                setMenu(20);
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Picks the start menu from GameGlobals.menuState: state 1 shows menu 82, state 2 menu 89, and
     * any other value menu 1.
     */
    private void showStartScreen() {
        if (GameGlobals.menuState == 1) {
            setMenu(82);
        }
        else if (GameGlobals.menuState == 2) {
            setMenu(89);
        }
        else {
            setMenu(1);
        }
    }
    
    public final void returnToMenu() {
        showStartScreen();
    }
    
    public final void showModeMenu() {
        setMenu(25);
    }
    
    /**
     * Only value reaches the row. Menu 50's row gets title 13, left softkey text 6, value in
     * column 4, and columns 5 and 6 cleared.
     */
    public final void showResults(final boolean flag, final int index, final int value) {
        setMenu(50);
        final int[] row = BaseCanvas.layouts[BaseCanvas.layoutIndex];
        row[2] = 13;
        new StringBuffer().append("setResultsScreen(true,").append(13).append(",").append(value).toString();
        row[4] = value;
        row[3] = 6;
        row[6] = 0;
        row[5] = 0;
    }
    
    /**
     * Opens menu 51 and overwrites its row: title 155, column 4 set to -6 and column 6 set to
     * next. The other arguments do not reach the row. The writes persist in the row until the next
     * call overwrites them.
     */
    private void showDialog(final int layoutId, final int titleId, final int command, final int next) {
        setMenu(51);
        final int[] row = BaseCanvas.layouts[BaseCanvas.layoutIndex];
        row[2] = 155;
        row[4] = -6;
        row[6] = next;
    }
    
    /**
     * Opens selector menu 27 with count items in column 8, which drawMenuItems and drawArrows
     * treat as the item limit, and target in column 6.
     */
    private void showSelector(final int layoutId, final int target, final int count) {
        setMenu(27);
        final int[] row = BaseCanvas.layouts[BaseCanvas.layoutIndex];
        row[8] = count;
        row[6] = target;
    }
    
    /**
     * A target of 0 or more opens that menu with 4 items when the bonus is unlocked and 3
     * otherwise, hiding the fourth row entry. A negative target runs as a command.
     */
    private void showOrRun(final int target) {
        if (target >= 0) {
            setMenu(target);
            final int[] row = BaseCanvas.layouts[BaseCanvas.layoutIndex];
            if (GameGlobals.careerData.bonusUnlocked == 1) {
                row[8] = 4;
            }
            else {
                row[8] = 3;
            }
        }
        else {
            runCommand(target);
        }
    }
    
    /**
     * Draws the body of screen id screen with font 0 current, and ends with font 1 set before the
     * font stack is popped.
     */
    protected final void paintScreen(final Graphics graphics, final int screen) {
        busy = false;
        final LevelScene career = GameGlobals.careerData;
        BaseCanvas.pushFont();
        BaseCanvas.setFont(0);
        switch (screen) {
            case 2: {
                // Scrolling starts from textTop shifted by BaseCanvas.scrollOffset, which becomes
                // negative as the text scrolls up.
                final int textY = BitmapFont.textTop + BaseCanvas.scrollOffset;
                drawText(graphics, ImageStore.texts[ImageStore.versionTextId].getData(), textY, 0);

                System.out.println("cGlobals.mDemo=" + 0);
                System.out.println("_mCanvas.keyPressedFlag=" + AppCore.keyEvent);
                // entering the key sequence in cheatKeys unlocks everything
                if (AppCore.keyEvent == 1) {
                    // The sequence only advances while screen 2 is painted. For example, keys 1, 3
                    // and 7 give progress 3, and a following 5 resets it to 0.
                    if (AppCore.lastKey == cheatKeys[cheatProgress]) {
                        cheatProgress += 1;
                        System.out.println("CHEAT PROGRESS=" + cheatProgress);
                    } else {
                        cheatProgress = 0;
                        System.out.println("WRONG CHEAT PROGRESS=" + cheatProgress);
                    }
                    AppCore.keyEvent = 0;
                }
                // After the fourth key, maxLevel 2 makes the -8 and -9 selectors offer three
                // levels.
                if (cheatProgress == cheatKeys.length) {
                    System.out.println("CHEAT MODE ENABLED");
                    career.bonusUnlocked = 1;
                    career.maxLevel = 2;
                    cheatProgress = 0;
                }
                break;
            }
            case 3: {
                final int textY = BitmapFont.textTop + BaseCanvas.scrollOffset;
                drawText(graphics, ImageStore.texts[55 + GameScreen2.helpTopic].getData(), textY, 0);
                break;
            }
            // Screens 25 and 26 draw one row per entry, scoreRanks rows in all, with name and
            // score from the current table. Screen 26 first switches to the table picked in
            // setting 2.
            case 25: {
                for (int i = 0; i < GameGlobals.scoreRanks; ++i) {
                    // Rows are evenly spaced. For example, rank 2 with a row height of 12 and a
                    // top of 30 is drawn at y 54.
                    final int rowY = i * GameGlobals.scoreRowHeight + GameGlobals.scoreTop;
                    final byte[] name = CareerData.names[CareerData.slot][i].getData();
                    BaseCanvas.fonts[1].drawString(graphics, GameGlobals.scoreNameX, rowY, name);
                    final byte[] score = formatScore(CareerData.scores[CareerData.slot][i]);
                    BaseCanvas.fonts[1].drawString(graphics, GameGlobals.scoreValueX, rowY, score);
                }
                break;
            }
            case 26: {
                CareerData.slot = (byte) BaseCanvas.getSetting(2);
                new StringBuffer().append("hisc table=").append(CareerData.slot).toString();
                for (int i = 0; i < GameGlobals.scoreRanks; ++i) {
                    final int rowY = i * GameGlobals.scoreRowHeight + GameGlobals.scoreTop;
                    final byte[] name = CareerData.names[CareerData.slot][i].getData();
                    BaseCanvas.fonts[1].drawString(graphics, GameGlobals.scoreNameX, rowY, name);
                    final byte[] score = formatScore(CareerData.scores[CareerData.slot][i]);
                    BaseCanvas.fonts[1].drawString(graphics, GameGlobals.scoreValueX, rowY, score);
                }
                break;
            }
            case 32: {
                // Each paint while createCount is below 3 replaces the name with an empty one.
                // After that, the name is only created when it is null.
                if (createCount < 3) {
                    career.name = new WideString("");
                    createCount++;
                }
                if (career.name == null) {
                    career.name = new WideString("");
                }
                final byte[] title = ImageStore.texts[28].getData();
                ImageStore.texts[0].getData();
                final int titleX = BaseCanvas.getMarginX();
                final int titleWidth = BaseCanvas.fonts[0].stringWidth(title);
                // Draws a dark strip across the screen at y 28 with a tab behind the title. The
                // two 1-pixel columns after the tab, each shorter than the last, give it a stepped
                // right edge.
                graphics.setColor(2105376);
                graphics.fillRect(0, 28, GameGlobals.gameScreen.getWidth(), fontHeight + 1);
                graphics.setColor(11797048);
                // The typed name starts 4 pixels past the tab and is stored in GameScreen.nameX
                // for use elsewhere.
                GameScreen.nameX = titleWidth + 14;
                graphics.fillRect(0, 28, titleWidth + 10, fontHeight + 1);
                graphics.fillRect(titleWidth + 10, 28 + 1, 1, fontHeight - 1);
                graphics.fillRect(titleWidth + 11, 28 + 2, 1, fontHeight - 3);
                BaseCanvas.fonts[0].drawString(graphics, titleX, 28, title);
                BaseCanvas.fonts[0].drawString(graphics, GameScreen.nameX, 28 + fontHeight + 1 - 8, career.name.getData());
                drawNameEntry(graphics, false, 13, career.name);
                // drawPanel reads this flag to hide the confirm softkey while the name is blank.
                if (CareerData.isBlankName(career.name)) {
                    nameValid = false;
                }
                else {
                    nameValid = true;
                }
                break;
            }
            // The portrait image holds frames side by side, each portraitWidth wide. The clip shows one
            // frame, and shifting left by driver * portraitWidth selects it; for example, driver 2
            // with a width of 30 draws at clipX - 60.
            case 33: {
                final int driver = BaseCanvas.getSetting(2);
                final Image portraits = AppCore.store.getImage(64055997332514L);
                // The frame is centred across the screen at a quarter of its height. For example,
                // a width of 176 and a portrait width of 30 give clipX 73.
                final int clipX = GameGlobals.gameScreen.getWidth() / 2 - GameGlobals.portraitWidth / 2;
                final int clipY = GameGlobals.gameScreen.getHeight() / 4;
                graphics.setClip(clipX, clipY, GameGlobals.portraitWidth, GameGlobals.portraitHeight);
                graphics.drawImage(portraits, clipX - GameGlobals.portraitWidth * driver, clipY, Graphics.TOP | Graphics.LEFT);
                // Restores the full-screen clip so later drawing is not limited to the portrait.
                GameScreen.clipToScreen(graphics);
                break;
            }
            case 40: {
                drawScore(graphics);
                break;
            }
            // nextLevel wins. Otherwise a restored career race shows the description for
            // level.
            case 41: {
                int level = GameGlobals.careerData.level;
                if (CarController.nextLevel > -1) {
                    level = CarController.nextLevel;
                }
                else if (GameGlobals.careerData.careerMode != 0 && GameScreen2.resumingRace && GameGlobals.careerData.hasCareer()) {
                    new StringBuffer().append("restore last level:prerace").append(GameGlobals.careerData.level).toString();
                    level = GameGlobals.careerData.level;
                }
                // Level descriptions are texts 23 onward, so level 1 shows text 24. The text wraps
                // in a box whose height is the screen height minus eight font-0 heights.
                BaseCanvas.fonts[1].drawWrapped(graphics, BaseCanvas.screenWidth, BaseCanvas.screenHeight - (fontHeight << 3), ImageStore.texts[level + 23].getData(), textColor, 180, false);
                break;
            }
            case 50: {
                // Centred text 12 is placed three font-0 lines below the header and margin.
                BaseCanvas.fonts[0].drawCentered(graphics, BaseCanvas.centerX, BaseCanvas.frameHeights[0] + BaseCanvas.getMarginY() + fontHeight * 3, ImageStore.texts[12].getData());
                break;
            }
            case 51: {
                // The returned bottom y is kept so that menu 47's items can follow the text.
                menuBottomY = BaseCanvas.fonts[0].drawWrapped(graphics, BaseCanvas.screenWidth, BaseCanvas.frameHeights[0] + BaseCanvas.getMarginY() + fontHeight,
                    ImageStore.texts[43].getData(), textColor, 180, false);
                break;
            }
            case 60: {
                final int textY = BitmapFont.textTop + BaseCanvas.scrollOffset;
                drawText(graphics, ImageStore.texts[194].getData(), textY, 0);
                break;
            }
            case 61: {
                BaseCanvas.fonts[0].drawTextId(graphics, BaseCanvas.getMarginX(), 25, 195);
                BaseCanvas.fonts[0].drawTextId(graphics, BaseCanvas.getMarginX(), 32, 196);
                drawPanel(graphics);
                break;
            }
            case 62: {
                // Style 1 applies only to these two centred lines and is reset to 0 before the
                // panel.
                BaseCanvas.fonts[1].style = 1;
                BaseCanvas.fonts[1].drawTextId(graphics, BaseCanvas.centerX, BaseCanvas.centerY - 20, 195);
                BaseCanvas.fonts[1].drawTextId(graphics, BaseCanvas.centerX, BaseCanvas.centerY, 199);
                BaseCanvas.fonts[1].style = 0;
                drawPanel(graphics);
                break;
            }
            default:
                break;
        }
        BaseCanvas.setFont(1);
        BaseCanvas.popFont();
    }
    
    // converts 16-bit big-endian characters to UTF-8
    private static byte[] toUtf8(final byte[] text) {
        // Each 2-byte input character yields at most 3 output bytes, so 1.5 times the input length
        // is enough. The input length must be even because each step reads text[i + 1].
        final byte[] out = new byte[text.length * 3 / 2];
        int outLength = 0;
        for (int i = 0; i < text.length; i += 2) {
            final int code = ((text[i] & 0xFF) << 8) + (text[i + 1] & 0xFF);
            // For example, code 0x20AC becomes E2 82 AC.
            if (code >= 0x800) {
                out[outLength + 2] = (byte)(128 | (text[i + 1] & 0x3F));
                out[outLength + 1] = (byte)(128 | (code >> 6 & 0x3F));
                out[outLength] = (byte)(224 | (code >> 12));
                outLength += 3;
            }
            else if (code >= 127 || code <= 0) {
                out[outLength + 1] = (byte)(128 | (text[i + 1] & 0x3F));
                out[outLength] = (byte)(192 | (text[i] << 2 & 0x1C) | (text[i + 1] >> 6 & 0x3));
                outLength += 2;
            }
            else {
                // Codes 1 to 126 keep only their low byte.
                out[outLength] = text[i + 1];
                ++outLength;
            }
        }
        // Trims the output to the bytes actually written.
        final byte[] result = new byte[outLength];
        System.arraycopy(out, 0, result, 0, outLength);
        return result;
    }
    
    /**
     * Draws the key grid from text 38 and applies at most one key action per paint, because each
     * handled key clears keyState before the next check. Text 38 must hold at least 40 characters,
     * since the grid reads indices up to 39.
     */
    private final void drawNameEntry(final Graphics graphics, final boolean clear, final int maxLength, final WideString name) {
        GameGlobals.gameScreen.getHeight();
        GameGlobals.gameScreen.getWidth();
        final WideString keys = ImageStore.texts[38];
        BaseCanvas.pushFont();
        BaseCanvas.setFont(1);
        final BitmapFont font = BaseCanvas.fonts[BaseCanvas.currentFont];
        
        graphics.setColor(11797048);
        if (cursorPos == 40) {
            // The two buttons share a row below the four key rows. The highlight covers the first
            // button (cursor 40) or the second button placed after it (cursor 41).
            graphics.fillRect(9, 55 + 4 * (lineHeight + 3), font.stringWidth(ImageStore.texts[39].getData()) + 4, lineHeight + 1 + 3);
        }
        else if (cursorPos == 41) {
            graphics.fillRect(15 + font.stringWidth(ImageStore.texts[39].getData()), 55 + 4 * (lineHeight + 3),
                    font.stringWidth(ImageStore.texts[40].getData()) + 4, lineHeight + 1 + 3);
        }
        else {
            // For example, cursor 23 is column 3 of row 2, so the highlight is at x 40 and y 55 +
            // 2 * (lineHeight + 3).
            final int keyWidth = font.stringWidth(keys.substring(cursorPos, cursorPos + 1).getData()) + 5;
            graphics.fillRect(15 + (cursorPos - cursorPos / 10 * 10) * 10 - 5, 55 + cursorPos / 10 * (lineHeight + 3), keyWidth - 2, lineHeight + 1 + 1);
        }
        // four rows of ten keys
        for (int i = 0; i < 10; i++) {
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, 12 + i * 10, 55 + 0 * (lineHeight + 3) + 1, keys.substring(i, i + 1).getData());
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, 12 + i * 10, 55 + 1 * (lineHeight + 3) + 1, keys.substring(i + 10, i + 11).getData());
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, 12 + i * 10, 55 + 2 * (lineHeight + 3) + 1, keys.substring(i + 20, i + 21).getData());
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, 12 + i * 10, 55 + 3 * (lineHeight + 3) + 1, keys.substring(i + 30, i + 31).getData());
        }
        BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, 12, 55 + 4 * (lineHeight + 3) + 1, ImageStore.texts[39].getData());
        BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, 12 + BaseCanvas.fonts[BaseCanvas.currentFont].stringWidth(ImageStore.texts[39].getData()) + 6,
                55 + 4 * (lineHeight + 3) + 1, ImageStore.texts[40].getData());
        BaseCanvas.popFont();
        
        // Either select bit acts on the cursor target: 40 appends a space, 41 removes the last two
        // data bytes of the name, and a key appends its character. Appends stop once length()
        // reaches 13.
        if ((AppCore.keyState & 0x10) == 0x10 || (AppCore.keyState & 0x100) == 256) {
            if (cursorPos == 40) {
                if (name.length() < 13) {
                    name.append(new WideString(new byte[]{ 0, 32 }, 0, 2));
                }
            }
            else if (cursorPos == 41) {
                if (name.length() > 1) {
                    name.truncate(name.length() - 2, name.length());
                }
            }
            else if (name.length() < 13) {
                name.append(keys.substring(cursorPos, cursorPos + 1));
            }
            AppCore.keyState = 0;
        }
        // Moves forward one key. Stepping past 35 lands on 40, and 41 is the end.
        if ((AppCore.keyState & 0x8) == 0x8) {
            if (cursorPos < 41) {
                ++cursorPos;
            }
            if (cursorPos == 36) {
                cursorPos = 40;
            }
            AppCore.keyState = 0;
        }
        // Moves back one key. Moving back from 40 lands on 35, skipping 36 to 39.
        if ((AppCore.keyState & 0x4) == 0x4) {
            if (cursorPos > 0) {
                --cursorPos;
            }
            if (cursorPos == 39) {
                cursorPos = 35;
            }
            AppCore.keyState = 0;
        }
        // Moves down a row. Any result past 35 lands on 40, so 27 goes to 40 and 41 also goes to
        // 40.
        if ((AppCore.keyState & 0x2) == 0x2) {
            if (cursorPos < 40) {
                cursorPos += 10;
            }
            if (cursorPos > 35) {
                cursorPos = 40;
            }
            AppCore.keyState = 0;
        }
        // Moves up a row only when a row above exists, so 40 goes to 30 and 41 to 31.
        if ((AppCore.keyState & 0x1) == 0x1) {
            if (cursorPos >= 10) {
                cursorPos -= 10;
            }
            AppCore.keyState = 0;
        }
    }
    
    // writes a 7-digit value into the digit positions of the template text, skipping separators
    private static byte[] formatScore(int value) {
        // Text 174 holds the template, and each character takes two bytes, so digits are written
        // to the low byte of each pair.
        WideString fmt = ImageStore.texts[174];
        int commaPos = fmt.indexOf(',') - 1;
        int pointPos = fmt.indexOf('.') - 1;
        int spacePos = fmt.indexOf(' ') - 1;
        int dollarOffset = fmt.indexOf('$') - 1;
        
        byte fmtBytes[];
        final byte[] buf = new byte[(fmtBytes = fmt.getData()).length];

        System.arraycopy(fmtBytes, 0, buf, 0, fmtBytes.length);

        int i = 0;
        // When fmt.indexOf('$') is 1, digits start at position 1 and leave position 0 unchanged.
        if (dollarOffset == 0) {
            i = 1;
        }

        // Digits are taken from the millions downward, so 520000 writes 0520000. Values above
        // 9999999 lose their leading digits, because only (value / divisor) % 10 is kept.
        int divisor = 1000000;
        for (int digit = 0; digit < 7; digit++) {
            buf[i * 2 + 1] = (byte)((value / divisor) % 10 + '0');
            buf[i * 2] = buf[i * 2];
            divisor /= 10;
            i++;
            
            // Skips one position when the next one matches a separator offset computed above, so
            // separators in the template stay as written.
            if (i == commaPos || i == pointPos || i == spacePos)
                i++;
        }

        return buf;
    }
    
    /**
     * The rating is the highest threshold reached. For example, a score of 520000 gives index 5
     * and string 165. Reaching the top tier with carType 2 outside state 0 unlocks the bonus.
     */
    private final void drawScore(Graphics g) {
        // Thresholds must stay ascending: the loop keeps the last index reached, which is then the
        // highest.
        final int[] scoreThreshold = new int[]{0,
            100000, 200000, 300000, 400000, 500000, 600000, 750000};
        
        BaseCanvas.fonts[1].drawString(g, 98, 24, new WideString(new StringBuffer().append("")
            .append(CarController.savedCustomers).toString()).getData());

        int customersLabel = 168;
        // Text 189 is used for exactly one customer, and text 168 for any other count.
        if (CarController.savedCustomers == 1) customersLabel = 189;
         
        BaseCanvas.fonts[0].drawString(g, 76, 39, ImageStore.texts[customersLabel].getData());
        BaseCanvas.fonts[1].drawString(g, 2, 58, ImageStore.texts[169].getData());
        BaseCanvas.fonts[1].drawString(g, 2, 72, formatScore(CarController.scoreValue));
        
        int rating = 0;
        for (int i = 0; i < scoreThreshold.length; i++) {
            if (CarController.scoreValue >= scoreThreshold[i]) {
                rating = i;
                // This can only hold at the last index, the 750000 tier.
                if (GameGlobals.careerData.careerMode != 0 && CarController.carType == 2
                        && rating == scoreThreshold.length - 1 && GameGlobals.careerData.bonusUnlocked == 0) {
                    GameGlobals.careerData.bonusUnlocked = 1;
                }
            }
        }
        
        System.out.println("_mUIwidth=" + BaseCanvas.screenWidth);
        
        BaseCanvas.fonts[1].drawCentered(g, (BaseCanvas.screenWidth >> 1), 85, ImageStore.texts[159].getData());
        BaseCanvas.fonts[1].drawCentered(g, (BaseCanvas.screenWidth >> 1), 98, ImageStore.texts[rating + 160].getData());
        
        int rank;
        // A rank of 0 or more draws text 170 and the rank title text rank + 171. A rank of -1
        // draws neither.
        if ((rank = CareerData.findRank()) > -1) {
            BaseCanvas.fonts[1].drawCentered(g, (BaseCanvas.screenWidth >> 1), 110, ImageStore.texts[170].getData());
            byte[] title;
            // a title of the form "x1.0" is shortened to its first digit
            if ((title = ImageStore.texts[rank + 171].getData()).length == 6) {
                // Only the titles for digits 1, 2 and 3 are shortened. Other 6-byte titles are
                // drawn as they are.
                if (title[1] == 49 && title[3] == 46 && title[5] == 48) {
                    title = new byte[] { 0, 49 };
                }
                else if (title[1] == 50 && title[3] == 46 && title[5] == 48) {
                    title = new byte[] { 0, 50 };
                }
                else if (title[1] == 51 && title[3] == 46 && title[5] == 48) {
                    title = new byte[] { 0, 51 };
                }
            }
            BaseCanvas.fonts[1].drawCentered(g, (BaseCanvas.screenWidth >> 1), 121, title);
        }
        
        Image portraits = AppCore.store.getImage(64055997332514L);
        g.setClip(88, 57, GameGlobals.portraitWidth, GameGlobals.portraitHeight);
        // Same frame strip as screen 33, shown at a fixed spot with the frame chosen by carType.
        g.drawImage(portraits, 88 - GameGlobals.portraitWidth * CarController.carType, 57, Graphics.TOP | Graphics.LEFT);
        GameScreen.clipToScreen(g);
    }
    
    /**
     * Draws the item list of a menu row in the style from row[9]. The text id of item i is row[11
     * + i * 3], and style 8 reads the option at row[13 + i * 3].
     */
    protected final void drawMenuItems(final Graphics graphics, final int[] row) {
        switch (row[9]) {
            case 5: {
                // Style 5 shows only the selected item, wrapped near the bottom above the footer,
                // with arrows on both sides centred on its wrapped lines.
                final int textId = row[11 + BaseCanvas.selectedIndex * 3];
                final int textY = BaseCanvas.screenHeight - (BaseCanvas.frameHeights[2] + BaseCanvas.getMarginY() + lineHeight * 3);
                BaseCanvas.fonts[1].drawWrapped(graphics, BaseCanvas.screenWidth - 5, textY - 2, ImageStore.texts[textId].getData(), textColor, 180, false);
                int textWidth = BaseCanvas.fonts[1].lastWidth;
                drawArrows(graphics, BaseCanvas.centerX - (textWidth >> 1), textY + ((BaseCanvas.fonts[1].lastLines - 1) * fontHeight >> 1), textWidth);
                return;
            }
            case 6: {
                // Style 6 draws only the arrows, at a fixed y of 50.
                final int arrowsWidth = BaseCanvas.centerX + 30;
                final int arrowsX = BaseCanvas.centerX - (arrowsWidth >> 1);
                drawArrows(graphics, arrowsX, 50, arrowsWidth);
                return;
            }
            case 7: {
                // Items are centred in the middle frame. For example, 3 items with lineHeight 12
                // take 39 pixels, so in a 100-pixel middle frame they start 30 pixels below the
                // header.
                final int totalHeight = (lineHeight + 1) * row[8];
                int itemY;
                if (BaseCanvas.getMenuId() == 47) {
                    itemY = menuBottomY + lineHeight;
                }
                else {
                    itemY = BaseCanvas.frameHeights[0] + (BaseCanvas.frameHeights[1] - totalHeight) / 2;
                }
                
                for (int i = 0; i < row[8]; ++i) {
                    if (i == BaseCanvas.selectedIndex) {
                        final Image image;
                        // Uses the highlight image when it is available, and otherwise a solid bar
                        // of highlightWidth.
                        if ((image = AppCore.store.getImage(21589948439928L)) != null) {
                            graphics.drawImage(image, BaseCanvas.centerX - image.getWidth() / 2, itemY, 0);
                        }
                        else {
                            graphics.setColor(BaseCanvas.highlightColor);
                            graphics.fillRect(BaseCanvas.centerX - BaseCanvas.highlightWidth / 2, itemY, BaseCanvas.highlightWidth, 10);
                        }
                    }

                    // Items 224 and 228 on menus 82 and 89 blink. Every other item is always
                    // drawn. The blink clock only advances while such an item is painted.
                    if (BaseCanvas.getMenuId() != 82 && BaseCanvas.getMenuId() != 89
                            || row[11 + i * 3] != 224 && row[11 + i * 3] != 228) {
                        BaseCanvas.fonts[1].drawCentered(graphics, BaseCanvas.screenWidth >> 1,
                                itemY, ImageStore.texts[row[11 + i * 3]].getData());
                    } else {
                        if (System.currentTimeMillis() - blinkTime > 800L) {
                            blinkOn = !blinkOn;
                            blinkTime = System.currentTimeMillis();
                        }
                        if (blinkOn) {
                            BaseCanvas.fonts[1].drawCentered(graphics, BaseCanvas.screenWidth >> 1,
                                    itemY, ImageStore.texts[row[11 + i * 3]].getData());
                        }
                    }
                    itemY += lineHeight + 1;
                }

                // On menus 82 and 89 a visible dialog is painted over the list, at y 43 while open
                // and 55 otherwise.
                if (BaseCanvas.getMenuId() != 82 && BaseCanvas.getMenuId() != 89 || !Dialog.isVisible()) {
                    break;
                }
                if (Dialog.isOpen()) {
                    Dialog.paint(graphics, GameScreen.newBadge, 0, 43, 0);
                    return;
                }
                Dialog.paint(graphics, GameScreen.newBadge, 0, 55, 0);
                return;
            }

            case 8: {
                final int totalHeight = (lineHeight + 1) * row[8];
                int itemY = BaseCanvas.frameHeights[0] + (BaseCanvas.frameHeights[1] - totalHeight) / 2;
                for (int i = 0; i < row[8]; ++i) {
                    final int option = row[13 + i * 3];
                    if (i == BaseCanvas.selectedIndex) {
                        final Image image = AppCore.store.getImage(21589948439928L);
                        final int highlightX = BaseCanvas.centerX - (BaseCanvas.highlightWidth >> 1);
                        if (image != null) {
                            graphics.drawImage(image, highlightX, itemY, 0);
                        } else {
                            graphics.setColor(11184640);
                            graphics.fillRect(highlightX, itemY, BaseCanvas.highlightWidth, 10);
                        }
                    }

                    // Option -1 is a right-aligned label. Options 0 and 1 show text 30 for a
                    // setting of 0 and text 31 for anything else. Other options show text 30 plus
                    // the stored value.
                    if (option == -1) {
                        BaseCanvas.fonts[1].drawRight(graphics, BaseCanvas.screenWidth, itemY, ImageStore.texts[row[11 + i * 3]].getData());
                    } else if (option != 0 && option != 1) {
                        BaseCanvas.fonts[1].drawOption(graphics, BaseCanvas.screenWidth + 2, itemY, ImageStore.texts[row[11 + i * 3]].getData(),
                                ImageStore.texts[30 + GameGlobals.soundSettings[option]].getData());
                    } else {
                        BaseCanvas.fonts[1].drawOption(graphics, BaseCanvas.screenWidth + 2, itemY, ImageStore.texts[row[11 + i * 3]].getData(),
                                ImageStore.texts[(GameGlobals.soundSettings[option] == 0) ? 30 : 31].getData());
                    }

                    itemY += lineHeight + 1;
                }
                break;
            }

            case 9: {
                // Style 9 is a right-aligned list with the highlight image at the right edge. The
                // image must be present here, because there is no fallback.
                int itemY = BaseCanvas.frameHeights[0] + 5;
                for (int i = 0; i < row[8]; i++) {
                    byte bytes[] = ImageStore.texts[row[11 + i * 3]].getData();
                    int textWidth = BaseCanvas.fonts[1].stringWidth(bytes);
                    int textX = BaseCanvas.screenWidth - textWidth - 2;
                    BaseCanvas.fonts[1].drawString(graphics, textX, itemY, bytes);
                    
                    if (i == BaseCanvas.selectedIndex) {
                        Image image = AppCore.store.getImage(21589948439928L);
                        graphics.drawImage(image, BaseCanvas.screenWidth - image.getWidth(), itemY, 0);
                    }
                    
                    itemY += lineHeight + 1;
                }
                return;
            }

            case 10: {
                return;
            }
            
            default:
                break;
        }
    }

    /**
     * Must run after initFonts, since it reads font heights. It expects the highlight and frame
     * images in the store. The middle frame height is what is left between header and footer: for
     * example, a 208-pixel screen with a 20 header and a 16 footer gives 172.
     */
    public final void initMetrics() {
        GameScreen2.fontHeight = BaseCanvas.fonts[0].height;
        GameScreen2.lineHeight = BaseCanvas.fonts[1].height;
        BaseCanvas.highlightWidth = AppCore.store.getImage(21589948439928L).getWidth();
        AppCore.store.getImage(21589948439928L).getHeight();
        BaseCanvas.frameImages[0] = AppCore.store.getImage(1011354474168L);
        BaseCanvas.frameImages[1] = AppCore.store.getImage(4345933858104L);
        BaseCanvas.frameImages[2] = AppCore.store.getImage(17712818264L);
        BaseCanvas.headerHeight = BaseCanvas.frameImages[0].getHeight();
        BaseCanvas.frameImages[1].getHeight();
        BaseCanvas.frameImages[2].getHeight();
        for (int i = 0; i < BaseCanvas.frameCount; ++i) {
            if (BaseCanvas.frameImages[i] != null) {
                BaseCanvas.frameHeights[i] = BaseCanvas.frameImages[i].getHeight();
            }
        }
        BaseCanvas.frameHeights[1] = BaseCanvas.screenHeight - (BaseCanvas.frameHeights[0] + BaseCanvas.frameHeights[2]);
    }
    
    /**
     * The left arrow appears unless the first item is selected, and the right arrow unless the
     * last item by column 8 is selected, which hints at the scroll directions still available.
     */
    private final void drawArrows(final Graphics graphics, final int x, final int y, final int width) {
        if (BaseCanvas.selectedIndex != 0) {
            final Image image = AppCore.store.getImage(19916192137352L);
            graphics.drawImage(image, x - image.getWidth() - 5, y, 0);
        }
        if (BaseCanvas.selectedIndex < BaseCanvas.layouts[BaseCanvas.layoutIndex][8] - 1) {
            graphics.drawImage(AppCore.store.getImage(20744921887512L), x + width - 1, y, 0);
        }
    }
    
    /**
     * Clears to black and shows text 59 with text 4 on the left softkey.
     */
    public final void drawLoadError(final Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        BaseCanvas.setFont(0);
        drawText(graphics, ImageStore.texts[59].getData(), BitmapFont.textTop + BaseCanvas.scrollOffset, 0);
        BaseCanvas.fonts[0].drawString(graphics, getLeftSoftkeyX(), getSoftkeyY(), ImageStore.texts[4].getData());
    }
    
    /**
     * Title column 2 is vertically centred in the header: a header of 24 and a line height of 12
     * place it at y 6. A column value of 0 means nothing is drawn for that slot.
     */
    protected final void drawPanel(final Graphics graphics) {
        final int[] row = BaseCanvas.layouts[BaseCanvas.layoutIndex];
        BaseCanvas.pushFont();
        BaseCanvas.setFont(1);

        int title;
        if ((title = row[2]) != 0) {
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, BaseCanvas.getMarginX(),
                    (BaseCanvas.headerHeight >> 1) - (lineHeight >> 1), ImageStore.texts[title].getData());
        }
        BaseCanvas.setFont(0);

        int left;
        if ((left = row[3]) != 0) {
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, getLeftSoftkeyX(), getSoftkeyY(), ImageStore.texts[left].getData());
        }

        int right;
        // The right softkey is drawn only while nameValid is true.
        if ((right = row[5]) != 0 && nameValid) {
            BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, getRightSoftkeyX(right), getSoftkeyY(), ImageStore.texts[right].getData());
        }
        BaseCanvas.popFont();
    }
    
    // draws text split into lines at '|' or 0 characters, then the scroll indicators
    public final void drawText(final Graphics graphics, final byte[] text, int y, final int mode) {
        int start = 0;
        int maxWidth = 0;
        int lines = 0;
        byte[] line = null;
        for (int j = 0; j < text.length; j += 2) {
            final byte ch;
            // A final segment with no closing '|' or 0 is not drawn.
            if ((ch = BitmapFont.mapChar(BitmapFont.readChar(text, j))) == 124 || ch == 0) {
                System.arraycopy(text, start, lineBuffer, 0, j - start);
                line = new byte[j - start];
                System.arraycopy(lineBuffer, 0, line, 0, line.length);
                // Segments wrap to screenWidth * 8 / 6 + 5 pixels, so a width of 176 gives 239.
                // The returned y becomes the start of the next segment.
                y = BaseCanvas.fonts[BaseCanvas.currentFont].drawWrappedRange(graphics, BaseCanvas.screenWidth, y, line, textColor,
                        (BaseCanvas.screenWidth << 3) / 6 + 5, false, line.length);
                start = j + 2;
                if (BaseCanvas.fonts[BaseCanvas.currentFont].lastWidth > maxWidth) {
                    maxWidth = BaseCanvas.fonts[BaseCanvas.currentFont].lastWidth;
                }
                ++lines;
            }
        }

        // Leaves the widest line and the segment count in the font for later readers.
        BaseCanvas.fonts[BaseCanvas.currentFont].lastWidth = maxWidth;
        BaseCanvas.fonts[BaseCanvas.currentFont].lastLines = lines;
        graphics.setColor(11797048);

        int arrowX = (BaseCanvas.screenWidth >> 1) + 5;
        int arrowY = BaseCanvas.screenHeight - 10;
        
        // Text reaching textBottom means more lies below, so a downward triangle is drawn and
        // canScrollDown is set for the scroll handling.
        if (y >= BitmapFont.textBottom) {
            for (int k = 0; k < 4; ++k) {
                graphics.drawLine(arrowX - 10 + k, arrowY + 4 - k, arrowX - 10 - k, arrowY + 4 - k);
            }
            BaseCanvas.canScrollDown = true;
        }
        else {
            BaseCanvas.canScrollDown = false;
        }
        
        // A negative offset means text was scrolled up, so an upward triangle is drawn and
        // canScrollUp is set.
        if (BaseCanvas.scrollOffset < 0) {
            for (int k = 0; k < 4; ++k) {
                graphics.drawLine(arrowX + k, arrowY + k, arrowX - k, arrowY + k);
            }
            BaseCanvas.canScrollUp = true;
        }
        else {
            BaseCanvas.canScrollUp = false;
        }
    }
   
    public final void drawLoading(final Graphics graphics, final int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        BaseCanvas.resetGraphics(graphics);
        BaseCanvas.setFont(1);
        // Text 7 sits 16 pixels above the bottom of the header frame, over the bar drawn below it.
        BaseCanvas.fonts[BaseCanvas.currentFont].drawString(graphics, BaseCanvas.getMarginX(), BaseCanvas.frameHeights[0] - 16, ImageStore.texts[7].getData());
        BaseCanvas.pushFont();
        BaseCanvas.setFont(1);
        BaseCanvas.popFont();
        drawProgressBar(graphics, percent, true);
    }

    /**
     * percent is a percentage. For example, a width of 176 with margin 0 gives hPos 44 and a bar
     * 88 wide, and percent = 50 fills 44 pixels.
     */
    public final void drawProgressBar(final Graphics graphics, final int percent, final boolean b) {
        // The bar spans the middle half of the screen, 14 pixels above the bottom margin. percent
        // should be 0 to 100 for the fill to stay inside the outline, which is one pixel larger on
        // each side.
        int hPos = BaseCanvas.getMarginX() + BaseCanvas.screenWidth / 4;
        int barY = BaseCanvas.screenHeight - BaseCanvas.getMarginY() - 4 - 10;
        final int progWidth = (BaseCanvas.screenWidth - hPos - hPos);
        graphics.setColor(BaseCanvas.colors[8]);
        graphics.drawRect(hPos - 1, barY - 1, progWidth + 1, 4);
        graphics.setColor(BaseCanvas.colors[9]);
        graphics.fillRect(hPos, barY, progWidth * percent / 100, 3);
        if (BaseCanvas.fonts != null && BaseCanvas.fonts[0] != null && b) {
            BaseCanvas.pushFont();
            BaseCanvas.setFont(0);
            graphics.setColor(0);
            BaseCanvas.popFont();
        }
    }
     
    public final void drawProgress(final Graphics graphics, final int percent) {
        this.drawProgressBar(graphics, percent, true);
    }
    
    /**
     * Zeroes the shared flags and returns 1 in every case.
     */
    public static int clearFlags() {
        BaseCanvas.flags = 0;
        return 1;
    }

    /**
     * Repaints only when dirty is set. Returns 1 for key 0x100, 0 for key 0x200 and -1 when
     * neither is pressed, clearing key state on a match.
     */
    public final int paintSoundPrompt(final Graphics graphics, final int keys) {
        int result = -1;
        if (AppCore.dirty) {
            AppCore.dirty = false;

            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            graphics.setColor(BaseCanvas.colors[0]);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            // The 64-pixel box is centred across the screen and starts 20 pixels above the middle,
            // with a grey shadow offset by 2.
            int x = BaseCanvas.centerX - 32;
            int y = BaseCanvas.centerY - 20;
            graphics.setColor(12632256);
            graphics.fillRoundRect(x + 2, y + 2, 64, 64, 16, 16);
            graphics.setColor(0);
            graphics.fillRoundRect(x, y, 64, 64, 16, 16);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x + 2, y + 2, 60, 60, 16, 16);
            // note symbol: shadow first, then the coloured one offset by two pixels
            graphics.setColor(12632256);
            y += 2;
            graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
            graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);
            graphics.fillRect(x + 24, y + 12, 4, 34);
            graphics.fillRect(x + 24, y + 12, 24, 4);
            graphics.fillRect(x + 48, y + 12, 4, 26);
            graphics.setColor(13310522);
            x -= 2;
            y -= 2;
            graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
            graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);
            graphics.fillRect(x + 24, y + 12, 4, 34);
            graphics.fillRect(x + 24, y + 12, 24, 4);
            graphics.fillRect(x + 48, y + 12, 4, 26);
            
            // The softkey labels use texts 1 and 2 in font 2, in the bottom left and right
            // corners.
            BaseCanvas.fonts[2].drawTextId(graphics, 1, BaseCanvas.screenHeight - 12, 1);
            BaseCanvas.fonts[2].drawTextId(graphics, BaseCanvas.screenWidth - 1 - BaseCanvas.fonts[2].textWidth(ImageStore.texts[2]), BaseCanvas.screenHeight - 12, 2);
        }
        // Keys are checked on every call, even without a repaint. When both bits are set, 0x100
        // wins.
        if ((keys & 0x100) == 0x100) {
            AppCore.keyState = 0;
            AppCore.keyEvent = 0;
            result = 1;
        }
        else if ((keys & 0x200) == 0x200) {
            AppCore.keyState = 0;
            AppCore.keyEvent = 0;
            result = 0;
        }
        return result;
    }
    
    /**
     * Font 0 and font 2 load with the same parameters, and font 1 with larger ones and no spacing.
     * initMetrics reads fonts 0 and 1, so this call must come first.
     */
    public final void initFonts() {
        (BaseCanvas.fonts = new BitmapFont[3])[0] = new BitmapFont();
        BaseCanvas.fonts[0].load(AppCore.store.getEntry(17682565714L), 7, 8, 0);
        BaseCanvas.fonts[0].spacing = 1;
        
        BaseCanvas.fonts[2] = new BitmapFont();
        BaseCanvas.fonts[2].load(AppCore.store.getEntry(23619104727970L), 7, 8, 0);
        BaseCanvas.fonts[2].spacing = 1;
        
        BaseCanvas.fonts[1] = new BitmapFont();
        BaseCanvas.fonts[1].load(AppCore.store.getEntry(47220309222562L), 8, 12, 0);
        BaseCanvas.fonts[1].spacing = 0;
    }
    
    public final void drawScrollText(Graphics graphics, int id, int x, int y, int w, int h, int mode) {
        WideString text = ImageStore.texts[id];
        int centredY = 0;
        GameScreen.clipToScreen(graphics);
        // Mode 0 scrolls with scrollLine, a matching pendingLength scrolls with pendingScrollLine, and
        // any other text is drawn centred without scrolling. Holding down or up steps the line at
        // most once every 150 ms.
        if (mode == 0) {
            BaseCanvas.fonts[2].drawScrolled(graphics, x, y, w, h, text.getData(), scrollLine);

            // A step down is allowed only while the last draw reported more text below, which
            // stops scrolling at the end.
            if (BitmapFont.hasMore && CarController.brakeHeld && !CarController.accelHeld) {
                if (Math.abs(System.currentTimeMillis() - lastScrollTime) > 150L) {
                    lastScrollTime = System.currentTimeMillis();
                    ++scrollLine;
                }
            }
            if (CarController.accelHeld && !CarController.brakeHeld && scrollLine > 0) {
                if (Math.abs(System.currentTimeMillis() - lastScrollTime) > 150L) {
                    lastScrollTime = System.currentTimeMillis();
                    --scrollLine;
                }
            }
            drawScrollArrows(graphics, y + h, scrollLine > 0, BitmapFont.hasMore);
        } else if (pendingLength == text.getData().length) {
            BaseCanvas.fonts[2].drawScrolled(graphics, x, y, w, h, text.getData(), pendingScrollLine);

            if (BitmapFont.hasMore && CarController.brakeHeld && !CarController.accelHeld) {
                if (Math.abs(System.currentTimeMillis() - lastScrollTime) > 150L) {
                    lastScrollTime = System.currentTimeMillis();
                    ++pendingScrollLine;
                }
            }
            if (CarController.accelHeld && !CarController.brakeHeld && pendingScrollLine > 0) {
                if (Math.abs(System.currentTimeMillis() - lastScrollTime) > 150L) {
                    lastScrollTime = System.currentTimeMillis();
                    --pendingScrollLine;
                }
            }
            drawScrollArrows(graphics, y + h, pendingScrollLine > 0, BitmapFont.hasMore);
        } else {
            // measure off-screen first, then draw vertically centred
            centredY = h - (BaseCanvas.fonts[2].drawScrolled(graphics, -500, y, w, h, text.getData(), 0) - y);
            centredY >>= 1;
            centredY += y;
            BaseCanvas.fonts[2].drawScrolled(graphics, x, centredY, w, h, text.getData(), 0);
        }
    }

    /**
     * Both images are anchored on the screen centre, the up arrow to its right and the down arrow
     * to its left, with their bottoms at y. init must have loaded them.
     */
    private void drawScrollArrows(Graphics graphics, int y, boolean arrowUp, boolean arrowDown) {
        if (arrowUp) {
            graphics.drawImage(arrowImages[0], BaseCanvas.screenWidth >> 1, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (arrowDown) {
            graphics.drawImage(arrowImages[1], BaseCanvas.screenWidth >> 1, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

}

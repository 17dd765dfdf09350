/*
 * Drives the booted MIDlet with key presses, as a player would, and checks menu ids, selected
 * items, scroll offsets and the saved settings record after each step. All tests share one JVM's
 * game statics, so most begin by waiting for the main menu and end back on it. Tests that toggle
 * sound or music switch both back to 2 before ending, because soundQuestionAnswerIsSaved expects
 * 2, 2 whatever order JUnit runs them in. The last test calls BitmapFont directly on an offscreen
 * image instead of going through a menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each menu job driven from the main menu as a player would, then the menu and font rules they rest on. */
public class MenuTest {
	@BeforeClass
	public static void boot() {
		Game.boot(true);
	}

	/** From the main menu, whatever item it remembers, fires item n. */
	private static void open(int n) {
		// The main menu remembers its last item, so open presses UP until item 0 and then DOWN n
		// times.
		Game.waitMenu(1, 5000);
		while (BaseCanvas.selectedIndex > 0) {
			Game.press(Game.UP);
		}
		for (int i = 0; i < n; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	private static int[] row() {
		return BaseCanvas.layouts[BaseCanvas.layoutIndex];
	}

	/** The settings record (sound, music) as saved. */
	private static void assertSaved(int sound, int music) {
		// The record holds two big-endian ints, sound then music, so only bytes 3 and 7 can vary
		// for the values 0 and 2.
		byte[] record = ImageStore.readRecordStore(GameGlobals.recordNames[2]);
		assertEquals(sound, GameGlobals.soundSettings[0]);
		assertEquals(music, GameGlobals.soundSettings[1]);
		assertArrayEquals(new byte[] { 0, 0, 0, (byte) sound, 0, 0, 0, (byte) music }, record);
	}

	private static byte[] utf16(String s) throws Exception {
		return s.getBytes("UTF-16BE");
	}

	@Test
	public void soundQuestionAnswerIsSaved() {
		assertSaved(2, 2);
	}

	@Test
	public void optionsToggleAndSaveAtOnceAndResetDataConfirms() {
		open(3);
		assertEquals(2, BaseCanvas.getMenuId());
		// The first item switches sound from 2 to 0, and the record is written at once rather than
		// when the menu closes.
		Game.press(Game.FIRE);
		assertSaved(0, 2);
		Game.keys(new int[] { Game.DOWN, Game.FIRE });
		assertSaved(0, 0);
		Game.keys(new int[] { Game.FIRE, Game.UP, Game.FIRE });
		assertSaved(2, 2);
		// A high score is planted so the reset shows: No keeps 7, while Yes restores the default
		// 2000 and returns to the main menu at item 0.
		CareerData.scores[1][0] = 7;
		Game.keys(new int[] { Game.DOWN, Game.DOWN, Game.FIRE });
		assertEquals(58, BaseCanvas.getMenuId());
		Game.press(Game.FIRE); // No
		assertEquals(2, BaseCanvas.getMenuId());
		assertEquals(7, CareerData.scores[1][0]);
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.FIRE }); // Yes
		assertEquals(1, BaseCanvas.getMenuId());
		assertEquals(0, BaseCanvas.selectedIndex);
		assertEquals(2000, CareerData.scores[1][0]);
		assertNotNull(ImageStore.readRecordStore(GameGlobals.recordNames[1]));
	}

	@Test
	public void helpTopicPageScrollsWithinItsText() {
		open(2);
		Game.keys(new int[] { Game.DOWN, Game.FIRE });
		assertEquals(5, BaseCanvas.getMenuId());
		// Slot 2 of the page's layout row holds text id 44.
		assertEquals(44, row()[2]);
		assertTrue(BaseCanvas.canScrollDown);
		for (int i = 0; i < 40 && BaseCanvas.canScrollDown; i++) {
			Game.press(Game.DOWN);
		}
		// scrollOffset goes negative as the text moves up, so at the bottom another DOWN leaves it
		// unchanged and one UP adds one line height.
		int bottom = BaseCanvas.scrollOffset;
		assertTrue(bottom < 0);
		Game.press(Game.DOWN);
		assertEquals(bottom, BaseCanvas.scrollOffset);
		Game.press(Game.UP);
		assertEquals(bottom + BaseCanvas.fonts[0].height, BaseCanvas.scrollOffset);
		for (int i = 0; i < 40 && BaseCanvas.canScrollUp; i++) {
			Game.press(Game.UP);
		}
		// An extra UP at the top must leave the offset at 0.
		Game.press(Game.UP);
		assertEquals(0, BaseCanvas.scrollOffset);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(4, BaseCanvas.getMenuId());
		assertEquals(1, BaseCanvas.selectedIndex);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, BaseCanvas.getMenuId());
	}

	@Test
	public void aboutShowsVersionAndKeys1379UnlockAreasAndFourthDriver() {
		open(4);
		assertEquals(3, BaseCanvas.getMenuId());
		String about = Game.text(ImageStore.versionTextId);
		assertTrue(about.indexOf("Version " + AppCore.version) >= 0);
		// The digits are sent as raw key codes on the About menu; afterwards the race setup rows
		// hold 4 and then 3 at slot 8.
		Game.keys(new int[] { '1', '3', '7', '9' });
		Game.press(Game.SOFT_RIGHT);
		open(0);
		Game.keys(new int[] { Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE });
		assertEquals(30, BaseCanvas.getMenuId());
		assertEquals(4, row()[8]);
		Game.keys(new int[] { Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE });
		assertEquals(27, BaseCanvas.getMenuId());
		assertEquals(3, row()[8]);
		Game.keys(new int[] { Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.SOFT_RIGHT });
		assertEquals(1, BaseCanvas.getMenuId());
	}

	@Test
	public void highScoresLeftRightPicksOneOfFourTables() {
		open(1);
		assertEquals(46, BaseCanvas.getMenuId());
		// Four RIGHT presses stop at table 3 without wrapping; LEFT then gives table 2, which
		// CareerData.slot follows, and its defaults are texts 66 to 68 with 5000, 4000 and 3000.
		Game.keys(new int[] { Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT });
		assertEquals(3, BaseCanvas.selectedIndex);
		Game.press(Game.LEFT);
		assertEquals(2, BaseCanvas.selectedIndex);
		assertEquals(2, CareerData.slot);
		int[] scores = { 5000, 4000, 3000 };
		for (int j = 0; j < 3; j++) {
			assertArrayEquals(ImageStore.texts[66 + j].getData(), CareerData.names[2][j].getData());
			assertEquals(scores[j], CareerData.scores[2][j]);
		}
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, BaseCanvas.getMenuId());
	}

	@Test
	public void raceRightSoftkeyPausesAndPauseMenuWorks() {
		open(0);
		Game.keys(new int[] { Game.DOWN, Game.DOWN, Game.FIRE });
		// The number of setup screens before the race varies, so FIRE is pressed only while the
		// menu state 8 lasts.
		for (int i = 0; i < 5 && AppCore.getState() == 8; i++) {
			Game.press(Game.FIRE); // length, driver, area when unlocked, pre-race
		}
		Game.waitState(9, 20000);
		Game.sleep(300); // the loading frame ends by dropping the last key
		Game.press(Game.SOFT_RIGHT);
		// State 10 with menu 13 is the pause menu.
		assertEquals(10, AppCore.getState());
		assertEquals(13, BaseCanvas.getMenuId());
		Game.keys(new int[] { Game.DOWN, Game.FIRE });
		assertSaved(0, 2);
		// Each toggle leaves its row, so FIRE puts sound back and DOWN, FIRE turns music off,
		// giving 2, 0.
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.FIRE });
		assertSaved(2, 0);
		Game.keys(new int[] { Game.FIRE, Game.DOWN, Game.FIRE });
		assertSaved(2, 2);
		assertEquals(11, BaseCanvas.getMenuId());
		Game.press(Game.FIRE); // No
		assertEquals(13, BaseCanvas.getMenuId());
		Game.press(Game.FIRE); // Resume
		assertEquals(9, AppCore.getState());
		Game.press(Game.SOFT_RIGHT);
		// Pausing again, four DOWN presses reach the exit confirmation; No returns to the pause
		// menu with item 4 still selected.
		Game.keys(new int[] { Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE });
		assertEquals(10, BaseCanvas.getMenuId());
		Game.press(Game.FIRE); // No
		assertEquals(13, BaseCanvas.getMenuId());
		assertEquals(4, BaseCanvas.selectedIndex);
		Game.keys(new int[] { Game.UP, Game.FIRE, Game.DOWN, Game.FIRE }); // Main Menu, Yes
		assertEquals(8, AppCore.getState());
		assertEquals(1, BaseCanvas.getMenuId());
	}

	@Test
	public void navigationActsOncePerNewPressWithoutWrap() {
		Game.waitMenu(1, 5000);
		while (BaseCanvas.selectedIndex > 0) {
			Game.press(Game.UP);
		}
		// UP on item 0 stays at 0, so the list does not wrap.
		Game.press(Game.UP);
		assertEquals(0, BaseCanvas.selectedIndex);
		// Holding DOWN for 700 ms moves one item only, since a key acts on a new press and does
		// not repeat.
		Game.hold(Game.DOWN, 700);
		assertEquals(1, BaseCanvas.selectedIndex);
	}

	@Test
	public void setMenuByIdRemembersSelectionPerRowAndGetSettingReadsItem() {
		Game.waitMenu(1, 5000);
		GameScreen2 canvas = GameGlobals.gameCanvas;
		canvas.setMenu(46);
		BaseCanvas.selectedIndex = 3;
		assertEquals(74, BaseCanvas.getSetting(0));
		assertEquals(-25, BaseCanvas.getSetting(1));
		assertEquals(3, BaseCanvas.getSetting(2));
		canvas.setMenu(4);
		BaseCanvas.selectedIndex = 2;
		// Coming back to a menu restores the item last selected in it: 3 for menu 46 and 2 for
		// menu 4.
		canvas.setMenu(46);
		assertEquals(3, BaseCanvas.selectedIndex);
		canvas.setMenu(4);
		assertEquals(2, BaseCanvas.selectedIndex);
		canvas.setMenu(999); // unknown: no change
		assertEquals(4, BaseCanvas.getMenuId());
		canvas.setMenu(10);
		BaseCanvas.selectedIndex = 1;
		canvas.setMenu(4);
		canvas.setMenu(10); // flag 4: always item 0
		assertEquals(0, BaseCanvas.selectedIndex);
		// Back to the main menu so later tests start from it.
		canvas.setMenu(1);
	}

	@Test
	public void textWrapsToWidthBreaksAtBarAndScrollsByLines() throws Exception {
		Game.waitMenu(1, 5000);
		BitmapFont font = BaseCanvas.fonts[0]; // 8 px a character
		Graphics g = Image.createImage(128, 160).getGraphics();
		assertEquals(56, font.drawWrapped(g, 128, 40, utf16("AAAA BBBB CCCC DDDD"), 0, 80, false));
		assertEquals(2, font.lastLines);
		assertEquals(72, font.lastWidth);
		font.drawWrapped(g, 128, 40, utf16("AAAA BBBB CCCC DDDD"), 0, 175, false);
		assertEquals(112, font.lastWidth);
		font.drawWrapped(g, 128, 40, utf16("ABCDEFGHIJKLMNOPQRST"), 0, 175, false);
		assertEquals(2, font.lastLines);
		assertEquals(128, font.lastWidth);
		font.drawWrapped(g, 128, 40, utf16("AB|CD EF"), 0, 175, false);
		assertEquals(2, font.lastLines);
		assertEquals(40, font.lastWidth);
		// 16 px holds two 8 px lines; skipping AAAA draws BBBB and CCCC, DDDD sets hasMore, and 40
		// + 2 * 8 = 56.
		assertEquals(56, font.drawScrolled(g, 0, 40, 64, 16, utf16("AAAA|BBBB|CCCC|DDDD"), 1));
		assertTrue(BitmapFont.hasMore);
		font.drawScrolled(g, 0, 40, 64, 16, utf16("AAAA|BBBB|CCCC|DDDD"), 2);
		assertFalse(BitmapFont.hasMore);
	}
}

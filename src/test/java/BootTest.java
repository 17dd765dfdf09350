import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts: logo, sound question, loading, main menu; resources come out of ImageStore as written. */
public class BootTest {
	@BeforeClass
	public static void boot() {
		// Sound answered on, so both settings below read 2.
		Game.boot(true);
	}

	@Test
	public void reachesMainMenuWithSoundOn() {
		assertEquals(8, AppCore.getState());
		assertEquals(1, BaseCanvas.getMenuId());
		assertEquals(0, BaseCanvas.selectedIndex);
		assertEquals(2, GameGlobals.soundSettings[0]);
		assertEquals(2, GameGlobals.soundSettings[1]);
	}

	@Test
	public void chunkRecordAndTextsLoadAsWritten() {
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", Game.text(38));
		// The about text gets the MIDlet version in place of '#'.
		assertTrue(Game.text(36).indexOf("1.0.0") >= 0);
		long font = 17682565714L;
		// Evicted first so that start has to load the font entry again.
		AppCore.store.evictAll(new long[] { font });
		assertNull(AppCore.store.getEntry(font));
		assertEquals(0, AppCore.store.start(new long[] { -4294967296L, font }));
		// Polls up to 100 x 50 ms for status 2.
		for (int i = 0; i < 100 && AppCore.store.getStatus() != 2; i++) {
			Game.sleep(50);
		}
		ByteSlice slice = AppCore.store.getEntry(font);
		assertNotNull(slice);
		// The reloaded entry begins with the PNG signature bytes 0x89, 'P', 'N'.
		assertEquals((byte) 0x89, slice.data[slice.offset]);
		assertEquals('P', slice.data[slice.offset + 1]);
		assertEquals('N', slice.data[slice.offset + 2]);
	}
}

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound playback: id 0 is the music, 1..7 the effects. One sound plays at a time.
// Every method catches Throwable, since an escape would repeat an error alert each frame.
public final class AudioManager {

	// The key of each sound id, as listed in GameScreen's static block (all in soundAssetKeys).
	private static final long[] KEYS = { 17576632081L, 99608523716977L, 94274927660481L, 107956411617233L,
			104180955219409L, 107956411617233L, 107956411617233L, 107993191740385L };

	/**
	 * One slot per id. A slot is null where no player was made.
	 */
	private static Player[] players = new Player[KEYS.length];
	private static int current = -1;

	// Makes one player per id from a copy of its record's bytes (the records are evicted right
	// after); an empty or missing record gives no player.
	public static void load(ImageStore store) {
		try {
			// The previous players are closed first, so a repeated load does not keep them open.
			release();
			for (int i = 0; i < KEYS.length; i++) {
				// Each id has its own try, so one bad record leaves the other ids loaded.
				try {
					ByteSlice slice = store.getEntry(KEYS[i]);
					// Ids 3, 5 and 6 share one key, the record ResGen writes with an empty body.
					if (slice == null || slice.data == null || slice.length <= 0) {
						continue;
					}
					byte[] bytes = new byte[slice.length];
					System.arraycopy(slice.data, slice.offset, bytes, 0, slice.length);
					Player p = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
					p.realize();
					players[i] = p;
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
	}

	// Stops what plays, then starts id; loops -1 plays forever. An id with no player does nothing.
	public static void play(int id, int loops) {
		try {
			Player p = players[id];
			if (p == null) {
				return;
			}
			stopAll();
			// Rewinding has its own try, so a player that refuses it still starts.
			try {
				p.setMediaTime(0L);
			} catch (Throwable t) {
			}
			p.setLoopCount(loops);
			p.start();
			// Set only after start returns. If start throws, current stays at -1 from stopAll.
			current = id;
		} catch (Throwable t) {
		}
	}

	public static void playSfx(int id) {
		// A loop count of 1 plays the sound once.
		play(id, 1);
	}

	public static boolean isPlaying(int id) {
		// An out-of-range id lands in the catch and reads false.
		try {
			Player p = players[id];
			return p != null && p.getState() == Player.STARTED;
		} catch (Throwable t) {
			return false;
		}
	}

	// True while the music plays.
	public static boolean isMusicPlaying() {
		try {
			// current is 0 only between play(0) and the next stopAll.
			return current == 0 && isPlaying(0);
		} catch (Throwable t) {
			return false;
		}
	}

	public static void stopAll() {
		try {
			for (int i = 0; i < players.length; i++) {
				try {
					if (players[i] != null && players[i].getState() == Player.STARTED) {
						players[i].stop();
					}
				} catch (Throwable t) {
				}
			}
			current = -1;
		} catch (Throwable t) {
		}
	}

	public static void release() {
		try {
			stopAll();
			for (int i = 0; i < players.length; i++) {
				try {
					if (players[i] != null) {
						players[i].close();
					}
				} catch (Throwable t) {
				}
				// Cleared even when close threw.
				players[i] = null;
			}
		} catch (Throwable t) {
		}
	}
}

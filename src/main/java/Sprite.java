/*
 * Holds an image and five data bytes per entry; getFlags reads an entry's fourth byte unsigned.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image;
	public byte[] data;

	public final int getFlags(int entry) {
		return data[entry * 5 + 3] & 0xFF;
	}
}

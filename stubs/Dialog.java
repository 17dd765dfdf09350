import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion service, which is not part of this program: it offers
 * no promotion, so it never opens, shows nothing and reports every call as closed.
 */
public final class Dialog {
	public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
	}

	public static void paint(Graphics g) {
	}

	public static void paint(Graphics g, Image image, int x, int y, int anchor) {
	}

	public static void show(String message, int mode) {
	}

	public static void dismiss() {
	}

	public static boolean isConfirmed() {
		return false;
	}

	public static boolean isDismissed() {
		return false;
	}

	public static boolean isOpen() {
		return false;
	}

	public static boolean isVisible() {
		return false;
	}

	public static boolean process(int input) {
		return true;
	}
}

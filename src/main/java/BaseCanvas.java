/*
 * Runs table-driven menus: each layout row describes one menu, and static fields hold the active
 * row, its selected item, scrolling and a font stack that the drawing code shares. setup must run
 * first to size the arrays from the layout table. processInput turns one key press into a
 * selection move, a scroll step or a target, and processKey either switches menu through setMenu
 * or passes a negative target to the subclass's runCommand. paintMenu draws the frame images, then
 * calls the subclass hooks for the panel, the item list and the row's screen. Selections are saved
 * per row in setMenu, so returning to a menu restores its item unless the row has flag 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu framework behind GameScreen2. Each layout row is one menu: slot 0 its id, 1 flags (4 =
 * always open on item 0), 2 title, 3/4 and 5/6 left and right softkey text and target, 7 the
 * screen for paintScreen, 8 item count, 9 item style, 10 axis (1 up/down, 2 left/right), then
 * (text, target, option) triples from 11. A target >= 0 is a menu id, < 0 a command.
 */
public abstract class BaseCanvas {
    public static BitmapFont[] fonts;
    public static int currentFont;
    /** 0 overlay background, 1-3 text, 4/5 margins, 8/9 progress frame and fill. */
    public static int[] colors;
    public static int[][] layouts;
    public static int layoutIndex;
    public static int selectedIndex;
    /** The remembered selection of each row. */
    public static int[] savedSelection;
    public static int scrollOffset;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static Image[] frameImages;
    public static int[] frameHeights;
    public static int frameCount;
    public static int headerHeight;
    public static int highlightWidth;
    public static int highlightColor;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int flags;
    public static int textColor;
    /** One line of drawText; the text chunk's size bounds every text. */
    public static byte[] lineBuffer;
    /**
     * Holds up to four nested pushFont calls; each push needs a matching popFont.
     */
    private static int[] fontStack = new int[4];
    private static int fontDepth;
    /**
     * Row and item that processKey left from; restoreState returns to them.
     */
    private static int backRow;
    private static int backItem;

    public abstract void runCommand(int command);

    protected abstract void paintScreen(Graphics g, int screen);

    protected abstract void drawMenuItems(Graphics g, int[] row);

    protected abstract void drawPanel(Graphics g);

    protected void setup(final AppCore core, final int frameCount, final int[][] layouts, final int maxItems) {
        screenWidth = AppCore.getScreenWidth();
        screenHeight = AppCore.getScreenHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        BaseCanvas.frameCount = frameCount;
        frameImages = new Image[frameCount];
        frameHeights = new int[frameCount];
        BaseCanvas.layouts = layouts;
        savedSelection = new int[layouts.length];
        // Twelve slots; only the margins 4 and 3 are set here, the others start at 0.
        colors = new int[12];
        colors[4] = 4;
        colors[5] = 3;
        highlightColor = 11184640;
        currentFont = 0;
        fontDepth = 0;
        // Same size as the limit ResGen puts on cUItext.bin.
        lineBuffer = new byte[20384];
    }

    public void close() {
        fonts = null;
        frameImages = null;
        lineBuffer = null;
    }

    /**
     * Unknown ids change nothing. The pending press is dropped: it belongs to the screen it was
     * made on.
     */
    public void setMenu(final int id) {
        for (int i = 0; i < layouts.length; ++i) {
            if (layouts[i][0] == id) {
                // The old row's selection is saved before switching.
                savedSelection[layoutIndex] = selectedIndex;
                layoutIndex = i;
                // Re-entering a row last left on item 2 opens on 2, but a row with flag 4 opens on
                // 0.
                selectedIndex = (layouts[i][1] & 4) != 0 ? 0 : savedSelection[i];
                scrollOffset = 0;
                canScrollUp = canScrollDown = false;
                AppCore.keyEvent = 0;
                return;
            }
        }
    }

    public static int getMenuId() {
        return layouts[layoutIndex][0];
    }

    public static int getSetting(final int n) {
        // Item triples start at slot 11, three slots each, and n 0, 1, 2 picks text, target or
        // option; selectedIndex 2 with n 1 reads slot 11 + 6 + 1 = 18.
        return layouts[layoutIndex][11 + selectedIndex * 3 + n];
    }

    protected void processKey(final int target) {
        if (target >= 0) {
            // Only moves to another menu record a return point.
            backRow = layoutIndex;
            backItem = selectedIndex;
            setMenu(target);
        } else {
            runCommand(target);
        }
    }

    protected void restoreState() {
        layoutIndex = backRow;
        selectedIndex = backItem;
        scrollOffset = 0;
    }

    /**
     * Acts once per new press. A press with no key bits (1, 3, 7, 9 outside a race) is left for
     * the about screen's key sequence.
     */
    public void processInput(final int keyMask) {
        // keyEvent 1 marks a fresh press; clearing it makes each press act once.
        if (AppCore.keyEvent != 1 || keyMask == 0) {
            return;
        }
        AppCore.keyEvent = 0;
        final int[] row = layouts[layoutIndex];
        final int count = row[8];
        // Axis 2 moves with bits 4 and 8, any other axis with bits 1 and 2; the selection stops at
        // the first and last item without wrapping.
        final int prev = row[10] == 2 ? 4 : 1;
        final int next = row[10] == 2 ? 8 : 2;
        // With no items, the target falls back to the left softkey target row[4].
        final int item = count > 0 ? row[12 + selectedIndex * 3] : row[4];
        int target = 0;
        if (count > 0 && (keyMask & prev) != 0) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (count > 0 && (keyMask & next) != 0) {
            if (selectedIndex < count - 1) {
                ++selectedIndex;
            }
        } else if (count == 0 && (keyMask & 1) != 0) {
            if (canScrollUp) {
                scrollOffset += fonts[0].height;
            }
        } else if (count == 0 && (keyMask & 2) != 0) {
            if (canScrollDown) {
                scrollOffset -= fonts[0].height;
            }
        } else if ((keyMask & 16) != 0) {
            target = item;
        } else if ((keyMask & 256) != 0) {
            target = row[4] != 0 ? row[4] : item;
        } else if ((keyMask & 512) != 0) {
            target = row[6];
        }
        // Target 0 means the press did nothing.
        if (target != 0) {
            processKey(target);
        }
    }

    public void paintMenu(final Graphics g) {
        final int[] row = layouts[layoutIndex];
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The first frame goes at the top, the second just below it at the first's height, and the
        // third is aligned to the screen bottom.
        g.drawImage(frameImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameImages[1], 0, frameHeights[0], Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameImages[2], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawPanel(g);
        if (row[8] > 0) {
            drawMenuItems(g, row);
        }
        if (row[7] != 0) {
            paintScreen(g, row[7]);
        }
    }

    public static void pushFont() {
        fontStack[fontDepth++] = currentFont;
    }

    public static void popFont() {
        currentFont = fontStack[--fontDepth];
    }

    public static void setFont(final int i) {
        currentFont = i;
    }

    public static int getMarginX() {
        return colors[4];
    }

    public static int getMarginY() {
        return colors[5];
    }

    public static void resetGraphics(final Graphics g) {
        // Undoes any translation and reopens the clip to the whole screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static int getLeftSoftkeyX() {
        return colors[4];
    }

    public static int getRightSoftkeyX(final int textId) {
        // Right-aligned at the margin: width 240, text 30 pixels wide and margin 4 give x = 206.
        return screenWidth - fonts[currentFont].textWidth(ImageStore.texts[textId]) - colors[4];
    }

    public static int getSoftkeyY() {
        // One line of font 0 above the bottom margin.
        return screenHeight - colors[5] - fonts[0].height;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-cell font drawn from one PNG sheet of 16 x 16 cells, where cell c holds the glyph of
 * character code c. Text is 2-byte big-endian code units, as WideString.getData() gives it.
 * The glyphs carry their own colour, so the color arguments are not used.
 */
public final class BitmapFont {
    /** Wrapped lines above textTop or below textBottom are counted but not drawn. */
    public static int textTop;
    public static int textBottom;
    /** Set by drawScrolled when lines are left below the box. */
    public static boolean hasMore;
    private Image sheet;
    private int cellWidth;
    public int height;
    public int spacing;
    /** 0 draws text ids left-aligned at x, 1 centred on x. */
    public int style;
    public int lastWidth;
    public int lastLines;
    /**
     * Start of the line after the last one lineEnd measured, in characters. It is read right after
     * each lineEnd call.
     */
    private int nextStart;

    public final void load(final ByteSlice data, final int cellWidth, final int cellHeight, final int flags) {
        this.sheet = Image.createImage(data.data, data.offset, data.length);
        this.cellWidth = cellWidth;
        this.height = cellHeight;
    }

    public static int readChar(final byte[] text, final int i) {
        // Big-endian, high byte first. The & 0xFF keeps each byte unsigned, so 0x00 0xE9 gives 233
        // and not a negative value. i + 1 must be inside the array.
        return (text[i] & 0xFF) << 8 | text[i + 1] & 0xFF;
    }

    // codes past the sheet's 256 cells show as '?'
    public static byte mapChar(final int code) {
        return (byte) (code > 255 ? 63 : code);
    }

    public final int stringWidth(final byte[] text) {
        // Each glyph takes one cell plus spacing. With 8 px cells and spacing 0, 8 bytes (4
        // characters) give 32. An odd last byte is not counted.
        return (text.length >> 1) * (this.cellWidth + this.spacing);
    }

    public final int textWidth(final WideString text) {
        return stringWidth(text.getData());
    }

    public final void drawString(final Graphics g, final int x, final int y, final byte[] text) {
        drawChars(g, x, y, text, 0, text.length);
    }

    public final void drawCentered(final Graphics g, final int centreX, final int y, final byte[] text) {
        // Half the width, rounded down by the shift.
        drawChars(g, centreX - (stringWidth(text) >> 1), y, text, 0, text.length);
    }

    public final void drawRight(final Graphics g, final int x, final int y, final byte[] text) {
        drawChars(g, x - stringWidth(text), y, text, 0, text.length);
    }

    // label, a space and value, centred in [0, width)
    public final void drawOption(final Graphics g, final int width, final int y, final byte[] label, final byte[] value) {
        // The gap between label and value is one cell plus spacing, the width of a space. For
        // width 128, 8 px cells, a 4-character label and a 2-character value: (128 - 32 - 8 - 16)
        // >> 1 = 36.
        final int x = (width - stringWidth(label) - this.cellWidth - this.spacing - stringWidth(value)) >> 1;
        drawChars(g, x, y, label, 0, label.length);
        drawChars(g, x + stringWidth(label) + this.cellWidth + this.spacing, y, value, 0, value.length);
    }

    public final void drawTextId(final Graphics g, final int x, final int y, final int textId) {
        final byte[] text = ImageStore.texts[textId].getData();
        // Any style but 1 draws left-aligned.
        if (this.style == 1) {
            drawCentered(g, x, y, text);
        } else {
            drawString(g, x, y, text);
        }
    }

    public final int drawWrapped(final Graphics g, final int width, final int y, final byte[] text, final int color,
            final int wrapWidth, final boolean leftAlign) {
        return drawWrappedRange(g, width, y, text, color, wrapWidth, leftAlign, text.length);
    }

    /**
     * Wraps the first length bytes to min(width, wrapWidth) pixels, with '|' also ending a line,
     * and draws the lines centred in [0, width). Empty text still takes one line. Returns the y
     * below the last line.
     */
    public final int drawWrappedRange(final Graphics g, final int width, int y, final byte[] text, final int color,
            final int wrapWidth, final boolean leftAlign, final int length) {
        // Characters per line, taken from the narrower width. With 80 px and 8 px per character
        // that is 10.
        final int maxChars = (width < wrapWidth ? width : wrapWidth) / (this.cellWidth + this.spacing);
        final int n = length >> 1;
        int start = 0;
        this.lastWidth = 0;
        this.lastLines = 0;
        // A do-while, so empty text still counts one line and moves y down.
        do {
            final int end = lineEnd(text, start, n, maxChars);
            // w leaves out the break space, because lineEnd returns the space's index as the end.
            final int w = (end - start) * (this.cellWidth + this.spacing);
            if (w > this.lastWidth) {
                this.lastWidth = w;
            }
            // Only lines wholly inside [textTop, textBottom] are drawn. y and lastLines advance
            // for every line, so the return value covers the whole text.
            if (y >= textTop && y + this.height <= textBottom) {
                // Character indices times 2 are byte offsets.
                drawChars(g, leftAlign ? 0 : (width - w) >> 1, y, text, start << 1, end << 1);
            }
            y += this.height;
            ++this.lastLines;
            // nextStart skips the '|' or space that ended the line.
            start = this.nextStart;
        } while (start < n);
        return y;
    }

    /**
     * Wraps to w pixels, skips firstLine lines and draws the lines that fit in [y, y + h) centred
     * in [x, x + w). Returns y plus the height of the lines drawn.
     */
    public final int drawScrolled(final Graphics g, final int x, final int y, final int w, final int h, final byte[] text,
            final int firstLine) {
        final int maxChars = w / (this.cellWidth + this.spacing);
        final int n = text.length >> 1;
        int start = 0;
        int line = 0;
        int drawn = 0;
        hasMore = false;
        // Unlike drawWrappedRange, empty text gives no lines, and y comes back unchanged.
        while (start < n) {
            final int end = lineEnd(text, start, n, maxChars);
            // Lines before firstLine are still wrapped, because that is the only way to find where
            // the visible lines start.
            if (line++ >= firstLine) {
                // Stops at the first line that would cross y + h. hasMore is set only when such a
                // line exists.
                if ((drawn + 1) * this.height > h) {
                    hasMore = true;
                    break;
                }
                drawChars(g, x + ((w - (end - start) * (this.cellWidth + this.spacing)) >> 1), y + drawn * this.height, text,
                        start << 1, end << 1);
                ++drawn;
            }
            start = this.nextStart;
        }
        return y + drawn * this.height;
    }

    /**
     * Returns the end (in characters) of the line starting at start and keeps where the next line
     * starts in nextStart: a line ends at '|', else at the last space that fits, else where the
     * width runs out.
     */
    private int lineEnd(final byte[] text, final int start, final int n, int maxChars) {
        int end = start;
        int brk = -1;
        int c = 0;
        // At least one character per line, so a box narrower than one cell still moves on and the
        // loop ends.
        if (maxChars < 1) {
            maxChars = 1;
        }
        // Codes go through mapChar first. Only a real '|' (124) ends a line, since codes above 255
        // become '?'.
        while (end < n && (c = mapChar(readChar(text, end << 1))) != 124) {
            if (c == 32) {
                brk = end;
            }
            // The space test comes before this check. A space just past the limit is still
            // recorded, so a word that ends exactly at the edge keeps its line.
            if (end - start >= maxChars) {
                break;
            }
            ++end;
        }
        // End of text or '|': the next line starts after it. At the end of the text this is n + 1,
        // which stops the callers' loops.
        this.nextStart = end + 1;
        if (end < n && c != 124) {
            // No space after the line's first character, so the word is cut at the width and the
            // next line goes on from the cut.
            if (brk <= start) {
                this.nextStart = end;
                return end;
            }
            // The break space ends this line and is dropped from both lines.
            this.nextStart = brk + 1;
            return brk;
        }
        return end;
    }

    // each glyph: clip to its cell and draw the sheet shifted, then give back the caller's clip
    private void drawChars(final Graphics g, int x, final int y, final byte[] text, final int from, final int to) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        for (int i = from; i < to; i += 2) {
            final int c = mapChar(readChar(text, i)) & 0xFF;
            // clipRect intersects with the caller's clip, so a glyph never draws outside it.
            g.clipRect(x, y, this.cellWidth, this.height);
            // Shifts the sheet so cell c (column c & 15, row c >> 4) lands at (x, y). 'A' (65) is
            // column 1, row 4.
            g.drawImage(this.sheet, x - (c & 15) * this.cellWidth, y - (c >> 4) * this.height, Graphics.TOP | Graphics.LEFT);
            // Restored each time, so the next cell is clipped against the caller's clip and not
            // against the last cell.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            x += this.cellWidth + this.spacing;
        }
    }
}

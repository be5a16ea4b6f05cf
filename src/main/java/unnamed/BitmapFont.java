/*
 * Measures and draws text, either with a device Font or with bitmap glyph tables read from /bf.dat
 * and /bm.dat. getInstance builds the single instance on first use, taking the system font or
 * loading the tables according to the static flag at that moment, and the width and height methods
 * follow that choice. drawString works only on the tables: toBytes maps each char to one byte or a
 * two-byte code, then single bytes are drawn as 6-pixel glyphs and pairs as 12-pixel glyphs, pixel
 * by pixel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private static Font defaultFont;
    private static BitmapFont instance;
    private static boolean useSystemFont;
    private Font font;
    /**
     * First and last pixel rows the measured font actually inks, set by measure().
     */
    private int firstRow;
    private int lastRow;
    private int lineHeight;
    private static byte[] glyphData;
    private static byte[] mapData;
    /**
     * Bit masks from the high bit down, used to test the bytes of a glyph row pixel by pixel.
     */
    private static final int[] bitMasks;

    static {
        BitmapFont.defaultFont = Font.getFont(0, 0, 8);
        BitmapFont.useSystemFont = true;
        bitMasks = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };
    }

    public static void setUseSystemFont(final boolean useSystem) {
        BitmapFont.useSystemFont = true;
    }

    private BitmapFont(final Font font) {
        this.font = font;
        if (font != null) {
            this.measure(font);
        }
    }

    public static BitmapFont getInstance() {
        // The mode is fixed on the first call; later changes to useSystemFont do not replace the
        // instance.
        if (BitmapFont.instance == null) {
            if (BitmapFont.useSystemFont) {
                BitmapFont.instance = new BitmapFont(BitmapFont.defaultFont);
            }
            else {
                BitmapFont.glyphData = GameUtils.readResourceBytes("/bf.dat");
                BitmapFont.mapData = GameUtils.readResourceBytes("/bm.dat");
                BitmapFont.instance = new BitmapFont(null);
            }
        }
        return BitmapFont.instance;
    }

    protected final Font getFont() {
        return this.font;
    }

    public final boolean hasSystemFont() {
        return this.font != null;
    }

    private void measure(final Font f) {
        // Draws a sample CJK string in red at the top-left of a 100x100 image and keeps the first
        // and last rows holding any pixel unlike the bottom-right one, which is taken as
        // background. A font that draws nothing leaves both rows at -1, giving a line height of 1;
        // any failure falls back to rows 0 to 11.
        try {
            int startRow = -1;
            int endRow = -1;
            final int IW = 100;
            final int IH = 100;
            final int[] rgb = new int[IW * IH];
            final Image img = Image.createImage(IW, IH);
            final Graphics g = img.getGraphics();
            g.setFont(f);
            g.setColor(16711680);
            g.drawString("我是谁", 0, 0, 20);
            img.getRGB(rgb, 0, IW, 0, 0, IW, IH);
            final int bgCol = rgb[rgb.length - 1];
            for (int y = 0; y < IH; ++y) {
                for (int x = 0; x < IW; ++x) {
                    if (rgb[y * IW + x] != bgCol) {
                        if (startRow == -1) {
                            startRow = y;
                        }
                        endRow = y;
                    }
                }
            }
            this.firstRow = startRow;
            this.lastRow = endRow;
            this.lineHeight = this.lastRow - this.firstRow + 1;
        }
        catch (Throwable th) {
            th.printStackTrace();
            this.firstRow = 0;
            this.lastRow = 11;
            this.lineHeight = this.lastRow - this.firstRow + 1;
        }
    }

    public final int getLineHeight() {
        if (this.hasSystemFont()) {
            return this.lineHeight;
        }
        // Bitmap mode uses fixed 12-pixel rows.
        return 12;
    }

    protected final int getTopOffset() {
        if (this.hasSystemFont()) {
            return this.firstRow;
        }
        return 0;
    }

    public final int stringWidth(final String s) {
        if (this.hasSystemFont()) {
            return this.font.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); ++i) {
            w += this.charWidth(s.charAt(i));
        }
        return w;
    }

    public final int charWidth(final char ch) {
        if (this.hasSystemFont()) {
            return this.font.charWidth(ch);
        }
        // Bitmap widths are 12 for any char above 0x7F (high byte set, or top bit of the low byte
        // set) and 6 otherwise, plus 1 pixel of spacing, so 'A' is 7 and a CJK char is 13.
        int w = 0;
        if ((char)(ch >> 8) != '\0' || ((byte)ch & 0x80) != 0x0) {
            w += 12;
        }
        else {
            w += 6;
        }
        ++w;
        return w;
    }

    public static void drawString(final Graphics g, String s, final int x, final int y) {
        if (GameUtils.isBlank(s)) {
            s = "";
        }
        // If the tables were never loaded, toBytes fails and returns null, and nothing is drawn.
        final byte[] buf = toBytes(s);
        if (buf != null) {
            int p = 0;
            int i;
            // The loop stops before the last byte so that a lead byte always has its partner; a
            // last byte not consumed by a pair is drawn after the loop.
            for (i = 0; i < buf.length - 1; ++i) {
                if ((buf[i] & 0xFF) > 127) {
                    final byte c1 = buf[i];
                    final byte c2 = buf[i + 1];
                    int size = 2;
                    final int px = x + p;
                    final int py = y;
                    // Each two-byte glyph takes 24 bytes, in rows of 94 entries starting at byte
                    // 3060 of glyphData; bytes 0xB0 0xA1 give (15*94+0)*24+3060 = 36900.
                    int id = ((c1 & 0xFF) - 161) * 94 * 24 + ((c2 & 0xFF) - 161) * 24;
                    id += 3060;
                    // A code past the table draws nothing, advances only 6 pixels and consumes
                    // just the lead byte; a negative offset draws nothing but still takes 12
                    // pixels and both bytes.
                    if (id > BitmapFont.glyphData.length - 1) {
                        size = 1;
                    }
                    else if (id >= 0) {
                        // 12 rows of two bytes each: the first byte gives 8 pixels and the top 4
                        // bits of the second give the other 4, for a 12x12 glyph.
                        for (int j = 0; j < 12; ++j) {
                            final byte b1 = BitmapFont.glyphData[id++];
                            for (int k = 0; k < 8; ++k) {
                                if ((b1 & BitmapFont.bitMasks[k]) == BitmapFont.bitMasks[k]) {
                                    plot(g, px + k, py + j);
                                }
                            }
                            final byte b2 = BitmapFont.glyphData[id++];
                            for (int k = 0; k < 4; ++k) {
                                if ((b2 & BitmapFont.bitMasks[k]) == BitmapFont.bitMasks[k]) {
                                    plot(g, px + 8 + k, py + j);
                                }
                            }
                        }
                    }
                    if (size == 1) {
                        p += 6;
                    }
                    else {
                        p += 12;
                    }
                    i += size - 1;
                }
                else {
                    drawGlyph(g, buf[i], x + p, y);
                    p += 6;
                }
                // One pixel of spacing after every glyph, matching charWidth.
                ++p;
            }
            if (i == buf.length - 1) {
                drawGlyph(g, buf[buf.length - 1], x + p, y);
            }
        }
    }

    private static void drawGlyph(final Graphics g, final byte ch, final int x, final int y) {
        final int code = ch & 0xFF;
        if (code >= 33 && code <= 126) {
            // Single-byte glyphs take 12 bytes each, one per row, indexed directly by code, and
            // only the top 6 bits of each byte are drawn. Codes outside 33 to 126, such as space,
            // draw nothing but still take their 6 pixels in drawString.
            int id = code * 12;
            for (int j = 0; j < 12; ++j) {
                final byte b = BitmapFont.glyphData[id++];
                for (int k = 0; k < 6; ++k) {
                    if ((b & BitmapFont.bitMasks[k]) == BitmapFont.bitMasks[k]) {
                        plot(g, x + k, y + j);
                    }
                }
            }
        }
    }

    private static void plot(final Graphics g, final int x, final int y) {
        // A zero-length line plots a single pixel.
        g.drawLine(x, y, x, y);
    }

    private static final byte[] toBytes(final String s) {
        byte[] buf = null;
        try {
            // The first 512 bytes of mapData hold 256 big-endian offsets, one per high byte of a
            // char. Each offset points at a block whose first byte is an entry count, followed by
            // that many triples of a low byte and two output bytes.
            final char[] book = new char[256];
            final int mapCharLen = 256;
            final byte[] bytes = new byte[mapCharLen * 3];
            System.arraycopy(BitmapFont.mapData, 0, bytes, 0, mapCharLen * 2);
            int p = 0;
            for (int i = 0; i < mapCharLen; ++i) {
                book[i] = (char)(((bytes[p] & 0xFF) << 8) + (bytes[p + 1] & 0xFF));
                p += 2;
            }
            final int l = s.length();
            buf = new byte[l << 1];
            int len = 0;
            for (int j = 0; j < l; ++j) {
                final char ch = s.charAt(j);
                final char a1 = (char)(ch >> 8);
                final byte a2 = (byte)ch;
                // Chars below 0x80 pass through as one byte; a newline is written twice.
                if (a1 == '\0' && (a2 & 0x80) == 0x0) {
                    buf[len++] = a2;
                    if (a2 == 10) {
                        buf[len++] = a2;
                    }
                }
                else {
                    p = book[a1];
                    // Reads 768 bytes from the block; if fewer remain in mapData the copy throws
                    // and the whole string yields null.
                    System.arraycopy(BitmapFont.mapData, p, bytes, 0, bytes.length);
                    final int n = (bytes[0] & 0xFF) * 3 + 1;
                    int m = 1;
                    // A char with no matching triple produces no bytes and is dropped from the
                    // output.
                    while (m < n) {
                        if (bytes[m] == a2) {
                            buf[len++] = bytes[++m];
                            buf[len++] = bytes[++m];
                            break;
                        }
                        m += 3;
                    }
                }
            }
            // Trims the buffer, sized for two bytes per char, down to the bytes actually written.
            final byte[] tmp = new byte[len];
            for (int j = 0; j < len; ++j) {
                tmp[j] = buf[j];
            }
            buf = tmp;
        }
        catch (Exception e) {
            GameUtils.logError("XFont.str2bytes() error.", e);
            return null;
        }
        return buf;
    }
}

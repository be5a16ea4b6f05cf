package unnamed;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads what the player sees: the game's frame as last drawn, searched for a line of text in the game's font.
 */
public final class Screen {
    private Screen() {
    }

    /**
     * Every pixel of the frame, row after row, as Image.getRGB gives them; lineOf reads the rows
     * as 176 wide.
     */
    public static int[] pixels() throws Exception {
        Image frame = ((Image2) Player.field(GameCanvas.class, "background")).getImage();
        int[] px = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        return px;
    }

    /**
     * The top of the lowest line of the screen where the text stands in the game's font, or -1. The glyphs are
     * smoothed and often stand on banded buttons, so the text stands where, in each row of its box, the pixels
     * the glyphs leave bare are of one colour and those they cover half or more are of another.
     */
    public static int lineOf(int[] px, String text) {
        Font font = BitmapFont.getInstance().getFont();
        int w = font.stringWidth(text);
        int h = font.getHeight();
        Image mask = Image.createImage(w, h);
        Graphics g = mask.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] cover = new int[w * h];
        mask.getRGB(cover, 0, w, 0, 0, w, h);
        int[] bare = new int[h];
        int most = 0;
        // Only the blue channel is kept, as the mask is drawn white on black; bare[r] ends as the
        // leftmost uncovered pixel of row r, the colour that row is measured against.
        for (int i = cover.length - 1; i >= 0; i--) {
            cover[i] &= 0xFF;
            bare[i / w] = cover[i] == 0 ? i : bare[i / w];
            most = cover[i] > cover[most] ? i : most;
        }
        // Scanned from the lowest row a whole line can start on, so the lowest match is found
        // first; text wider than 176 never matches.
        for (int y = px.length / 176 - h; y >= 0; y--) {
            for (int x = 0; x + w <= 176; x++) {
                // Mask pixel i falls at px[o + i / w * 176 + i % w]: with w = 30, i = 65 is row 2,
                // column 5, so o + 357.
                int o = y * 176 + x;
                // Quick reject: the most covered pixel must differ from its row's bare pixel
                // before every pixel is tried.
                if (px[o + most / w * 176 + most % w] == px[o + most / w * 176 + bare[most / w] % w]) {
                    continue;
                }
                int i = 0;
                while (i < cover.length) {
                    int c = px[o + i / w * 176 + i % w];
                    int b = px[o + i / w * 176 + bare[i / w] % w];
                    // Pixels less than half covered are not checked, as smoothing blends them with
                    // what lies behind.
                    if (cover[i] == 0 ? c != b : cover[i] >= 0x80 && c == b) {
                        break;
                    }
                    i++;
                }
                if (i == cover.length) {
                    return y;
                }
            }
        }
        return -1;
    }

    public static boolean shows(String text) throws Exception {
        return lineOf(pixels(), text) >= 0;
    }

    /** Waits for a frame that shows every text. */
    public static void waitFor(final String... texts) throws Exception {
        Player.waitFor(Arrays.toString(texts) + " on screen", new Player.Check() {
            public boolean done() throws Exception {
                int[] px = pixels();
                for (int i = 0; i < texts.length; i++) {
                    if (lineOf(px, texts[i]) < 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}

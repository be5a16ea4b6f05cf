package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads what the player sees: the game's frame as last drawn, searched for a line of text in the game's font.
 */
public final class Screen {
    private Screen() {
    }

    public static int[] pixels() throws Exception {
        Image frame = ((Image2) Player.field(GameCanvas.class, "background")).getImage();
        int[] px = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        return px;
    }

    /** Whether the text stands anywhere on the frame, in one colour, in the game's font. */
    public static boolean shows(String text) throws Exception {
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
        int[] m = new int[w * h];
        mask.getRGB(m, 0, w, 0, 0, w, h);
        int ink = 0;
        int[] at = new int[w * h];
        for (int i = 0; i < m.length; i++) {
            if ((m[i] & 0xFF) > 128) {
                at[ink++] = i % w + (i / w << 16);
            }
        }
        int[] px = pixels();
        int sw = GameCanvas.getScreenWidth();
        int sh = px.length / sw;
        for (int y = 0; y + h <= sh; y++) {
            for (int x = 0; x + w <= sw; x++) {
                int c = px[(y + (at[0] >> 16)) * sw + x + (at[0] & 0xFFFF)];
                int i = 1;
                while (i < ink && px[(y + (at[i] >> 16)) * sw + x + (at[i] & 0xFFFF)] == c) {
                    i++;
                }
                if (i == ink && px[y * sw + x + w - 1] != c | px[(y + h - 1) * sw + x] != c) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitFor(final String text) throws Exception {
        Player.waitFor("\"" + text + "\" on screen", new Player.Check() {
            public boolean done() throws Exception {
                return shows(text);
            }
        });
    }
}

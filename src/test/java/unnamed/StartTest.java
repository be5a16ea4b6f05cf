package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class StartTest extends Player {
    private static List<Integer> logos;

    /**
     * The colours the middle of the screen, where the start-up logos stand, showed from the start until the
     * music question (which an error screen while loading would hold back); watched once per game by whichever
     * test comes first.
     */
    static synchronized List<Integer> logos() throws Exception {
        // Filled by the first caller and kept, as the logos show only once per game.
        if (logos == null) {
            final List<Integer> seen = new ArrayList<Integer>();
            waitFor("the music question", new Check() {
                public boolean done() throws Exception {
                    int[] px = Screen.pixels();
                    // The pixel at (88, 104), the middle of a 176 by 208 frame; each colour is
                    // recorded once, in order of first sight.
                    Integer middle = Integer.valueOf(px[104 * 176 + 88]);
                    if (!seen.contains(middle)) {
                        seen.add(middle);
                    }
                    return Screen.lineOf(px, "是否开启音乐？") >= 0;
                }
            });
            logos = seen;
        }
        return logos;
    }

    /** The flat colour of a placeholder logo. */
    static Integer colourOf(String path) {
        int[] px = new int[1];
        // A flat logo has one colour, so its top-left pixel stands for all of it.
        Image2.load(path).getImage().getRGB(px, 0, 1, 0, 0, 1, 1);
        return Integer.valueOf(px[0]);
    }

    /** The first and last rows of a frame holding other than black within columns x0 to x1. */
    private static int[] inkRows(Image2 frame, int x0, int x1) {
        int[] px = new int[176 * 208];
        frame.getImage().getRGB(px, 0, 176, 0, 0, 176, 208);
        int[] rows = {-1, -1};
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off, so any pixel with black colour counts as no ink. Columns x0 and
            // x1 both count; with no ink both rows stay -1.
            if (i % 176 >= x0 && i % 176 <= x1 && (px[i] & 0xFFFFFF) != 0) {
                rows[0] = rows[0] < 0 ? i / 176 : rows[0];
                rows[1] = i / 176;
            }
        }
        return rows;
    }

    @Test
    public void logoThenMusicQuestionThenTitleMenu() throws Exception {
        List<Integer> seen = logos();
        assertTrue("logo1", seen.contains(colourOf("/logo1.png")));
        // the JAD's CID 0 names no channel, so no channel logo follows
        assertFalse("a channel logo", seen.contains(colourOf("/logo2.png")));
        waitFor("是 and 否 on the soft keys", new Check() {
            public boolean done() throws Exception {
                int[] px = Screen.pixels();
                // The soft-key labels stand below row 180 of the 208-row frame.
                return Screen.lineOf(px, "是否开启音乐？") >= 0 && Screen.lineOf(px, "是") > 180 && Screen.lineOf(px, "否") > 180;
            }
        });
        // The right soft key answers 否, so music stays off and no player is made.
        press(RIGHT_SOFT);
        Screen.waitFor("新游戏", "继续游戏", "音乐", "退出");
        // With CID 0 the title has no 更多游戏.
        assertFalse(Screen.shows("更多游戏"));
        assertFalse(GameUtils.enabled);
        assertNull(field(GameUtils.class, "player"));
        // the tables were all read before the question, as the game builds its items, skills and tasks from them
        assertEquals("铁剑", new ItemData(10, 1).name);
        assertEquals("剑气斩", new Skill(3, 1).name);
        assertEquals("探索妖狐洞窟", new TaskInfo(1).name);
        assertEquals("叶问天", Hero.defaultName);
        assertEquals(100, Creature.attackBase);
    }

    @Test
    public void textStandsWhereItsAnchorPlacesIt() throws Exception {
        Image2 frame = Image2.create(176, 208);
        TranslatedGraphics g = frame.getGraphics();
        int h = g.getFont().getLineHeight();
        g.fillScreen(0);
        g.drawStringColored("我是谁", 10, 40, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        g.drawStringColored("我是谁", 60, 100, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
        g.drawStringColored("我是谁", 110, 150, Graphics.VCENTER | Graphics.LEFT, 0xFFFFFF);
        // The three copies stand in separate column bands, so each anchor is measured alone. With
        // h = 16, the bottom-anchored copy spans rows 84 to 99 and the centred one rows 142 to
        // 157.
        assertArrayEquals(new int[] {40, 40 + h - 1}, inkRows(frame, 0, 55));
        assertArrayEquals(new int[] {100 - h, 99}, inkRows(frame, 56, 105));
        assertArrayEquals(new int[] {150 - h / 2, 150 - h / 2 + h - 1}, inkRows(frame, 106, 175));
        // the first line of a text box clipped to (22, 116, 132, 81) stands whole inside its clip
        g.fillScreen(0);
        Method box = MenuRenderer.class.getDeclaredMethod("drawWrappedText", TranslatedGraphics.class, String.class);
        box.setAccessible(true);
        // The receiver is null because drawWrappedText is static.
        box.invoke(null, g, "我是谁");
        assertArrayEquals(new int[] {116, 116 + h - 1}, inkRows(frame, 0, 175));
    }

    @Test
    public void missingResourceShowsErrorUntilLeftSoftKey() throws Exception {
        // Loading must be past first, so the error screen seen here comes from the call below.
        logos();
        // The error screen reads the keys as the game's own loop does; when the game's thread hits an error, the
        // error screen is the only one reading them. So that it is here too, the game's loop is held in its wait
        // at the end of one frame for five seconds (it reads the frame time once per frame).
        Field delay = World.class.getDeclaredField("frameDelay");
        delay.setAccessible(true);
        delay.setInt(null, 5000);
        final int frame = World.getFrameCount();
        waitFor("the game's loop to wait", new Check() {
            public boolean done() {
                return World.getFrameCount() > frame;
            }
        });
        // The loop has already read 5000 for this wait, so 80 applies only to later frames; the
        // steps below must end within those five seconds.
        delay.setInt(null, 80);
        // Starts non-null, so a null afterwards shows that openStream returned null, not that it
        // never returned.
        final Object[] opened = {this};
        Thread call = new Thread() {
            public void run() {
                opened[0] = GameUtils.openStream("/missing.dat");
            }
        };
        call.start();
        Screen.waitFor("[error]", "/missing.dat");
        // openStream must still be held by the error screen.
        sleep(300);
        assertTrue(call.isAlive());
        press(LEFT_SOFT);
        call.join(2000);
        assertFalse(call.isAlive());
        assertNull(opened[0]);
    }
}

/*
 * Takes the game to its title with music on, minimises it, and watches the exit dialog on the host
 * emulator's display, which this file reads by reflection. While the game is away, the frame
 * counter must stand still and the music player must be cleared. 返回游戏 must bring back frames and a
 * started player, and 退出游戏 must end the game's MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ExitTest extends Player {

    /** What the host's display shows: the exit dialog is painted there, not into the game's frame. */
    private static int[] display() throws Exception {
        // The emulator's classes are looked up through the system class loader and reached only by
        // reflection.
        ClassLoader host = ClassLoader.getSystemClassLoader();
        Object emulator = Class.forName("org.microemu.MIDletBridge", true, host).getMethod("getMicroEmulator")
                .invoke(null);
        Field context = Class.forName("org.microemu.app.Common", true, host).getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Object component = Class.forName("org.microemu.EmulatorContext", true, host).getMethod("getDisplayComponent")
                .invoke(context.get(emulator));
        Object image = Class.forName("org.microemu.DisplayComponent", true, host).getMethod("getDisplayImage")
                .invoke(component);
        BufferedImage shown = (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
        // Reads the whole 176×208 display row by row with a scan width of 176, so a pixel sits at
        // y * 176 + x.
        return shown.getRGB(0, 0, 176, 208, null, 0, 176);
    }

    @Test
    public void minimisedGameAsksToReturnOrQuit() throws Exception {
        StartTest.logos();
        press(LEFT_SOFT); // music on
        Screen.waitFor("新游戏");
        minimise();
        waitFor("the exit dialog", new Check() {
            public boolean done() throws Exception {
                int[] px = display();
                // Both buttons must lie below row 180 of the 208, so they sit at the bottom of the
                // display.
                return Screen.lineOf(px, "是否返回游戏？") >= 0 && Screen.lineOf(px, "返回游戏") > 180
                        && Screen.lineOf(px, "退出游戏") > 180;
            }
        });
        // the game stands still and silent while it is away
        assertNull(field(GameUtils.class, "player"));
        // Waits first so that a frame under way can finish before the count is taken.
        sleep(300);
        int frame = World.getFrameCount();
        sleep(500);
        assertEquals(frame, World.getFrameCount());
        press(LEFT_SOFT);
        final int back = World.getFrameCount();
        waitFor("frames again", new Check() {
            public boolean done() {
                // More than three new frames since the resume show that the game loop runs again.
                return World.getFrameCount() > back + 3;
            }
        });
        javax.microedition.media.Player music = (javax.microedition.media.Player) field(GameUtils.class, "player");
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        minimise();
        // On the second dialog, the right soft key chooses 退出游戏.
        press(RIGHT_SOFT);
        waitFor("the game to end", new Check() {
            public boolean done() throws Exception {
                Object midlet = Class.forName("org.microemu.MIDletBridge", true, ClassLoader.getSystemClassLoader())
                        .getMethod("getCurrentMIDlet").invoke(null);
                // Once another MIDlet, or none, is current, the game has ended.
                return !(midlet instanceof com.jalsatix.game.XMIDlet);
            }
        });
    }
}

/*
 * Starts the game under channel "03", answers the music question, picks 退出 from the title, then
 * expects the game's thread to end and the MIDlet instance to be null.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import com.jalsatix.game.XMIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
@InGame.Cid("03")
public class TitleExitTest extends Player {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Screen.waitFor("是否开启音乐？");
        // The right soft key answers the question and opens the title.
        press(RIGHT_SOFT);
        // A sales channel with a link adds 更多游戏 to the title, before 退出.
        Screen.waitFor("新游戏", "更多游戏", "退出");
        // One UP from 新游戏 is expected to land on 退出.
        press(UP);
        press(FIRE);
        waitFor("the game thread to end", new Check() {
            public boolean done() throws Exception {
                return !XMIDlet.getThread().isAlive();
            }
        });
        assertNull(XMIDlet.getInstance());
    }
}

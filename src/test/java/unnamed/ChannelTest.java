/*
 * Checks the start-up of the game under the Cid "06" setting: the logo order, the music switched
 * on, a title with a 更多游戏 item, and the state of the music player. It then plays sound 1 once and
 * reads the player's state, sound id and loop flag through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
@InGame.Cid("06")
public class ChannelTest extends Player {

    @Test
    public void channelLogoAfterTheFirstThenMusicOn() throws Exception {
        List<Integer> seen = StartTest.logos();
        // Each logo is found by its colour among the frames StartTest.logos() recorded, so indexOf
        // gives the order in which they showed.
        int first = seen.indexOf(StartTest.colourOf("/logo1.png"));
        assertTrue("logo1, then logo2", first >= 0 && seen.indexOf(StartTest.colourOf("/logo2.png")) > first);
        press(LEFT_SOFT); // music on
        // the channel has a web page, offered at the title
        Screen.waitFor("新游戏", "更多游戏");
        assertTrue(GameUtils.enabled);
        javax.microedition.media.Player music = (javax.microedition.media.Player) field(GameUtils.class, "player");
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        assertEquals(0, ((Integer) field(GameUtils.class, "iSoundID")).intValue());
        // the battle music, the last sound in the file, played once
        GameUtils.playSound(1, false);
        // The player field is read again after playSound.
        music = (javax.microedition.media.Player) field(GameUtils.class, "player");
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        assertEquals(1, ((Integer) field(GameUtils.class, "iSoundID")).intValue());
        assertEquals(Boolean.FALSE, field(GameUtils.class, "bLoop"));
    }
}

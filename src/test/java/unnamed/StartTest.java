package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class StartTest extends Player {

    @Test
    public void musicQuestionThenTitleMenu() throws Exception {
        Screen.waitFor("是否开启音乐？");
        assertTrue(Screen.shows("是"));
        press(RIGHT_SOFT);
        Screen.waitFor("新游戏");
        assertTrue(Screen.shows("继续游戏"));
        assertFalse(GameUtils.enabled);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class TitleTest extends Player {
    /**
     * The music question shows once per game, and the game runs on across tests, so only the first
     * toTitle answers it.
     */
    private static boolean started;

    @Test
    public void newGameLeadsThroughThePrologueToTheFirstScene() throws Exception {
        toTitle();
        press(FIRE);
        waitText("剑仙");
        // The prologue speaks before any scene is made.
        assertNull(World.getScene());
        playUntilInControl();
        WorldScene scene = World.getScene();
        assertEquals(0, scene.level);
        // The opening page ran and took the scene out of the all-black mode New Game leaves it in.
        assertEquals(1, ScriptEngine.variables[10]);
        assertEquals(0, field(WorldScene.class, scene, "renderMode"));
        assertEquals(72, scene.getPlayer().x);
        assertEquals(104, scene.getPlayer().y);
    }

    @Test
    public void spokenLinesShowPageByPage() throws Exception {
        toTitle();
        press(FIRE);
        // The prologue's first line fills more than one page of the box; OK shows the rest of a page, then turns it.
        waitText("剑仙");
        String[][] pages = pages(CombatFormulas.bossLines[0]);
        assertTrue(pages.length > 1);
        for (int i = 0; i < pages.length; i++) {
            Screen.waitFor(pages[i]);
            assertTrue(shows("剑仙"));
            // The next page's first row must not show before its turn.
            assertFalse(i + 1 < pages.length && shows(pages[i + 1][0]));
            turnPage(pages[i][0]);
        }
        // On to the prologue's last line, whose end is coloured by a code: the code is obeyed, not shown.
        pages = pages(CombatFormulas.bossLines[2]);
        // OK until the last line's first page shows.
        while (!shows(pages[0][0])) {
            press(FIRE);
        }
        Screen.waitFor(pages[0]);
        turnPage(pages[0][0]);
        Screen.waitFor(pages[1]);
        // Both colours must ink the same row, as the code changes the colour partway along it.
        assertTrue(inks(pages[1][0], 0xFFFFDA));
        assertTrue(inks(pages[1][0], 0x00FF00));
        assertFalse(shows("#00FF00"));
        assertFalse(shows("##"));
        // A line from a script page: the first scene's opening page has the hero speak.
        while (!shows("叶问天")) {
            press(FIRE);
        }
        waitText("这里是……哪里？");
        assertTrue(scripting());
        turnPage("这里是……哪里？");
    }

    @Test
    public void aSavedGameLoadsFromTheTitle() throws Exception {
        inScene();
        WorldScene scene = World.getScene();
        Actor actor = scene.getPlayer();
        // Moved off the starting spot, so the saved place is not where a new game starts.
        walkTo(actor.x, actor.y + 32);
        int x = actor.x;
        int y = actor.y;
        // What the hero carries when saved, set apart from a new game's so the load must bring it back.
        Hero hero = World.getPlayer();
        hero.gold = 1234;
        hero.level = 3;
        // Right soft key, 存档, the first slot.
        systemMenu();
        press(FIRE);
        // The slot list first shows no save; only the first slot is then written.
        waitText("暂无存档");
        press(FIRE);
        waitText("读档");
        assertEquals("saved slots", "[true, false, false]", java.util.Arrays.toString(World.getSaveExists()));
        press(RIGHT_SOFT);
        // Walked away again, so only loading can put the hero back at (x, y).
        walkTo(x, y - 32);
        toTitle();
        // 继续游戏 lists the three slots: the saved one by its place and level, the others empty.
        press(DOWN);
        press(FIRE);
        waitText("等级3");
        waitText(CombatFormulas.stageNames[scene.level]);
        waitText("暂无存档");
        // An empty slot does not load.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // A second later no scene has loaded and the slot list is still up.
        sleep(1000);
        assertNull(World.getScene());
        waitText("等级3");
        // From the third slot, DOWN goes round to the first, the saved one.
        press(DOWN);
        press(FIRE);
        waitFor("the saved scene", new Check() {
            public boolean done() throws Exception {
                return World.getScene() != null && !scripting();
            }
        });
        assertEquals(scene.level, World.getScene().level);
        assertEquals(x, World.getScene().getPlayer().x);
        assertEquals(y, World.getScene().getPlayer().y);
        assertEquals(1234, World.getPlayer().gold);
        assertEquals(3, World.getPlayer().level);
    }

    @Test
    public void musicIsAskedBeforeItTurnsOnOrOff() throws Exception {
        toTitle();
        // Each round flips the setting once, so two rounds try both questions and leave music as
        // it began.
        for (int i = 0; i < 2; i++) {
            boolean on = GameUtils.enabled;
            String question = on ? "是否关闭音乐" : "是否开启音乐";
            // 否 leaves it as it was.
            chooseFromTitle(2);
            waitText(question);
            // The right soft key answers 否; the left answers 是.
            press(RIGHT_SOFT);
            waitGone(question);
            assertEquals(on, GameUtils.enabled);
            // 是 turns it over, and the tune plays or stops with it.
            chooseFromTitle(2);
            waitText(question);
            press(LEFT_SOFT);
            waitGone(question);
            assertEquals(!on, GameUtils.enabled);
            Object tune = field(GameUtils.class, null, "player");
            // A tune counts as playing only when its media player is STARTED; with no player it
            // counts as off.
            assertEquals(!on, tune != null && ((javax.microedition.media.Player) tune).getState()
                    == javax.microedition.media.Player.STARTED);
        }
    }

    @Test
    public void noticesAndBoxesCloseOnOk() throws Exception {
        toTitle();
        press(FIRE);
        playUntilInControl();
        // The chest's notice would close by itself after 15 frames; OK closes it at once.
        walkTo(48, 176);
        hold(FIRE, 30);
        waitText("获得铁剑");
        int shown = World.getFrameCount();
        press(FIRE);
        waitGone("获得铁剑");
        // Fewer than 10 frames passed between showing and gone, under the 15 the notice would stay
        // by itself.
        assertTrue(World.getFrameCount() - shown < 10);
        // Talk to the elder twice: he gives the task and sends the hero to the wood east, where an ambush waits.
        walkTo(48, 104);
        walkTo(152, 104);
        walkTo(152, 80);
        // OK is pressed through the elder's talk until scene level 1 stands with no script
        // running; this may take up to two minutes.
        waitFor("the wood", 120000, new Check() {
            public boolean done() throws Exception {
                if (World.getScene() != null && World.getScene().level == 1 && !scripting()) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
        // Walks right until the ambush's script starts.
        while (!scripting()) {
            hold(RIGHT, 200);
        }
        waitFor("the fight won", 180000, new Check() {
            public boolean done() throws Exception {
                press('9');
                sleep(300);
                // Any box starting with 获得经验 ends the wait; otherwise OK moves the fight on.
                if (shows("获得经验")) {
                    return true;
                }
                press(FIRE);
                sleep(300);
                return false;
            }
        });
        // The fight's own box, if still up, then the experience box of the page and its task-done box.
        waitFor("the page's first box", new Check() {
            public boolean done() throws Exception {
                if (shows("获得经验30")) {
                    return true;
                }
                // A box whose count begins with 1 is the fight's own; OK closes it so the page's
                // 获得经验30 can follow.
                if (shows("获得经验1")) {
                    press(FIRE);
                }
                return false;
            }
        });
        for (final String box : new String[] {"获得经验30", "探索妖狐洞窟"}) {
            waitText(box);
            // Still shown after 1.5 s, so these boxes wait for OK rather than closing by
            // themselves like the chest's notice.
            sleep(1500);
            waitText(box);
            press(FIRE);
            waitGone(box);
        }
        waitText("好险……");
        assertEquals(2, ScriptEngine.variables[20]);
        press(FIRE);
    }

    /** Picks a row of the title menu, counted from 新游戏. */
    private static void chooseFromTitle(int row) {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A new game unless the hero already stands in a scene under control. */
    private static void inScene() throws Exception {
        if (World.getScene() == null || scripting()) {
            toTitle();
            press(FIRE);
            playUntilInControl();
        }
    }

    /** Opens the system menu with the right soft key, once the scene takes keys. */
    private static void systemMenu() throws Exception {
        waitFor("the system menu", new Check() {
            public boolean done() throws Exception {
                if (shows("返回主菜单")) {
                    return true;
                }
                press(RIGHT_SOFT);
                sleep(300);
                return false;
            }
        });
    }

    /** Fires through whatever runs (battle, script pages) until the hero stands in a scene under control. */
    private static void playUntilInControl() throws Exception {
        waitFor("the hero under control", 240000, new Check() {
            public boolean done() throws Exception {
                // Control means a scene, the opening page run (variable 10 is 1) and no script
                // running; each failed check presses OK once.
                if (World.getScene() != null && ScriptEngine.variables[10] == 1 && !scripting()) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
    }

    /** Brings the game to the title menu from the music question or a scene. */
    private static void toTitle() throws Exception {
        if (!started) {
            waitText("是否开启音乐？");
            press(RIGHT_SOFT);
            started = true;
        } else if (World.getScene() != null || !shows("新游戏")) {
            playUntilInControl();
            systemMenu();
            press(UP);
            press(FIRE);
            waitText("是否返回主菜单");
            press(FIRE);
        }
        waitText("新游戏");
    }

    /**
     * The pages of a spoken line as the box holds them, each row by its first six characters without colour codes
     * (further on, a row may stand over a fighter seen through the box).
     */
    private static String[][] pages(String text) {
        // Rows break at the screen width less 44.
        String[] rows = ExtendedUtils.splitLines(text, GameCanvas.getScreenWidth() - 44);
        // Rows per page: a frame sprite 72 px high gives (72 - 3) / 23 = 3, so seven rows make
        // three pages, the last with one row.
        int size = (MenuRenderer.frameSprites[0].getHeight() - 3) / 23;
        String[][] pages = new String[(rows.length + size - 1) / size][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new String[Math.min(size, rows.length - i * size)];
            for (int j = 0; j < pages[i].length; j++) {
                // Colour codes (# and six hex digits, or ##) are stripped, as they are obeyed and
                // not drawn.
                String row = rows[i * size + j].replaceAll("#[0-9A-Fa-f]{6}|##", "");
                pages[i][j] = row.substring(0, Math.min(6, row.length()));
            }
        }
        return pages;
    }

    /** OK until the page that begins with the row is gone: the first OK may only show the rest of the page. */
    private static void turnPage(String row) throws Exception {
        // At most three OKs; if the page still shows after them, the test fails.
        for (int i = 0; i < 3 && shows(row); i++) {
            press(FIRE);
        }
        assertFalse(shows(row));
    }

    /** Steps the hero with short taps of the arrow keys until it stands within 4 px of (x, y). */
    private static void walkTo(int x, int y) throws Exception {
        Actor hero = World.getScene().getPlayer();
        // At most 80 taps, x first and then y; it returns without failing if (x, y) is not
        // reached.
        for (int i = 0; i < 80 && (Math.abs(hero.x - x) > 4 || Math.abs(hero.y - y) > 4); i++) {
            hold(Math.abs(hero.x - x) > 4 ? hero.x < x ? RIGHT : LEFT : hero.y < y ? DOWN : UP, 30);
        }
    }

    private static Object field(Class c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void waitText(String text) throws Exception {
        Screen.waitFor(text);
    }

    private static void waitGone(final String text) throws Exception {
        waitFor("\"" + text + "\" gone", new Check() {
            public boolean done() throws Exception {
                return !shows(text);
            }
        });
    }

    /** The frame as the game last finished drawing it, not one it is still drawing. */
    private static int[] frame() throws Exception {
        int drawn = World.getFrameCount();
        // Waits up to 50 × 5 ms for the frame count to move, then reads the frame either way.
        for (int i = 0; i < 50 && World.getFrameCount() == drawn; i++) {
            sleep(5);
        }
        return Screen.pixels();
    }

    private static boolean shows(String text) throws Exception {
        return Screen.lineOf(frame(), text) >= 0;
    }

    /**
     * Whether the line where the text stands holds pixels drawn in this colour: smoothed glyphs rarely cover a
     * pixel whole, so a pixel counts when it lies most of the way from the line's commonest colour to this one.
     */
    private static boolean inks(String text, int colour) throws Exception {
        int[] px = frame();
        int y = Screen.lineOf(px, text);
        assertTrue(text, y >= 0);
        int[] line = new int[BitmapFont.getInstance().getFont().getHeight() * 176];
        // lineOf only returns a top with a full line height below it, so the copy stays inside the
        // frame.
        System.arraycopy(px, y * 176, line, 0, line.length);
        int[] sorted = line.clone();
        java.util.Arrays.sort(sorted);
        int back = sorted[0];
        // The commonest colour of the line stands for its background; on a tie the lowest value
        // wins, as sorting puts it first.
        for (int i = 0, run = 0, most = 0; i < sorted.length; i++) {
            run = i > 0 && sorted[i] == sorted[i - 1] ? run + 1 : 1;
            back = run > most ? sorted[i] : back;
            most = Math.max(run, most);
        }
        for (int i = 0; i < line.length; i++) {
            int shift = 0;
            // Blue, green and red must each lie within 2/5 of the background's distance from the
            // colour. With background 0x00 and colour 0xFF in a channel, the pixel needs 153 or
            // more there. Where background and colour agree in a channel, the pixel must match
            // exactly.
            while (shift < 24 && Math.abs((line[i] >> shift & 0xFF) - (colour >> shift & 0xFF)) * 5
                    <= Math.abs((back >> shift & 0xFF) - (colour >> shift & 0xFF)) * 2) {
                shift += 8;
            }
            if (shift == 24) {
                return true;
            }
        }
        return false;
    }
}

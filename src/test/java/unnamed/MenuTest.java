/*
 * Drives one running game through key presses and checks its state from static fields, the game
 * thread's stack and the frame's pixels. Every test starts with reach, which plays only the story
 * steps whose flags are still unset, so the tests can run in any order against the one shared game
 * and still find the scenes, team, items and task they need. Dialogs, battles and scripts are told
 * apart by the game's class and method names on the World thread's stack, and playOn and waitIdle
 * use them to know when the hero walks freely again. Each held key is released in a finally block,
 * so a timed-out wait never leaves a key down for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;


import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The six-tab menu (left soft key), the system menu (right soft key) and the merchant's shop, played in one
 * running game. Each test first plays the story on as far as it needs: the elder in scene 0 takes both heroines
 * into the team and then gives the task and sends the hero to scene 1, the chest in scene 0 holds 铁剑, the
 * merchant in scene 1 runs the shop, and the ambush east of him is a won battle with a new skill.
 */
@RunWith(InGame.class)
public class MenuTest extends Player {
    /**
     * Stages are ordered, and reach(stage) performs every step up to that number, so AMBUSHED also
     * ensures the team has joined, the chest is open and the hero was sent.
     */
    private static final int JOINED = 1, CHEST = 2, SENT = 3, AMBUSHED = 4;

    @Test
    public void sixTabsShowTheHero() throws Exception {
        reach(AMBUSHED);
        Hero hero = World.getPlayer();
        openMenu(0);
        // The bars fill 50 pixels at the full value.
        final int[] bars = {hero.hp * 50 / hero.maxHp, hero.currentMp * 50 / hero.maxMp,
                hero.currentExp * 50 / hero.expToNextLevel};
        // Integer division truncates, so a bar below one fiftieth of its range reads 0; requiring
        // a partial EXP bar keeps the check from passing on an empty or full track alone.
        assertTrue(bars[2] > 0 && bars[2] < 50);
        waitFor("the HP, MP and EXP bars", new Check() {
            public boolean done() throws Exception {
                // Rows 121, 136 and 151 are where the three bars are read; the wait repeats until
                // the drawn fill matches each value computed from the hero.
                return barFill(121) == bars[0] && barFill(136) == bars[1] && barFill(151) == bars[2];
            }
        });

        toTab(1);
        waitFor("the check mark of the fighting heroine", new Check() {
            public boolean done() throws Exception {
                return checkMark();
            }
        });
        // With the fighting heroine marked, the empty-team text must be absent, proving the tab
        // lists the team.
        assertFalse(sees("暂无队友"));

        toTab(2);
        see("攻击一");
        press(FIRE);
        pressUntil(DOWN, "连环斩");
        press(RIGHT);
        see("暂无技能");
        press(RIGHT_SOFT);

        toTab(3);
        see("请选择");
        press(FIRE);
        see("军粮丸");
        pressUntil(RIGHT, "铁剑");
        press(RIGHT_SOFT);

        toTab(4);
        // After the elder's task and the ambush the task variable stands at 2.
        assertEquals(2, ScriptEngine.variables[20]);
        see("穿过新野树林");

        // The map (at 18,40) marks the hero at scene 1's spot in CombatFormulas.baseStats, (80,43), and the
        // target at scene 0's, (88,25).
        toTab(5);
        waitFor("the hero's mark on the map at scene 1", new Check() {
            public boolean done() throws Exception {
                // Masking with 0xFFFFFF drops the alpha byte, so the white mark matches whatever
                // alpha the frame buffer carries.
                return (pixel(18 + 80, 40 + 43) & 0xFFFFFF) == 0xFFFFFF;
            }
        });
        assertTrue((pixel(18 + 88, 40 + 25) & 0xFFFFFF) == 0xFFFFFF);
        press(RIGHT_SOFT);
        // Waiting until the hero is free again leaves the game ready for whichever test runs next.
        waitIdle();
    }

    @Test
    public void teamTabSwitchesTheFightingHeroine() throws Exception {
        reach(JOINED);
        toLevel(0);
        Hero hero = World.getPlayer();
        assertEquals(0, hero.gender);
        // The four stats are saved before the switch so the differences can be checked afterwards.
        int atk = hero.speed, def = hero.attack, crit = hero.defense, dodge = hero.agility;
        openMenu(1);
        press(FIRE);
        press(FIRE);
        see("此人已出战");
        // The notice must leave the stack before RIGHT is pressed, so that the key moves through
        // the team list.
        waitFor("the notice gone", new Check() {
            public boolean done() throws Exception {
                return !stack().contains("Dialog.toast");
            }
        });
        press(RIGHT);
        waitFor("婴咛 shown without the check mark", new Check() {
            public boolean done() throws Exception {
                return !checkMark();
            }
        });
        press(FIRE);
        see("设置成功");
        assertEquals(1, hero.gender);
        // 婴咛 adds ATK 15 and DEF 6, 小唯 ATK 7 and DEF 10 and, with the elder's gift, crit 7 and dodge 3.
        assertEquals(atk + 8, hero.speed);
        assertEquals(def - 4, hero.attack);
        assertEquals(crit - 7, hero.defense);
        assertEquals(dodge - 3, hero.agility);
        waitFor("婴咛 marked as fighting", new Check() {
            public boolean done() throws Exception {
                return checkMark();
            }
        });
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitIdle();

        // The monster of scene 0 wakes and fights; the battle shows b_role02, 婴咛's sprite.
        walk(me().y > 88 ? UP : DOWN, 88);
        // Stopping at 212 from the left or 220 from the right leaves the hero near x 216 from
        // either side.
        walk(me().x < 216 ? RIGHT : LEFT, me().x < 216 ? 212 : 220);
        // DOWN is held until the battle loop appears, and released in finally even if the wait
        // times out.
        display("keyPressed", DOWN);
        try {
            waitFor("the monster's battle", 90000, new Check() {
                public boolean done() throws Exception {
                    return stack().contains("Battle.battleLoop");
                }
            });
        } finally {
            display("keyReleased", DOWN);
        }
        waitFor("b_role02 in the battle", new Check() {
            public boolean done() throws Exception {
                // The check needs over 300 pixels of the first colour and none of the second, so
                // it fails while any pixel of the second colour is drawn.
                return count(0x9A6AD0) > 300 && count(0xD06A9A) == 0;
            }
        });
        playOn();
        assertNotNull(World.getScene());
    }

    @Test
    public void bagWearsAndTakesOffAnItem() throws Exception {
        reach(CHEST);
        Hero hero = World.getPlayer();
        // A slot of -1 is empty: the chest puts 铁剑 in the bag but does not wear it.
        assertEquals(-1, hero.equipSlots[1]);
        int atk = hero.speed;
        int swords = hero.getItemCount(10);
        openMenu(3);
        press(FIRE);
        pressUntil(RIGHT, "铁剑");
        press(FIRE);
        waitFor("铁剑 worn", new Check() {
            public boolean done() throws Exception {
                return World.getPlayer().equipSlots[1] == 10;
            }
        });
        // Wearing 铁剑 adds its ATK 8.
        assertEquals(atk + 8, hero.speed);
        // A count of -1 means the stack is gone.
        assertEquals(swords - 1, Math.max(0, hero.getItemCount(10)));

        // The worn weapon is the top left of the 2x2 cells under the hero's figure.
        tap(20, 122);
        waitFor("铁剑 taken off", new Check() {
            public boolean done() throws Exception {
                return World.getPlayer().equipSlots[1] == -1;
            }
        });
        assertEquals(atk, hero.speed);
        // Taking the sword off returns it to the bag, restoring the count from before.
        assertEquals(swords, hero.getItemCount(10));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitIdle();
    }

    @Test
    public void systemMenuSavesLoadsPlaysMusicAndLeaves() throws Exception {
        reach(JOINED);
        // The position is kept to prove that loading returns the hero to exactly this spot.
        final int x = me().x, y = me().y;
        String level = "等级" + World.getPlayer().level;
        String stage = CombatFormulas.stageNames[World.getScene().level];
        press(RIGHT_SOFT);
        // Dialog.close on the stack marks the system menu as open.
        until("Dialog.close", true);
        see("存档");
        press(FIRE);
        until("Dialog.showStartMenu", true);
        see("暂无存档");
        // Confirming on the empty first slot saves there; the slot list then leaves the stack.
        press(FIRE);
        until("Dialog.showStartMenu", false);
        press(RIGHT_SOFT);
        waitIdle();

        // Walking 32 pixels, towards whichever side of y 120 has room, makes a later load visible
        // as a change of place.
        walk(y < 120 ? DOWN : UP, y < 120 ? y + 32 : y - 32);
        assertFalse(me().y == y);
        press(RIGHT_SOFT);
        until("Dialog.close", true);
        press(DOWN);
        see("读档");
        press(FIRE);
        until("Dialog.showStartMenu", true);
        see(level);
        assertTrue(sees(stage));
        // The second slot is empty, and loading it does nothing.
        press(DOWN);
        press(FIRE);
        // There is no state change to wait for, so a pause followed by the slot list still being
        // on the stack shows the empty slot loaded nothing.
        sleep(400);
        assertTrue(stack().contains("Dialog.showStartMenu"));
        press(UP);
        press(FIRE);
        waitIdle();
        assertEquals(x, me().x);
        assertEquals(y, me().y);

        // Music is toggled twice, so the setting ends as it started and later tests see the same
        // sound state.
        boolean music = GameUtils.enabled;
        press(RIGHT_SOFT);
        until("Dialog.close", true);
        press(DOWN);
        press(DOWN);
        see("音乐");
        press(FIRE);
        until("Dialog.confirm", true);
        see(music ? "是否关闭音乐" : "是否开启音乐");
        press(FIRE);
        until("Dialog.confirm", false);
        assertEquals(!music, GameUtils.enabled);
        press(FIRE);
        until("Dialog.confirm", true);
        see(music ? "是否开启音乐" : "是否关闭音乐");
        press(FIRE);
        until("Dialog.confirm", false);
        assertEquals(music, GameUtils.enabled);

        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        until("Dialog.confirm", true);
        see("是否返回主菜单");
        // Declining the prompt keeps the system menu open; the next FIRE asks again and the one
        // after accepts.
        press(RIGHT_SOFT);
        until("Dialog.confirm", false);
        assertTrue(stack().contains("Dialog.close"));
        press(FIRE);
        until("Dialog.confirm", true);
        press(FIRE);
        see("新游戏");
        // Back at the title there is no scene.
        assertEquals(null, World.getScene());

        // 继续游戏 takes the game up again from the save.
        press(DOWN);
        press(FIRE);
        until("Dialog.showStartMenu", true);
        see(level);
        press(FIRE);
        waitIdle();
        assertEquals(x, me().x);
        assertEquals(y, me().y);
    }

    @Test
    public void merchantSellsAndBuys() throws Exception {
        reach(SENT);
        toLevel(1);
        Hero hero = World.getPlayer();
        // The merchant stands at (116, 76); goTo walks the y axis first, then x.
        goTo(116, 76);
        press(FIRE);
        waitFor("the shop", new Check() {
            public boolean done() throws Exception {
                // Any talk lines before the shop are answered with FIRE until the entry menu
                // appears.
                if (stack().contains("Dialog.showEntry")) {
                    return true;
                }
                if (stack().contains("Dialog.talk")) {
                    press(FIRE);
                }
                return false;
            }
        });
        see("请选择");

        int gold = hero.gold;
        int swords = Math.max(0, hero.getItemCount(10));
        // The most swords the gold buys at 150 each: 2000 gold gives 13, leaving 50.
        int most = gold / 150;
        assertTrue(most > 0);
        press(FIRE);
        see("铁剑");
        press(FIRE);
        until("Dialog.trade", true);
        see("金钱： " + gold);
        // UP raises the quantity until the total reaches that maximum.
        pressUntil(UP, "总价： " + most * 150);
        press(FIRE);
        until("Dialog.trade", false);
        assertEquals(gold - most * 150, hero.gold);
        assertEquals(swords + most, hero.getItemCount(10));
        // The remaining gold is below one sword's price, so a second buy is refused and gold stays
        // put.
        press(FIRE);
        see("金钱不足");
        until("Dialog.trade", false);
        assertEquals(gold - most * 150, hero.gold);

        // Backing out and moving down one row reaches selling.
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        pressUntil(RIGHT, "铁剑");
        press(FIRE);
        until("Dialog.trade", true);
        // A sword sells for 75, half its buying price.
        see("总价： 75");
        press(FIRE);
        until("Dialog.trade", false);
        assertEquals(gold - most * 150 + 75, hero.gold);
        assertEquals(swords + most - 1, hero.getItemCount(10));

        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        playOn();
        walk(DOWN, 120);
    }

    // ---- playing the story on ----

    /** Plays on from wherever the game stands until the story has come at least this far. */
    private static void reach(int stage) throws Exception {
        // The music question shows only on the game's first start; later the title appears
        // directly.
        if (World.getScene() == null) {
            waitFor("the music question or the title", 60000, new Check() {
                public boolean done() throws Exception {
                    return sees("是否开启音乐？") || sees("新游戏");
                }
            });
            if (sees("是否开启音乐？")) {
                newGame();
            } else {
                press(FIRE);
                waitFor("the hero in the first scene", 240000, new Check() {
                    public boolean done() throws Exception {
                        if (World.getScene() != null && ScriptEngine.variables[10] == 1 && !scripting()) {
                            return true;
                        }
                        press(FIRE);
                        return false;
                    }
                });
            }
        }
        waitIdle();
        // Each step checks its own flag, variables[11], the chest's bit in itemBits[0],
        // variables[20] and variables[12], so steps already played are skipped and calling reach
        // again changes nothing.
        if (stage >= JOINED && ScriptEngine.variables[11] == 0) {
            toLevel(0);
            talkToElder();
        }
        if (stage >= CHEST && (WorldScene.itemBits[0] & 1) == 0) {
            toLevel(0);
            walk(me().y < 104 ? DOWN : UP, 104);
            walk(LEFT, 44);
            walk(DOWN, 176);
            press(FIRE);
            see("获得铁剑");
            waitIdle();
            walk(UP, 150);
        }
        if (stage >= SENT && ScriptEngine.variables[20] == 0) {
            toLevel(0);
            talkToElder();
        }
        if (stage >= AMBUSHED && ScriptEngine.variables[12] == 0) {
            toLevel(1);
            walk(me().y < 120 ? DOWN : UP, 120);
            walk(RIGHT, 170);
            playOn();
            // The ambush leaves variables[17] at 1.
            assertEquals(1, ScriptEngine.variables[17]);
        }
    }

    private static void toLevel(int level) throws Exception {
        waitIdle();
        // Only scenes 0 and 1 are handled: the elder sends the hero to scene 1, and walking left
        // at y 120 leaves for scene 0.
        if (World.getScene().level == level) {
            return;
        }
        if (level == 1) {
            talkToElder();
        } else {
            walk(me().y < 120 ? DOWN : UP, 120);
            display("keyPressed", LEFT);
            try {
                waitFor("scene 0", 30000, new Check() {
                    public boolean done() throws Exception {
                        // A null scene also ends the wait; the waitIdle that follows then waits
                        // until the new scene lets the hero walk.
                        return World.getScene() == null || World.getScene().level == 0;
                    }
                });
            } finally {
                display("keyReleased", LEFT);
            }
            waitIdle();
        }
    }

    /** Talks to the elder in scene 0 and says yes: the first time both heroines join, later he sends the hero east. */
    private static void talkToElder() throws Exception {
        walk(me().y > 88 ? UP : DOWN, 88);
        // Targets 148 or 156 place the hero near x 152 from either side before he steps up to the
        // elder.
        walk(me().x < 152 ? RIGHT : LEFT, me().x < 152 ? 148 : 156);
        walk(UP, 84);
        press(FIRE);
        playOn();
        // Once the elder has sent the hero east he is no longer in scene 0, so the step back down
        // applies only after the first talk.
        if (World.getScene().level == 0) {
            walk(DOWN, 104);
        }
    }

    /** Answers every line and question with OK and fights every turn with key 9 until the hero is free again. */
    private static void playOn() throws Exception {
        waitFor("the hero free to walk", 180000, new Check() {
            public boolean done() throws Exception {
                String s = stack();
                // The battle's action choice is answered with key 9; every other dialog is
                // answered with FIRE.
                if (s.contains("Dialog.selectActions")) {
                    press('9');
                } else if (s.contains("Dialog.")) {
                    press(FIRE);
                } else {
                    return idle(s);
                }
                return false;
            }
        });
    }

    private static void waitIdle() throws Exception {
        waitFor("the hero free to walk", 60000, new Check() {
            public boolean done() throws Exception {
                return idle(stack());
            }
        });
    }

    private static boolean idle(String s) throws Exception {
        // Free means the scene frame runs with no dialog, battle or script engine frame above it
        // and no script running.
        return World.getScene() != null && s.contains("WorldScene.runFrame") && !s.contains("Dialog.")
                && !s.contains("Battle.") && !s.contains("ScriptEngine.") && !scripting();
    }

    /** The game's own frames on the World thread, innermost first. */
    private static String stack() {
        // Every thread is scanned; the one whose trace contains World.run is taken as the game
        // thread, and an empty string comes back if none is found, which makes idle false.
        Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
            StackTraceElement[] trace = (StackTraceElement[]) ((Map.Entry) it.next()).getValue();
            StringBuffer s = new StringBuffer();
            boolean world = false;
            for (int i = 0; i < trace.length; i++) {
                String c = trace[i].getClassName();
                if (c.startsWith("unnamed.")) {
                    // The 8-character package prefix is dropped, leaving entries such as
                    // "Dialog.open " joined innermost first.
                    s.append(c.substring(8)).append('.').append(trace[i].getMethodName()).append(' ');
                    world |= c.equals("unnamed.World") && trace[i].getMethodName().equals("run");
                }
            }
            if (world) {
                return s.toString();
            }
        }
        return "";
    }

    private static void until(final String frame, final boolean there) throws Exception {
        waitFor((there ? "" : "no more ") + frame, new Check() {
            public boolean done() {
                // Waits until the frame's presence equals the wanted state, so it serves for both
                // appearing and leaving.
                return stack().contains(frame) == there;
            }
        });
    }

    private static Actor me() {
        return World.getScene().getPlayer();
    }

    /** Holds an arrow until the hero has passed the given x (left, right) or y (up, down). */
    private static void walk(final int key, final int to) throws Exception {
        Check there = new Check() {
            public boolean done() {
                Actor a = me();
                // LEFT and RIGHT test x, UP and DOWN test y; reaching or passing the mark counts.
                return key == LEFT ? a.x <= to : key == RIGHT ? a.x >= to : key == UP ? a.y <= to : a.y >= to;
            }
        };
        if (there.done()) {
            return;
        }
        display("keyPressed", key);
        try {
            waitFor("the hero at " + to, 30000, there);
        } finally {
            display("keyReleased", key);
        }
        // The pause after release lets the hero come to rest before the next move reads his
        // position.
        sleep(240);
    }

    private static void goTo(int x, int y) throws Exception {
        walk(me().y < y ? DOWN : UP, y);
        walk(me().x < x ? RIGHT : LEFT, x);
    }

    private static void openMenu(int tab) throws Exception {
        waitIdle();
        press(LEFT_SOFT);
        waitFor("the menu", new Check() {
            public boolean done() {
                return stack().contains("Dialog.open");
            }
        });
        toTab(tab);
    }

    private static void toTab(final int tab) throws Exception {
        // At most 12 presses, two rounds of the six tabs, before the assertion reports a wrong
        // tab.
        for (int i = 0; i < 12 && Dialog.currentTab != tab; i++) {
            press(RIGHT);
        }
        assertEquals(tab, Dialog.currentTab);
        sleep(240);
    }

    private static void pressUntil(int key, String text) throws Exception {
        // After at most 30 presses, see still waits, so slow redraws do not fail at once.
        for (int i = 0; i < 30 && !sees(text); i++) {
            press(key);
        }
        see(text);
    }

    // ---- reading the frame ----

    private static int pixel(int x, int y) throws Exception {
        // The frame is read row-major, so a pixel's index is y times the screen width plus x.
        return Screen.pixels()[y * GameCanvas.getScreenWidth() + x];
    }

    /** How many of the 50 pixels of a status bar (x 55..104, on MenuRenderer's track colour) are filled. */
    private static int barFill(int y) throws Exception {
        int[] px = Screen.pixels();
        int w = GameCanvas.getScreenWidth();
        int fill = 0;
        // Counts pixels from x 55 until the track colour shows, capped at 50 for a full bar.
        while (fill < 50 && (px[y * w + 55 + fill] & 0xFFFFFF) != 0x67573B) {
            fill++;
        }
        return fill;
    }

    /** Whether the team tab's check mark (i_46, right of the portrait) stands there. */
    private static boolean checkMark() throws Exception {
        return (pixel(72, 145) & 0xFFFFFF) == 0xAD935E;
    }

    private static void see(final String text) throws Exception {
        waitFor("\"" + text + "\" on screen", new Check() {
            public boolean done() throws Exception {
                return sees(text);
            }
        });
    }

    private static boolean sees(String text) throws Exception {
        return Screen.shows(text);
    }

    /**
     * Counts every pixel in the frame with this RGB, ignoring alpha.
     */
    private static int count(int rgb) throws Exception {
        int[] px = Screen.pixels();
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class SceneTest extends Player {
    // The placeholder art's flat colours (see the scene generator).
    static final int FLOOR = 0x5A4A3A, WALL = 0x262220, HERO = 0x3A6AD0, NPC = 0x3AA060, CHEST = 0xA07A30,
            WHITE = 0xFFFFFF, RED = 0xFF0000;
    static boolean started;

    @Test
    public void sceneLoadsAndDraws() throws Exception {
        freshGame();
        final WorldScene s = World.getScene();
        waitFor("the camera on the hero", new Check() {
            public boolean done() {
                return s.cameraX == 0 && s.cameraY == 0;
            }
        });
        // Time for a frame drawn with the camera home before any colours are read.
        sleep(300);
        assertEquals(0, s.level);
        // layer.dat: floor, walls (the border and the inner wall of col 8), raised ground and its connector
        assertEquals(FLOOR, color(100, 150));
        assertEquals(WALL, color(50, 5));
        assertEquals(WALL, color(135, 170));
        // flags is read row by row, 20 to a row here: row 2, columns 13 and 12.
        assertEquals(1, s.map.flags[2 * 20 + 13]);
        assertEquals(2, s.map.flags[2 * 20 + 12]);
        // scene.dat and sprite.dat: the hero, the elder and the chest stand where placed, in their colours
        assertEquals(HERO, color(72, 95));
        assertEquals(NPC, color(150, 68));
        assertEquals(CHEST, color(40, 178));
        // the HUD names the map at the top
        int[] name = find(CombatFormulas.stageNames[0]);
        assertNotNull(name);
        assertTrue(name[1] < 20);
        // the minimap marks the hero, the elder and the east exit
        int hx = minimapX(72), hy = minimapY(104);
        assertEquals(WHITE, color(hx, hy));
        assertEquals(WHITE, color(minimapX(152), minimapY(72)));
        assertEquals(RED, color(minimapX(296), minimapY(120) - 1));
        // key 0 hides it and leaves the toggle icon; a tap on the icon shows it, a tap on the map hides it
        press('0');
        assertMinimap(false);
        assertTrue(color(hx, hy) != WHITE);
        // The toggle icon: 6 px left of where x 320 lands on the minimap, and 6 px below its top.
        int iconX = minimapX(320) - 6, iconY = (Integer) get(s, "mapHudY") + 6;
        assertTrue(color(iconX, iconY) != FLOOR);
        tapUntil(iconX, iconY, true);
        assertEquals(WHITE, color(hx, hy));
        tapUntil(hx + 5, hy + 5, false);
        // actors are drawn by layer, then by the foot line: the hero walks below the opening trigger
        // (same layer) and over the chest (lower layer, lower foot line)
        assertSorted(s);
        assertTrue(index(s, 0) < index(s, 3));
        walkTo(40, 176);
        sleep(300);
        assertSorted(s);
        assertTrue(index(s, 3) < index(s, 0));
        assertEquals(HERO, color(40, 174 - s.cameraY));
        assertEquals(CHEST, color(40, 182 - s.cameraY));
    }

    @Test
    public void gamePlaysFromTitleToSecondSceneAndBack() throws Exception {
        toTitle();
        press(FIRE);
        // the prologue battle runs with the hero raised to level 50, and no scene yet
        final boolean[] prologue = new boolean[1];
        final long[] fire = new long[1];
        until("the first scene", 240000, new Check() {
            public boolean done() throws Exception {
                // Latched, as level 50 lasts only until the scene comes; level 1 is asserted
                // afterwards.
                prologue[0] |= World.getScene() == null && World.getPlayer().level == 50;
                // fire goes down every 400 ms for 200 ms, while the scene is watched for closely
                long now = System.currentTimeMillis();
                // Fire goes down in the first half of each 400 ms slot of the wall clock and is
                // released 200 ms later. The check only ends with the key up, so no press carries
                // into the scene.
                if (fire[0] == 0 && now % 400 < 200) {
                    display("keyPressed", FIRE);
                    fire[0] = now;
                } else if (fire[0] != 0 && now - fire[0] >= 200) {
                    display("keyReleased", FIRE);
                    fire[0] = 0;
                }
                return World.getScene() != null && fire[0] == 0;
            }
        });
        assertTrue(prologue[0]);
        assertEquals(1, World.getPlayer().level);
        // the opening page: mode 0 after the black of New Game, a fade in, bars, the title text, a line,
        // a face over the hero, the camera to x 80 and back, bars off, the minimap on
        final WorldScene s = World.getScene();
        final int[] seen = new int[7];
        until("the opening page", 60000, new Check() {
            public boolean done() throws Exception {
                int c = color(100, 40);
                // Latched: any frame with the floor dimmed counts as the fade in.
                seen[0] |= dimmed(c, FLOOR) ? 1 : 0;
                seen[1] = Math.max(seen[1], ((Integer) get(s, "letterboxHeight")).intValue());
                seen[2] |= find("妖洞房", 60) != null ? 1 : 0;
                // after the scroll, 4 + 1 frames drawn on the hero bring the camera back 5 steps of 8, where it
                // stays while the bars go
                int box = ((Integer) get(s, "letterboxHeight")).intValue();
                // Takes the camera x on frames after it has reached 80 while the bars are partly
                // gone. The last value kept is the one asserted: 80 − 5 × 8 = 40.
                seen[6] = seen[3] == 80 && box > 0 && box < 29 ? s.cameraX : seen[6];
                seen[3] = Math.max(seen[3], s.cameraX);
                c = color(72 - s.cameraX, 72 - s.cameraY);
                // A bright face over the hero's point: red and blue both above 0xD0, counted only
                // while the camera is home at x 0.
                seen[4] |= s.cameraX == 0 && (c & 0xFF) > 0xD0 && (c >> 16) > 0xD0 ? 1 : 0;
                if (shows("这里是……哪里？") && shows("叶问天")) {
                    seen[5] = 1;
                    press(FIRE);
                }
                return ScriptEngine.variables[10] == 1 && !scripting();
            }
        });
        assertEquals(0, get(s, "renderMode"));
        // The expected string reads in the order of seen: fade seen, bar height 29 at most, title,
        // camera reaching 80, face, line answered, camera back at 40.
        assertEquals("fade in, bars, title, camera, face, line, camera after", "1 29 1 80 1 1 40",
                seen[0] + " " + seen[1] + " " + seen[2] + " " + seen[3] + " " + seen[4] + " " + seen[5] + " " + seen[6]);
        assertEquals(0, get(s, "letterboxHeight"));
        assertTrue(get(s, "followTarget") == hero());
        assertEquals(Boolean.TRUE, get(s, "minimapVisible"));
        // east over the top of the event trigger to the exit: the second scene, on its actor 4, facing right
        walkTo(72, 88);
        WorldScene forest = exit(RIGHT);
        assertEquals(1, forest.level);
        assertEquals("56,120,3", hero().x + "," + hero().y + "," + hero().frame);
        assertEquals(forest.getActorPosition(4)[0] + "," + forest.getActorPosition(4)[1], hero().x + "," + hero().y);
        waitFor("the forest's name on the HUD", new Check() {
            public boolean done() throws Exception {
                int[] at = find(CombatFormulas.stageNames[1]);
                return at != null && at[1] < 20;
            }
        });
        assertTrue(World.getScene() == forest);
        // and back west: the first scene, on its actor 8, facing left
        WorldScene cave = exit(LEFT);
        assertEquals(0, cave.level);
        assertEquals("264,120,2", hero().x + "," + hero().y + "," + hero().frame);
        waitFor("the cave's name on the HUD", new Check() {
            public boolean done() throws Exception {
                int[] at = find(CombatFormulas.stageNames[0]);
                return at != null && at[1] < 20;
            }
        });
        assertTrue(World.getScene() == cave);
    }

    @Test
    public void storyPagesRunTheirCommands() throws Exception {
        freshGame();
        // The gate must start unpaid, whatever an earlier run left in the record store.
        lock(8);
        final Hero h = World.getPlayer();
        // the elder (page 2): a line, then the party question; no leaves the party as it was
        walkTo(152, 80);
        press(FIRE);
        line("年轻人");
        answer("是否让小唯", false);
        assertEquals("v13 v11", "0 0", ScriptEngine.variables[13] + " " + ScriptEngine.variables[11]);
        assertFalse(World.containsId(1));
        assertFalse(World.getScene().getActor(1).active);
        // yes: both join and follow, the first heroine is deployed and gets her bonus
        press(FIRE);
        line("年轻人");
        answer("是否让小唯", true);
        line("公子，我们会保护你的！");
        waitFor("the page's end", new Check() {
            public boolean done() throws Exception {
                return !scripting();
            }
        });
        assertEquals("v13 v11", "1 1", ScriptEngine.variables[13] + " " + ScriptEngine.variables[11]);
        assertTrue(World.containsId(1) && World.containsId(2));
        WorldScene cave = World.getScene();
        assertTrue(cave.getActor(1).active && cave.getActor(1).linkedActor == hero());
        assertTrue(cave.getActor(2).active && cave.getActor(2).linkedActor == cave.getActor(1));
        assertEquals(0, h.gender);
        assertEquals(1, h.gearStats[0]);
        // talking again: a random hint, then page 7 (fade out, rest, fade in, 50 gold), a task, and the ride east
        h.hp = 10;
        int gold = h.gold;
        press(FIRE);
        final String[] hint = new String[1];
        waitFor("a hint", new Check() {
            public boolean done() throws Exception {
                hint[0] = shows("洞里的宝箱") ? "洞里的宝箱" : shows("往东走") ? "往东走" : null;
                return hint[0] != null;
            }
        });
        int v14 = ScriptEngine.variables[14];
        assertTrue(v14 >= 0 && v14 <= 9);
        // Variable 14 is drawn from 0 to 9, and the hint follows it: below 5 it is the chest hint,
        // otherwise the way east.
        assertEquals(v14 < 5 ? "洞里的宝箱" : "往东走", hint[0]);
        assertEquals(1, ScriptEngine.variables[19]);
        line(hint[0]);
        final boolean[] dim = new boolean[1];
        until("the rest's line", 20000, new Check() {
            public boolean done() throws Exception {
                dim[0] |= dimmed(color(100, 40), FLOOR);
                return shows("休息好了");
            }
        });
        assertTrue(dim[0]);
        assertEquals(h.maxHp, h.hp);
        assertEquals(gold + 50, h.gold);
        assertEquals(1, ScriptEngine.variables[16]);
        line("休息好了");
        line("东边林子里");
        assertEquals(1, ScriptEngine.variables[20]);
        answer("要我送你去", true);
        WorldScene forest = arrived(cave);
        assertEquals(1, forest.level);
        assertEquals("56,120,3", hero().x + "," + hero().y + "," + hero().frame);
        assertTrue(forest.getActor(2).active && forest.getActor(2).linkedActor == forest.getActor(1));
        // the ambush (page 5): a battle won, exp, two 军粮丸, skill 4, the task's reward box
        assertFalse(h.hasPartner(4));
        walkTo(176, 120);
        line("站住！");
        fight();
        waitText("获得经验30");
        assertEquals("v12 v17", "1 1", ScriptEngine.variables[12] + " " + ScriptEngine.variables[17]);
        int pills = h.getItemCount(36);
        gold = h.gold;
        press(FIRE);
        waitText(TaskInfo.names[1]);
        assertEquals(pills + 2, h.getItemCount(36));
        assertTrue(h.hasPartner(4));
        press(FIRE);
        line("好险……");
        // The task's reward is scaled by goldRate as a percentage, multiplied before the integer
        // division: 100 at rate 150 gives 150.
        assertEquals(gold + TaskInfo.amounts[1] * ((Short) get(h, "goldRate")).intValue() / 100, h.gold);
        assertEquals(2, ScriptEngine.variables[20]);
        // the merchant (page 4): 婴咛 leaves while his shop is open, and comes back after it
        walkTo(120, 72);
        press(FIRE);
        line("客官");
        line("我去那边看看货物。");
        waitText("请选择");
        assertFalse(World.containsId(2));
        press(RIGHT_SOFT);
        waitFor("the page's end", new Check() {
            public boolean done() throws Exception {
                return !scripting();
            }
        });
        assertTrue(World.containsId(2));
        assertTrue(forest.getActor(2).linkedActor == forest.getActor(1));
        // the guard (page 6): the paid gate; turned down, the way stays shut
        walkTo(280, 112);
        press(FIRE);
        line("前方是");
        waitText("点播");
        press(RIGHT_SOFT);
        line("道路尚未开启。");
        assertEquals(0, ScriptEngine.variables[15]);
        assertFalse(PaidUnlockManager.isFlagSet(8));
        // paid: the gold, the picture with its text, then the chapter's end text and the title
        gold = h.gold;
        // Set inside the try whose finally clears it and locks feature 8 again, so a failure
        // leaves no purchase behind for the next test.
        PaidUnlockManager.billingPaid = true;
        try {
            press(FIRE);
            line("前方是");
            waitText("点播");
            press(LEFT_SOFT);
            final boolean[] text = new boolean[1];
            waitFor("the picture", new Check() {
                public boolean done() throws Exception {
                    text[0] |= shows("一路向前");
                    return color(88, 50) == 0x504040 && shows("返回");
                }
            });
            assertTrue(text[0]);
            assertEquals(1, ScriptEngine.variables[15]);
            assertTrue(PaidUnlockManager.isFlagSet(8));
            assertEquals(gold + 5000, h.gold);
            press(RIGHT_SOFT);
            waitText("第一章 完");
            waitFor("the title", new Check() {
                public boolean done() throws Exception {
                    return World.getScene() == null && shows("新游戏");
                }
            });
        } finally {
            PaidUnlockManager.billingPaid = false;
            lock(8);
        }
    }

    @Test
    public void eventPageRunsOnceAndLostAmbushEndsTheGame() throws Exception {
        freshGame();
        final WorldScene s = World.getScene();
        final Actor elder = s.getActor(4), effect = s.getActor(9), trigger = s.getActor(10), stone = s.getActor(11);
        assertTrue(stone.active && !effect.active);
        walkTo(168, 120);
        step(RIGHT);
        // a white flash, the effect shown where placed, the title text, the elder walking down, then
        // flashed back (hidden meanwhile), the stone hidden; the trigger disarms itself
        final int[] seen = new int[6];
        until("the event page", 60000, new Check() {
            public boolean done() throws Exception {
                seen[0] |= color(20, 150) == WHITE && color(100, 180) == WHITE && color(150, 100) == WHITE ? 1 : 0;
                seen[1] |= effect.active && effect.x == 200 && effect.y == 96 && effect.frame == 1 ? 1 : 0;
                seen[2] |= find("妖气逼人", 60) != null ? 1 : 0;
                seen[3] = Math.max(seen[3], elder.y);
                seen[4] |= elder.active ? 0 : 1;
                seen[5] |= scripting() ? 1 : 0;
                // The page counts as run only once it has been seen running and then stopped.
                return seen[5] == 1 && !scripting();
            }
        });
        assertEquals("flash, effect, title, elder hidden", "1 1 1 1",
                seen[0] + " " + seen[1] + " " + seen[2] + " " + seen[4]);
        assertTrue(seen[3] >= 100 && seen[3] <= 104);
        assertEquals("152,72,1", elder.x + "," + elder.y + "," + elder.frame);
        assertTrue(elder.active);
        assertFalse(stone.active);
        assertEquals(1, trigger.frame);
        waitFor("the effect to end", new Check() {
            public boolean done() {
                return !effect.active;
            }
        });
        // stepping off and on again runs nothing
        step(LEFT);
        step(RIGHT);
        // A second for any page that would start to do so before asserting that none runs.
        sleep(1000);
        assertFalse(scripting());
        assertEquals(72, elder.y);
        // on east into the forest's ambush, too weak to win it: the defeat text, then the title
        exit(RIGHT);
        World.getPlayer().hp = 1;
        walkTo(176, 120);
        line("站住！");
        waitFor("a battle", new Check() {
            public boolean done() {
                return Battle.instance != null;
            }
        });
        waitFor("the battle lost", 180000, new Check() {
            public boolean done() throws Exception {
                // the revival offer is turned down
                if (Battle.instance != null && shows("点播")) {
                    press(RIGHT_SOFT);
                }
                if (Battle.instance != null) {
                    press('9');
                }
                if (Battle.instance != null) {
                    press(FIRE);
                }
                return Battle.instance == null;
            }
        });
        assertEquals(0, ScriptEngine.variables[17]);
        waitText("胜败乃兵家常事");
        waitFor("the title", new Check() {
            public boolean done() throws Exception {
                return World.getScene() == null && shows("新游戏");
            }
        });
    }

    @Test
    public void chestGivesItsItemOnce() throws Exception {
        freshGame();
        final Hero h = World.getPlayer();
        final int item = World.getScene().getActor(5).params[1];
        String name = ItemData.nameTable[item];
        assertEquals(-1, h.getItemCount(item));
        walkTo(40, 176);
        // The chest's foot row on screen: 177 in the world, less the camera's y.
        int y = 177 - World.getScene().cameraY;
        assertEquals(CHEST, color(40, y));
        press(FIRE);
        waitText("获得" + name);
        assertEquals(1, h.getItemCount(item));
        assertEquals(1, World.getScene().getActor(5).frame);
        gone("获得" + name);
        assertEquals(FLOOR, color(40, y));
        press(FIRE);
        waitText("宝箱是空的");
        assertEquals(1, h.getItemCount(item));
        // out through the east exit and back: the chest is still open and still empty
        gone("宝箱是空的");
        walkTo(40, 88);
        exit(RIGHT);
        WorldScene cave = exit(LEFT);
        assertEquals(1, cave.getActor(5).frame);
        walkTo(264, 88);
        walkTo(40, 176);
        press(FIRE);
        waitText("宝箱是空的");
        assertEquals(1, h.getItemCount(item));
    }

    @Test
    public void monsterFightsOrIsDevoured() throws Exception {
        freshGame();
        // Devouring must start unbought; the finally below takes it back again.
        lock(2);
        final Hero h = World.getPlayer();
        // touching the monster starts a battle; won, the monster sleeps
        walkTo(72, 216);
        final Actor monster = World.getScene().getActor(7);
        // At most 30 steps; a touch that starts the battle also ends the step at once.
        for (int i = 0; i < 30 && Battle.instance == null; i++) {
            step(RIGHT);
        }
        assertNotNull(Battle.instance);
        fight();
        waitFor("the scene again", new Check() {
            public boolean done() {
                return !monster.awake && Battle.instance == null;
            }
        });
        // key 7 offers devouring; paid for, it is on, and key 7 turns it off and on
        PaidUnlockManager.billingPaid = true;
        try {
            press('7');
            waitText("点播");
            press(LEFT_SOFT);
            waitFor("devouring", new Check() {
                public boolean done() {
                    return PaidUnlockManager.isDevouringActive();
                }
            });
            assertTrue(PaidUnlockManager.isFlagSet(2));
            waitText("进入吞食天地模式");
            toggle(false);
            toggle(true);
            // a new visit wakes the monster; touched now, it is eaten for gold, with no battle
            walkTo(264, 160);
            exit(RIGHT);
            exit(LEFT);
            final Actor fresh = World.getScene().getActor(7);
            assertTrue(fresh.awake);
            int gold = h.gold;
            walkTo(264, 200);
            // Every step is checked to have started no battle, since the touch must eat the
            // monster instead.
            for (int i = 0; i < 30 && fresh.awake; i++) {
                step(LEFT);
                assertTrue(Battle.instance == null);
            }
            assertFalse(fresh.awake);
            assertEquals(gold + 1, h.gold);
            sleep(500);
            assertTrue(Battle.instance == null);
        } finally {
            PaidUnlockManager.billingPaid = false;
            lock(2);
        }
    }

    // ---- helpers

    /** Back to the title if a scene runs, then 新游戏 and fire through the prologue and the opening page. */
    static void freshGame() throws Exception {
        toTitle();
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

    /** The title menu: the music question answered at the start, or back from a scene through the system menu. */
    static void toTitle() throws Exception {
        if (World.getScene() != null) {
            // the system menu; a key taken while a passing box was still up is pressed again
            for (int i = 0; i < 10 && !shows("返回主菜单"); i++) {
                press(RIGHT_SOFT);
                sleep(1500);
            }
            press(UP);
            press(FIRE);
            waitText("是否返回主菜单");
            press(FIRE);
            waitText("新游戏");
        } else if (!started) {
            // the logos may pass for text; the question is up once the boot tables are read
            waitFor("the music question", new Check() {
                public boolean done() throws Exception {
                    return World.getSaveNames() != null && shows("是否开启音乐？");
                }
            });
            press(RIGHT_SOFT);
            waitText("新游戏");
        }
        // Static, so later tests that start with no scene do not wait for the music question
        // again.
        started = true;
        assertFalse(GameUtils.enabled);
    }

    /** Polls every 5 ms, for what shows only a frame or two. */
    static void until(String what, long ms, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !check.done(); sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Steps on until an exit takes the hero to another scene; returns it once the hero stands there. */
    static WorldScene exit(int key) throws Exception {
        final WorldScene from = World.getScene();
        // At most 40 steps before arrived waits for the new scene; the scene changing also ends
        // step's own wait.
        for (int i = 0; i < 40 && World.getScene() == from; i++) {
            step(key);
        }
        return arrived(from);
    }

    /** The colour c drawn over with translucent black (a fade step), neither c itself nor black. */
    static boolean dimmed(int c, int under) {
        // Blue, green, then red: each channel of c must lie between half of under's value and
        // under's own. Half-dimmed floor 0x2D251D passes; black and the floor itself do not.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = c >> shift & 0xFF, b = under >> shift & 0xFF;
            if (a > b || a < b / 2) {
                return false;
            }
        }
        return c != under;
    }

    /**
     * A spoken line: once it stands on the frame and the frame holds still (the text is all shown), fire
     * turns it away. Modal boxes draw over the last frame, so the text cannot tell when it is gone.
     */
    static void line(String start) throws Exception {
        waitText(start);
        int[] last = Screen.pixels();
        // Four 100 ms samples in a row with an unchanged frame mean the line is fully shown; any
        // change starts the count over.
        for (int still = 0; still < 4; ) {
            sleep(100);
            int[] now = Screen.pixels();
            still = java.util.Arrays.equals(now, last) ? still + 1 : 0;
            last = now;
        }
        press(FIRE);
    }

    /** A yes/no question: fire says yes, the right soft key no. */
    static void answer(String question, boolean yes) throws Exception {
        waitText(question);
        press(yes ? FIRE : RIGHT_SOFT);
    }

    /** Plays a battle to its end: 9 for the auto combo, fire through its lines and boxes. */
    static void fight() throws Exception {
        waitFor("a battle", new Check() {
            public boolean done() {
                return Battle.instance != null;
            }
        });
        waitFor("the battle's end", 180000, new Check() {
            public boolean done() throws Exception {
                // each key only while the battle still runs, so none reaches what follows it
                if (Battle.instance != null) {
                    press('9');
                }
                if (Battle.instance != null) {
                    press(FIRE);
                }
                return Battle.instance == null;
            }
        });
    }

    /** The scene a scene change leads to, once the hero stands in it. */
    static WorldScene arrived(final WorldScene from) throws Exception {
        waitFor("the next scene", new Check() {
            public boolean done() throws Exception {
                WorldScene s = World.getScene();
                // the arrival spot is set once the pending action is taken
                return s != null && s != from && s.getPlayer() != null
                        && ((Integer) field(World.class, "pendingEvent")).intValue() == -1;
            }
        });
        return World.getScene();
    }

    /** Takes back a paid feature, as a fresh install has it (the record store outlives the emulator). */
    static void lock(int feature) throws Exception {
        Field f = PaidUnlockManager.class.getDeclaredField("flags");
        f.setAccessible(true);
        ((int[]) f.get(null))[feature] = 0;
        World.saveRecord(4);
    }

    /** Key 7, once the aura of the last switch has played out (no key is read meanwhile). */
    static void toggle(final boolean on) throws Exception {
        waitFor("the aura's end", new Check() {
            public boolean done() throws Exception {
                // The aura may not exist yet; the wait goes on until it does and has played out.
                Actor aura = (Actor) get(World.getScene(), "qiAura");
                return aura != null && aura.actionDone;
            }
        });
        sleep(300);
        press('7');
        waitFor("devouring " + on, new Check() {
            public boolean done() {
                return PaidUnlockManager.isDevouringActive() == on;
            }
        });
    }

    static Actor hero() {
        return World.getScene().getPlayer();
    }

    /** One step of 8 px: the key is held until the hero moves (or a scene, page or battle takes over). */
    static void step(int key) throws Exception {
        final WorldScene s = World.getScene();
        final Actor h = s.getPlayer();
        final int x = h.x, y = h.y;
        display("keyPressed", key);
        try {
            // Ends when the hero moves, the scene changes, a page starts or a battle begins. Only
            // five seconds with none of these fails.
            for (long end = System.currentTimeMillis() + 5000; h.x == x && h.y == y && World.getScene() == s
                    && !scripting() && Battle.instance == null; sleep(5)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the hero did not move from " + x + "," + y);
                }
            }
        } finally {
            // Released even on failure, so a key is never left down for the next test.
            display("keyReleased", key);
        }
        sleep(100);
    }

    /** Walks along x, then along y. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 80 && hero().x != x; i++) {
            step(hero().x < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 80 && hero().y != y; i++) {
            step(hero().y < y ? DOWN : UP);
        }
        assertEquals(x + "," + y, hero().x + "," + hero().y);
    }

    static int color(int x, int y) throws Exception {
        return Screen.pixels()[y * GameCanvas.getScreenWidth() + x] & 0xFFFFFF;
    }

    static int minimapX(int x) throws Exception {
        WorldScene s = World.getScene();
        // World x scaled onto the minimap. For example, with 20 columns of 16 px and an 80 px wide
        // minimap, x 72 lands 72 × 80 / 320 = 18 px in from mapHudX.
        return (Integer) get(s, "mapHudX") + x * (Integer) get(s, "mapHudW") / (s.map.cols * s.map.tileW);
    }

    static int minimapY(int y) throws Exception {
        WorldScene s = World.getScene();
        return (Integer) get(s, "mapHudY") + y * (Integer) get(s, "mapHudH") / (s.map.rows * s.map.tileH);
    }

    static void assertMinimap(final boolean shown) throws Exception {
        waitFor("the minimap " + (shown ? "shown" : "hidden"), new Check() {
            public boolean done() throws Exception {
                return get(World.getScene(), "minimapVisible").equals(Boolean.valueOf(shown));
            }
        });
        // A pause after the state flips, so the frame is redrawn before its colours are read.
        sleep(300);
    }

    /** A tap lands only if it comes between two frames' input passes, so it is tried again until it does. */
    static void tapUntil(int x, int y, boolean shown) throws Exception {
        // No more than ten taps; stops once the minimap is in the wanted state, then confirms it.
        for (int i = 0; i < 10 && !get(World.getScene(), "minimapVisible").equals(Boolean.valueOf(shown)); i++) {
            tap(x, y);
            sleep(200);
        }
        assertMinimap(shown);
    }

    static int index(WorldScene s, int actor) {
        for (int i = 0; i < s.visibleCount; i++) {
            if (s.visibleActors[i].actorId == actor) {
                return i;
            }
        }
        throw new AssertionError("actor " + actor + " not drawn");
    }

    static void assertSorted(WorldScene s) {
        for (int i = 1; i < s.visibleCount; i++) {
            Actor a = s.visibleActors[i - 1], b = s.visibleActors[i];
            // Draw order: lower layer first, then within a layer the foot line y + boundsBottom
            // rising. Equal foot lines may come in either order.
            assertTrue(a.layer < b.layer || a.layer == b.layer && a.y + a.boundsBottom <= b.y + b.boundsBottom);
        }
    }

    /**
     * Where a line of light text stands on the frame (the top-left of its box), or null. The font is drawn
     * smoothed: every pixel the glyphs (nearly) cover is brighter than every pixel of the box they leave
     * clear, and each is the text colour laid over the ground by the glyph's own coverage.
     */
    static int[] find(String text) throws Exception {
        return find(text, 0);
    }

    /** The same, searched from row from down. */
    static int[] find(String text, int from) throws Exception {
        javax.microedition.lcdui.Font font = BitmapFont.getInstance().getFont();
        int w = font.stringWidth(text), h = font.getHeight();
        // The string is drawn white on black in the game's own font, so each pixel's blue byte is
        // the glyph's coverage there.
        javax.microedition.lcdui.Image mask = javax.microedition.lcdui.Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = mask.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        int[] m = new int[w * h];
        mask.getRGB(m, 0, w, 0, 0, w, h);
        int[] ink = new int[m.length], clear = new int[m.length];
        int inks = 0, clears = 0, top = 0;
        for (int i = 0; i < m.length; i++) {
            int a = m[i] & 0xFF;
            // Only pixels covered at least 0xC0 count as ink, and only untouched ones count as
            // clear. Edge pixels in between are left out, since their shade mixes both colours.
            if (a >= 0xC0) {
                // Packs x into the low 16 bits, y from bit 16 and the coverage into the top byte:
                // x 1, y 2 at coverage 0xE0 gives 0xE0020001. The coverage makes the int negative,
                // so y is read back with >> 16 & 0xFF. Clear entries carry no coverage and need
                // only >> 16.
                ink[inks++] = i % w + (i / w << 16) + (a << 24);
                // The most covered ink pixel is kept as the reference from which smooth works out
                // the text's colour.
                if (a > (ink[top] >>> 24)) {
                    top = inks - 1;
                }
            } else if (a == 0) {
                clear[clears++] = i % w + (i / w << 16);
            }
        }
        int[] px = Screen.pixels();
        int sw = GameCanvas.getScreenWidth();
        // Rows above from are not searched, and the box must fit wholly on the frame.
        for (int y = from; y + h <= px.length / sw; y++) {
            for (int x = 0; x + w <= sw; x++) {
                // 765 is 3 × 255, the brightest sum light can return.
                int lo = 765;
                for (int i = 0; i < inks; i++) {
                    lo = Math.min(lo, light(px[(y + (ink[i] >> 16 & 0xFF)) * sw + x + (ink[i] & 0xFFFF)]));
                }
                int under = 765, over = 0;
                // Stops at the first clear pixel within 60 of the dimmest ink, as the position is
                // already ruled out.
                for (int i = 0; i < clears && over + 60 < lo; i++) {
                    int l = light(px[(y + (clear[i] >> 16)) * sw + x + (clear[i] & 0xFFFF)]);
                    under = Math.min(under, l);
                    over = Math.max(over, l);
                }
                // Every ink pixel must be more than 60 brighter than every clear one; the darkest
                // clear pixel then stands for the ground.
                if (over + 60 < lo && smooth(px, sw, x, y, ink, inks, top, under)) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /** Whether the glyphs' pixels are one colour laid over the ground in the font's own coverage. */
    static boolean smooth(int[] px, int sw, int x, int y, int[] ink, int inks, int top, int ground) {
        // The text's full brightness, worked back from its most covered pixel: ground 90 with that
        // pixel at 600 and coverage 204 gives 90 + 510 × 255 / 204 = 727. Coverage is at least
        // 0xC0, so the divisor is never zero.
        int full = ground + (light(px[(y + (ink[top] >> 16 & 0xFF)) * sw + x + (ink[top] & 0xFFFF)]) - ground) * 255
                / (ink[top] >>> 24);
        for (int i = 0; i < inks; i++) {
            int l = light(px[(y + (ink[i] >> 16 & 0xFF)) * sw + x + (ink[i] & 0xFFFF)]);
            // Each glyph pixel must lie near the ground plus its coverage's share of the contrast,
            // within a sixth of that contrast plus 10. With ground 90 and full 727 the margin is
            // 116 either way.
            if (Math.abs(l - ground - (full - ground) * (ink[i] >>> 24) / 255) > (full - ground) / 6 + 10) {
                return false;
            }
        }
        return true;
    }

    static int light(int c) {
        return (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF);
    }

    static boolean shows(String text) throws Exception {
        return find(text) != null;
    }

    static void gone(final String text) throws Exception {
        waitFor("\"" + text + "\" gone", new Check() {
            public boolean done() throws Exception {
                return !shows(text);
            }
        });
    }

    static void waitText(final String text) throws Exception {
        waitFor("\"" + text + "\" on screen", new Check() {
            public boolean done() throws Exception {
                return shows(text);
            }
        });
    }

    /** A field of a game object, private ones too. */
    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // the next class up
            }
        }
        throw new NoSuchFieldException(name);
    }
}

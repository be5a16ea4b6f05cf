package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The hero: stats, levels, battle rewards, saving and tasks, played in the running game.
 */
@RunWith(InGame.class)
public class HeroTest extends Player {

    @Test
    public void newHeroTakesStatsFromMateDatAndStartingKit() throws Exception {
        inScene();
        // What a game changes in place must not reach the next new game.
        Hero old = World.getPlayer();
        old.addItem((short) 36, (short) 2);
        old.partnerLevels[3] = 5;
        backToTitle();
        startNewGame();

        Hero hero = World.getPlayer();
        // mate.dat: HP 80+20L, MP 150+10L, ATK 20+4L, DEF 5+2L, crit 50+2L, dodge 30+L, next (3+60L/100)L,
        // with heroine 0's ATK +7 and DEF +10.
        assertEquals(1, hero.level);
        assertEquals(100, hero.maxHp);
        assertEquals(100, hero.hp);
        assertEquals(160, hero.maxMp);
        assertEquals(160, hero.currentMp);
        // At level 1 the formulas give 31 = 20+4+7, 17 = 5+2+10, 52 = 50+2, 31 = 30+1, and 3 = (3
        // + 60/100)·1 in integer arithmetic.
        assertEquals(31, hero.speed);
        assertEquals(17, hero.attack);
        assertEquals(52, hero.defense);
        assertEquals(31, hero.agility);
        assertEquals(3, hero.expToNextLevel);
        assertEquals(2000, hero.gold);
        // The kit holds eight of item 36, so the two added in the old game must not show here.
        // Likewise, partner 3 must be back at level 1, not the 5 set before leaving.
        assertArrayEquals(new short[] {36}, hero.itemIds);
        assertArrayEquals(new short[] {8}, hero.itemCounts);
        assertArrayEquals(new short[] {0, 1, 2, 3}, hero.partnerIds);
        assertArrayEquals(new short[] {1, 1, 1, 1}, hero.partnerLevels);

        // The chest south-west of the start holds 铁剑 (ATK +8); the bag puts it on.
        walk(DOWN, 1, 178);
        walk(LEFT, 0, 50);
        press(FIRE);
        waitFor("铁剑 in the bag", new Check() {
            public boolean done() {
                return World.getPlayer().getItemCount(10) == 1;
            }
        });
        // FIRE, RIGHT, FIRE relies on 铁剑 lying one step right of where the bag opens.
        openMenu(3);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitFor("铁剑 worn", new Check() {
            public boolean done() {
                return World.getPlayer().equipSlots[1] == 10;
            }
        });
        press(RIGHT_SOFT);
        closeMenu();
        // 31 + 8. The worn sword leaves the bag, so its count reads -1, the value for a gone
        // stack.
        assertEquals(39, hero.speed);
        assertEquals(-1, hero.getItemCount(10));

        // Passive partner skills: 强身术 HP +50 DEF +3, 聚气术 MP +60, 会心术 ATK +5 crit +50.
        hero.addPartner((short) 10);
        hero.addPartner((short) 11);
        hero.addPartner((short) 12);
        // 100 + 50, 17 + 3, 160 + 60, 39 + 5 and 52 + 50.
        assertEquals(150, hero.maxHp);
        assertEquals(20, hero.attack);
        assertEquals(220, hero.maxMp);
        assertEquals(44, hero.speed);
        assertEquals(102, hero.defense);
    }

    @Test
    public void experienceLevelsUpUntilTheUnpaidCap() throws Exception {
        inScene();
        assertEquals("the saved unlock state must hold the first level cap", 30, PaidUnlockManager.levelLimit);
        Hero hero = freshHero();
        // Level first, then recalculateStats gives the level-29 figures. One point short of the
        // next level means any battle reward levels up.
        hero.level = 29;
        hero.recalculateStats();
        hero.currentExp = hero.expToNextLevel - 1;
        // Low vitals let the level-up show that it refills them.
        hero.hp = 10;
        hero.currentMp = 10;
        ambush();
        // The battle's one experience point takes level 29 to 30 with no offer, vitals refilled.
        waitText("等级升至30级");
        assertEquals(30, hero.level);
        assertEquals(0, hero.currentExp);
        // 80 + 20·30.
        assertEquals(680, hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(hero.maxMp, hero.currentMp);

        // Script command 26 then gives 30 more: at level 30 that crosses the cap.
        hero.currentExp = hero.expToNextLevel - 30;
        // FIRE closes the level-up box. The script's award then meets the cap and offers 点播, which
        // RIGHT_SOFT declines.
        press(FIRE);
        waitText("等级达到30级上限");
        waitText("点播");
        assertTrue(shows("返回"));
        press(RIGHT_SOFT);
        waitText("获得经验30");
        assertEquals(30, hero.level);
        // Declined, the experience stops one short of the next level, and the level stays 30.
        assertEquals(hero.expToNextLevel - 1, hero.currentExp);
        finishScript();
        assertEquals(30, hero.level);
    }

    @Test
    public void wonBattlePaysExperienceGoldSkillExperienceAndTrust() throws Exception {
        inScene();
        Hero hero = freshHero();
        // 聚宝玉佩 adds 20 % to gold and experience.
        hero.equipSlots[3] = 39;
        hero.recalculateStats();
        // Eight points, so this battle's use takes the skill past the 10 that level 2 costs,
        // leaving skillExp - 10.
        hero.partnerExps[3] = 8;
        int gold = hero.gold;
        int potions = hero.getItemCount(36);
        int trust = ScriptEngine.variables[5];
        ambush();
        // Read as soon as the enemy falls, before the level-up takes its 10.
        int skillExp = hero.partnerExps[3];
        assertTrue("剑气斩 gains experience by use", skillExp > 8);
        waitText("小唯信赖+1");
        assertTrue(shows("获得经验1*120%"));
        assertTrue(shows("获得金钱50*120%"));
        assertTrue(shows("剑气斩升至2级"));
        // 1·120 % is 1.2, kept as 1; gold gets 50·120 % = 60.
        assertEquals(1, hero.currentExp);
        assertEquals(gold + 60, hero.gold);
        assertEquals(2, hero.partnerLevels[3]);
        assertEquals(skillExp - 10, hero.partnerExps[3]);
        assertEquals(trust + 1, ScriptEngine.variables[5]);
        // This battle drops 军粮丸 four times in five.
        assertEquals(shows("获得军粮丸") ? potions + 1 : potions, hero.getItemCount(36));
        finishScript();

        // With the other heroine fighting, her trust (variables[6]) rises, up to 100.
        hero.setGender(1, false);
        ScriptEngine.variables[6] = 99;
        StringBuffer log = new StringBuffer();
        // fightTurn writes the trust gain at the end of the log. At 99 one more makes 100; after
        // that it reports full and the value stays at 100.
        hero.fightTurn(new Creature(false, (short) 1, false), log, 0);
        assertTrue(log.toString().endsWith("婴咛信赖+1"));
        log.setLength(0);
        hero.fightTurn(new Creature(false, (short) 1, false), log, 0);
        assertTrue(log.toString().endsWith("婴咛信赖已满"));
        assertEquals(100, ScriptEngine.variables[6]);
    }

    @Test
    public void savedSlotLoadsBackTheHeroAndWhereHeStood() throws Exception {
        inScene();
        // In scene 1 and off the spawn point, so the saved spot is not one an exit would give.
        enter(1, 4, 3, 56);
        walk(DOWN, 1, 150);
        Hero hero = freshHero();
        hero.level = 7;
        hero.gold = 4321;
        hero.addItem((short) 10);
        hero.addItem((short) 36, (short) 3);
        hero.equipSlots[1] = 11;
        hero.equipSlots[2] = 17;
        hero.addPartner((short) 10);
        World.addId(1);
        World.addId(2);
        // Gender 1 and partial vitals differ from a fresh hero, so the load has to restore each
        // one.
        hero.setGender(1, false);
        hero.hp = 55;
        hero.currentMp = 66;
        Actor at = World.getScene().getPlayer();
        int x = at.x;
        int y = at.y;
        int maxHp = hero.maxHp;
        short maxMp = hero.maxMp;
        short[] items = hero.itemIds;
        short[] counts = hero.itemCounts;
        short[] partners = hero.partnerIds;
        byte[] party = World.getOwnedIds();

        // Save, then move to scene 0 at x 264, so only the load can bring the hero back to scene 1
        // at (x, y).
        slot(0);
        enter(0, 8, 2, 264);
        slot(1);
        final int x0 = x;
        final int y0 = y;
        waitFor("the hero back where he was saved", new Check() {
            public boolean done() {
                WorldScene scene = World.getScene();
                return scene != null && scene.level == 1 && scene.getPlayer() != null && scene.getPlayer().x == x0
                        && scene.getPlayer().y == y0;
            }
        });

        hero = World.getPlayer();
        assertEquals(7, hero.level);
        assertEquals(55, hero.hp);
        assertEquals(maxHp, hero.maxHp);
        assertEquals(66, hero.currentMp);
        assertEquals(maxMp, hero.maxMp);
        assertEquals(4321, hero.gold);
        assertArrayEquals(items, hero.itemIds);
        assertArrayEquals(counts, hero.itemCounts);
        assertEquals(11, hero.equipSlots[1]);
        assertEquals(17, hero.equipSlots[2]);
        assertArrayEquals(partners, hero.partnerIds);
        assertArrayEquals(party, World.getOwnedIds());
        assertEquals(1, hero.gender);
    }

    @Test
    public void taskTextCountsProgressAndCommand35PaysTheReward() throws Exception {
        inScene();
        // variables[20] is the current task. Indices 21, 22 and 23 are the counts that tasks 5, 6
        // and 13 show against 10, 8 and 10; the open tab redraws them.
        ScriptEngine.variables[20] = 5;
        ScriptEngine.variables[21] = 3;
        openMenu(4);
        waitText("试炼窟除妖");
        waitText("已击败(3/10)");
        ScriptEngine.variables[20] = 6;
        ScriptEngine.variables[22] = 5;
        waitText("已打开(5/8)");
        ScriptEngine.variables[20] = 13;
        ScriptEngine.variables[23] = 7;
        waitText("已击败(7/10)");
        closeMenu();
        assertEquals("任务完成：到达妖狐洞窟深处|推荐等级1-5级", new TaskInfo(1).text);

        // The ambush pays task 1: experience 3 and gold 100, in a box after the battle.
        Hero hero = freshHero();
        hero.level = 10;
        hero.recalculateStats();
        // Task 1 makes the ambush script pay that task's reward.
        ScriptEngine.variables[20] = 1;
        ambush();
        waitText("小唯信赖+1");
        // Closes the trust box; the next one is the script's experience award.
        press(FIRE);
        waitText("获得经验30");
        // Read after that award, so only the task's own 3 and 100 are compared.
        int exp = hero.currentExp;
        int gold = hero.gold;
        press(FIRE);
        waitText("探索妖狐洞窟");
        assertTrue(shows("获得经验3"));
        assertTrue(shows("获得金钱100"));
        assertEquals(exp + 3, hero.currentExp);
        assertEquals(gold + 100, hero.gold);
        finishScript();
        // Paying moves the task on to 2.
        assertEquals(2, ScriptEngine.variables[20]);
    }

    /** A hero as a new game makes it, put in place of the playing one. */
    private static Hero freshHero() throws Exception {
        // World keeps the player in a private static field. set(null, …) works because the field
        // is static. Callers set stats after this, since World.getPlayer() now returns this hero.
        Hero hero = new Hero();
        Field f = World.class.getDeclaredField("player");
        f.setAccessible(true);
        f.set(null, hero);
        return hero;
    }

    /** Starts a game from the music question (music off) or the title, unless one is running. */
    private static void inScene() throws Exception {
        if (World.getScene() == null) {
            waitFor("the music question or the title", new Check() {
                public boolean done() throws Exception {
                    // A fresh JVM asks about music first; once a game has run, the title comes up
                    // directly.
                    return shows("是否开启音乐？") || shows("新游戏");
                }
            });
            if (shows("是否开启音乐？")) {
                press(RIGHT_SOFT);
            }
            startNewGame();
        }
    }

    /** Sends the hero to a scene the way an exit does, and waits for the new scene with him at the spawn point. */
    private static void enter(final int level, int spawn, int facing, final int x) throws Exception {
        final WorldScene before = World.getScene();
        World.enterScene(level, spawn, facing);
        waitFor("scene " + level, new Check() {
            public boolean done() {
                WorldScene scene = World.getScene();
                return scene != before && scene != null && scene.level == level && scene.getPlayer() != null
                        && scene.getPlayer().x == x;
            }
        });
    }

    /** 新游戏 from the title, through the prologue, until the hero stands in the first scene. */
    private static void startNewGame() throws Exception {
        waitText("新游戏");
        press(FIRE);
        waitFor("the hero in the first scene", 240000, new Check() {
            public boolean done() throws Exception {
                // variables[10] == 1 with no script running marks the end of the prologue. Until
                // then, every poll presses FIRE to move it on.
                if (World.getScene() != null && ScriptEngine.variables[10] == 1 && !scripting()) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
    }

    /** Opens the six-tab menu at a tab; a press that only closed a notice is repeated. */
    private static void openMenu(int tab) throws Exception {
        waitFor("the menu", new Check() {
            public boolean done() throws Exception {
                // Pressed on every poll, because a press while a notice is open only closes the
                // notice. tabTile is non-null only while the menu is open.
                press(LEFT_SOFT);
                sleep(200);
                return field(MenuRenderer.class, "tabTile") != null;
            }
        });
        while (Dialog.currentTab != tab) {
            press(RIGHT);
        }
    }

    private static void closeMenu() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the menu closed", new Check() {
            public boolean done() throws Exception {
                return field(MenuRenderer.class, "tabTile") == null;
            }
        });
    }

    /** Opens the system menu, pressing again if the scene was not yet reading keys. */
    private static void systemMenu() throws Exception {
        waitFor("the system menu", new Check() {
            public boolean done() throws Exception {
                // Repeated for the same reason as in openMenu, until the system menu's last row is
                // on screen.
                press(RIGHT_SOFT);
                sleep(500);
                return shows("返回主菜单");
            }
        });
    }

    /** The system menu's last row, 返回主菜单, confirmed. */
    private static void backToTitle() throws Exception {
        systemMenu();
        // From the first row, UP wraps to the last row, 返回主菜单.
        press(UP);
        press(FIRE);
        waitText("是否返回主菜单");
        press(FIRE);
        waitFor("the title", new Check() {
            public boolean done() {
                return World.getScene() == null;
            }
        });
    }

    /** Saves (row 0) or loads (row 1) the third slot through the system menu. */
    private static void slot(int row) throws Exception {
        systemMenu();
        if (row == 1) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the slots", new Check() {
            public boolean done() throws Exception {
                return !shows("返回主菜单");
            }
        });
        // Two DOWNs from the first slot select the third.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        if (row == 0) {
            // After a save the system menu comes back and RIGHT_SOFT closes it. A load leaves for
            // the scene instead.
            waitText("返回主菜单");
            press(RIGHT_SOFT);
            waitFor("the scene", new Check() {
                public boolean done() throws Exception {
                    return !shows("返回主菜单");
                }
            });
        }
    }

    /** Holds a direction until the hero's x (axis 0) or y (axis 1) passes the mark. */
    private static void walk(int key, int axis, int mark) throws Exception {
        // UP and LEFT lower the coordinate, so the mark is reached from above. The walk gives up
        // after 100 holds of 80 ms.
        boolean decreasing = key == UP || key == LEFT;
        for (int i = 0; i < 100; i++) {
            Actor hero = World.getScene().getPlayer();
            int at = axis == 0 ? hero.x : hero.y;
            if (decreasing ? at <= mark : at >= mark) {
                return;
            }
            hold(key, 80);
        }
        throw new AssertionError("the hero did not get there");
    }

    /** Walks into the east woods' ambush and fights it with 剑气斩 until the enemy falls. */
    private static void ambush() throws Exception {
        // Clearing variables[12] lets the ambush run again in a game where it already ran.
        ScriptEngine.variables[12] = 0;
        enter(1, 4, 3, 56);
        // Scripts before the battle are pushed on with FIRE; otherwise the hero walks right into
        // the ambush.
        waitFor("the ambush", 60000, new Check() {
            public boolean done() throws Exception {
                if (Battle.instance != null) {
                    return true;
                }
                if (scripting()) {
                    press(FIRE);
                } else {
                    hold(RIGHT, 200);
                }
                return false;
            }
        });
        waitFor("the enemy beaten", 120000, new Check() {
            public boolean done() throws Exception {
                Battle battle = Battle.instance;
                if (battle != null && battle.opponent != null && battle.opponent.isDead()) {
                    return true;
                }
                // Every poll presses FIRE, then '2', the key that fights with 剑气斩.
                press(FIRE);
                press('2');
                return false;
            }
        });
    }

    /** Closes every box and declines every offer until the running script page ends. */
    private static void finishScript() throws Exception {
        waitFor("the script's end", 60000, new Check() {
            public boolean done() throws Exception {
                if (!scripting()) {
                    return true;
                }
                // RIGHT_SOFT declines a 点播 offer; every other box takes FIRE.
                press(shows("点播") ? RIGHT_SOFT : FIRE);
                return false;
            }
        });
    }

    private static void waitText(String text) throws Exception {
        Screen.waitFor(text);
    }

    private static boolean shows(String text) throws Exception {
        return Screen.shows(text);
    }
}

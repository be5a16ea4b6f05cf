package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class BillingTest extends Player {
    // The first words of each paid offer, by item.
    static final String[] OFFERS = {"富可敌国才是硬道理", "", "获得吞食天地模式", "少女杀手，当之无愧", "剑神一笑，地动山摇",
            "冲破等级限制", "立即复活，并获赠药品", "立即复活，并无视规则", "硬闯营帐，机会难得"};

    @Test
    public void offerScreenScrollsAndSendsNothingUnpaid() throws Exception {
        freshGame();
        int gold = World.getPlayer().gold;
        // Record 4 is taken before anything is offered, so the last assertion shows that unpaid
        // and cancelled offers write nothing to it.
        byte[] record = record4();
        press('7');
        offer(2);
        assertTrue(sees("点播") && sees("返回"));
        // 8 scrolls the text up out of the box's top edge, 2 back down to its first line
        hold('8', 400);
        waitFor("the first line scrolled away", new Check() {
            public boolean done() throws Exception {
                return !sees(OFFERS[2]);
            }
        });
        // This line shows only after the text has scrolled.
        assertTrue(sees("000-00000000"));
        hold('2', 1000);
        see(OFFERS[2]);
        cancel();
        assertFalse(PaidUnlockManager.isFlagSet(2));
        // 点播 with the billing service answering unpaid fails and grants nothing
        press('7');
        offer(2);
        press(LEFT_SOFT);
        see("发送失败");
        idle();
        assertFalse(PaidUnlockManager.isFlagSet(2));
        assertFalse(PaidUnlockManager.isDevouringActive());
        assertEquals(gold, World.getPlayer().gold);
        assertArrayEquals(record, record4());
    }

    @Test
    public void firstSceneRaisesTheMenuAndMoneyOffers() throws Exception {
        freshGame();
        // the system menu's paid rows: each asks about its feature, then offers it
        menu();
        for (int row = 3; row <= 5; row++) {
            // The cursor stays where the last offer left it: row 3 is three downs from the top,
            // and each later row is one more.
            for (int i = 0; i < (row == 3 ? 3 : 1); i++) {
                press(DOWN);
            }
            press(FIRE);
            // Only the first five characters are matched, so each description must be at least
            // that long.
            see(CombatFormulas.skillDescriptions[row - 3].substring(0, 5));
            press(FIRE);
            // Rows 3 to 5 offer items 2 to 4.
            offer(row - 1);
            cancel();
        }
        press(RIGHT_SOFT);
        idle();
        // money short: no page takes money, so the elder's gift of 50 is made to take one more than the hero has
        int gold = World.getPlayer().gold;
        talkToElder();
        talk(null);
        // The row is the loaded page's own array, so these writes change what the elder's page
        // runs at the next talk.
        short[] take = command(7, 29);
        take[5] = 1;
        // The amount is stored as a short, so this holds only while the hero has at most 32766
        // gold.
        take[7] = (short) (gold + 1);
        talkToElder();
        talk(OFFERS[0]);
        offer(0);
        cancel();
        talk("要我送你去东边的树林吗？");
        press(RIGHT_SOFT);
        idle();
        assertEquals(0, ScriptEngine.variables[16]);
        assertEquals(gold, World.getPlayer().gold);
    }

    @Test
    public void forestRaisesTheStoryGateAndRevivalOffers() throws Exception {
        freshGame();
        toForest();
        // the guard's story gate (script command 38): unpaid, 点播 fails and the way stays shut
        int gold = World.getPlayer().gold;
        talkToGuard();
        talk(OFFERS[8]);
        offer(8);
        press(LEFT_SOFT);
        see("发送失败");
        talk("道路尚未开启。");
        talk(null);
        assertEquals(0, ScriptEngine.variables[15]);
        assertFalse(PaidUnlockManager.isFlagSet(8));
        assertEquals(gold, World.getPlayer().gold);
        // a lost battle offers both revivals, 4/6 pick between them; 返回 loses the battle and the game
        World.getPlayer().hp = 1;
        ambush();
        fight(OFFERS[6]);
        offer(6);
        // RIGHT moves from the first revival to the second, and '4' moves back.
        press(RIGHT);
        offer(7);
        press('4');
        offer(6);
        cancel();
        // The lost battle plays out before the title returns, hence the 60 s wait.
        waitFor("the title", 60000, new Check() {
            public boolean done() throws Exception {
                return World.getScene() == null && sees("新游戏");
            }
        });
        assertEquals(0, ScriptEngine.variables[17]);
    }

    @Test
    public void paidFirstSceneRewardsAreGrantedSavedAndLoaded() throws Exception {
        freshGame();
        // This is a static switch that every later test sees; the finally puts it back even when
        // an assertion fails.
        PaidUnlockManager.billingPaid = true;
        try {
            final Hero h = World.getPlayer();
            // the menu's rows buy the killer and the sword-god
            menu();
            for (int row = 4; row <= 5; row++) {
                // Rows are counted from the menu's top, as in the unpaid test.
                for (int i = 0; i < (row == 4 ? 4 : 1); i++) {
                    press(DOWN);
                }
                press(FIRE);
                see(CombatFormulas.skillDescriptions[row - 3].substring(0, 5));
                press(FIRE);
                offer(row - 1);
                press(LEFT_SOFT);
                see("发送成功，请及时存档");
                see(row == 4 ? "少女杀手已开启" : "剑神一笑模式已开启");
                see("返回主菜单");
            }
            press(RIGHT_SOFT);
            idle();
            assertTrue(PaidUnlockManager.isFlagSet(3) && PaidUnlockManager.isFlagSet(4));
            // a battle at the level cap: the sword-god fills MP at once, the cap is bought, the killer raises favour
            h.level = 30;
            h.recalculateStats();
            // The hero is one point short, so the next win crosses the cap and raises its offer.
            h.currentExp = h.expToNextLevel - 1;
            // MP starts at 0, so a full bar shows the sword-god at work.
            h.currentMp = 0;
            final int favour = ScriptEngine.variables[3] + ScriptEngine.variables[4];
            // A one-element array lets the anonymous check write to it. The |= keeps a full bar
            // seen at any poll, even if MP falls later.
            final boolean[] full = new boolean[1];
            walk(DOWN, new Check() {
                public boolean done() throws Exception {
                    return hero().y >= 216;
                }
            });
            fightMonster(new Check() {
                public boolean done() throws Exception {
                    full[0] |= h.currentMp == h.maxMp;
                    return sees(OFFERS[5]);
                }
            });
            assertTrue(full[0]);
            press(LEFT_SOFT);
            see("30等级上限已开启");
            fightMonster(null);
            // Passing the cap is possible only once it is bought: level 30 becomes 31.
            assertEquals(31, h.level);
            assertEquals(Integer.MAX_VALUE, PaidUnlockManager.levelLimit);
            // Variables 3 and 4 together must rise by exactly one point.
            assertEquals(favour + 1, ScriptEngine.variables[3] + ScriptEngine.variables[4]);
            // money short buys 10000 gold
            talkToElder();
            talk(null);
            int before = h.gold;
            short[] take = command(7, 29);
            take[5] = 1;
            // This is the same edit as in the unpaid test, made against the gold held now.
            take[7] = (short) (before + 1);
            talkToElder();
            talk(OFFERS[0]);
            press(LEFT_SOFT);
            see("获得金钱10000");
            assertEquals(before + 10000, h.gold);
            talk("要我送你去东边的树林吗？");
            press(RIGHT_SOFT);
            idle();
            // key 7 buys devouring mode and turns it on: the monster is eaten for 1 gold, with no battle
            press('7');
            offer(2);
            press(LEFT_SOFT);
            see("获得吞食天地模式");
            see("进入吞食天地模式");
            gone("进入吞食天地模式");
            assertTrue(PaidUnlockManager.isDevouringActive());
            final int gold = h.gold;
            fightMonster(new Check() {
                public boolean done() throws Exception {
                    // Asserting inside the check fails the test at the first poll that finds a
                    // battle.
                    assertTrue(Battle.instance == null);
                    return h.gold > gold;
                }
            });
            assertEquals(gold + 1, h.gold);
            // once bought, 7 only turns it off and on
            press('7');
            waitFor("devouring mode off", new Check() {
                public boolean done() throws Exception {
                    return !PaidUnlockManager.isDevouringActive();
                }
            });
            // record 4 holds what was bought: the game's start reads it back
            forget();
            // initSaveStore is private and static, so it is called by reflection with a null
            // target.
            Method start = World.class.getDeclaredMethod("initSaveStore", new Class[0]);
            start.setAccessible(true);
            start.invoke(null, new Object[0]);
            assertTrue(PaidUnlockManager.isFlagSet(2) && PaidUnlockManager.isFlagSet(3) && PaidUnlockManager.isFlagSet(4));
            // Item 8 was never bought here, because freshGame wrote record 4 with nothing bought.
            assertFalse(PaidUnlockManager.isFlagSet(8));
            assertEquals(Integer.MAX_VALUE, PaidUnlockManager.levelLimit);
        } finally {
            PaidUnlockManager.billingPaid = false;
        }
    }

    @Test
    public void paidForestRevivalsAndStoryGateAreGrantedSavedAndLoaded() throws Exception {
        freshGame();
        PaidUnlockManager.billingPaid = true;
        try {
            final Hero h = World.getPlayer();
            toForest();
            // a lost battle: the first revival refills the hero and gives the gift pack, and the fight goes on
            h.hp = 1;
            ambush();
            fight(OFFERS[6]);
            // A count below zero is taken as none, so the gift is measured from 0.
            int food = Math.max(0, h.getItemCount(36));
            int will = Math.max(0, h.getItemCount(49));
            press(LEFT_SOFT);
            see("原地复活并获得大礼包");
            assertEquals(h.maxHp, h.hp);
            assertEquals(food + 30, h.getItemCount(36));
            assertEquals(will + 10, h.getItemCount(49));
            gone("原地复活并获得大礼包");
            assertTrue(Battle.instance != null);
            // at the next fall the gift's will is declined; the second revival kills the enemy outright
            h.hp = 1;
            fight("是否使用不屈意志");
            press(RIGHT_SOFT);
            see("可以选择复活功能");
            press(FIRE);
            offer(6);
            press(RIGHT);
            offer(7);
            press(LEFT_SOFT);
            see("原地复活并秒杀敌人");
            talk(null);
            // Variable 17 turns 1 here, while the unpaid loss leaves it at 0.
            assertEquals(1, ScriptEngine.variables[17]);
            // the guard's story gate opens with 5000 gold, then the picture and the chapter's end lead to the title
            int gold = h.gold;
            talkToGuard();
            talk(OFFERS[8]);
            press(LEFT_SOFT);
            see("剧情已开启");
            assertEquals(gold + 5000, h.gold);
            assertEquals(1, ScriptEngine.variables[15]);
            see("一路向前，故事仍在继续……");
            // the picture (/cg2.png, flat 0x504040 in the placeholder art) over its text, left with 返回
            assertEquals(0x504040, Screen.pixels()[50 * GameCanvas.getScreenWidth() + 88] & 0xFFFFFF);
            see("返回");
            press(RIGHT_SOFT);
            see("第一章 完");
            waitFor("the title", 60000, new Check() {
                public boolean done() throws Exception {
                    return World.getScene() == null && sees("新游戏");
                }
            });
            // record 4 holds the opened gate: the game's start reads it back
            forget();
            Method start = World.class.getDeclaredMethod("initSaveStore", new Class[0]);
            start.setAccessible(true);
            start.invoke(null, new Object[0]);
            assertTrue(PaidUnlockManager.isFlagSet(8));
        } finally {
            PaidUnlockManager.billingPaid = false;
        }
    }

    // ---- playing helpers

    /**
     * Whether the text stands on the frame in the game's font: at some place every pixel the font clearly inks
     * stands out from a pixel it leaves blank in the same row, and every pixel it clearly leaves blank does not
     * (the font is smoothed and boxes are shaded by rows, so Screen.shows, which wants the ink in one colour,
     * finds a text only by chance and cannot tell that it is gone).
     */
    static boolean sees(String text) throws Exception {
        // The mask is drawn white on black in the game's font, so the blue channel gives each
        // pixel's ink level.
        javax.microedition.lcdui.Font font = BitmapFont.getInstance().getFont();
        int w = font.stringWidth(text);
        int h = font.getHeight();
        javax.microedition.lcdui.Image mask = javax.microedition.lcdui.Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = mask.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        int[] m = new int[w * h];
        mask.getRGB(m, 0, w, 0, 0, w, h);
        int[] at = new int[m.length];
        int[] ref = new int[m.length];
        boolean[] ink = new boolean[m.length];
        int n = 0;
        for (int y = 0; y < h; y++) {
            int blank = -1;
            for (int x = 0; x < w && blank < 0; x++) {
                // Each row's reference is its first pixel of level 10 or below. A row with no such
                // pixel takes no part.
                blank = (m[y * w + x] & 0xFF) <= 10 ? x : -1;
            }
            for (int x = 0; x < w && blank >= 0; x++) {
                int v = m[y * w + x] & 0xFF;
                // Levels from 11 to 149 are smoothing and are skipped. The reference is skipped as
                // well, because it would be compared only with itself.
                if (v >= 150 || v <= 10 && x != blank) {
                    ink[n] = v >= 150;
                    // Offsets pack y into the high 16 bits and x into the low bits: x 3 and y 2
                    // give 0x20003.
                    ref[n] = blank + (y << 16);
                    at[n++] = x + (y << 16);
                }
            }
        }
        int[] px = Screen.pixels();
        int sw = GameCanvas.getScreenWidth();
        // Every place where the whole box fits is tried; the frame's height is its length divided
        // by the screen width.
        for (int y = 0; y + h <= px.length / sw; y++) {
            for (int x = 0; x + w <= sw; x++) {
                int i = 0;
                // The check stops at the first pixel that disagrees, and a match needs all n
                // pixels.
                while (i < n && apart(px[(y + (at[i] >> 16)) * sw + x + (at[i] & 0xFFFF)],
                        px[(y + (ref[i] >> 16)) * sw + x + (ref[i] & 0xFFFF)]) == ink[i]) {
                    i++;
                }
                if (i == n) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The summed RGB channel differences must exceed 45: 0x404040 against 0x505050 gives 48 and is
     * apart, while against 0x4F4F4F it gives 45 and is not.
     */
    static boolean apart(int a, int b) {
        return Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF)) > 45;
    }

    static void see(final String text) throws Exception {
        waitFor("\"" + text + "\" on screen", new Check() {
            public boolean done() throws Exception {
                return sees(text);
            }
        });
    }

    /** 返回 on an offer: 发送取消 shows, and goes. */
    static void cancel() throws Exception {
        press(RIGHT_SOFT);
        see("发送取消");
        gone("发送取消");
    }

    /** Waits for a text on screen to go. */
    static void gone(final String text) throws Exception {
        waitFor("\"" + text + "\" to go", new Check() {
            public boolean done() throws Exception {
                return !sees(text);
            }
        });
    }

    /** East over the top of the first scene into the forest. */
    static void toForest() throws Exception {
        walk(UP, new Check() {
            public boolean done() throws Exception {
                return hero().y <= 88;
            }
        });
        walk(RIGHT, new Check() {
            public boolean done() throws Exception {
                return World.getScene() == null || World.getScene().level == 1;
            }
        });
        waitFor("the forest", new Check() {
            public boolean done() throws Exception {
                return World.getScene() != null && World.getScene().level == 1 && hero() != null
                        && ((Integer) field(World.class, "pendingEvent")).intValue() == -1 && !scripting();
            }
        });
    }

    /** Round the north of the ambush to the guard, and speaks to him. */
    static void talkToGuard() throws Exception {
        final Actor guard = World.getScene().getActor(7);
        walk(UP, new Check() {
            public boolean done() throws Exception {
                return hero().y <= 40;
            }
        });
        walk(RIGHT, new Check() {
            public boolean done() throws Exception {
                return hero().x >= 272;
            }
        });
        walk(DOWN, new Check() {
            public boolean done() throws Exception {
                return Actor.isTouching(guard, hero(), true);
            }
        });
        press(FIRE);
    }

    /** Into the ambush; once its battle runs, the soldier holds out (he has 30000 HP). */
    static void ambush() throws Exception {
        // The hero walks toward x 184 from either side until a script starts.
        walk(hero().x < 184 ? RIGHT : LEFT, new Check() {
            public boolean done() throws Exception {
                return scripting();
            }
        });
        waitFor("the ambush battle", new Check() {
            public boolean done() throws Exception {
                Battle b = Battle.instance;
                if (b != null && b.opponent != null) {
                    // Both values are set, so hp never exceeds maxHp.
                    b.opponent.maxHp = b.opponent.hp = 30000;
                    return true;
                }
                // Until the battle opens, OK moves on the talk that leads into it.
                press(FIRE);
                return false;
            }
        });
    }

    /** Fights with 9 and OK until the text shows. */
    static void fight(final String until) throws Exception {
        waitFor("\"" + until + "\" on screen", 120000, new Check() {
            public boolean done() throws Exception {
                if (sees(until)) {
                    return true;
                }
                // The text is checked between 9 and OK, so OK cannot dismiss it before it is seen.
                press('9');
                if (sees(until)) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
    }

    /** Walks to the elder and speaks to him. */
    static void talkToElder() throws Exception {
        final Actor elder = World.getScene().getActor(4);
        // The hero first lines up within 4 pixels of x 152, then walks up until touching the
        // elder.
        walk(hero().x < 152 ? RIGHT : LEFT, new Check() {
            public boolean done() throws Exception {
                return Math.abs(hero().x - 152) <= 4;
            }
        });
        walk(UP, new Check() {
            public boolean done() throws Exception {
                return Actor.isTouching(elder, hero(), true);
            }
        });
        press(FIRE);
        waitFor("the talk", new Check() {
            public boolean done() throws Exception {
                return scripting();
            }
        });
    }

    /** Answers the page's lines and questions with OK until the text shows, or to its end (null). */
    static void talk(final String until) throws Exception {
        final long[] next = {0};
        waitFor(until == null ? "the page's end" : "\"" + until + "\" on screen", 60000, new Check() {
            public boolean done() throws Exception {
                if (until == null ? !scripting() : sees(until)) {
                    return true;
                }
                // a notice goes on OK too, so OK comes only after a second in which the text did not show
                if (System.currentTimeMillis() > next[0]) {
                    press(FIRE);
                    next[0] = System.currentTimeMillis() + 1000;
                }
                return false;
            }
        });
    }

    /** The first instruction of the command on a script page, loaded as the page's caller loads it. */
    static short[] command(int page, int cmd) throws Exception {
        Method load = ScriptEngine.class.getDeclaredMethod("loadPage", new Class[] {int.class, boolean.class});
        load.setAccessible(true);
        load.invoke(null, new Object[] {new Integer(page), Boolean.TRUE});
        // The returned row is an element of ScriptEngine.scripts itself, so writes to it change
        // the script.
        short[][] code = ((short[][][]) field(ScriptEngine.class, "scripts"))[page];
        for (int i = 0; i < code.length; i++) {
            // Instructions are matched by element 0 only, and the first match is returned.
            if (code[i][0] == cmd) {
                return code[i];
            }
        }
        throw new AssertionError("no command " + cmd + " on page " + page);
    }

    /**
     * Walks at the monster (along the longer way first, the other when a wall stops the hero) until the check
     * holds; once a battle runs, fights on with 9 and OK. A null check waits for the battle's end.
     */
    static void fightMonster(final Check until) throws Exception {
        final int[] turn = new int[1];
        waitFor("the monster", 120000, new Check() {
            public boolean done() throws Exception {
                if (until == null ? Battle.instance == null : until.done()) {
                    return true;
                }
                if (Battle.instance != null) {
                    press('9');
                    press(FIRE);
                    return false;
                }
                Actor m = World.getScene().getActor(7);
                int x = hero().x;
                int y = hero().y;
                // The axis with the wider gap is tried first, and each blocked step flips the
                // parity and with it the axis. Both > and == bind tighter than ^.
                boolean across = Math.abs(m.x - x) > Math.abs(m.y - y) ^ turn[0] % 2 == 1;
                hold(across ? (m.x > x ? RIGHT : LEFT) : (m.y > y ? DOWN : UP), 160);
                // A turn counts only when 160 ms of holding left the hero where he stood.
                turn[0] += hero().x == x && hero().y == y ? 1 : 0;
                return false;
            }
        });
    }

    /** Opens the system menu. */
    static void menu() throws Exception {
        final long[] next = {0};
        waitFor("the system menu", new Check() {
            public boolean done() throws Exception {
                if (sees("返回主菜单")) {
                    return true;
                }
                // a key pressed while the game plays out something else is lost; the menu comes within 3 s
                if (System.currentTimeMillis() > next[0]) {
                    press(RIGHT_SOFT);
                    next[0] = System.currentTimeMillis() + 3000;
                }
                return false;
            }
        });
    }

    /** Waits for the paid offer of the item, as its first words and the 点播 key. */
    static void offer(int item) throws Exception {
        see(OFFERS[item]);
        see("点播");
    }

    /** Until the scene runs under the player's control again. */
    static void idle() throws Exception {
        waitFor("the scene under control", new Check() {
            public boolean done() throws Exception {
                return World.getScene() != null && !scripting() && Battle.instance == null
                        && !sees("发送失败") && !sees("发送取消");
            }
        });
    }

    /** New game from wherever the game stands (music question, title or a scene), with no unlocks bought. */
    static void freshGame() throws Exception {
        waitFor("the music question, the title or a scene", 60000, new Check() {
            public boolean done() throws Exception {
                // The wait requires the save names to be read before it looks at the screen.
                return World.getSaveNames() != null
                        && (World.getScene() != null || sees("是否开启音乐？") || sees("新游戏"));
            }
        });
        if (World.getScene() != null) {
            menu();
            // UP then OK reaches the 是否返回主菜单 question, which OK confirms.
            press(UP);
            press(FIRE);
            see("是否返回主菜单");
            press(FIRE);
        }
        waitFor("the title", new Check() {
            public boolean done() throws Exception {
                if (sees("是否开启音乐？")) {
                    // RIGHT_SOFT declines music, and the pause lets the question go before the
                    // title is checked.
                    press(RIGHT_SOFT);
                    sleep(500);
                }
                return sees("新游戏");
            }
        });
        // In-memory unlocks are cleared and then written, so every test starts with record 4
        // holding nothing bought.
        forget();
        World.saveRecord(4);
        press(FIRE);
        // The intro is skipped with OK until variable 10 is 1 and no script runs; it can take
        // long, hence 240 s.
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

    /** Clears what PaidUnlockManager holds in memory (as a fresh start before record 4 is read). */
    static void forget() throws Exception {
        set(PaidUnlockManager.class, "flags", new int[20]);
        set(PaidUnlockManager.class, "pendingCredit", new Integer(0));
        set(PaidUnlockManager.class, "levelIndex", new Integer(0));
        set(PaidUnlockManager.class, "devouringMode", Boolean.FALSE);
        PaidUnlockManager.levelLimit = 30;
    }

    static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static byte[] record4() throws Exception {
        // Passing false means the store must already exist; it is closed even when the read fails.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("r1_rms", false);
        try {
            return store.getRecord(4);
        } finally {
            store.closeRecordStore();
        }
    }

    static Actor hero() {
        return World.getScene().getPlayer();
    }

    /** Holds a direction key until the check holds. */
    static void walk(int key, Check until) throws Exception {
        // The key is released in finally, so a timed-out walk leaves no key held, and the 120 ms
        // lets the release land.
        display("keyPressed", key);
        try {
            waitFor("a walk to end", 30000, until);
        } finally {
            display("keyReleased", key);
            sleep(120);
        }
    }
}

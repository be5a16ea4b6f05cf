package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class BattleTest extends Player {

    @Test
    public void monsterAndAmbushBattlesOpenWithBannerAndLoadingAndEndWithRewards() throws Exception {
        freshGame();
        final Hero hero = World.getPlayer();
        int gold = hero.gold;
        // Started before the walk so that it is already polling when the banner appears.
        Opening opening = new Opening();
        meetMonster();
        // The opening must reach the battle within 20 s, or the phases checked below are
        // incomplete.
        opening.join(20000);
        assertEquals("[banner, loading, battle]", opening.phases.toString());
        assertFalse(Battle.instance.hasIndex);
        assertEquals(CombatFormulas.monsterNames[0], Battle.instance.opponent.name);
        awaitPad();
        waitFor("the rewards", 120000, new Check() {
            public boolean done() throws Exception {
                if (sees("获得经验1")) {
                    return true;
                }
                if (atPad()) {
                    press('9');
                }
                return false;
            }
        });
        assertTrue(sees("小唯信赖+1"));
        assertEquals(1, hero.currentExp);
        assertTrue(hero.gold > gold);
        press(FIRE);
        waitFor("the scene", new Check() {
            public boolean done() throws Exception {
                return Battle.instance == null && !atPad();
            }
        });

        toAmbush();
        opening = new Opening();
        waitFor("the ambush", new Check() {
            public boolean done() throws Exception {
                if (Battle.iconLeft != null) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
        opening.join(20000);
        assertEquals("[banner, loading, battle]", opening.phases.toString());
        assertTrue(Battle.instance.hasIndex);
        assertEquals("魏兵", Battle.instance.opponent.name);
        await("教学");
        awaitPad();
        waitFor("the ambush page to end", 120000, new Check() {
            public boolean done() throws Exception {
                if (!scripting()) {
                    return true;
                }
                if (atPad()) {
                    press('9');
                } else {
                    press(FIRE);
                }
                return false;
            }
        });
        assertEquals(1, ScriptEngine.variables[17]);
    }

    @Test
    public void commandsAreEnteredWithDigitsAndPadTaps() throws Exception {
        freshGame();
        Hero hero = World.getPlayer();
        // Learnt 连环斩 (key 3) and the rage skill (key 7) with a full rage bar, one 军粮丸 left.
        hero.addPartner((short) 4);
        hero.addPartner((short) 8);
        hero.affection = hero.affectionMax;
        hero.removeItem((short) 36, (short) 7);
        // Its blows take only its level, so the hero lasts the five turns.
        toughMonster(0);
        awaitPad();
        // The bar is 56 pixels wide when full.
        assertEquals(56, mpBar());
        press('4');
        await("尚未习得技能");
        press('7');
        // With maxMp 160, 120 MP left is 56 * 120 / 160 = 42 pixels. The 40 MP spent is reserved
        // at the pad.
        waitFor("MP 120 of 160", mpLeft(120));
        press('7');
        await("怒气不足");
        press('1');
        waitFor("MP 100", mpLeft(100));
        // 70 MP left is 56 * 70 / 160 = 24 pixels, after integer division drops the .5.
        tapUntil(36, 147, mpLeft(70));
        press('8');
        press('8');
        await("药品不足");
        // The second 8 was refused, so the pad still waits.
        assertTrue(atPad());
        press(LEFT_SOFT);
        waitFor("the turn", new Check() {
            public boolean done() throws Exception {
                return !atPad();
            }
        });
        // Each slot holds the command's digit minus one (7 → 6, 1 → 0, the tap → 1, 8 → 7), and -1
        // marks an unused slot.
        assertEquals("[6, 0, 1, 7, -1, -1]", Arrays.toString(Battle.instance.actionSlots));

        // 160 MP again: the fourth 40-MP command uses it up and starts the turn.
        awaitPad();
        assertEquals(160, hero.currentMp);
        press('3');
        press('3');
        press('3');
        // Three 40-MP commands leave 40 MP, so the pad stays open.
        assertTrue(atPad());
        press('3');
        waitFor("the turn", new Check() {
            public boolean done() throws Exception {
                return !atPad();
            }
        });
        assertEquals("[2, 2, 2, 2, -1, -1]", Arrays.toString(Battle.instance.actionSlots));

        // 9 repeats the last combo, which 101 MP no longer pays for, so it attacks as often as MP allows.
        awaitPad();
        assertEquals(101, hero.currentMp);
        press('9');
        waitFor("the turn", new Check() {
            public boolean done() throws Exception {
                return !atPad();
            }
        });
        assertEquals("[0, 0, 0, 0, 0, 0]", Arrays.toString(Battle.instance.actionSlots));
        awaitPad();
        press('1');
        press(LEFT_SOFT);
        // One attack is paid for, so 9 repeats it, though no 军粮丸 is left.
        awaitPad();
        press('9');
        waitFor("the turn", new Check() {
            public boolean done() throws Exception {
                return !atPad();
            }
        });
        assertEquals("[0, -1, -1, -1, -1, -1]", Arrays.toString(Battle.instance.actionSlots));
        // The heroine's rage skill is 9, not the 8 learnt.
        hero.gender = 1;
        awaitPad();
        press('7');
        await("尚未习得技能");
        hero.gender = 0;
        endBattle();
    }

    @Test
    public void turnPlaysTheCommandsInOrderThenTheEnemyAnswers() throws Exception {
        // The prologue battle of 新游戏: three attacks, the boss's one blow, then skills 3, 4, 5, 6, 7 and 9.
        Record prologue = new Record();
        freshGame();
        prologue.end();
        // MP is polled every 5 ms, so two spends that land between polls show as one larger event.
        assertEquals("[mp20, mp20, mp20, hit, mp30, mp40, mp50, mp60, mp50, mp40]", prologue.events.toString());

        World.getPlayer().agility = -1;
        toughMonster(Creature.defenseBase);
        awaitPad();
        press('1');
        press('8');
        press('2');
        press('2');
        press('2');
        // The enemy's blow, given two hit frames, lands both.
        short[][] frames = (short[][]) field(Skill.class, "prerequisiteTable");
        short[] blow = frames[0];
        frames[0] = new short[] {3, 5};
        Record turn = new Record();
        try {
            press(LEFT_SOFT);
            awaitPad();
        } finally {
            frames[0] = blow;
        }
        turn.end();
        assertEquals("[mp20, medicine, mp30, mp30, mp30, enemy, hit, hit]", turn.events.toString());
        endBattle();
    }

    @Test
    public void fallenHeroStandsUpWithRevivalItemOrPaidRevivalElseReturnsToTitle() throws Exception {
        freshGame();
        final Hero hero = World.getPlayer();
        hero.addItem((short) 49, (short) 1);
        hero.agility = -1;
        toughMonster(5000);
        fallOnce();
        await("可以使用");
        press(FIRE);
        await("是否使用不屈意志");
        press(FIRE);
        press(FIRE);
        awaitPad();
        assertEquals(hero.maxHp, hero.hp);
        assertFalse(hero.getItemCount(49) > 0);

        // No revival item: the paid offer; bought, it revives with a gift and the fight goes on.
        fallOnce();
        await("可以选择复活功能");
        press(FIRE);
        await("立即复活");
        // The flag is set only for this press, and finally clears it so later offers in other
        // tests go unpaid.
        PaidUnlockManager.billingPaid = true;
        try {
            press(LEFT_SOFT);
            awaitPad();
        } finally {
            PaidUnlockManager.billingPaid = false;
        }
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(10, hero.getItemCount(49));

        // Declining the revival item brings the offer again; unpaid, the monster fight ends at the title.
        fallOnce();
        await("可以使用");
        press(FIRE);
        await("是否使用不屈意志");
        press(RIGHT_SOFT);
        await("可以选择复活功能");
        press(FIRE);
        await("立即复活");
        press(LEFT_SOFT);
        await("发送失败");
        await("新游戏");
        assertTrue(World.getScene() == null);
    }

    @Test
    public void lostAmbushIsReportedToItsPage() throws Exception {
        freshGame();
        World.getPlayer().agility = -1;
        toAmbush();
        short attack = Creature.defenseBase;
        // The raised base must hold only until the ambush opponent has been made. The next test
        // must meet the normal value.
        Creature.defenseBase = 5000;
        try {
            waitFor("the ambush", new Check() {
                public boolean done() throws Exception {
                    if (Battle.instance != null && Battle.instance.opponent != null) {
                        return true;
                    }
                    press(FIRE);
                    return false;
                }
            });
        } finally {
            Creature.defenseBase = attack;
        }
        fallOnce();
        await("可以选择复活功能");
        press(FIRE);
        await("立即复活");
        press(RIGHT_SOFT);
        await("胜败乃兵家常事");
        assertEquals(0, ScriptEngine.variables[17]);
        await("新游戏");
    }

    // ---- playing helpers

    private static Actor hero() {
        return World.getScene().getPlayer();
    }

    /** Back at the title (from the music question or a scene), then 新游戏 until the first scene is under control. */
    private static void freshGame() throws Exception {
        waitFor("the music question, the title or a scene", 60000, new Check() {
            public boolean done() throws Exception {
                return sees("是否开启音乐？") || sees("新游戏") || World.getScene() != null;
            }
        });
        if (sees("是否开启音乐？")) {
            press(RIGHT_SOFT);
        } else if (World.getScene() != null) {
            waitFor("the page to end", new Check() {
                public boolean done() throws Exception {
                    if (!scripting()) {
                        return true;
                    }
                    press(FIRE);
                    return false;
                }
            });
            // Once the page has ended, this key sequence leads from the scene back to the title,
            // where 新游戏 is awaited.
            press(RIGHT_SOFT);
            press(UP);
            press(FIRE);
            press(FIRE);
        }
        await("新游戏");
        press(FIRE);
        waitFor("the hero in the first scene", 240000, new Check() {
            public boolean done() throws Exception {
                // Besides a scene, this waits for variable 10 to become 1 and for no page to be
                // running. Until then, FIRE keeps moving the opening on.
                if (World.getScene() != null && ScriptEngine.variables[10] == 1 && !scripting()) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
    }

    /** Holds a direction key until the check holds. */
    private static void walk(int key, Check until) throws Exception {
        display("keyPressed", key);
        try {
            waitFor("a walk to end", 30000, until);
        } finally {
            // The key is released in finally, so a timed-out walk does not leave it held for later
            // presses.
            display("keyReleased", key);
            sleep(120);
        }
    }

    /** East over the exit to the woods (scene 1) and on into the ambush page, which fights with script command 32. */
    private static void toAmbush() throws Exception {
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
        waitFor("the woods", new Check() {
            public boolean done() throws Exception {
                return World.getScene() != null && World.getScene().level == 1 && !scripting();
            }
        });
        walk(RIGHT, new Check() {
            public boolean done() throws Exception {
                return scripting();
            }
        });
    }

    /** Down past the inner wall, then east into the monster of the first scene. */
    private static void meetMonster() throws Exception {
        walk(DOWN, new Check() {
            public boolean done() throws Exception {
                return hero().y >= 216;
            }
        });
        walk(RIGHT, new Check() {
            public boolean done() throws Exception {
                return Battle.instance != null && Battle.instance.opponent != null;
            }
        });
    }

    /** Meets the monster with over 30000 HP, so that it outlives the turns a test plays, and the given attack base. */
    private static void toughMonster(int attack) throws Exception {
        // Both statics are read when the monster is made during meetMonster. They are put back in
        // finally even if the walk times out, so later fights use the usual values.
        short hp = Creature.attackBase;
        short normal = Creature.defenseBase;
        Creature.attackBase = 30000;
        Creature.defenseBase = (short) attack;
        try {
            meetMonster();
        } finally {
            Creature.attackBase = hp;
            Creature.defenseBase = normal;
        }
    }

    /** Whether the command pad waits for the player. */
    private static boolean atPad() {
        // The pad is a blocking call on some thread, so any stack that is inside
        // Dialog.selectActions means it is waiting for input.
        for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext(); ) {
            StackTraceElement[] stack = (StackTraceElement[]) i.next();
            for (int j = 0; j < stack.length; j++) {
                if (stack[j].getClassName().equals("unnamed.Dialog") && stack[j].getMethodName().equals("selectActions")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * OK through what comes before the command pad (the opening lines of a battle), with the left soft key, which
     * the pad ignores while no command is entered.
     */
    private static void awaitPad() throws Exception {
        waitFor("the command pad", 60000, new Check() {
            public boolean done() throws Exception {
                if (atPad()) {
                    return true;
                }
                // Here the left soft key only moves the opening lines on. The pad ignores it while
                // no command is entered.
                press(LEFT_SOFT);
                return false;
            }
        });
        sleep(300);
    }

    /** One attack as the whole turn, and the enemy's answer fells the hero. */
    private static void fallOnce() throws Exception {
        awaitPad();
        press('1');
        press(LEFT_SOFT);
        waitFor("the hero to fall", new Check() {
            public boolean done() throws Exception {
                return World.getPlayer().isDead();
            }
        });
    }

    /** Lets the enemy fall to the next blow and plays on to the field. */
    private static void endBattle() throws Exception {
        // The next blow of any size ends the fight. The loop below both feeds the pad one attack
        // and presses on through the closing lines.
        Battle.instance.opponent.hp = 1;
        waitFor("the battle to end", 60000, new Check() {
            public boolean done() throws Exception {
                if (Battle.instance == null && !atPad()) {
                    return true;
                }
                if (atPad()) {
                    press('1');
                    press(LEFT_SOFT);
                } else {
                    press(FIRE);
                }
                return false;
            }
        });
    }

    /** Taps a pad cell until the check shows it taken (a tap that lands while a frame is drawn is dropped). */
    private static void tapUntil(int x, int y, final Check taken) throws Exception {
        // Up to five taps get one second each. The last wait outside the loop lets its
        // AssertionError fail the test.
        for (int i = 0; i < 5; i++) {
            tap(x, y);
            try {
                waitFor("the tap", 1000, taken);
                return;
            } catch (AssertionError e) {
                // tapped again below
            }
        }
        waitFor("the tap", 1000, taken);
    }

    /** Width in pixels of the MP bar's fill (its row y = 176 from x = 110) on the battle screen; 56 = full. */
    private static int mpBar() throws Exception {
        int[] px = Screen.pixels();
        // Index of the bar's left end in the row-major frame, with a stride of the screen width.
        int left = 176 * GameCanvas.getScreenWidth() + 110;
        int w = 0;
        // This counts pixels that match the leftmost one. The cap of 60 stops the count if the
        // bar's colour runs on past its 56 pixels.
        while (w < 60 && px[left + w] == px[left]) {
            w++;
        }
        return w;
    }

    /** The pad's MP bar shows what would be left. */
    private static Check mpLeft(final int mp) {
        return new Check() {
            public boolean done() throws Exception {
                // This uses the same integer division as the bar's scale. An exact pixel match is
                // needed, so mp must map to a whole width.
                return mpBar() == 56 * mp / World.getPlayer().maxMp;
            }
        };
    }

    /** Notes the stages of a battle's opening, from the field into the battle. */
    private static class Opening extends Thread {
        final Vector phases = new Vector();

        Opening() {
            start();
        }

        public void run() {
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Player.sleep(5)) {
                String phase = null;
                try {
                    if (Player.field(MenuRenderer.class, "loadingImage") != null) {
                        phase = "loading";
                    } else if (Battle.iconLeft != null && Battle.instance == null) {
                        phase = "banner";
                    } else if (Battle.iconLeft == null && Battle.instance != null) {
                        phase = "battle";
                    }
                } catch (Exception e) {
                    // A failed read is recorded as a phase, so it shows up in the assertion
                    // message instead of being lost.
                    phase = e.toString();
                }
                // Only changes are recorded, so a phase seen on many polls is listed once.
                if (phase != null && (phases.isEmpty() || !phases.lastElement().equals(phase))) {
                    phases.addElement(phase);
                }
                if ("battle".equals(phase)) {
                    return;
                }
            }
        }
    }

    /**
     * Notes, in order, what a battle does to the hero and whose side is on turn: MP spent, medicine taken, the
     * enemy's turn, a blow taken.
     */
    private static class Record extends Thread {
        final Vector events = new Vector();
        private volatile boolean running = true;

        Record() {
            start();
        }

        void end() throws InterruptedException {
            running = false;
            join();
        }

        public void run() {
            Hero hero = null;
            int mp = 0;
            int hp = 0;
            int medicine = 0;
            boolean enemy = false;
            for (; running; Player.sleep(5)) {
                Hero now = World.getPlayer();
                Battle battle = Battle.instance;
                // Outside a battle, only a hero at level 50 is followed. Otherwise the baseline is
                // dropped and taken afresh next time.
                if (now == null || battle == null && now.level != 50) {
                    hero = null;
                    continue;
                }
                // A new hero object resets every baseline, so its starting values do not read as
                // spends or blows.
                if (now != hero) {
                    hero = now;
                    mp = hero.currentMp;
                    hp = hero.hp;
                    medicine = hero.getFavorCount();
                }
                if (hero.currentMp < mp) {
                    events.addElement("mp" + (mp - hero.currentMp));
                }
                if (hero.getFavorCount() < medicine) {
                    events.addElement("medicine");
                }
                boolean on = battle != null && battle.activeSide == battle.enemySide;
                // This logs only the switch to the enemy's side, not every poll during its turn.
                if (on && !enemy) {
                    events.addElement("enemy");
                }
                if (hero.hp < hp) {
                    events.addElement("hit");
                }
                mp = hero.currentMp;
                medicine = hero.getFavorCount();
                enemy = on;
                hp = hero.hp;
            }
        }
    }

    /**
     * Whether the text stands on the frame: at some place every strongly inked pixel of the text, as the game's font
     * draws it, is brighter (or every one darker) than every pixel the text leaves empty there. Screen.shows looks
     * for the text in one colour, which the emulator's smoothed glyphs never are, and finds it in any flat area.
     */
    private static boolean sees(String text) throws Exception {
        Font font = BitmapFont.getInstance().getFont();
        int w = font.stringWidth(text);
        int h = font.getHeight();
        Image mask = Image.createImage(w, h);
        Graphics g = mask.getGraphics();
        // The text is drawn white on black, so one channel tells ink from blank.
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] m = new int[w * h];
        mask.getRGB(m, 0, w, 0, 0, w, h);
        int sw = GameCanvas.getScreenWidth();
        int[] ink = new int[m.length];
        int[] blank = new int[m.length];
        int inks = 0;
        int blanks = 0;
        for (int i = 0; i < m.length; i++) {
            // Pixels between 40 and 160 are smoothed edges and belong to neither set. This lets
            // the match ignore the emulator's anti-aliasing.
            if ((m[i] & 0xFF) > 160) {
                // Offsets are stored with the screen's stride, so that at + offset indexes the
                // frame directly at any placement.
                ink[inks++] = i % w + i / w * sw;
            } else if ((m[i] & 0xFF) < 40) {
                blank[blanks++] = i % w + i / w * sw;
            }
        }
        int[] px = Screen.pixels();
        int[] lum = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            // Luminance is the sum of R, G and B, from 0 to 765. That is why lo starts at 765 and
            // hi at 0.
            lum[i] = (px[i] >> 16 & 0xFF) + (px[i] >> 8 & 0xFF) + (px[i] & 0xFF);
        }
        // px.length / sw is the screen height. The text box must fit wholly inside the frame.
        for (int y = 0; y + h <= px.length / sw; y++) {
            for (int x = 0; x + w <= sw; x++) {
                int at = y * sw + x;
                int lo = 765;
                int hi = 0;
                for (int i = 0; i < inks; i++) {
                    lo = Math.min(lo, lum[at + ink[i]]);
                    hi = Math.max(hi, lum[at + ink[i]]);
                }
                int j = 0;
                // This counts blank pixels darker than the darkest ink. If all of them are, the
                // text is light on dark.
                while (j < blanks && lum[at + blank[j]] < lo) {
                    j++;
                }
                int k = 0;
                // This counts blank pixels brighter than the brightest ink, which is the
                // dark-on-light case.
                while (k < blanks && lum[at + blank[k]] > hi) {
                    k++;
                }
                if (j == blanks || k == blanks) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void await(final String text) throws Exception {
        waitFor("\"" + text + "\" on screen", new Check() {
            public boolean done() throws Exception {
                return sees(text);
            }
        });
    }
}

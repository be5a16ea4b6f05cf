/*
 * Runs one scripted boss fight from start to finish. startBattle boosts the hero, builds the
 * scene, drives it through setup and battleLoop, then restores the hero's level and clears input.
 * setup fills the fields inherited from Battle that every later step reads: sprites,
 * screen-dependent layout, the two Slider sides and a pool of effect particles. battleLoop then
 * plays a fixed sequence: an intro animation and speech, a three-slot player turn, one enemy
 * skill, a six-slot player turn and a closing effect, followed by processActions. The player's
 * action slots are set in code here rather than read from input.
 */
package unnamed;

public final class BattleScene extends Battle {
    /**
     * Passes fixed values to Battle whatever arguments it receives; startBattle is the only place
     * in this class that builds an instance.
     */
    private BattleScene(int eventId, int tier, boolean fixedFormation) {
        super(-1, 50, false);
    }

    /**
     * The hero is boosted for the duration of the fight, with defense 500 and agility 0. The
     * original level is put back and the stats recomputed afterwards. No try/finally surrounds
     * this, so an exception skips the restore.
     */
    public static void startBattle() {
        // Both sound cues play only when GameUtils.enabled is set: 1 on entry and 0 on exit.
        if (GameUtils.enabled) {
            GameUtils.playSound(1, true);
        }
        Hero hero = World.getPlayer();
        short originalPriority = hero.level;
        // Level is forced to 50 and stats recomputed before the defense and agility overrides, so
        // any values recalculateStats computes for those two are replaced.
        hero.level = 50;
        hero.recalculateStats();
        hero.defense = 500;
        hero.agility = 0;
        // Loading progress reaches 10 here, and setup carries it on from 50 to 100.
        MenuRenderer.drawLoadingText(0);
        BattleScene battle = new BattleScene(-1, 50, false);
        MenuRenderer.drawLoadingText(10);
        battle.setup();
        battle.battleLoop();
        Battle.flushScreen();
        hero.level = originalPriority;
        hero.recalculateStats();
        if (GameUtils.enabled) {
            GameUtils.playSound(0, true);
        }
        // Input is cleared so keys held when the fight ends don't count as fresh presses
        // afterwards.
        GameCanvas.resetInput();
    }

    /**
     * Must run before battleLoop, since it fills every field the drawing and turn methods read.
     * Sprite size is taken from batSprites[1], so that image must load.
     */
    public final void setup() {
        MenuRenderer.loadStatIcons(true);
        MenuRenderer.drawLoadingText(50);
        player = World.getPlayer();
        opponent = new Creature(hasIndex, (short)tier, hardMode);
        batSprites = new Image2[2];
        batSprites[1] = Image2.load("/bat_" + 1 + "_1.png");
        MenuRenderer.drawLoadingText(60);
        batSprites[0] = Image2.load("/bat_" + 1 + "_2.png");
        MenuRenderer.drawLoadingText(70);
        spriteX = new int[2];
        spriteY = new int[2];
        frameCounter = 0;
        turnTimer = 0;
        spriteWidth = batSprites[1].getWidth();
        spriteHeight = batSprites[1].getHeight();
        screenWidth = GameCanvas.getScreenWidth();
        // baseY depends on screen height: up to 208 it is the full height; up to 240 it is height
        // minus 25, so 240 gives 215; taller screens use height minus 65, so 320 gives 255.
        if (GameCanvas.getScreenHeight() <= 208) {
            baseY = GameCanvas.getScreenHeight();
        } else if (GameCanvas.getScreenHeight() <= 240) {
            baseY = GameCanvas.getScreenHeight() - 65 + 40;
        } else {
            baseY = GameCanvas.getScreenHeight() - 65;
        }
        // Wider screens get a smaller share. On a 240-wide screen 15% gives 36, and on a 176-wide
        // screen 25% gives 44; integer division drops fractions.
        if (GameCanvas.getScreenWidth() > 176) {
            Battle.moveThreshold = screenWidth * 15 / 100;
        } else {
            Battle.moveThreshold = screenWidth * 25 / 100;
        }
        // The player's x is spriteWidth minus 38% of the screen width, where 38% is 66 on a
        // 176-wide screen. The enemy side then uses spriteWidth minus that x, at the same y.
        playerSide = new Slider(player, spriteWidth - screenWidth * 38 / 100, 227, false);
        playerSide.animation = new Animation("/b_role02", 0, true);
        playerSide.turn();
        MenuRenderer.drawLoadingText(80);
        enemySide = new Slider(opponent, spriteWidth - playerSide.x, playerSide.y, false);
        // The opponent's name is overwritten after the Creature is built, and runTurn uses it as
        // the enemy speaker.
        opponent.name = "\u9b54\u5929";
        enemySide.animation = new Animation("/f_enemy06", 0, true);
        MenuRenderer.drawLoadingText(90);
        enemySide.turn();
        // The player side starts active and in focus before any turn runs.
        activeSide = playerSide;
        focusSide(activeSide, true);
        tempSide = new Slider(null, 0, 0, false);
        resetHits();
        particles = new Actor[10];
        effectAnim = new Animation("/effect", 0, true);
        // All ten particles share the single effectAnim instance and start with actionDone set.
        for (int particleIndex = 0; particleIndex < particles.length; particleIndex++) {
            particles[particleIndex] = new Actor();
            particles[particleIndex].animation = effectAnim;
            particles[particleIndex].actionDone = true;
        }
        MenuRenderer.drawLoadingText(100);
    }

    public final void battleLoop() {
        // Each step runs once, in this fixed order.
        showIntro();
        chooseAction();
        runTurn();
        processActions();
    }

    protected final void showIntro() {
        // Draws onto the dialog graphics until animate returns true, capping the frame rate on
        // each pass.
        boolean isIntroRunning = true;
        while (isIntroRunning) {
            TranslatedGraphics ui = World.getDialog();
            drawFrame(ui);
            if (ui.animate(false, 0)) {
                isIntroRunning = false;
            }
            World.limitFrameRate();
        }
        waitFrames(2);
        Dialog.show("\u5251\u4ed9", CombatFormulas.bossLines[0], this, true);
        waitFrames(2);
        setActive(playerSide, true);
    }

    public final void chooseAction() {
        // All three slots hold action 0. skillSlots is derived from actionSlots, slotCost from
        // both, and slotReady from actionSlots, so the arrays must be rebuilt in this order
        // whenever actionSlots changes.
        actionSlots = new int[]{0, 0, 0};
        skillSlots = buildSkillSlots(actionSlots, Dialog.defaultSlots);
        slotCost = buildSlotValues(actionSlots, skillSlots);
        slotReady = Battle.filterSlots(actionSlots, Dialog.defaultReady);
    }

    public final void runTurn() {
        // The first player turn retreats afterwards, while the second turn below leaves the side
        // where it ended.
        playTurns(playerSide, enemySide, true);
        resetHits();
        setActive(enemySide, true);
        Dialog.show(opponent.name, CombatFormulas.bossLines[1], this, true);
        // The enemy acts with a single Skill(0, 0) through performSkills rather than through the
        // slot arrays.
        Skill skill = new Skill(0, 0);
        Skill[] skills = new Skill[]{skill};
        performSkills(enemySide, playerSide, skills);
        resetHits();
        setActive(playerSide, true);
        Dialog.show("\u5251\u4ed9", CombatFormulas.bossLines[2], this, true);
        // The second player turn uses six slots with actions 1 to 6; none of them is 7, so none
        // takes the flee path.
        actionSlots = new int[]{1, 2, 3, 4, 5, 6};
        skillSlots = buildSkillSlots(actionSlots, Dialog.defaultSlots);
        slotCost = buildSlotValues(actionSlots, skillSlots);
        slotReady = Battle.filterSlots(actionSlots, Dialog.defaultReady);
        playTurns(playerSide, enemySide, false);
        // Both sides are hidden and an effect is spawned on each before a five-frame pause.
        playerSide.visible = false;
        enemySide.visible = false;
        spawnParticle(0, playerSide);
        spawnParticle(0, enemySide);
        waitFrames(5);
    }

    /**
     * Walks actionSlots in order and skips -1 entries. The side approaches the target only once,
     * at the first non-empty slot whose slotReady entry is true; slots before that act from where
     * the side stands. With actions {0,0,0} and all ready, slot 0 triggers the approach and all
     * three act.
     */
    private void playTurns(Slider side, Slider targetSide, boolean retreatAtEnd) {
        boolean isActive = false;
        for (int actionSlotIndex = 0; actionSlotIndex < this.actionSlots.length; actionSlotIndex++) {
            if (actionSlots[actionSlotIndex] != -1) {
                if (!isActive && slotReady[actionSlotIndex]) {
                    approach(side, targetSide);
                    waitFrames(2);
                    isActive = true;
                }
                // Action 7 is the flee command
                if (7 == actionSlots[actionSlotIndex]) {
                    fleeTurn(side);
                } else {
                    useSkillAt(side, targetSide, skillSlots[actionSlotIndex]);
                }
                // Stops as soon as the target dies, which also skips the trailing waits and the
                // retreat.
                if (targetSide.combatant.isDead()) {
                    return;
                }
            }
        }
        waitFrames(2);
        // Retreat happens only when requested and only if an approach took place.
        if (retreatAtEnd && isActive) {
            retreat(side);
        }
        waitFrames(2);
    }

    /**
     * Unlike playTurns, the attacker always advances first and always returns home. Null entries
     * are skipped, and a false result from useItem ends the sequence early.
     */
    public final void performSkills(Slider attacker, Slider targetSide, Skill[] skills) {
        advanceTo(attacker, targetSide);
        waitFrames(2);
        for (int skillIndex = 0; skillIndex < skills.length; skillIndex++) {
            if (skills[skillIndex] == null) {
                continue;
            }
            boolean doesContinue = useItem(attacker, targetSide, skills[skillIndex]);
            if (!doesContinue) {
                break;
            }
        }
        waitFrames(2);
        returnHome(attacker);
        waitFrames(2);
    }

    /**
     * Layer order matters. On screens at least 240 tall, the top 40-pixel band is filled after the
     * actors but before the effects, so effects draw over it. On screens exactly 240 tall, the
     * 65-pixel bottom band is filled last and covers everything beneath it.
     */
    public final void drawFrame(TranslatedGraphics ui) {
        drawBats(ui);
        drawActors(ui);
        if (GameCanvas.getScreenHeight() >= 240) {
            ui.fillRectColored(0, 0, GameCanvas.getScreenWidth(), 40, 0);
        }
        drawFlash(ui);
        drawParticles(ui);
        drawHits(ui);
        drawFloatText(ui);
        if (GameCanvas.getScreenHeight() == 240) {
            ui.fillRectColored(0, GameCanvas.getScreenHeight() - 65, GameCanvas.getScreenWidth(), 65, 0);
        }
    }

    /**
     * Returns null rather than an array.
     */
    public final boolean[] getSkillAvailability() {
        return null;
    }
}

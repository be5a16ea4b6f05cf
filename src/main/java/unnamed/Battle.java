/*
 * Runs one turn-based fight between the player's hero and a single creature, blocking the caller
 * until the fight ends. startBattle plays a sliding banner, builds the static instance, calls
 * setup to load the backdrop and both combatants, then battleLoop alternates chooseAction (the
 * player fills up to six slots through Dialog) and runTurn (the slots play out, then the enemy
 * makes one basic attack) until finishBattle clears fighting. Each animated step is its own loop
 * that takes graphics from World.getDialog, calls drawFrame and then World.limitFrameRate. Because
 * of this, the camera, particle pool, hit counter, floating text, flash and backdrop state are
 * fields that all these loops share. The static icons are loaded when the fight starts and set to
 * null once it ends.
 */
package unnamed;

public class Battle {

   /**
    * True when a monster index other than -1 was given; setup and showIntro then read the name,
    * animation and intro lines from CombatFormulas.enemyProfiles instead of the per-level tables.
    */
   protected final boolean hasIndex;
   protected final int tier;
   private int monsterIndex;
   protected final boolean hardMode;
   /**
    * Points at the running fight only while startBattle is inside battleLoop; it is null before
    * and after.
    */
   public static Battle instance;
   public Hero player;
   public Creature opponent;
   public Slider playerSide;
   public Slider enemySide;
   public Slider activeSide;
   /**
    * Two backdrop layers: index 1 fixes spriteWidth and spriteHeight, which bound the camera, and
    * index 0 is the layer updateCamera drags along as a parallax layer.
    */
   public Image2[] batSprites;
   public int[] spriteX;
   public int[] spriteY;
   public int frameCounter;
   public int turnTimer;
   public int spriteWidth;
   public int spriteHeight;
   private int camX;
   private int camY;
   public int screenWidth;
   public int baseY;
   private int targetX;
   private int targetY;
   /**
    * Set in setup to 15% of the screen width, or 25% on screens 176 px wide or less (240 px gives
    * 36). updateCamera uses it both as the sideways lead in front of the followed side and as the
    * gap beyond which the camera pans fast.
    */
   public static int moveThreshold = 0;
   /**
    * Totals that drawHits shows for the current side's attacks; recordHit sets both to -1 on a
    * miss and resetHits zeroes them between sides.
    */
   private int damageSum;
   private int hitCount;
   private int hitTimer;
   protected Slider tempSide;
   /**
    * Fixed pool of effect actors that all share effectAnim; a slot is free again once its
    * actionDone is set.
    */
   protected Actor[] particles;
   protected Animation effectAnim;
   protected static Image2 iconBack;
   protected static Image2 iconFront;
   protected static Image2 cachedIconA;
   protected static Image2 cachedIconB;
   protected static Image2 cachedIconC;
   private boolean victory = false;
   private boolean fighting = true;
   /**
    * Action chosen per slot, -1 for empty. Values index getSkillIds, and 7 is played by fleeTurn
    * instead of as a skill.
    */
   public int[] actionSlots;
   public Skill[] skillSlots;
   public int[] slotCost;
   public boolean[] slotReady;
   /**
    * Frames left during which drawFrame overlays the skill grid after a choice.
    */
   private int hintTimer = 0;
   private Actor floatEffect;
   /**
    * Backdrop mode read by drawBats: 0 normal, 1 shaking, 2 backdrop not drawn, 3 backdrop drawn
    * on odd frames only.
    */
   private int animState = 0;
   private int animTimer;
   /**
    * Experience shown by the exp bar; hits add to it and drawFrame takes 13 off per frame until it
    * reaches 0.
    */
   private int expGain = 0;
   private int flashTimer;
   /**
    * 0 means no flash; otherwise the skill's effect value, where 1 picks one fill colour and any
    * other value a second one.
    */
   private int flashMode;
   private int textY;
   private int textX;
   private int textMinY;
   private String floatText;
   private boolean textCentered;
   private int effectIndex = 0;
   public static Image2 iconLeft;
   public static Image2 iconRight;

   /**
    * An index of -1 means the opponent has no profile entry and is named from the current scene
    * level.
    */
   protected Battle(int index, int tier, boolean hardMode) {
      this.hasIndex = index != -1;
      this.tier = tier;
      this.monsterIndex = index;
      this.hardMode = hardMode;
   }

   /**
    * Plays the intro effects, runs the whole fight and then frees the static images; returns
    * whether the player won.
    */
   public static boolean startBattle(int index, int tier, boolean hardMode) {
      if (GameUtils.enabled) {
         GameUtils.playSound(1, true);
      }

      World.getScene().clearCache();
      iconBack = Image2.load("/i_52.png");
      if (World.getPlayer().gender == 0) {
         iconFront = Image2.load("/i_51.png");
      } else {
         iconFront = Image2.load("/i_50.png");
      }

      iconLeft = Image2.load("/i_53.png");
      iconRight = Image2.load("/i_54.png");
      MenuRenderer.loadBagIcons();
      int running = 1;
      int bannerMid;
      // Example: screen width 240 and a left icon 40 wide give bannerMid 140 and bannerStep 46, so
      // offset runs 46, 92, 138 and then clamps to 140 on the fourth frame, which ends the slide.
      int bannerStep = (bannerMid = (GameCanvas.getScreenWidth() + iconLeft.getWidth()) / 2) / 3;
      int offset = 0;

      while (running != 0) {
         TranslatedGraphics graphics = World.getDialog();
         if ((offset += bannerStep) >= bannerMid) {
            offset = bannerMid;
            running = 0;
         }

         drawBanner(graphics, offset, GameCanvas.getScreenWidth() - offset, iconLeft, iconRight);
         World.limitFrameRate();
      }

      // Five more frames with the scene behind the banner; even frames 0, 2 and 4 are overdrawn
      // with a fill, so the screen blinks three times.
      for (int i = 0; i < 5; i++) {
         TranslatedGraphics graphics = World.getDialog();
         World.getScene().render(graphics);
         drawBanner(graphics, offset, GameCanvas.getScreenWidth() - offset, iconLeft, iconRight);
         if (i % 2 == 0) {
            graphics.fillScreen(16777215);
         }

         World.limitFrameRate();
      }

      MenuRenderer.drawLoadingScreen(0);
      // The progress steps from 0 to 100 come partly from here and partly from setup, so they must
      // stay in this order.
      instance = new Battle(index, tier, hardMode);
      MenuRenderer.drawLoadingScreen(10);
      instance.setup();
      // The banner images are needed only for the slide, so they are freed before the fight
      // starts.
      iconLeft = null;
      iconRight = null;
      instance.battleLoop();
      MenuRenderer.releaseBagIcons();
      // victory is read before instance is cleared, because the fight object is dropped on the
      // next line.
      boolean victory = instance.victory;
      instance = null;
      iconBack = null;
      iconFront = null;
      cachedIconA = null;
      cachedIconB = null;
      cachedIconC = null;
      if (GameUtils.enabled) {
         GameUtils.playSound(0, true);
      }

      // Clears input state so that keys pressed during the fight do not carry over to whatever
      // runs next.
      GameCanvas.resetInput();
      return victory;
   }

   /**
    * Loads the hero, a new Creature, the two backdrop layers for the map's batSet and both
    * animations, and reports 50 to 100 percent progress as it goes. It then places both sides,
    * snaps the camera onto the player and fills the particle pool.
    */
   public void setup() {
      MenuRenderer.loadStatIcons(false);
      MenuRenderer.drawLoadingScreen(50);
      this.player = World.getPlayer();
      this.opponent = new Creature(this.hasIndex, (short) this.tier, this.hardMode);
      this.batSprites = new Image2[2];
      int batSet = World.getScene().map.batSet;
      this.batSprites[1] = Image2.load("/bat_" + batSet + "_1.png");
      MenuRenderer.drawLoadingScreen(60);
      this.batSprites[0] = Image2.load("/bat_" + batSet + "_2.png");
      MenuRenderer.drawLoadingScreen(70);
      this.spriteX = new int[2];
      this.spriteY = new int[2];
      this.frameCounter = 0;
      this.turnTimer = 0;
      this.spriteWidth = this.batSprites[1].getWidth();
      this.spriteHeight = this.batSprites[1].getHeight();
      this.screenWidth = GameCanvas.getScreenWidth();
      // baseY is the visible height used to centre the camera vertically, e.g. height 208 gives
      // 208, 240 gives 215 and 320 gives 255.
      if (GameCanvas.getScreenHeight() <= 208) {
         this.baseY = GameCanvas.getScreenHeight();
      } else if (GameCanvas.getScreenHeight() <= 240) {
         this.baseY = GameCanvas.getScreenHeight() - 65 + 40;
      } else {
         this.baseY = GameCanvas.getScreenHeight() - 65;
      }
      if (GameCanvas.getScreenWidth() > 176) {
         moveThreshold = this.screenWidth * 15 / 100;
      } else {
         moveThreshold = this.screenWidth * 25 / 100;
      }
      // The player stands 38% of the screen width in from the right edge of the backdrop, and the
      // enemy is mirrored from the left. Example: backdrop 480 and screen 240 give player x 480 -
      // 91 = 389 and enemy x 480 - 389 = 91.
      this.playerSide = new Slider(this.player, this.spriteWidth - this.screenWidth * 38 / 100, 227, false);
      if (this.player.gender == 0) {
         this.playerSide.animation = new Animation("/b_role01", 0, true);
      } else {
         this.playerSide.animation = new Animation("/b_role02", 0, true);
      }
      this.playerSide.turn();
      MenuRenderer.drawLoadingScreen(80);
      this.enemySide = new Slider(this.opponent, this.spriteWidth - this.playerSide.x, this.playerSide.y, false);
      // A profile row supplies the name in column 0 and the animation file in column 1; otherwise
      // both come from arrays indexed by the scene level.
      if (this.hasIndex) {
         this.opponent.name = CombatFormulas.enemyProfiles[this.monsterIndex][0];
         String animName = CombatFormulas.enemyProfiles[this.monsterIndex][1];
         this.enemySide.animation = new Animation("/" + animName, 0, true);
      } else {
         this.opponent.name = CombatFormulas.monsterNames[World.getScene().level];
         String animName = CombatFormulas.enemyTypeIds[World.getScene().level];
         this.enemySide.animation = new Animation("/" + animName, 0, true);
      }
      MenuRenderer.drawLoadingScreen(90);
      this.enemySide.turn();
      this.activeSide = this.playerSide;
      // Passing true snaps the camera at once, so the fight opens on the player without a pan.
      this.focusSide(this.activeSide, true);
      this.tempSide = new Slider(null, 0, 0, false);
      this.resetHits();
      // Every particle starts with actionDone set, so spawnParticle finds all slots free.
      this.particles = new Actor[10];
      this.effectAnim = new Animation("/effect", 0, true);

      for (int index = 0; index < this.particles.length; index++) {
         this.particles[index] = new Actor();
         this.particles[index].animation = this.effectAnim;
         this.particles[index].actionDone = true;
      }
      MenuRenderer.drawLoadingScreen(100);
   }

   public static void flushScreen() {
      MenuRenderer.releaseBagIcons();
   }

   /**
    * Loops until finishBattle clears fighting; processActions then plays the closing animation,
    * but only after a victory.
    */
   public void battleLoop() {
      this.showIntro();

      while (this.fighting) {
         this.chooseAction();
         this.runTurn();
      }

      this.processActions();
   }

   /**
    * After a short pause, a profiled enemy gets its intro line only if its speaker column is not
    * blank. An unprofiled fight instead shows a random gender-specific quote when a roll from 0 to
    * 100 reaches 50.
    */
   protected void showIntro() {
      this.waitFrames(5);
      if (this.hasIndex) {
         String speaker = CombatFormulas.enemyProfiles[this.monsterIndex][2];
         String line = CombatFormulas.enemyProfiles[this.monsterIndex][3];
         if (GameUtils.notBlank(speaker)) {
            Dialog.showDialog(speaker, line, this, true);
         }
      } else if (GameUtils.randomInt(0, 100) >= 50) {
         int quoteIndex = GameUtils.randomInt(0, CombatFormulas.quoteLines[this.player.gender].length - 1);
         Dialog.showDialog(this.player.getGenderName(), CombatFormulas.quoteLines[this.player.gender][quoteIndex], this, false);
      }

      // The cached icons are dropped after any dialog, so they are rebuilt the next time they are
      // needed.
      cachedIconA = null;
      cachedIconB = null;
      cachedIconC = null;
      this.waitFrames(2);
      // The camera visits the enemy for 8 frames and then settles back on the player, who acts
      // first.
      this.setActive(this.enemySide, true);
      this.setActive(this.playerSide, true);
   }

   /**
    * Draws frames until graphics.animate(true, 0) reports done; the loop is skipped when victory
    * is false.
    */
   protected final void processActions() {
      int running = 1;

      while (running != 0 && this.victory) {
         TranslatedGraphics graphics = World.getDialog();
         this.drawFrame(graphics);
         if (graphics.animate(true, 0)) {
            running = 0;
         }

         World.limitFrameRate();
      }

   }

   /**
    * Translates a slot index into a skill id through the gender table and asks the hero whether
    * that skill is learned.
    */
   private boolean hasSkill(int skill) {
      return this.player.hasPartner(this.getSkillIds()[skill]);
   }

   /**
    * Returns the message Dialog shows for a locked slot, or null when the slot can be used; slot 6
    * also needs the hero's affection to be full.
    */
   private String skillError(int skill) {
      if (skill == 6) {
         if (!this.hasSkill(skill)) {
            return "尚未习得技能";
         }

         if (!this.player.isAffectionFull()) {
            return "怒气不足";
         }
      } else if (!this.hasSkill(skill)) {
         return "尚未习得技能";
      }

      return null;
   }

   /**
    * Each gender has its own skill id table, and every slot lookup in this class goes through it.
    */
   public final int[] getSkillIds() {
      if (this.player.gender == 0) {
         return Dialog.skillIds;
      } else {
         return Dialog.altSkillIds;
      }
   }

   /**
    * Nine flags, one per Dialog slot: 0 to 5 are learned skills, 6 also needs full affection, 7
    * needs a positive favor count and 8 is always enabled.
    */
   private boolean[] checkSkills(String skillName) {
      boolean[] flags;
      return flags = new boolean[]{this.hasSkill(0), this.hasSkill(1), this.hasSkill(2), this.hasSkill(3), this.hasSkill(4), this.hasSkill(5), this.hasSkill(6) && this.player.isAffectionFull(), this.player.getFavorCount() > 0, true};
   }

   public boolean[] getSkillAvailability() {
      return this.checkSkills(null);
   }

   /**
    * Refills MP when it is below max, works out whether the previous slot set can be reused, lets
    * the player pick through Dialog and then rebuilds skillSlots, slotCost and slotReady from
    * actionSlots.
    */
   public void chooseAction() {
      Hero heroRef;
      if (!((heroRef = this.player).currentMp >= heroRef.maxMp)) {
         // The refill plays over 8 frames; the MP is added on the fourth, when count has dropped
         // to 4.
         int count = 8;

         this.spawnParticle(3, this.playerSide);
         while (count-- > 0) {
            TranslatedGraphics graphics = World.getDialog();
            if (count == 4) {
               Slider slider = this.playerSide;
               Hero hero = this.player;
               // Example: level 5 restores 105, so 30 of 200 MP becomes 135. When
               // PaidUnlockManager flag 4 is set, the amount is exactly what fills MP to max.
               int recover = 100 + hero.level;
               if (PaidUnlockManager.isFlagSet(4)) {
                  recover = hero.maxMp - hero.currentMp;
               }

               hero.currentMp += recover;
               hero.currentMp = (short) Math.min(hero.maxMp, hero.currentMp);
               this.showFloatText(slider, recover, true);
            }

            this.drawFrame(graphics);
            World.limitFrameRate();
         }
      }

      String message;
      // Leaves message null when the previous actionSlots can be repeated, and otherwise sets it
      // to the reason they cannot.
      label:
      {
         if (this.actionSlots != null) {
            int specialCount = 0;

            for (int i = 0; i < this.actionSlots.length; ++i) {
               if (this.actionSlots[i] == 7) {
                  ++specialCount;
               }
            }

            // Every slot holding action 7 uses one favor item, so the count of 7s must not exceed
            // the items held (a count of -1 means none).
            if (Math.max(0, this.player.getFavorCount()) < specialCount) {
               message = "药品不足";
            } else {
               // MP is spent in slot order, and running short only fails when another filled slot
               // follows. Example: with MP 50 and costs 30, 30, MP ends at -10 and the set is
               // still accepted, but a third filled slot gives the shortage message.
               int mpLeft = this.player.currentMp;
               int ok = 1;

               for (int i = 0; i < this.skillSlots.length; ++i) {
                  if (this.skillSlots[i] != null) {
                     if (ok == 0) {
                        message = "真气不足";
                        break label;
                     }

                     Hero hero = this.player;
                     Skill slotSkill = this.skillSlots[i];
                     if (!hero.hasPartner(slotSkill.skillId)) {
                        message = "技能未习得";
                        break label;
                     }

                     // Skill ids 8 and 9 drain affection in useSkillAt, so the repeat check
                     // requires it to be full.
                     if ((this.skillSlots[i].skillId == 8 || this.skillSlots[i].skillId == 9) && !this.player.isAffectionFull()) {
                        message = "怒气不足";
                        break label;
                     }

                     if ((mpLeft -= this.skillSlots[i].damage) < 0) {
                        ok = 0;
                     }
                  }
               }

               message = null;
            }
         } else {
            message = "无法重复上次技能";
         }
      }

      boolean[] enabled = this.checkSkills(null);
      String[] errors = new String[]{this.skillError(0), this.skillError(1), this.skillError(2), this.skillError(3), this.skillError(4), this.skillError(5), this.skillError(6), null, null};
      // Six slots, all -1 (empty) until filled.
      int[] choices = new int[]{-1, -1, -1, -1, -1, -1};
      int[] chosen;
      // A non-null result replaces the slots. A null result with message null keeps the previous
      // actionSlots, so the last set is repeated.
      if ((chosen = Dialog.selectActions(this, this.player, enabled, errors, choices)) != null) {
         this.actionSlots = chosen;
      } else if (message != null) {
         // Fall back to as many basic attacks as the current MP allows
         int count;
         // Example: MP 25 and a basic cost of 10 give 25 / 10 + 1 = 3 basic attacks; the count is
         // capped at six slots.
         int min = Math.min(count = this.player.currentMp / (new Skill(0, 0)).damage + 1, choices.length);

         for (int i = 0; i < min; i++) {
            choices[i] = 0;
         }

         this.actionSlots = choices;
      }

      // These three arrays are rebuilt in this order each turn; buildSlotValues reads
      // this.skillSlots, so skillSlots must be set first.
      this.skillSlots = this.buildSkillSlots(this.actionSlots, this.getSkillIds());
      this.slotCost = this.buildSlotValues(this.actionSlots, this.skillSlots);
      this.slotReady = filterSlots(this.actionSlots, Dialog.slotEnabled);
      if (GameCanvas.getScreenHeight() >= 320) {
         this.hintTimer = 40;
      } else {
         this.hintTimer = 10;
      }

   }

   /**
    * Builds one Skill per slot. Empty slots and ids of -1 give null; id 0 gives a basic Skill
    * whose first argument counts up through GameUtils.wrap(index, 0, 2); any other id gives that
    * skill at the hero's partner level and restarts the count. Example: ids 0, 0, 5, 0 give basic
    * 0, basic 1, skill 5 and then basic 0 again.
    */
   public final Skill[] buildSkillSlots(int[] slots, int[] storedSkillIds) {
      Skill[] skills = new Skill[slots.length];
      int index = 0;

      for (int i = 0; i < slots.length; i++) {
         int value;
         if (slots[i] == -1 || (value = storedSkillIds[slots[i]]) == -1) {
            skills[i] = null;
         } else if ((value = storedSkillIds[slots[i]]) == 0) {
            skills[i] = new Skill(index++, 0);
            index = GameUtils.wrap(index, 0, 2);
         } else {
            skills[i] = new Skill(value, this.player.getPartnerLevel(value));
            index = 0;
         }
      }

      return skills;
   }

   /**
    * Per slot, the trigger of the Skill built for it, or -1 for an empty slot.
    */
   public final int[] buildSlotValues(int[] slots, Skill[] skills) {
      int[] result = new int[slots.length];

      for (int i = 0; i < slots.length; i++) {
         if (slots[i] != -1 && skills[i] != null) {
            result[i] = this.skillSlots[i].trigger;
         } else {
            result[i] = -1;
         }
      }

      return result;
   }

   /**
    * Looks up each slot's action in storedSupport; empty slots map to false.
    */
   public static boolean[] filterSlots(int[] slots, boolean[] storedSupport) {
      boolean[] result = new boolean[slots.length];

      for (int i = 0; i < slots.length; i++) {
         if (slots[i] == -1) {
            result[i] = false;
         } else {
            result[i] = storedSupport[slots[i]];
         }
      }

      return result;
   }

   /**
    * Plays the player's slots in order, walking over to the enemy before the first slot marked
    * ready and walking back afterwards. If the enemy survives, it takes its turn with a single
    * basic Skill, and finishBattle runs on a death on either side.
    */
   public void runTurn() {
      Slider aSide = this.playerSide;
      Slider bSide = this.enemySide;
      int flag = 0;
      int index = 0;
      while (true) {
         if (index < this.actionSlots.length) {
            if (this.actionSlots[index] != -1) {
               // flag makes the approach happen at most once per turn, and it also tells the end
               // of the loop whether a retreat is owed.
               if (flag == 0 && this.slotReady[index]) {
                  this.approach(aSide, bSide);
                  this.waitFrames(2);
                  flag = 1;
               }
               if (7 == this.actionSlots[index]) {
                  this.fleeTurn(aSide);
               } else {
                  this.useSkillAt(aSide, bSide, this.skillSlots[index]);
               }
               // A death ends the remaining actions at once and also skips the retreat.
               if (bSide.combatant.isDead()) {
                  break;
               }
            }
            index++;
            continue;
         }
         this.waitFrames(2);
         if (flag != 0) {
            this.retreat(aSide);
         }
         this.waitFrames(2);
         break;
      }
      if (this.opponent.isDead()) {
         this.finishBattle(true);
      } else {
         this.resetHits();
         this.setActive(this.enemySide, true);
            // The enemy's turn is one basic attack played through performSkills, which uses
            // useItem rather than useSkillAt.
            Skill hit = new Skill(0, 0);
            performSkills(this.enemySide, this.playerSide, new Skill[]{hit});
         if (this.player.isDead()) {
            // A true result means the fight is settled, so the reset and the hand-back to the
            // player are skipped.
            if (this.finishBattle(false)) {
               return;
            }
         }

         this.resetHits();
         this.setActive(this.playerSide, true);
      }
   }

   /**
    * Sets fighting and victory and plays the ending. It returns false only when the player chooses
    * the option that puts the fight back on, in which case fighting is set again and runTurn
    * carries on to the player's next turn.
    */
   private boolean finishBattle(boolean won) {
      this.fighting = false;
      this.victory = won;
      StringBuffer buffer = new StringBuffer();
      if (won) {
         this.enemySide.visible = false;
         this.spawnParticle(0, this.enemySide);
         this.waitFrames(5);
         // fightTurn writes the result text into buffer, which the portrait dialog then shows.
         this.player.fightTurn(this.opponent, buffer, this.monsterIndex);
         Dialog.showPortrait(Image2.load("/i_38.png"), null, buffer.toString(), null, this);
         // With PaidUnlockManager flag 3 set, buffer is cleared and refilled by applyKillerEffect
         // for a second dialog.
         if (PaidUnlockManager.isFlagSet(3)) {
            buffer.delete(0, buffer.length());
            this.player.applyKillerEffect(buffer);
            Dialog.showDialog(this.player.getGenderName(), buffer.toString(), this, false);
            cachedIconA = null;
            cachedIconB = null;
            cachedIconC = null;
         }

         return true;
      } else {
         this.waitFrames(4);
         this.playerSide.visible = false;
         this.waitFrames(1);
         Dialog.showMessage(Image2.load("/i_39.png"), null, "主角阵亡...|可以选择复活功能");
            int choice;
            // chooseAndSend offers options 6 and 7 and returns -1 when neither is taken, which
            // leaves the loss in place.
            if ((choice = PaidUnlockManager.chooseAndSend(new int[]{6, 7})) != -1) {
                     this.playerSide.visible = true;
                     if (choice == 1) {
                        this.waitFrames(3);

                        // i runs 1 to 3, and the odd values 1 and 3 add a fill, so the screen
                        // blinks twice before the enemy is struck.
                        for (int i = 1; i < 4; ++i) {
                           TranslatedGraphics graphics = World.getDialog();
                           this.drawFrame(graphics);
                           if (i % 2 == 1) {
                              graphics.fillScreen(16777215);
                           }

                           World.limitFrameRate();
                        }

                        this.spawnParticle(2, this.enemySide);
                        this.waitFrames(4);
                        this.spawnParticle(0, this.enemySide);
                        this.enemySide.visible = false;
                        int hpBefore = this.opponent.hp;
                        // Deals damage equal to the enemy's remaining hp, and the exp bar is
                        // credited in proportion to the hp removed.
                        this.opponent.takeDamage(hpBefore);
                        this.expGain += (hpBefore - this.opponent.hp) * MenuRenderer.expScale / this.opponent.maxHp;
                        this.waitFrames(10);
                        this.player.fightTurn(this.opponent, buffer, this.monsterIndex);
                        Dialog.showPortrait(Image2.load("/i_38.png"), null, buffer.toString(), null, this);
                        if (PaidUnlockManager.isFlagSet(3)) {
                           buffer.delete(0, buffer.length());
                           this.player.applyKillerEffect(buffer);
                           Dialog.showDialog(this.player.getGenderName(), buffer.toString(), this, false);
                           cachedIconA = null;
                           cachedIconB = null;
                           cachedIconC = null;
                        }

                        this.victory = true;
                        return true;
                     } else {
                        this.waitFrames(2);
                        // The enemy goes back to its own spot before the player resumes.
                        this.returnHome(this.enemySide);
                        this.waitFrames(2);
                        this.fighting = true;
                        return false;
                     }
         } else {
            return true;
         }
      }
   }

  /**
   * Starts the mover sliding toward the target and draws frames, with the camera easing on, until
   * Slider reports arrival.
   */
  public final void approach(Slider mover, Slider target) {
         int running = 1;
         mover.slideFrom(target);
         while (running != 0) {
            TranslatedGraphics graphics = World.getDialog();
            mover.move();
            this.tickActors();
            this.drawFrame(graphics);
            if (mover.hasArrived()) {
               running = 0;
            }
            World.limitFrameRate();
         }
      }

   /**
    * Same loop as approach but toward the mover's home spot; the flip at the end turns the mover
    * to face the other way again.
    */
   public final void retreat(Slider mover) {
         int running = 1;
         mover.slideBack();
         while (running != 0) {
            TranslatedGraphics graphics = World.getDialog();
            mover.move();
            this.tickActors();
            this.drawFrame(graphics);
            if (mover.hasArrived()) {
               running = 0;
            }

            World.limitFrameRate();
         }

         mover.toggleFlip();
   }

   // Splits total into count growing parts; the last part takes the remainder
   private static int[] distribute(int total, int count) {
      int[] result = new int[count];
      int weightSum = (count + 1) * count / 2;
      int assigned = 0;

      for (int i = 0; i < result.length; i++) {
         int max = Math.max(1, total * (i + 1) / weightSum);
         result[i] = max;
         assigned += max;
      }

      result[count - 1] += total - assigned;
      return result;
   }

   /**
    * Plays one player skill: it pays the MP cost, splits the scaled damage over the frames listed
    * in prerequisites and drives the backdrop and camera effects of skills 8 and 9. It returns
    * false on a miss.
    */
   public final boolean useSkillAt(Slider actor, Slider target, Skill skill) {
      int running = 1;
      short trigger = skill.trigger;
      actor.setAction(trigger, true);
      int lastHp = 0;
      int damage;
      int baseDamage;
      // The hit total is 60% of computeDamage, then scaled by (10 + level) / 10. Example: damage
      // 200 at level 3 gives 120, then 156. A miss (-1) stays -1 for the miss branches below.
      int scaled = (damage = actor.computeDamage(target, skill)) == -1 ? -1 : (baseDamage = damage * 60 / 100) * (10 + skill.level) / 10;
      if (actor.combatant instanceof Hero) {
         Hero hero = (Hero) actor.combatant;
         // The Skill field named damage is charged here as an MP cost, clamped at 0; skills 8 and
         // 9 also use up all affection.
         hero.currentMp -= skill.damage;
         hero.currentMp = (short) Math.max(0, hero.currentMp);
         if (skill.skillId == 8 || skill.skillId == 9) {
            hero.affection = 0;
         }
      }

      if (scaled == -1) {
         // On a miss the target is nudged 15 px and the same amount is taken back after the
         // animation.
         target.x += 15;
         this.recordHit(-1);
      } else if (actor.combatant instanceof Hero) {
         Hero hero = (Hero) actor.combatant;

         for (int i = 0; i < hero.partnerIds.length; ++i) {
            // Only the first partner whose id matches the skill and passes TaskInfo.isBeyondIntro
            // gains one point of experience.
            if (TaskInfo.isBeyondIntro(hero.partnerIds[i]) && hero.partnerIds[i] == skill.skillId) {
               ++hero.partnerExps[i];
               break;
            }
         }
      }

      int[] hits = distribute(scaled, skill.prerequisites.length);
      int hitIndex = 0;
      short frameCounter = 0;
      Slider camTarget;
      boolean pan;
      boolean lock;
      int panSpeed;
      if (actor.combatant instanceof Hero && skill.skillId == 8) {
         this.setAnimState(3);
      }

      if (actor.combatant instanceof Hero && skill.skillId == 9) {
         this.setAnimState(2);
      }

      // Each hintSlots entry equal to this skill spawns every particle id in the matching rowLinks
      // row at the actor.
      for (int i = 0; i < CombatFormulas.hintSlots.length; ++i) {
         if (CombatFormulas.hintSlots[i] == skill.skillId) {
            for (int j = 0; j < CombatFormulas.rowLinks[i].length; ++j) {
               this.spawnParticle(CombatFormulas.rowLinks[i][j], actor);
            }
         }
      }

      camTarget = this.activeSide;
      pan = true;
      lock = true;
      panSpeed = 2;

      while (running != 0) {
         TranslatedGraphics graphics = World.getDialog();
         this.updateCamera(camTarget, false, pan, true, lock, panSpeed);
         this.drawFrame(graphics);
         if (scaled != -1) {
            // Each frame number listed in prerequisites lands the next part of hits, so the number
            // of parts equals the number of impact frames.
            if (GameUtils.contains(frameCounter, skill.prerequisites)) {
               this.spawnParticle(2, target);
               if (target.combatant instanceof Creature) {
                  lastHp = target.combatant.hp;
               }

               // A roll from 0 to 1000 at or under the hero's defense raises this part by half,
               // e.g. 40 becomes 60, and starts a flash.
               if (actor.combatant instanceof Hero && GameUtils.randomInt(0, 1000) <= ((Hero) actor.combatant).defense) {
                  hits[hitIndex] = hits[hitIndex] * 150 / 100;
                  this.startFlash(skill);
               }

               target.combatant.takeDamage(hits[hitIndex]);
               if (skill.skillId == 7) {
                  // Skill 7 returns 10% of each part to the attacker, e.g. 60 heals 6.
                  int heal = hits[hitIndex] * 10 / 100;
                  actor.combatant.heal(heal);
               }

               this.recordHit(hits[hitIndex]);
               if (target.combatant instanceof Creature) {
                  // Exp credit is the fraction of max hp removed, times expScale, e.g. 30 of 300
                  // hp with expScale 100 adds 10.
                  this.expGain += (lastHp - target.combatant.hp) * MenuRenderer.expScale / target.combatant.maxHp;
               }

               ++hitIndex;
               target.setAction(1, false);
            } else {
               target.setAction(0, false);
            }

            // Skill 8 starts blinking, hides the backdrop from frame 5 and blinks again from frame
            // 18.
            if (actor.combatant instanceof Hero && skill.skillId == 8) {
               if (frameCounter == 5) {
                  this.setAnimState(2);
               } else if (frameCounter == 18) {
                  this.setAnimState(3);
               }
            }

            // Skill 9 starts with the backdrop hidden. At frame 5 the camera races to a point 325
            // px above the actor, at frame 18 it returns to the actor, and from frame 24 the
            // backdrop blinks.
            if (actor.combatant instanceof Hero && skill.skillId == 9) {
               if (frameCounter == 5) {
                  this.tempSide.x = actor.x;
                  this.tempSide.y = actor.y - 325;
                  camTarget = this.tempSide;
                  pan = false;
                  lock = false;
                  panSpeed = 20;
               } else if (frameCounter == 18) {
                  camTarget = actor;
                  pan = true;
                  lock = false;
                  panSpeed = 60;
               } else if (frameCounter == 24) {
                  this.setAnimState(3);
               }
            }

            // Frames listed in extraData start a short backdrop shake.
            if (GameUtils.contains(frameCounter, skill.extraData)) {
               this.setAnimState(1);
            }
         }

            if (actor.isDone()) {
               running = 0;
               if (actor.combatant instanceof Hero) {
                  Hero hero = (Hero) actor.combatant;
                  // Each finished skill gives the hero 10 affection, capped at affectionMax.
                  hero.affection += 10;
                  hero.affection = (short) Math.min(hero.affectionMax, hero.affection);
               }
            }

         ++frameCounter;
         World.limitFrameRate();
      }

      this.setAnimState(0);
      if (scaled == -1) {
         target.x -= 15;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Plays one attack by the enemy side. It has no MP cost and uses a fixed camera, and a roll
    * from 0 to 100 at or under 20 raises a part by 20%, e.g. 50 becomes 60. It returns false on a
    * miss.
    */
   public final boolean useItem(Slider actor, Slider target, Skill skill) {
      int running = 1;
      short trigger = skill.trigger;
      actor.setAction(trigger, true);
      int lastHp = 0;
      int damage;
      if ((damage = actor.computeDamage(target, skill)) == -1) {
         target.x += 15;
         this.recordHit(-1);
      }

      int[] hits = distribute(damage, skill.prerequisites.length);
      int hitIndex = 0;
      short step = 0;
      Slider camTarget = this.activeSide;
      this.spawnParticle(5, actor);

      while (running != 0) {
         TranslatedGraphics graphics = World.getDialog();
         this.updateCamera(camTarget, false, true, true, true, 2);
         this.drawFrame(graphics);
         if (damage != -1) {
            if (GameUtils.contains(step, skill.prerequisites)) {
               this.spawnParticle(2, target);
               int roll;
               if ((roll = GameUtils.randomInt(0, 100)) <= 20) {
                  hits[hitIndex] = hits[hitIndex] * 120 / 100;
                  this.startFlash(skill);
               }

               if (target.combatant instanceof Creature) {
                  lastHp = target.combatant.hp;
               }

               target.combatant.takeDamage(hits[hitIndex]);
               this.recordHit(hits[hitIndex]);
               if (target.combatant instanceof Creature) {
                  this.expGain += (lastHp - target.combatant.hp) * MenuRenderer.expScale / target.combatant.maxHp;
               }

               ++hitIndex;
               target.setAction(1, false);
            } else {
               target.setAction(0, false);
            }
         }

            if (actor.isDone()) {
               running = 0;
            }

         ++step;
         World.limitFrameRate();
      }

      this.setAnimState(0);
      if (damage == -1) {
         target.x -= 15;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Plays the slot-7 action: countdown-- < 0 first holds on the twelfth frame. That frame uses
    * one item 36 and heals 30% of max hp (200 gives 60), or 0 when hp is already full, and shows
    * the amount.
    */
   public final void fleeTurn(Slider fleer) {
      int running = 1;
      int countdown = 10;
      fleer.turn();
      this.spawnParticle(3, fleer);

      while (running != 0) {
         TranslatedGraphics graphics = World.getDialog();
         if (countdown-- < 0) {
            Hero hero = this.player;
            hero.removeItem((short) 36, (short) 1);
            int recover;
            int amount = hero.hp >= hero.maxHp ? 0 : hero.heal((recover = hero.maxHp * 30 / 100));
            this.showFloatText(fleer, amount, false);
            running = 0;
         }

         this.drawFrame(graphics);
         World.limitFrameRate();
      }

   }

   /**
    * Turns both sides before pausing, then draws the given number of frames while the camera keeps
    * easing toward the active side.
    */
   public final void waitFrames(int frames) {
      int remaining = frames;
      this.playerSide.turn();
      this.enemySide.turn();

      while (remaining-- > 0) {
         TranslatedGraphics graphics = World.getDialog();
         this.tickActors();
         this.drawFrame(graphics);
         World.limitFrameRate();
      }

   }

   /**
    * Creates floatEffect on first use, sharing effectAnim, and blocks while action 4 plays at the
    * given point, drawing it above the rest of the frame.
    */
   private void moveEffect(int x, int y) {
      if (this.floatEffect == null) {
         this.floatEffect = new Actor();
         this.floatEffect.animation = this.effectAnim;
      }

      this.floatEffect.x = x;
      this.floatEffect.y = y;
      this.floatEffect.setAction(4, true);

      while (!this.floatEffect.actionDone) {
         TranslatedGraphics graphics = World.getDialog();
         this.tickActors();
         this.drawFrame(graphics);
         this.floatEffect.draw(graphics, this.camX, this.camY);
         this.floatEffect.advanceFrame();
         World.limitFrameRate();
      }

   }

   /**
    * The mover is hidden while it slides, and the slide loop neither draws nor limits the frame
    * rate, so it reaches the target with no frames shown; an effect plays where it leaves and
    * where it arrives.
    */
   public final void advanceTo(Slider mover, Slider target) {
      mover.visible = false;
      this.moveEffect(mover.x, mover.y);
      int running = 1;
      mover.slideFrom(target);

      while (running != 0) {
            mover.move();
            this.tickActors();
            if (mover.hasArrived()) {
               running = 0;
            }

      }

      this.moveEffect(mover.x, mover.y);
      mover.visible = true;
   }

   /**
    * Same instant move back to the runner's home spot, with a flip so it faces the other way
    * again.
    */
   public final void returnHome(Slider runner) {
      runner.visible = false;
      this.moveEffect(runner.x, runner.y);
      int running = 1;
      runner.slideBack();

      while (running != 0) {
            runner.move();
            this.tickActors();
            if (runner.hasArrived()) {
               running = 0;
            }

      }

      runner.toggleFlip();
      this.moveEffect(runner.x, runner.y);
      runner.visible = true;
   }

  /**
   * Teleports the attacker, plays each non-null skill through useItem and stops at the first miss,
   * then teleports it home.
   */
  public void performSkills(Slider attacker, Slider defender, Skill[] skills) {
         this.advanceTo(attacker, defender);
         this.waitFrames(2);

         for (int i = 0; i < skills.length; i++) {
            if (skills[i] != null) {
               if (!this.useItem(attacker, defender, skills[i])) {
                  break;
               }

               // When the defender dies, the hero's items are searched for id 49 with a positive
               // count. If one is found and the player confirms, it is used up and hp and MP are
               // refilled, and the attacks go on. Otherwise the method returns at once, with the
               // attacker still in place, and runTurn handles the death.
               if (defender.combatant.isDead()) {
                  Hero hero = this.player;
                  int index = 0;
                  int found;
                  while (true) {
                     if (index >= hero.itemIds.length) {
                        found = 0;
                        break;
                     }
                     if (hero.itemIds[index] == 49 && hero.itemCounts[index] > 0) {
                        found = 1;
                        break;
                     }
                     index++;
                  }
                  if (found != 0) {
                     Dialog.showMessage(null, null, "主角阵亡|可以使用|不屈意志|满血满气|原地复活");
                     if (Dialog.confirm("是否使用不屈意志")) {
                        Dialog.showMessage(null, null, "使用不屈意志|满血满气|原地复活");
                        Hero hero1 = this.player;
                        hero1.removeItem((short) 49, (short) 1);
                        this.player.refillVitals();
                     } else {
                        return;
                     }
                  } else {
                     return;
                  }
               }
            }
         }

         this.waitFrames(2);
         this.returnHome(attacker);
         this.waitFrames(2);
   }

   /**
    * Sets which side the camera follows and waits 8 frames so the pan can get under way.
    */
   protected final void setActive(Slider side, boolean instant) {
      this.activeSide = side;
      this.waitFrames(8);
   }

   /**
    * Called once per drawn frame in the movement loops to ease the camera toward the active side
    * at speed 20.
    */
   private void tickActors() {
      this.focusSide(this.activeSide, false);
   }

   protected final void focusSide(Slider side, boolean flag) {
      this.updateCamera(side, flag, true, true, true, 20);
   }

   /**
    * Orders the bounds first, because the range used for the parallax layer has its low end above
    * its high end whenever that layer is more than 4 px wider than the screen.
    */
   private static int clampValue(int value, int low, int high) {
      if (low > high) {
         int swap = low;
         low = high;
         high = swap;
      }

      return GameUtils.clamp(value, low, high);
   }

   /**
    * Moves the camera toward the actor, optionally clamped to the backdrop and either snapped or
    * eased, and drags backdrop layer 0 along with it.
    */
   private void updateCamera(Slider actor, boolean instantSnap, boolean clampToField, boolean enableLead, boolean allowActorPan, int slowSpeed) {
      // The lead is -moveThreshold for the hero and +moveThreshold for a Creature. Example: screen
      // 240, lead -36 and actor x 389 give targetX 389 - 120 - 36 = 233, which is then clamped to
      // 0..spriteWidth - screenWidth.
      int offset = -moveThreshold;
      if (actor.combatant instanceof Creature) {
         offset = -offset;
      }

      if (!enableLead) {
         offset = 0;
      }

      this.targetX = actor.x - (this.screenWidth >> 1) + offset;
      this.targetY = actor.y - (this.baseY >> 1);
      if (clampToField) {
         this.targetX = GameUtils.clamp(this.targetX, 0, 0 + this.spriteWidth - this.screenWidth);
         this.targetY = GameUtils.clamp(this.targetY, 0, 0 + this.spriteHeight - this.baseY);
      }

      if (instantSnap) {
         this.camX = this.targetX;
         this.camY = this.targetY;
      } else {
         // While the sideways gap is at least moveThreshold, the camera moves 28 px and the layer
         // 20 px per frame, otherwise slowSpeed and 12 px; the vertical step uses the same speed.
         int step = 12;
         int stepSpeed = slowSpeed;
         if (Math.abs(this.camX - this.targetX) >= moveThreshold) {
            stepSpeed = 28;
            step = 20;
         }

         if (this.camX < this.targetX) {
            this.camX += stepSpeed;
            if (this.camX > this.targetX) {
               this.camX = this.targetX;
            }

            if (allowActorPan) {
               // Layer 0 moves with the camera but is kept within 2 px of the visible span, which
               // gives a parallax effect.
               this.spriteX[0] += step;
               this.spriteX[0] = clampValue(this.spriteX[0], this.camX - 2, this.camX + this.screenWidth - this.batSprites[0].getWidth() + 2);
            }
         } else if (this.camX > this.targetX) {
            this.camX -= stepSpeed;
            if (this.camX < this.targetX) {
               this.camX = this.targetX;
            }

            if (allowActorPan) {
               this.spriteX[0] -= step;
               this.spriteX[0] = clampValue(this.spriteX[0], this.camX - 2, this.camX + this.screenWidth - this.batSprites[0].getWidth() + 2);
            }
         }

         if (this.camY < this.targetY) {
            this.camY += stepSpeed;
            if (this.camY > this.targetY) {
               this.camY = this.targetY;
            } else if (allowActorPan) {
               this.spriteY[0] += step;
            }
         }

         if (this.camY > this.targetY) {
            this.camY -= stepSpeed;
            if (this.camY < this.targetY) {
               this.camY = this.targetY;
            } else if (allowActorPan) {
               this.spriteY[0] -= step;
            }
         }

      }
   }

   /**
    * Draws one frame in back-to-front order: backdrop, combatants, flash, particles, HUD, exp bar,
    * hit counter, floating text and, while hintTimer lasts, the skill grid.
    */
   public void drawFrame(TranslatedGraphics graphics) {
      this.drawBats(graphics);
      this.drawActors(graphics);
      this.drawFlash(graphics);
      this.drawParticles(graphics);
      MenuRenderer.drawEquipSlots(graphics, this.player, iconBack, iconFront);
        MenuRenderer.drawExpBar(graphics, this.player, this.opponent, this.expGain);
      // The exp bar drains 13 per frame, e.g. 40 shows as 40, 27, 14, 1 and then 0.
      this.expGain -= 13;
      this.expGain = Math.max(0, this.expGain);
      this.drawHits(graphics);
      this.drawFloatText(graphics);
      if (this.hintTimer-- > 0) {
         MenuRenderer.drawSkillGrid(graphics, this.player, null, this.actionSlots);
      }
   }

   protected final void drawActors(TranslatedGraphics graphics) {
      // Whichever side is active is drawn last, so the side in focus is on top.
      if (this.enemySide != this.activeSide) {
         this.enemySide.draw(graphics, this.camX, this.camY);
         this.enemySide.advanceFrame();
      }

      this.playerSide.draw(graphics, this.camX, this.camY);
      this.playerSide.advanceFrame();
      if (this.enemySide == this.activeSide) {
         this.enemySide.draw(graphics, this.camX, this.camY);
         this.enemySide.advanceFrame();
      }
   }

   protected final void drawBats(TranslatedGraphics graphics) {
      // The screen is cleared first, so states 2 and 3 leave it blank where the backdrop is
      // skipped.
      graphics.fillScreen(0);
      int offsetX = 0;
      int offsetY = 0;
      int shakeX = 0;
      int shakeY = 0;
      switch (this.animState) {
         case 1:
            // While animTimer lasts, each layer gets a small random offset every frame, with layer
            // 1 moving further than layer 0.
            if (this.animTimer-- > 0) {
               offsetX = GameUtils.randomInt(0, 2) - 1;
               offsetY = GameUtils.randomInt(0, 2) - 1;
               shakeX = GameUtils.randomInt(0, 4) - 2;
               shakeY = GameUtils.randomInt(0, 4) - 2;
            } else {
               this.animTimer = 5;
               this.setAnimState(0);
            }
            break;
         case 2:
            return;
         case 3:
            if (World.getFrameCount() % 2 == 0) {
               return;
            }
            break;
         default:
            break;
      }

      graphics.drawImage(this.batSprites[0], this.spriteX[0] - this.camX + offsetX, this.spriteY[0] - this.camY + offsetY, 20);
      graphics.drawImage(this.batSprites[1], this.spriteX[1] - this.camX + shakeX, this.spriteY[1] - this.camY + shakeY, 20);
   }

   /**
    * Only state 1 arms a timer, 7 frames long; the other states last until they are set again.
    */
   private void setAnimState(int state) {
      this.animState = state;
      switch (state) {
         case 1:
            this.animTimer = 7;
         default:
      }
   }

   protected final void drawFlash(TranslatedGraphics graphics) {
      if (this.flashMode != 0) {
         if (this.flashTimer < 0) {
            this.flashMode = 0;
         } else if (this.flashTimer-- % 2 == 1) {
            if (this.flashMode == 1) {
               graphics.fillScreen(16777215);
            } else {
               graphics.fillScreen(16711680);
            }

         }
      }
   }

   public final void drawPlayerInfo(TranslatedGraphics graphics, int y) {
      MenuRenderer.drawStatBars(graphics, this.player, y);
   }

   /**
    * The count and total stay on screen for 10 frames after the latest recordHit.
    */
   protected final void drawHits(TranslatedGraphics graphics) {
      if (this.hitTimer-- > 0) {
         MenuRenderer.drawCoinCount(graphics, this.hitCount, this.damageSum);
      }

   }

   /**
    * Only particles whose action is still running are drawn and advanced; finished slots stay in
    * the pool for reuse.
    */
   protected final void drawParticles(TranslatedGraphics graphics) {
      for (int i = 0; i < this.particles.length; i++) {
         if (!this.particles[i].actionDone) {
            this.particles[i].draw(graphics, this.camX, this.camY);
            this.particles[i].advanceFrame();
         }
      }

   }

   /**
    * A miss replaces both totals with -1, and every call restarts the 10-frame display.
    */
   private void recordHit(int damage) {
      if (damage != -1) {
         this.hitCount++;
         this.damageSum += damage;
      } else {
         this.hitCount = -1;
         this.damageSum = -1;
      }

      this.hitTimer = 10;
   }

   protected final void resetHits() {
      this.hitCount = 0;
      this.damageSum = 0;
   }

   /**
    * The flash colour comes from the skill's effect value, and the timer of 3 gives two fills.
    */
   private void startFlash(Skill skill) {
      this.flashMode = skill.effect;
      this.flashTimer = 3;
   }

   protected final void drawFloatText(TranslatedGraphics graphics) {
      if (this.floatText != null) {
         if (this.textCentered) {
            MenuRenderer.drawLabel(graphics, this.floatText, this.textX - this.camX, this.textY - this.camY, 3);
         } else {
            MenuRenderer.drawPlusLabel(graphics, this.floatText, this.textX - this.camX, this.textY - this.camY, 3);
         }

         // The text rises 2 px per frame and is removed after 20 px, i.e. after 10 frames.
         this.textY -= 2;
         if (this.textY <= this.textMinY) {
            this.floatText = null;
         }
      }

   }

   /**
    * Starts a rising amount above the actor, with a plus sign for zero or more, placed 10 px below
    * the top of its current frame; centered picks drawLabel over drawPlusLabel.
    */
   private void showFloatText(Slider actor, int amount, boolean centered) {
      this.textCentered = centered;
      StringBuffer buffer = new StringBuffer();
      if (amount >= 0) {
         buffer.append("+");
      }

      buffer.append(amount);
      this.floatText = buffer.toString();
      this.textY = actor.y + actor.animation.getFrameMinY(actor.frame) + 10;
      this.textMinY = this.textY - 20;
      this.textX = actor.x;
   }

   /**
    * Slots are handed out round-robin. If the next slot is still playing, the request is dropped
    * and the index stays put, so bursts beyond ten effects are lost.
    */
   protected final void spawnParticle(int id, Actor actor) {
      int actorX = actor.x;
      int actorY = actor.y;
      if (this.particles[this.effectIndex].actionDone) {
         this.particles[this.effectIndex].setAction(id, true);
         this.particles[this.effectIndex].x = actorX;
         this.particles[this.effectIndex].y = actorY;
         ++this.effectIndex;
         this.effectIndex = GameUtils.wrap(this.effectIndex, 0, this.particles.length - 1);
      }

   }

   /**
    * Draws the two banner halves at leftX and rightX, vertically centred; startBattle slides them
    * toward each other. Each half has an edge piece from gridSheet (mirrored on the right), a
    * tiled gridSheetAlt strip of length h - plateWidth, and iconBack or iconFront centred over its
    * strip 3 px down.
    */
   public static void drawBanner(TranslatedGraphics g, int leftX, int rightX, Image2 leftImage, Image2 rightImage) {
      int y = GameCanvas.getScreenHeight() - leftImage.getHeight() >> 1;
      g.drawImage(leftImage, leftX, y, 24);
      g.drawImage(rightImage, rightX, y, 20);
      int h = (GameCanvas.getScreenWidth() - leftImage.getWidth()) / 2;
      int plateWidth = MenuRenderer.gridSheet.getWidth();
      int plateLength = h - plateWidth;
      int posA = leftX - h - leftImage.getWidth();
      int posB = rightX + h + leftImage.getWidth();
      g.drawImage(MenuRenderer.gridSheet, posA, y, 20);
      g.drawImageTransformed(MenuRenderer.gridSheet, true, false, posB, y, 24);
      g.tileImage(MenuRenderer.gridSheetAlt, posA + plateWidth, y, plateLength, MenuRenderer.gridSheet.getHeight());
      g.tileImage(MenuRenderer.gridSheetAlt, posB - plateWidth - plateLength, y, plateLength, MenuRenderer.gridSheet.getHeight());
      g.drawImage(iconBack, leftX - leftImage.getWidth() - (plateLength >> 1), y + 3, 17);
      g.drawImage(iconFront, rightX + leftImage.getWidth() + (plateLength >> 1), y + 3, 17);
   }
}

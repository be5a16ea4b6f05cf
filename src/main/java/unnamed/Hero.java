/*
 * Holds one player character's state and rebuilds every derived stat from it. recalculateStats is
 * the hub: it recomputes base values from CombatFormulas, then adds bonuses from the occupied
 * equip slots, passive partner skills, the equipmentId item and the per-gender arrays, and finally
 * rescales current hp and mp. The constructor, setGender (when the value changes), setModeBonus,
 * addPartner and each level-up call it after changing those inputs. Inventory and partner lists
 * are parallel arrays that are swapped for new arrays whenever they grow or shrink. fightTurn ties
 * the parts together after a battle, writing experience, partner level-ups, gold, an item drop and
 * a ScriptEngine counter into one log buffer, with "|" between entries.
 */
package unnamed;

import java.util.Vector;

/**
 * Stores the player's stats, inventory and partner skills. super.level serves as the character
 * level throughout. Parallel arrays must stay the same length and share indices:
 * itemIds/itemCounts, and partnerIds/partnerLevels/partnerExps.
 */
public final class Hero extends Combatant {

   public short attack;
   public short defense;
   public short agility;
   public short currentMp;
   public short maxMp;
   public int currentExp;
   public int expToNextLevel;
   public short affection;
   public short affectionMax;
   /**
    * Twenty slots; -1 marks an empty slot, and recalculateStats adds the bonuses of every other
    * entry.
    */
   public short[] equipSlots;
   public short[] partnerIds;
   public short[] partnerLevels;
   public short[] partnerExps;
   public short[] itemIds;
   public short[] itemCounts;
   public short rank;
   public int gold;
   /**
    * Percentage multipliers used by addGold and addExp. recalculateStats resets both to 100 and
    * then adds item bonuses to them.
    */
   private short goldRate;
   private short expRate;
   public short equipmentId;
   public short gender;
   /**
    * gearStats, gearAttack and gearDefense have two entries each, indexed by gender, so gender
    * must stay 0 or 1.
    */
   public short[] gearStats;
   public short[] gearAttack;
   public short[] gearDefense;
   public static String defaultName;
   public static short baseHealth;
   public static short baseMagic;
   public static short baseAttack;
   public static short baseDefense;
   public static short baseSpeed;
   public static short baseLuck;
   public static short baseCharm;
   public static short baseWisdom;
   public static short baseStamina;
   public static short baseCourage;
   public static short baseGrace;
   public static short baseVigor;
   public static short baseFocus;
   public static short baseSpirit;

   public Hero() {
      super.name = defaultName;
      super.level = 1;
      this.rank = 0;
      // The constructor fills every slot with -1 so that no slot starts out equipped.
      this.equipSlots = new short[20];

      for (int slot = 0; slot < this.equipSlots.length; ++slot) {
         this.equipSlots[slot] = -1;
      }

      this.partnerIds = new short[0];
      this.partnerLevels = new short[0];
      this.partnerExps = new short[0];
      this.itemIds = new short[0];
      this.itemCounts = new short[0];
      this.affectionMax = 100;
      this.affection = 0;
      this.equipmentId = 0;
      this.gender = 0;
      this.gearStats = new short[2];
      this.gearAttack = new short[2];
      this.gearDefense = new short[2];
      // The partner and item arrays start from the CombatFormulas arrays. Levels and counts change
      // in place, so they are copies. partnerExps and partnerLevels are sized from partnerIds so
      // that the three partner arrays line up.
      this.partnerIds = CombatFormulas.startPartnerIds;
      this.partnerLevels = new short[this.partnerIds.length];
      System.arraycopy(CombatFormulas.startPartnerLevels, 0, this.partnerLevels, 0, this.partnerLevels.length);
      this.partnerExps = new short[this.partnerIds.length];
      this.itemIds = CombatFormulas.startItemIds;
      this.itemCounts = new short[this.itemIds.length];
      System.arraycopy(CombatFormulas.startItemCounts, 0, this.itemCounts, 0, this.itemCounts.length);
      this.gold = 2000;
      // maxHp is still 0 on this first call, so the proportional rescale is skipped and hp is only
      // clamped; refillVitals then sets hp and mp to the new maximums.
      this.recalculateStats();
      this.refillVitals();
   }

   public final void refillVitals() {
      super.hp = this.maxHp;
      this.currentMp = this.maxMp;
   }

   /**
    * Base values are recomputed from scratch, so bonuses never pile up over repeated calls. The
    * old hp and mp are read before the maximums change, so their ratio can be kept.
    */
   public final void recalculateStats() {
      int oldHp = super.hp;
      int oldMaxHp = this.maxHp;
      int oldMp = this.currentMp;
      int oldMaxMp = this.maxMp;
      this.maxHp = CombatFormulas.attackPower(this);
      this.maxMp = CombatFormulas.defensePower(this);
      this.expToNextLevel = CombatFormulas.maxHealth(this);
      super.speed = CombatFormulas.critRate(this);
      this.attack = CombatFormulas.dodgeRate(this);
      this.defense = CombatFormulas.hitRate(this);
      this.agility = CombatFormulas.luckStat(this);
      // Both rates restart at 100% and rise only through item bonuses.
      this.goldRate = 100;
      this.expRate = 100;

      for (int slot = 0; slot < this.equipSlots.length; ++slot) {
         short equipId;
         // A non-equippable id is logged and skipped rather than thrown, so the remaining slots
         // still count.
         if ((equipId = this.equipSlots[slot]) != -1) {
            ItemData item;
            if (ItemData.isEquippable(item = new ItemData(equipId, 1))) {
               super.speed += item.attack;
               this.attack += item.defense;
               this.defense += item.agility;
               this.agility += item.intelligence;
               this.maxHp += item.hitRate;
               this.maxMp += item.evasion;
               this.goldRate += item.duration;
               this.expRate += item.cost;
            } else {
               StringBuffer message = new StringBuffer();
               GameUtils.logError(message.append("equipments error. index=").append(slot).append(" id=").append(equipId).toString(), new IllegalArgumentException());
            }
         }
      }

      this.applyPartnerBonuses();
      // Unlike the slots, equipmentId is applied with no equippable check and no -1 test.
      ItemData equipment = new ItemData(this.equipmentId, 1);
      super.speed += equipment.attack;
      this.attack += equipment.defense;
      this.defense += equipment.agility;
      this.agility += equipment.intelligence;
      this.maxHp += equipment.hitRate;
      this.maxMp += equipment.evasion;
      this.goldRate += equipment.duration;
      this.expRate += equipment.cost;
      super.speed += CombatFormulas.baseCooldown(this.gender);
      this.attack += CombatFormulas.baseDelay(this.gender);
      // The active gender selects which entries of the gear arrays apply; gearStats adds seven
      // times its value to defense and three times its value to agility.
      super.speed += this.gearAttack[this.gender];
      this.attack += this.gearDefense[this.gender];
      this.defense += this.gearStats[this.gender] * 7;
      this.agility += this.gearStats[this.gender] * 3;
      // keep current hp/mp at the same proportion of the new maximums
      if (oldMaxHp > 0) {
         // Integer scaling: hp 50 of 100 with a new maxHp of 120 gives 50*120/100 = 60, and any
         // remainder is truncated.
         super.hp = this.maxHp * oldHp / oldMaxHp;
      }

      if (oldMaxMp > 0) {
         this.currentMp = (short)(this.maxMp * oldMp / oldMaxMp);
      }

      // The clamp covers the first call, where no rescale happened, and any case where the old
      // values lay outside their range.
      super.hp = GameUtils.clamp(super.hp, 0, this.maxHp);
      this.currentMp = (short)GameUtils.clamp(this.currentMp, 0, this.maxMp);
   }

   private void applyPartnerBonuses() {
      for (int i = 0; i < this.partnerIds.length; ++i) {
         short partnerId = this.partnerIds[i];
         Skill skill;
         // Only passive skills contribute, built at the partner's current level, so a partner's
         // level-up changes its bonus.
         if (Skill.isPassive(skill = new Skill(partnerId, this.partnerLevels[i]))) {
            super.speed += skill.cooldown;
            this.attack += skill.manaCost;
            this.defense += skill.hitCount;
            this.agility += skill.duration;
            this.maxHp += skill.castTime;
            this.maxMp += skill.range;
         }
      }

   }

   /**
    * Repeating the current index changes nothing and, with notify set, shows a different message
    * from a real switch.
    */
   public final void setGender(int index, boolean notify) {
      if (this.gender == index) {
         if (notify) {
            Dialog.showMessage("此人已出战", false);
         }
      } else {
         this.gender = (short)index;
         this.recalculateStats();
         if (notify) {
            Dialog.showMessage("设置成功", false);
         }
      }

   }

   /**
    * idx must be 0 or 1, the length of gearStats; the new value takes effect through the rebuild.
    */
   public final void setModeBonus(int idx, int value) {
      this.gearStats[idx] = (short)value;
      this.recalculateStats();
   }

   public final String getGenderName() {
      // Any value other than 0 gives the second name.
      return this.gender == 0?"小唯":"婴咛";
   }

   public final boolean removeItem(short itemId) {
      return this.removeItem(itemId, (short)1);
   }

   public final boolean removeItem(ItemData item) {
      short itemId = item.itemId;
      return this.removeItem(itemId, (short)1);
   }

   /**
    * Picks the first stack with this id that holds at least amount; if no stack qualifies, nothing
    * changes and the result is false.
    */
   public final boolean removeItem(short itemId, short amount) {
      for (int i = 0; i < this.itemIds.length; ++i) {
         if (this.itemIds[i] == itemId && this.itemCounts[i] >= amount) {
            this.itemCounts[i] = (short)(this.itemCounts[i] - amount);
            int remaining = 0;

            for (int j = 0; j < this.itemIds.length; ++j) {
               if (this.itemCounts[j] > 0) {
                  ++remaining;
               }
            }

            // compact the inventory when a stack ran out
            if (remaining != this.itemIds.length) {
               short[] newIds = new short[remaining];
               short[] newCounts = new short[remaining];
               int target = 0;

               for (int j = 0; j < this.itemIds.length; ++j) {
                  if (this.itemCounts[j] > 0) {
                     newIds[target] = this.itemIds[j];
                     newCounts[target] = this.itemCounts[j];
                     ++target;
                  }
               }

               this.itemIds = newIds;
               this.itemCounts = newCounts;
            }

            return true;
         }
      }

      return false;
   }

   public final boolean addItem(ItemData item) {
      short itemId = item.itemId;
      return this.addItem(itemId, (short)1);
   }

   public final boolean addItem(short itemId) {
      return this.addItem(itemId, (short)1);
   }

   /**
    * Adds to an existing stack when the id is present, otherwise appends a new stack at the end;
    * the result is always true. The sum is cast to short.
    */
   public final boolean addItem(short itemId, short amount) {
      for (int i = 0; i < this.itemIds.length; ++i) {
         if (this.itemIds[i] == itemId) {
            this.itemCounts[i] = (short)(this.itemCounts[i] + amount);
            return true;
         }
      }

      short[] newIds = new short[this.itemIds.length + 1];
      short[] newCounts = new short[this.itemIds.length + 1];
      System.arraycopy(this.itemIds, 0, newIds, 0, this.itemIds.length);
      System.arraycopy(this.itemCounts, 0, newCounts, 0, this.itemCounts.length);
      newIds[newIds.length - 1] = itemId;
      newCounts[newCounts.length - 1] = amount;
      this.itemIds = newIds;
      this.itemCounts = newCounts;
      return true;
   }

   public final ItemData[] getItems() {
      Vector items = new Vector(this.itemIds.length);

      // One ItemData per stack, in stack order.
      for (int i = 0; i < this.itemIds.length; ++i) {
         items.addElement(new ItemData(this.itemIds[i], this.itemCounts[i]));
      }

      ItemData[] result = new ItemData[items.size()];
      items.copyInto(result);
      return result;
   }

   public final ItemData[] getEquipments() {
      ItemData[] equipments = new ItemData[4];

      // Only slots 1 to 4 are returned, as entries 0 to 3; an empty slot leaves a null entry.
      for (int i = 0; i < equipments.length; ++i) {
         short equipId;
         if ((equipId = this.equipSlots[i + 1]) != -1) {
            equipments[i] = new ItemData(equipId, 1);
         }
      }

      return equipments;
   }

   public final Skill[] getPartnersOfType(short category) {
      Vector partners = new Vector(this.partnerIds.length);

      for (int i = 0; i < this.partnerIds.length; ++i) {
         Skill skill;
         // Each Skill is built at the partner's stored level, and only those whose category equals
         // the argument are kept.
         if ((skill = new Skill(this.partnerIds[i], this.partnerLevels[i])).category == category) {
            partners.addElement(skill);
         }
      }

      Skill[] result = new Skill[partners.size()];
      partners.copyInto(result);
      return result;
   }

   public static String formatSignedDelta(int value) {
      // Returns null for zero, so callers can omit the text; 5 gives "+5" and -3 gives "-3".
      return value != 0?(value > 0?"+" + Integer.toString(value):Integer.toString(value)):null;
   }

   public static String formatSignedValue(int value) {
      // Zero counts as non-negative here, so 0 gives "+0".
      return value >= 0?"+" + Integer.toString(value):Integer.toString(value);
   }

   public final String toString() {
      return super.toString();
   }

   public final int computeDamage(Combatant target, Skill skill) {
      int roll;
      // The result is -1 whenever the roll does not exceed agility, so a higher agility yields -1
      // more often; otherwise it is damageTaken with the target first and this hero second.
      return (roll = GameUtils.randomInt(0, 1000)) > this.agility?CombatFormulas.damageTaken(target, this):-1;
   }

   public final void fightTurn(Creature enemy, StringBuffer log, int spawnRow) {
      int expReward = CombatFormulas.levelPenalty(this, enemy);
      // From level 50 up, addExp still runs with 0, so the log line appears and checkLevelUp
      // clears the stored experience.
      if (super.level < 50) {
         this.addExp(expReward, log);
      } else {
         this.addExp(0, log);
      }

      log.append("|");
      boolean anyLeveled = false;

      for (int i = 0; i < this.partnerIds.length; ++i) {
         // Only partners that pass TaskInfo.isBeyondIntro are checked. The threshold is timesTen
         // of the level, and a partner gains at most one level per call even when its exp covers
         // several thresholds.
         if (TaskInfo.isBeyondIntro(this.partnerIds[i])) {
            int required = CombatFormulas.timesTen(this.partnerLevels[i]);
            if (this.partnerLevels[i] < 10) {
               if (this.partnerExps[i] >= required) {
                  ++this.partnerLevels[i];
                  this.partnerExps[i] -= required;
                  log.append((new Skill(this.partnerIds[i], 0)).name);
                  log.append("升至");
                  log.append(this.partnerLevels[i]);
                  log.append("级|");
                  anyLeveled = true;
               }
            } else {
               // Partners at level 10 or above are pinned to 10 with no exp.
               this.partnerExps[i] = 0;
               this.partnerLevels[i] = 10;
            }
         }
      }

      this.addGold(CombatFormulas.expGain(this, enemy), log);
      int dropId;
      int dropChance;
      // A spawnRow of -1 uses the current scene level's entry in tierOffsets with a fixed chance
      // of 7; otherwise columns 1 and 2 of that spawn row give the item id and the chance. An id
      // of 0 or below means no drop.
      if (spawnRow == -1) {
         dropId = CombatFormulas.tierOffsets[World.getScene().level];
         dropChance = 7;
      } else {
         dropId = CombatFormulas.spawnRows[spawnRow][1];
         dropChance = CombatFormulas.spawnRows[spawnRow][2];
      }

      if (dropId > 0 && GameUtils.randomInt(0, 100) < dropChance) {
         ItemData drop = new ItemData(dropId, 1);
         this.addItem(drop);
         log.append("|");
         log.append("获得");
         log.append(drop.name);
      }

      log.append("|");
      boolean trustRaised = false;
      // The gender picks ScriptEngine.variables[5] or [6]; the counter stops at 100 and the log
      // then shows the full message instead of +1.
      if (this.gender == 0) {
         if (ScriptEngine.variables[5] < 100) {
            ++ScriptEngine.variables[5];
            trustRaised = true;
         }
      } else if (ScriptEngine.variables[6] < 100) {
         ++ScriptEngine.variables[6];
         trustRaised = true;
      }

      log.append(this.getGenderName());
      if (trustRaised) {
         log.append("信赖+1");
      } else {
         log.append("信赖已满");
      }

   }

   /**
    * getPartnerLevel, getPartnerExp and getPartnerExpToNext all use the first matching index and
    * return -1 when the partner is absent.
    */
   public final int getPartnerLevel(int partnerId) {
      for (int i = 0; i < this.partnerIds.length; ++i) {
         if (this.partnerIds[i] == partnerId) {
            return this.partnerLevels[i];
         }
      }

      return -1;
   }

   public final int getPartnerExp(int partnerId) {
      for (int i = 0; i < this.partnerIds.length; ++i) {
         if (this.partnerIds[i] == partnerId) {
            return this.partnerExps[i];
         }
      }

      return -1;
   }

   public final int getPartnerExpToNext(int partnerId) {
      for (int i = 0; i < this.partnerIds.length; ++i) {
         if (this.partnerIds[i] == partnerId) {
            return CombatFormulas.timesTen(this.partnerLevels[i]);
         }
      }

      return -1;
   }

   public final void applyKillerEffect(StringBuffer log) {
      boolean raised = false;
      // Same gender-keyed pattern as in fightTurn, using ScriptEngine.variables[3] and [4] with
      // the same cap of 100.
      if (this.gender == 0) {
         if (ScriptEngine.variables[3] < 100) {
            ++ScriptEngine.variables[3];
            raised = true;
         }
      } else if (ScriptEngine.variables[4] < 100) {
         ++ScriptEngine.variables[4];
         raised = true;
      }

      log.append("少女杀手效果发动，");
      log.append(this.getGenderName());
      if (raised) {
         log.append("情感+1。");
      } else {
         log.append("情感已满。");
      }

   }

   public final void addGold(int amount, StringBuffer log) {
      log.append("获得金钱");
      log.append(amount);
      // The log shows the raw amount, plus the rate only when it exceeds 100; a rate below 100
      // still reduces the gain. Example: 30 at 150% logs "30*150%" and adds 45.
      if (this.goldRate > 100) {
         log.append("*");
         log.append(this.goldRate);
         log.append("%");
      }

      amount = amount * this.goldRate / 100;
      this.gold += amount;
   }

   /**
    * Adds gold without scaling or logging, unlike addGold.
    */
   public final void gainGold(int amount) {
      this.gold += amount;
   }

   public final void addExp(int amount, StringBuffer log) {
      log.append("获得经验");
      log.append(amount);
      if (this.expRate > 100) {
         log.append("*");
         log.append(this.expRate);
         log.append("%");
      }

      // Scaled the same way as gold; checkLevelUp may then raise the level several times in a row.
      amount = amount * this.expRate / 100;
      this.currentExp += amount;
      this.checkLevelUp(log);
   }

   /**
    * Returns true only when a level was gained.
    */
   private boolean checkLevelUp(StringBuffer log) {
      if (super.level >= 50) {
         this.currentExp = 0;
         return false;
      } else if (this.currentExp >= this.expToNextLevel) {
         // At or above PaidUnlockManager.levelLimit, leveling goes on only if confirmAndSend(5)
         // returns true; otherwise experience is held one point below the threshold, so the next
         // gain triggers the check again.
         if (super.level >= PaidUnlockManager.levelLimit) {
            StringBuffer message = new StringBuffer();
            Dialog.showNotice(message.append("等级达到").append(PaidUnlockManager.levelLimit).append("级上限").toString());
            if (!PaidUnlockManager.confirmAndSend(5)) {
               this.currentExp = this.expToNextLevel - 1;
               return false;
            }
         }

         // The rebuild also resets expToNextLevel for the new level, so the recursive check
         // compares the leftover amount with the new threshold. Example: 250 exp against 100
         // leaves 150; a new threshold of 120 leaves 30, and the next check returns false.
         this.currentExp -= this.expToNextLevel;
         ++super.level;
         this.recalculateStats();
         log.append("|等级升至");
         log.append(super.level);
         log.append("级");

         // keep leveling while enough experience is left over
         while(this.checkLevelUp(log)) {
            ;
         }

         // Every level gained in the chain refills hp and mp after the nested checks finish.
         this.refillVitals();
         return true;
      } else {
         return false;
      }
   }

   public final int getFavorCount() {
      // Like getItemCount, this returns -1 when no stack of that id exists.
      return this.getItemCount(36);
   }

   public final boolean isAffectionFull() {
      return this.affection >= this.affectionMax;
   }

   public final boolean hasPartner(int partnerId) {
      for (int i = 0; i < this.partnerIds.length; ++i) {
         if (partnerId == this.partnerIds[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * An id that is already present is rejected with false. A new partner starts at level 1 with 0
    * exp, and the rebuild picks up its passive bonus.
    */
   public final boolean addPartner(short partnerId) {
      for (int i = 0; i < this.partnerIds.length; ++i) {
         if (this.partnerIds[i] == partnerId) {
            return false;
         }
      }

      short[] newIds = new short[this.partnerIds.length + 1];
      short[] newLevels = new short[this.partnerLevels.length + 1];
      short[] newExps = new short[this.partnerExps.length + 1];
      System.arraycopy(this.partnerIds, 0, newIds, 0, this.partnerIds.length);
      System.arraycopy(this.partnerLevels, 0, newLevels, 0, this.partnerLevels.length);
      System.arraycopy(this.partnerExps, 0, newExps, 0, this.partnerExps.length);
      newIds[newIds.length - 1] = partnerId;
      newLevels[newLevels.length - 1] = 1;
      newExps[newExps.length - 1] = 0;
      this.partnerIds = newIds;
      this.partnerLevels = newLevels;
      this.partnerExps = newExps;
      this.recalculateStats();
      return true;
   }

   public final boolean changeGold(int delta) {
      int newGold;
      // A change that would leave gold below zero is refused, and gold stays unchanged.
      if ((newGold = this.gold + delta) < 0) {
         return false;
      } else {
         this.gold = newGold;
         return true;
      }
   }

   /**
    * Returns the first matching stack's count, or -1 when the id is absent, so callers must not
    * treat the result as a plain quantity.
    */
   public final int getItemCount(int itemId) {
      for (int i = 0; i < this.itemIds.length; ++i) {
         if (this.itemIds[i] == itemId) {
            return this.itemCounts[i];
         }
      }

      return -1;
   }
}

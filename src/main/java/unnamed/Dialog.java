package unnamed;

import com.jalsatix.game.XMIDlet;

/**
 * Every modal screen: the title, save slots, notices, spoken lines, the battle command pad, the
 * six-tab menu, the system menu and the shop. Each one runs its own frames between
 * World.getDialog and World.limitFrameRate, reads keys only in between, and returns when closed.
 * OK is the left soft key or fire; back is isLeftSoftPressed, which is the right soft key.
 */
public class Dialog {

   /**
    * Static, so the six-tab menu opens again on the tab it was left on; open() never resets it.
    */
   public static int currentTab = 0;
   public static final String[] tabs = {"状态", "队伍", "技能", "背包", "任务", "地图"};
   // Battle actions 0..8 are the digits 1..9: attack, five specials, rage, medicine, auto. An
   // action's skill id is its entry here; -1 has no skill (medicine heals without one).
   public static final int[] skillIds = {0, 3, 4, 5, 6, 7, 8, -1, 0};
   /**
    * The second role's table differs only at action 6, where rage is skill 9 instead of 8.
    */
   public static final int[] altSkillIds = {0, 3, 4, 5, 6, 7, 9, -1, 0};
   // Whether an action needs the approach; medicine is taken at home.
   public static final boolean[] slotEnabled = {true, true, true, true, true, true, true, false, true};
   // The prologue hero uses the second role's animation, so it uses that role's table.
   public static final int[] defaultSlots = altSkillIds;
   /**
    * The same array as slotEnabled, not a copy, so a write through either name shows in both.
    */
   public static final boolean[] defaultReady = slotEnabled;
   // Pad icons are frames of i_skillicon: the skill id, then the two extra frames after the skills.
   public static final int[] firstRoleSkills = {0, 3, 4, 5, 6, 7, 8, Skill.skillCount, Skill.skillCount + 1};
   /**
    * Matches altSkillIds in cells 0..6; only the two extra frames after the skills differ from the
    * skill ids.
    */
   public static final int[] secondRoleSkills = {0, 3, 4, 5, 6, 7, 9, Skill.skillCount, Skill.skillCount + 1};
   // A pad cell 0..6 shows only once its skill is learned, the same test Battle uses.
   public static final int[] slotPartners = skillIds;
   // Key bits of the digits 1..9.
   private static final int[] digitKeys = {128, 1, 2, 64, 256, 4, 32, 16, 8};

   /**
    * The title menu. It returns after each choice, and World.run calls it again while the game is
    * in mode 0.
    */
   public static void show() {
      // This runs each time the title menu is shown again, not only once at start.
      if(GameUtils.enabled) {
         GameUtils.playSound(0, true);
      }

      String url = PaidUnlockManager.findChannelUrl();
      // The extra row appears only when a channel URL is found, so "退出" is always the last row.
      String[] items = url == null ? new String[]{"新游戏", "继续游戏", "音乐", "退出"} : new String[]{"新游戏", "继续游戏", "音乐", "更多游戏", "退出"};
      int choice = choose(items, 0);
      if(choice == 0) {
         World.startNewGame();
      } else if(choice == 1) {
         World.tryStartGame();
      } else if(choice == 2) {
         World.toggleMusic();
      } else if(choice == items.length - 1) {
         World.stop();
      } else if(choice == 3 && XMIDlet.gotoWebSite(url, false)) {
         World.stop();
      }
   }

   /**
    * The three save slots. Returns true once a slot was saved or loaded, false on back. An empty
    * slot cannot be loaded.
    */
   public static boolean showStartMenu(boolean save) {
      String[][] slots = World.getSaveDescriptions();
      int sel = 0;
      // 0 while open, -1 after back, 1 after a save or load.
      int done = 0;

      while(done == 0) {
         TranslatedGraphics graphics = World.getDialog();
         MenuRenderer.drawSelectList(graphics, sel, slots);
         if(GameCanvas.isLeftSoftPressed()) {
            done = -1;
         } else if(!GameCanvas.isSoftKeyOrFirePressed()) {
            sel = pickIndex(sel, slots.length, false);
         } else if(save) {
            // Records are numbered from 1, rows from 0.
            World.saveRecord(sel + 1);
            // The shown descriptions are patched in place, so the list reflects the new save
            // without reading the records again.
            slots[sel][0] = CombatFormulas.stageNames[World.getScene().level];
            slots[sel][1] = "等级" + World.getPlayer().level;
            World.setSaveDescriptions(slots);
            done = 1;
         } else if(World.getSaveExists()[sel]) {
            World.loadRecord(sel + 1);
            done = 1;
         }

         World.limitFrameRate();
      }

      GameCanvas.resetInput();
      return done > 0;
   }

   public static boolean confirm(String question) {
      String[] lines = GameUtils.wrapText(question, 140);
      // -1 means no answer yet; drawConfirmBox returns it until a corner is tapped.
      int answer = -1;

      while(answer == -1) {
         TranslatedGraphics graphics = World.getDialog();
         // A tap on the yes or no corner answers as well.
         answer = MenuRenderer.drawConfirmBox(graphics, lines, 0, 0);
         // Keys are read after the tap, so OK or back wins over a tap in the same frame.
         if(GameCanvas.isSoftKeyOrFirePressed()) {
            answer = 1;
         } else if(GameCanvas.isLeftSoftPressed()) {
            answer = 0;
         }

         World.limitFrameRate();
      }

      GameCanvas.resetInput();
      return answer == 1;
   }

   public static void showText(String text) {
      toast(text, false);
   }

   public static void showNotice(String text) {
      toast(text, false);
   }

   public static void showMessage(String text) {
      toast(text, false);
   }

   public static void showMessage(String text, boolean landscape) {
      toast(text, landscape);
   }

   public static void showMessage(Image2 image, Image2 unused, String text) {
      box(image, null, text, null);
   }

   public static void showInfo(Image2 image, Image2 unused, String text) {
      box(image, null, text, null);
   }

   public static void showPortrait(Image2 image, Image2 unused, String text, String title, Battle battle) {
      box(image, title, text, battle);
   }

   public static void showDialog(String speaker, String text, Battle battle, boolean unused) {
      talk(speaker, text, battle, null);
   }

   public static void show(String speaker, String text, Battle battle, boolean unused) {
      talk(speaker, text, battle, null);
   }

   public static void show(String speaker, String text, WorldScene scene, short unused) {
      talk(speaker, text, null, scene);
   }

   /**
    * Moves index by one with the left/right keys when horizontal, else with up/down, wrapping
    * within 0..count-1.
    */
   public static int pickIndex(int index, int count, boolean horizontal) {
      if(GameCanvas.wasKeyTriggered(horizontal ? 64 : 1)) {
         --index;
      } else if(GameCanvas.wasKeyTriggered(horizontal ? 4 : 16)) {
         ++index;
      }

      // An empty list gives index 0. With count 3, up from 0 gives -1, which wraps to 2.
      return count < 1 ? 0 : GameUtils.wrap(index, 0, count - 1);
   }

   /**
    * The battle command pad. Digits 1..9 (or taps on the pad) append actions until MP runs out,
    * the six slots are full or the left soft key is pressed. Digit 9 returns null with choices
    * cleared, and Battle then repeats the last combo or attacks.
    */
   public static int[] selectActions(Battle battle, Hero hero, boolean[] enabled, String[] errors, int[] choices) {
      int count = 0;
      // A preview only; hero.currentMp is not changed here.
      int mp = hero.currentMp;
      String error = null;
      int result = 0;

      while(result == 0) {
         TranslatedGraphics graphics = World.getDialog();
         battle.drawFrame(graphics);
         int action = MenuRenderer.drawSkillGrid(graphics, hero, enabled, choices);
         battle.drawPlayerInfo(graphics, mp);
         if(error != null) {
            MenuRenderer.drawMultiLine(graphics, new String[]{error}, new int[]{-17}, new int[]{16777215}, 98, 20);
         }

         // A digit wins over a tap in the same frame, and of several digits the highest wins.
         for(int i = 0; i < digitKeys.length; ++i) {
            if(GameCanvas.isKeyPressed(digitKeys[i])) {
               action = i;
            }
         }

         // The soft key ends the pad only once at least one action is chosen.
         if(GameCanvas.isSoftKeyPressed() && count > 0) {
            result = 1;
         } else if(action == 8) {
            result = 2;
         } else if(action >= 0) {
            int used = 0;
            // How often this action is already in the combo, for the rage and medicine limits.
            for(int i = 0; i < count; ++i) {
               if(choices[i] == action) {
                  ++used;
               }
            }

            // The caller's message for this action, null when it is allowed; it stays shown until
            // the next pick.
            error = errors[action];
            // Rage empties the anger bar, so it fits once per combo; each medicine uses one item.
            if(action == 6 && used > 0) {
               error = "怒气不足";
            } else if(action == 7 && used >= hero.getFavorCount()) {
               error = "药品不足";
            }

            // A refused or disabled action is not added, so count and MP stay as they were.
            if(error == null && enabled[action]) {
               choices[count++] = action;
               // MP is worked out again from the whole combo instead of taking off only the last
               // skill. Cells without a skill, such as medicine, cost nothing.
               Skill[] skills = battle.buildSkillSlots(choices, battle.getSkillIds());
               mp = hero.currentMp;
               for(int i = 0; i < skills.length; ++i) {
                  if(skills[i] != null) {
                     mp -= skills[i].damage;
                  }
               }

               // Ends at once, so no action can be added past the MP or past choices.length.
               if(mp <= 0 || count == choices.length) {
                  result = 1;
               }
            }
         }

         World.limitFrameRate();
      }

      GameCanvas.resetInput();
      // Cleared to -1 so the caller sees no combo.
      if(result == 2) {
         for(int i = 0; i < choices.length; ++i) {
            choices[i] = -1;
         }

         return null;
      }

      return choices;
   }

   /**
    * The six-tab menu. Left/right pick a tab, OK enters the team, skill or bag tab, back leaves it
    * or the menu.
    */
   public static void open() {
      Hero hero = World.getPlayer();
      Actor player = World.getScene().getPlayer();
      // A copy of the walking hero for the bag tab, facing the same way; a negative frame falls
      // back to action 0.
      Actor figure = new Actor();
      figure.animation = player.animation;
      figure.setAction(Math.max(0, player.frame), false);
      Actor here = new Actor();
      here.animation = new Animation("/ui_map_sign", 0, true);
      here.setAction(3, false);
      Actor target = new Actor();
      // Shares the map-sign animation with here but shows action 2.
      target.animation = here.animation;
      target.setAction(2, false);
      Image2 map = Image2.load("/i_05.png");
      boolean inside = false;
      boolean open = true;
      int sel = 0;
      int top = 0;
      int category = 0;
      int mate = hero.gender;
      MenuRenderer.loadMenuIcons();
      MenuRenderer.refreshCamera();

      while(open) {
         TranslatedGraphics graphics = World.getDialog();
         boolean fire = GameCanvas.isSoftKeyOrFirePressed();
         boolean back = GameCanvas.isLeftSoftPressed();
         MenuRenderer.drawHud(graphics);
         switch(currentTab) {
         case 0:
            MenuRenderer.drawHeroStatus(graphics, hero);
            break;
         case 1: {
            boolean[] present = {World.containsId(1), World.containsId(2)};
            // If the shown heroine is not in the party but the other is, show the other one.
            if(!present[mate] && present[1 - mate]) {
               mate = 1 - mate;
            }

            // Each row is a value out of 100.
            int[][] values = {{ScriptEngine.variables[3 + mate], 100}, {ScriptEngine.variables[5 + mate], 100}};
            // What this heroine adds to the hero's four stats, as recalculateStats adds it.
            String[] bonus = {Hero.formatSignedValue(CombatFormulas.baseCooldown(mate) + hero.gearAttack[mate]),
                  Hero.formatSignedValue(CombatFormulas.baseDelay(mate) + hero.gearDefense[mate]),
                  Hero.formatSignedValue(hero.gearStats[mate] * 7), Hero.formatSignedValue(hero.gearStats[mate] * 3)};
            MenuRenderer.drawTeamView(graphics, hero, mate, values, bonus, mate, present);
            if(inside) {
               MenuRenderer.setOptionTarget(present[0] ? 0 : -1, present[1] ? 1 : -1, mate);
               // Only a heroine who is in the party can be chosen.
               if(fire && present[mate]) {
                  hero.setGender(mate, true);
               }

               mate = pickIndex(mate, 2, true);
            }
            break;
         }
         case 2: {
            Skill[] list = hero.getPartnersOfType((short)category);
            // At most two skills are shown at a time, starting from top.
            Skill[] window = new Skill[Math.min(2, list.length)];
            System.arraycopy(list, top, window, 0, window.length);
            MenuRenderer.drawSkillList(graphics, category, window, sel - top, new boolean[]{top > 0, top + 2 < list.length});
            if(inside) {
               MenuRenderer.setOptionTarget(0, 1, category);
               sel = pickIndex(sel, list.length, false);
               // Keeps sel on one of the two shown rows. With sel 5 and top 0, top becomes 4.
               top = GameUtils.clamp(top, sel - 1, sel);
               // Left or right both flip between the two categories, and the list restarts at its
               // first row.
               if(pickIndex(category, 2, true) != category) {
                  category = 1 - category;
                  sel = top = 0;
               }
            }
            break;
         }
         case 3: {
            ItemData[] list = hero.getItems();
            // The bag can shrink after equipping, so sel is pulled back onto the last item (0 when
            // empty).
            sel = Math.min(sel, Math.max(0, list.length - 1));
            top = scroll(top, sel);
            // No item is picked until the tab is entered, so the compare panel stays empty
            // outside.
            ItemData item = inside && sel < list.length ? list[sel] : null;
            MenuRenderer.drawItemGrid(graphics, hero, page(list, top), inside ? sel - top : -1, top + 20 < list.length, top > 0, hero.getEquipments(), compare(hero, item), figure);
            if(inside) {
               MenuRenderer.drawGridSlot(sel - top);
               if(item != null) {
                  MenuRenderer.drawItemPanel(graphics, item.description, sel - top);
               }

               if(fire && item != null && ItemData.isEquippable(item)) {
                  // The item takes the slot of its category; what was worn goes back to the bag.
                  short worn = hero.equipSlots[item.category];
                  hero.removeItem(item);
                  // -1 marks an empty slot, so nothing goes back to the bag.
                  if(worn != -1) {
                     hero.addItem(worn);
                  }

                  hero.equipSlots[item.category] = item.itemId;
                  // Stats are recomputed after each slot change, so the compare panel and status
                  // tab match the new gear.
                  hero.recalculateStats();
               }

               // A tap on a worn item (the 2x2 cells left of the bag) takes it off.
               int cell = TranslatedGraphics.getCellSize() + 3;
               // The layout is a 176x208 area centred on the screen. On a 240-wide screen, left is
               // (240-176)/2+10 = 42.
               int left = (GameCanvas.getScreenWidth() - 176 >> 1) + 10;
               int upper = (GameCanvas.getScreenHeight() - 208 >> 1) + 112;
               // Slots 1 and 2 form the top row, slots 3 and 4 the row below. Slot 0 is not in
               // this grid.
               for(int slot = 1; slot <= 4; ++slot) {
                  if(hero.equipSlots[slot] != -1 && GameCanvas.pointerInRect(left + (slot - 1) % 2 * cell, upper + (slot - 1) / 2 * cell, cell - 3, cell - 3)) {
                     hero.addItem(hero.equipSlots[slot]);
                     hero.equipSlots[slot] = -1;
                     hero.recalculateStats();
                  }
               }

               sel = moveGrid(sel, list.length);
            }
            break;
         }
         case 4: {
            // Variable 20 holds the current task; 0 means none.
            int task = ScriptEngine.variables[20];
            // A task number outside the names table shows an empty list.
            TaskInfo[] list = task > 0 && task < TaskInfo.names.length ? new TaskInfo[]{new TaskInfo(task)} : new TaskInfo[0];
            MenuRenderer.drawShopList(graphics, 0, list, 0, new boolean[2]);
            break;
         }
         default:
            MenuRenderer.drawHeroSelect(graphics, map, here, target);
         }

         // The tab code above ran with the old value of inside, so the OK that enters a tab does
         // not also act in it.
         if(inside) {
            inside = !back;
         } else if(fire) {
            // Status, tasks and map have nothing to enter; OK on them does nothing.
            inside = currentTab >= 1 && currentTab <= 3;
         } else if(back) {
            open = false;
         } else {
            // Switching tabs resets sel and top, so a bag position does not carry over to the
            // skill list.
            int tab = pickIndex(currentTab, tabs.length, true);
            if(tab != currentTab) {
               currentTab = tab;
               sel = top = 0;
            }

            MenuRenderer.refreshCamera();
         }

         MenuRenderer.updateCamera(graphics);
         World.limitFrameRate();
      }

      MenuRenderer.releaseMenuIcons();
      GameCanvas.resetInput();
   }

   /**
    * The system menu: save, load, music, the paid features and back to the title.
    */
   public static void close() {
      String[] items = {"存档", "读档", "音乐", "吞食天地", "少女杀手", "剑神一笑", "返回主菜单"};
      int sel = 0;

      // choose returns -1 on back, which ends the loop. sel is kept, so each return lands on the
      // row last used.
      while((sel = choose(items, sel)) != -1) {
         if(sel == 0) {
            // The menu stays open after a save, whether or not one was made.
            showStartMenu(true);
         } else if(sel == 1) {
            // A load ends the scene, so the menu closes at once.
            if(showStartMenu(false)) {
               return;
            }
         } else if(sel == 2) {
            World.toggleMusic();
         } else if(sel <= 5) {
            // Rows 3..5 are paid features 2..4.
            if(confirm(CombatFormulas.skillDescriptions[sel - 3]) && !PaidUnlockManager.isFlagSet(sel - 1)) {
               PaidUnlockManager.confirmAndSend(sel - 1);
            }
         } else if(confirm("是否返回主菜单")) {
            World.returnToTitle();
            return;
         }
      }
   }

   /**
    * The shop of script command 33, selling the items of CombatFormulas.pathNodes[idx]. The rows
    * are buy, sell and leave; a sold item brings half its price.
    */
   public static void showEntry(short idx) {
      Hero hero = World.getPlayer();
      ItemData[] stock = new ItemData[CombatFormulas.pathNodes[idx].length];
      for(int i = 0; i < stock.length; ++i) {
         // A negative quantity hides the count label.
         stock[i] = new ItemData(CombatFormulas.pathNodes[idx][i], -1);
      }

      boolean inside = false;
      boolean open = true;
      int row = 0;
      int sel = 0;
      int top = 0;
      MenuRenderer.loadMenuIcons();

      while(open) {
         TranslatedGraphics graphics = World.getDialog();
         boolean fire = GameCanvas.isSoftKeyOrFirePressed();
         boolean back = GameCanvas.isLeftSoftPressed();
         MenuRenderer.drawHud(graphics);
         // Row 1 sells from the bag. Rows 0 and 2 show the stock, and row 2 is never entered.
         ItemData[] list = row == 1 ? hero.getItems() : stock;
         sel = Math.min(sel, Math.max(0, list.length - 1));
         top = scroll(top, sel);
         ItemData item = inside && sel < list.length ? list[sel] : null;
         MenuRenderer.drawRoleGrid(graphics, hero, page(list, top), inside ? sel - top : -1, top + 20 < list.length, top > 0, row, compare(hero, item));
         if(inside) {
            MenuRenderer.drawGridSlot(sel - top);
            if(item != null) {
               MenuRenderer.drawItemPanel(graphics, item.description, sel - top);
            }

            if(fire && item != null) {
               trade(hero, item, row == 0);
            } else if(back) {
               inside = false;
            } else {
               sel = moveGrid(sel, list.length);
            }
         } else {
            MenuRenderer.drawRowSlot(row);
            if(fire) {
               // OK on row 2 closes the shop; on rows 0 and 1 it enters the grid from the first
               // cell.
               open = row != 2;
               inside = open;
               sel = top = 0;
            } else if(back) {
               open = false;
            } else {
               row = pickIndex(row, 3, false);
            }
         }

         MenuRenderer.updateCamera(graphics);
         World.limitFrameRate();
      }

      MenuRenderer.releaseMenuIcons();
      GameCanvas.resetInput();
   }

   private static void trade(Hero hero, ItemData item, boolean buying) {
      // Integer halving: an item priced 15 sells for 7.
      int price = buying ? item.price : item.price / 2;
      // Buying is capped at what the gold can pay for, and Math.max keeps a free item from
      // dividing by zero. Selling is capped at the number owned.
      int total = buying ? hero.gold / Math.max(1, price) : hero.getItemCount(item.itemId);
      // With nothing to buy or sell, the count dialog is never shown.
      if(total < 1) {
         showMessage("金钱不足");
         return;
      }

      int count = 1;
      boolean open = true;

      while(open) {
         TranslatedGraphics graphics = World.getDialog();
         MenuRenderer.drawPurchaseDialog(graphics, item.name, price, count, total, true, hero.gold);
         if(GameCanvas.isSoftKeyOrFirePressed()) {
            if(buying) {
               // Gold and items change only on OK; back leaves both untouched.
               hero.changeGold(-count * price);
               hero.addItem(item.itemId, (short)count);
            } else {
               hero.removeItem(item.itemId, (short)count);
               hero.changeGold(count * price);
            }

            open = false;
         } else if(GameCanvas.isLeftSoftPressed()) {
            open = false;
         } else {
            // Up or right adds one, down or left takes one off. The count stays within 1..total.
            count = GameUtils.clamp(count + (GameCanvas.wasKeyTriggered(1 | 4) ? 1 : 0) - (GameCanvas.wasKeyTriggered(16 | 64) ? 1 : 0), 1, total);
         }

         World.limitFrameRate();
      }

      GameCanvas.resetInput();
   }

   /**
    * A vertical list in a box; returns the chosen row, or -1 on back.
    */
   private static int choose(String[] items, int sel) {
      // -2 means still open, since -1 already means back.
      int result = -2;

      while(result == -2) {
         TranslatedGraphics graphics = World.getDialog();
         // At the title there is neither a battle nor a scene, and drawHud draws nothing.
         MenuRenderer.drawButton(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
         MenuRenderer.drawHud(graphics);
         MenuRenderer.drawDialog(graphics, null, items, sel, true, false);
         graphics.setColor(16777178);
         graphics.drawSoftKeys("确定", "返回");
         if(GameCanvas.isSoftKeyOrFirePressed()) {
            result = sel;
         } else if(GameCanvas.isLeftSoftPressed()) {
            result = -1;
         } else {
            sel = pickIndex(sel, items.length, false);
         }

         World.limitFrameRate();
      }

      GameCanvas.resetInput();
      return result;
   }

   /**
    * One line in a bar, for 15 frames or until OK.
    */
   private static void toast(String text, boolean landscape) {
      // Setting frames to 0 ends the loop after this frame.
      for(int frames = 15; frames > 0; --frames) {
         TranslatedGraphics graphics = World.getDialog();
         MenuRenderer.drawCenteredText(graphics, text, 16777178, landscape);
         if(GameCanvas.isSoftKeyOrFirePressed()) {
            frames = 0;
         }

         World.limitFrameRate();
      }

      GameCanvas.resetInput();
   }

   /**
    * Lines split at '|' in a box, with the image centred above it, until OK. Without a battle the
    * background is the running battle or scene, if any.
    */
   private static void box(Image2 image, String title, String text, Battle battle) {
      String[] lines = GameUtils.wrapText(text, 100);
      // The top of drawDialog's untitled full-screen box.
      int boxTop = (GameCanvas.getScreenHeight() - 21 * lines.length - 9 >> 1) - 10;
      boolean open = true;

      while(open) {
         TranslatedGraphics graphics = World.getDialog();
         if(battle != null) {
            battle.drawFrame(graphics);
         } else {
            MenuRenderer.drawHud(graphics);
         }

         MenuRenderer.drawDialog(graphics, title, lines, -1, true, false);
         if(image != null) {
            // Anchor 33 is HCENTER|BOTTOM, so the image sits on the box's top edge. Math.max keeps
            // a tall image from going above the screen.
            graphics.drawImage(image, GameCanvas.getScreenWidth() >> 1, Math.max(boxTop, image.getHeight()), 33);
         }

         open = !GameCanvas.isSoftKeyOrFirePressed();
         World.limitFrameRate();
      }

      GameCanvas.resetInput();
   }

   /**
    * Spoken lines in the bottom box with the speaker's name and portrait, page by page. The rows
    * appear left to right; OK shows the whole page, then turns it. Colour codes carry over pages.
    */
   private static void talk(String speaker, String text, Battle battle, WorldScene scene) {
      String[] lines = ExtendedUtils.splitLines(text, GameCanvas.getScreenWidth() - 44);
      // Each row takes 23 px after 3 px of frame: a 72-high frame gives 3 rows.
      int rows = (MenuRenderer.frameSprites[0].getHeight() - 3) / 23;
      // There is no scene during the prologue battle, and so no portrait.
      Object face = World.getScene() == null ? null : World.getScene().loadResource(speaker);
      ExtendedUtils.defaultColor = 16777178;

      for(int first = 0; first < lines.length; first += rows) {
         String[] page = new String[rows];
         // How much of each row is revealed so far; drawOptionList draws rows only this wide.
         int[] widths = new int[rows];
         for(int i = 0; i < rows && first + i < lines.length; ++i) {
            page[i] = lines[first + i];
         }

         int color = ExtendedUtils.defaultColor;
         boolean open = true;

         while(open) {
            TranslatedGraphics graphics = World.getDialog();
            if(battle != null) {
               battle.drawFrame(graphics);
            } else if(scene != null) {
               scene.renderFrame(graphics, false);
            }

            if(face instanceof Image2) {
               // Anchor 36 is LEFT|BOTTOM, so the portrait stands on the top of the bottom box.
               graphics.drawImage((Image2)face, 0, GameCanvas.getScreenHeight() - 80, 36);
            } else if(face instanceof Actor) {
               ((Actor)face).setAction(0, false);
               ((Actor)face).drawAt(graphics, 40, GameCanvas.getScreenHeight() - 80);
               ((Actor)face).advanceFrame();
            }

            MenuRenderer.drawOptionList(graphics, speaker, page, color, 0, widths);
            boolean shown = true;
            // Only the first row not yet fully shown grows, by 12 px a frame, so rows appear one
            // after another. shown stays true only when every row is complete.
            for(int i = 0; i < rows; ++i) {
               if(shown && page[i] != null && widths[i] < ExtendedUtils.measureWidth(page[i])) {
                  widths[i] += 12;
                  shown = false;
               }
            }

            if(GameCanvas.isSoftKeyOrFirePressed()) {
               // shown is tested before the widths are filled, so the first OK completes the page
               // and a second OK turns it.
               open = !shown;
               for(int i = 0; i < rows; ++i) {
                  widths[i] = GameCanvas.getScreenWidth();
               }
            }

            World.limitFrameRate();
         }
      }

      GameCanvas.resetInput();
   }

   /**
    * The 20 cells of a bag or shop grid, from item top on.
    */
   private static ItemData[] page(ItemData[] list, int top) {
      // Always 20 cells; cells past the end of the list stay null.
      ItemData[] cells = new ItemData[20];
      for(int i = 0; i < cells.length && top + i < list.length; ++i) {
         cells[i] = list[top + i];
      }

      return cells;
   }

   /**
    * Keeps sel within the five rows of four shown from top.
    */
   private static int scroll(int top, int sel) {
      // With sel 22 (row 5), top stays within 4..20, so rows 1..5 or later are shown. Top 0 would
      // become 4.
      return GameUtils.clamp(top, (sel / 4 - 4) * 4, sel / 4 * 4);
   }

   private static int moveGrid(int sel, int count) {
      if(GameCanvas.wasKeyTriggered(64)) {
         --sel;
      } else if(GameCanvas.wasKeyTriggered(4)) {
         ++sel;
      } else if(GameCanvas.wasKeyTriggered(1)) {
         sel -= 4;
      } else if(GameCanvas.wasKeyTriggered(16)) {
         sel += 4;
      }

      // Clamped, not wrapped: with 10 items, down from cell 8 gives 12, which becomes 9.
      return GameUtils.clamp(sel, 0, Math.max(0, count - 1));
   }

   /**
    * How wearing item would change the hero's four stats (null for no change), or null when it
    * cannot be worn.
    */
   private static String[] compare(Hero hero, ItemData item) {
      if(item == null || !ItemData.isEquippable(item)) {
         return null;
      }

      // Against an empty slot the full stats of the item count as the change.
      int[] worn = new int[4];
      if(hero.equipSlots[item.category] != -1) {
         // Built from the worn id only to read its stats; the quantity does not matter here.
         ItemData old = new ItemData(hero.equipSlots[item.category], 1);
         worn = new int[]{old.attack, old.defense, old.agility, old.intelligence};
      }

      return new String[]{Hero.formatSignedDelta(item.attack - worn[0]), Hero.formatSignedDelta(item.defense - worn[1]),
            Hero.formatSignedDelta(item.agility - worn[2]), Hero.formatSignedDelta(item.intelligence - worn[3])};
   }
}

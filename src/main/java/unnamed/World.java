/*
 * Runs the game's main thread and keeps the game state that persists between scenes. run loads the
 * data tables from resource streams, prepares the record store and asks whether to play music. It
 * then loops: mode 0 shows the title dialog and mode 1 builds a ScriptScene and runs its frames
 * until sceneActive is cleared. enterScene, loadRecord and returnToTitle end a scene by setting
 * the static scene and spawn fields and clearing sceneActive, and run acts on those fields when it
 * builds the next scene. Each frame pairs getDialog with limitFrameRate. Saves go to the record
 * store "r1_rms", and serializeGame must write fields in the same order that loadRecord reads
 * them.
 */
package unnamed;

import com.jalsatix.game.XMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class World implements Runnable {

   private static World instance;
   /**
    * Minimum milliseconds per frame, taken from XMIDlet.SPF. limitFrameRate waits until this much
    * time has passed since frameStartTime.
    */
   private static int frameDelay;
   /**
    * Cleared by stop. The outer loop in run checks it only between passes, so the app quits after
    * the current dialog or scene returns.
    */
   private static boolean running = true;
   /**
    * 0 makes run show the title dialog and 1 makes it build and run a scene. Any other value makes
    * the outer loop do nothing on each pass.
    */
   private static int gameMode = 0;
   private static long frameStartTime = 0L;
   /**
    * Incremented once per limitFrameRate call, so it counts frames that were presented.
    */
   private static int frameCount;

   private static String[] saveNames;
   /**
    * Replaced by resetWorld and loadRecord. writePlayerState reads it, so one of those must run
    * before a slot is saved.
    */
   private static Hero player;
   /**
    * Small list of ids that addId keeps free of duplicates. It is saved as a length byte followed
    * by one byte per entry, and resetWorld restarts it as the single id 0.
    */
   private static byte[] ownedIds;
   /**
    * The inner loop in run calls runFrame while this is true. enterScene, loadRecord and
    * returnToTitle clear it to end the current scene.
    */
   private static boolean sceneActive = true;
   private static WorldScene scene;
   private static int sceneId = 0;
   /**
    * Placement for the next scene, used only when pendingEvent is not -1. The player is moved to
    * the position of actor pendingSpawn, or to spawnX/spawnY when pendingSpawn is -1.
    */
   private static int pendingSpawn = -1;
   private static int pendingEvent = -1;
   private static int spawnX = -1;
   private static int spawnY = -1;
   /**
    * Set by startNewGame. The next runScene call consumes it and switches the scene to render mode
    * 4 instead of playing a transition.
    */
   private static boolean pendingReturn = false;
   static {
      String[]            defaultSlotNames;
      (defaultSlotNames = new String[4])[0] = "暂无存档";
      defaultSlotNames[1] = "第二存档";
      defaultSlotNames[2] = "第三存档";
      defaultSlotNames[3] = "**存档";
   }

   public World(int unused) {
      instance = this;
      frameDelay = XMIDlet.SPF;
   }

   public final void run() {
      // Blocks until the canvas UI exists, because the logos drawn next need it.
      GameCanvas.waitForUi();

      try {
         PaidUnlockManager.showStartupLogos();
         ScriptEngine.startScript("/script.dat");
         MenuRenderer.loadIcons();
         // The tables are read in a fixed order from one sequential stream, so the read order must
         // match the file layout exactly.
         DataInputStream itemStream = GameUtils.openStream("/item.dat");
         ItemData.typeTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.nameTable = ExtendedUtils.readStringArray(itemStream);
         ItemData.priceTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.descriptionTable = ExtendedUtils.readStringArray(itemStream);
         ItemData.attackTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.defenseTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.agilityTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.intelligenceTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.hitRateTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.evasionTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.durationTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.costTable = ExtendedUtils.readShortArray(itemStream);
         ItemData.iconTable = ExtendedUtils.readShortArray(itemStream);
         // The item count comes from the length of the first table, so all other item tables are
         // indexed by the same ids.
         ItemData.itemCount = (short)ItemData.typeTable.length;
         itemStream.close();
         // The reads whose results are not stored still advance the stream to the TaskInfo block.
         // Removing any of them would shift every table read after it.
         DataInputStream missionStream = GameUtils.openStream("/mission.dat");
         ExtendedUtils.readStringArray(missionStream);
         ExtendedUtils.readStringArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         TaskInfo.names = ExtendedUtils.readStringArray(missionStream);
         TaskInfo.summaries = ExtendedUtils.readStringArray(missionStream);
         TaskInfo.levels = ExtendedUtils.readShortArray(missionStream);
         TaskInfo.rewardIds = ExtendedUtils.readShortArray(missionStream);
         TaskInfo.amounts = ExtendedUtils.readShortArray(missionStream);
         TaskInfo.targets = ExtendedUtils.readShortArray(missionStream);
         TaskInfo.counts = ExtendedUtils.readShortArray(missionStream);
         TaskInfo.labels = ExtendedUtils.readStringArray(missionStream);
         ExtendedUtils.readStringArray(missionStream);
         ExtendedUtils.readStringArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         ExtendedUtils.readShortArray(missionStream);
         missionStream.close();
         // Six shorts feed the creature stat formulas.
         DataInputStream monsterStream = GameUtils.openStream("/monster.dat");
         Creature.attackBase = monsterStream.readShort();
         Creature.defenseBase = monsterStream.readShort();
         Creature.attackGrowth = monsterStream.readShort();
         Creature.defenseGrowth = monsterStream.readShort();
         Creature.attackDivisor = monsterStream.readShort();
         Creature.defenseDivisor = monsterStream.readShort();
         monsterStream.close();
         // Fourteen base stat shorts are followed by a UTF default name.
         DataInputStream mateStream = GameUtils.openStream("/mate.dat");
         Hero.baseHealth = mateStream.readShort();
         Hero.baseMagic = mateStream.readShort();
         Hero.baseAttack = mateStream.readShort();
         Hero.baseDefense = mateStream.readShort();
         Hero.baseSpeed = mateStream.readShort();
         Hero.baseLuck = mateStream.readShort();
         Hero.baseCharm = mateStream.readShort();
         Hero.baseWisdom = mateStream.readShort();
         Hero.baseStamina = mateStream.readShort();
         Hero.baseCourage = mateStream.readShort();
         Hero.baseGrace = mateStream.readShort();
         Hero.baseVigor = mateStream.readShort();
         Hero.baseFocus = mateStream.readShort();
         Hero.baseSpirit = mateStream.readShort();
         Hero.defaultName = mateStream.readUTF();
         mateStream.close();
         Skill.loadSkillTable();
         // A short count is followed by that many UTF strings.
         DataInputStream stringStream = GameUtils.openStream("/string.dat");
         saveNames = new String[stringStream.readShort()];

         for(int index = 0; index < saveNames.length; ++index) {
            saveNames[index] = stringStream.readUTF();
         }

         stringStream.close();
         initSaveStore();
      } catch (IOException e) {
         GameUtils.logError("World.ready() error.", e);
      }
      boolean asking = true;

      TranslatedGraphics graphics;
      // Redraws the prompt every frame until an answer is given. The fire or right soft key turns
      // sound on and the left soft key turns it off.
      while(asking) {
         (graphics = getDialog()).fillScreen(0);
         graphics.drawStringCenterColored("是否开启音乐？", 16777215);
         graphics.drawSoftKeys("是", "否");
         if(GameCanvas.isSoftKeyOrFirePressed()) {
            GameUtils.enabled = true;
            asking = false;
         } else if(GameCanvas.isLeftSoftPressed()) {
            GameUtils.enabled = false;
            asking = false;
         }

         limitFrameRate();
      }

      while(running) {
         switch(gameMode) {
         case 0:
            Dialog.show();
            break;
         case 1:
            // Set before building the scene, so that the clear which ended the previous scene does
            // not end this one at once.
            sceneActive = true;
            scene = new ScriptScene(sceneId);

            try {
               scene.loadScene();
            } catch (IOException e) {
               GameUtils.logError("scene.initResource() error", e);
            }

            // A pending event comes from enterScene or from a loaded save. Placement happens only
            // in that case.
            if(pendingEvent != -1) {
               if(pendingSpawn != -1) {
                  int[] position = scene.getActorPosition(pendingSpawn);
                  scene.getPlayer().x = position[0];
                  scene.getPlayer().y = position[1];
               } else {
                  scene.getPlayer().x = spawnX;
                  scene.getPlayer().y = spawnY;
               }

               scene.getPlayer().setAction(pendingEvent, false);
               // Reset after use so that a later rebuild without a new request does not replay the
               // same placement.
               pendingEvent = -1;
               pendingSpawn = -1;
            }

            scene.linkActorChain();
            scene.updateCamera(true);
            // Scenes with level 6 skip the opening transition.
            if(!(scene.level == 6)) {
               runScene(scene, false);
            }

            scene.tickActors();

            // Runs until something clears sceneActive during a frame.
            while(sceneActive) {
               scene.runFrame();
            }

            // Plays the closing transition and frees the sprites. Nulling scene makes getScene
            // return null between scenes.
            runScene(scene, true);
            scene.releaseSprites();
            scene = null;
         }
      }

      XMIDlet.quitApp();
   }

   public static void stop() {
      running = false;
   }

   /**
    * Sets the mode to title and ends the scene loop. On its next pass the outer loop calls
    * Dialog.show.
    */
   public static void returnToTitle() {
      gameMode = 0;
      sceneActive = false;
      ScriptEngine.stopScript();
   }

   /**
    * Starts a frame: records the start time used by limitFrameRate and returns the graphics to
    * draw on.
    */
   public static TranslatedGraphics getDialog() {
      frameStartTime = System.currentTimeMillis();
      GameCanvas.updateFrame();
      return GameCanvas.getUi();
   }

   /**
    * Ends a frame by presenting it, then waits out the rest of frameDelay by yielding. For
    * example, with frameDelay 100 and 30 ms spent on the frame, it yields for about 70 ms. Time
    * spent blocked on the exit dialog counts as elapsed, so a long pause adds no extra wait.
    */
   public static void limitFrameRate() {
      GameCanvas.finishFrame();
      GameCanvas.repaintCanvas();
      ++frameCount;
      if(GameCanvas.isPaused()) {
         while(GameCanvas.isExitDialogShown()) {
            GameUtils.sleep(100L);
         }
      }

      long elapsed = System.currentTimeMillis();
      if((elapsed -= frameStartTime) < (long)frameDelay) {
         long deadline = (long)frameDelay - elapsed + System.currentTimeMillis();

         while(deadline > System.currentTimeMillis()) {
            ExtendedUtils.yieldThread();
         }
      }

   }

   public static int getFrameCount() {
      return frameCount;
   }

   public static String[] getSaveNames() {
      return saveNames;
   }

   /**
    * Asks to turn sound off or on, depending on the current state, and only changes it if the
    * player confirms.
    */
   public static void toggleMusic() {
      if(GameUtils.enabled) {
         if(Dialog.confirm("是否关闭音乐")) {
            GameUtils.enabled = false;
            GameUtils.stopSound();
         }
      } else if(Dialog.confirm("是否开启音乐")) {
         GameUtils.enabled = true;
         GameUtils.playSound(0, true);
      }

   }

   /**
    * With closing false it plays the opening transition, and with true the closing one. It renders
    * the scene each frame until graphics.animate reports that the transition is done. A set
    * pendingReturn is consumed here in place of the animation.
    */
   private static void runScene(WorldScene target, boolean closing) {
      boolean animating = true;
      if(pendingReturn) {
         pendingReturn = false;
         target.setRenderMode(4);
         return;
      }

      while(animating) {
         TranslatedGraphics graphics = getDialog();
         target.renderFrame(graphics, false);
         if(graphics.animate(closing, 0)) {
            animating = false;
         }

         limitFrameRate();
      }
   }

   /**
    * Queues a move to another scene. spawnX and spawnY are reset so a position from a loaded save
    * is not reused, and stopScript clears sceneActive's partner state so run can rebuild.
    */
   public static void enterScene(int targetSceneId, int spawnActor, int event) {
      sceneActive = false;
      sceneId = targetSceneId;
      pendingSpawn = spawnActor;
      pendingEvent = event;
      spawnX = -1;
      spawnY = -1;
      ScriptEngine.stopScript();
   }

   public static WorldScene getScene() {
      return scene;
   }

   public static void startNewGame() {
      resetWorld();
      // Runs the opening battle between two resets, so variables, item bits, player and ids
      // changed during it are discarded. pendingReturn then makes the first scene skip its opening
      // transition.
      BattleScene.startBattle();
      pendingReturn = true;
      resetWorld();
      gameMode = 1;
   }

   public static boolean tryStartGame() {
      // Enters scene mode only when the start menu returns true. Otherwise the mode is left
      // unchanged.
      if(Dialog.showStartMenu(false)) {
         gameMode = 1;
         return true;
      } else {
         return false;
      }
   }

   // Records 1-3 are save slots, 4 holds unlock data, 5 holds slot descriptions.
   private static void initSaveStore() {
      try {
         boolean created = false;
         RecordStore store;
         // A store with no records is filled with five one-byte records. A fresh store numbers
         // them 1 to 5, and a size of 1 marks a record as unused.
         if((store = RecordStore.openRecordStore("r1_rms", true)).getNumRecords() <= 0) {
            byte[] empty = new byte[]{0};

            for(int index = 0; index < 5; ++index) {
               store.addRecord(empty, 0, empty.length);
            }

            created = true;
         }

         store.closeRecordStore();
         // A new store gets the current unlock state written to record 4. An existing store has
         // record 4 read back instead.
         if(created) {
            saveRecord(4);
         } else {
            loadRecord(4);
         }
      } catch (RecordStoreException e) {
         GameUtils.logError("World.initRMS() error.", e);
      }

   }

   /**
    * Clears script variables, item bits, scene placement, player and owned ids, so the next scene
    * starts from scene 0 with a new Hero.
    */
   private static void resetWorld() {
      ScriptEngine.clearVariables();
      WorldScene.clearItemBits();
      sceneId = 0;
      pendingSpawn = -1;
      pendingEvent = -1;
      spawnX = -1;
      spawnY = -1;
      player = new Hero();
      ownedIds = new byte[]{0};
   }

   /**
    * Serializes the current state for recordId and overwrites that record in place. Record 4 holds
    * unlock data and records 1 to 3 hold slots.
    */
   public static void saveRecord(int recordId) {
      try {
         RecordStore store = RecordStore.openRecordStore("r1_rms", false);
         byte[] data = serializeGame(recordId);
         store.setRecord(recordId, data, 0, data.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         GameUtils.logError("World.saveRecord() error. recordId = " + recordId, e);
      }

   }

   /**
    * Record 4 restores unlock data. Any other record restores a full slot in the order that
    * serializeGame and writePlayerState wrote it.
    */
   public static void loadRecord(int recordId) {
      try {
         RecordStore store = RecordStore.openRecordStore("r1_rms", false);
         byte[] record = store.getRecord(recordId);

         try {
            DataInputStream in = ExtendedUtils.toDataStream(record);
            if(recordId == 4) {
               PaidUnlockManager.load(in);
            } else {
               WorldScene.loadItemBits(in);
               ScriptEngine.loadVariables(in);
               // The scene id is stored as one byte, so only ids from 0 to 127 read back
               // unchanged.
               short savedSceneId = (short)in.readByte();
               short savedX = in.readShort();
               short savedY = in.readShort();
               // serializeGame stored the player's frame here, so it comes back as pendingEvent,
               // with x and y used as spawnX/spawnY. If the save had no player, all three are -1
               // and no placement happens.
               short savedEvent = in.readShort();
               // Ends the running scene so that run rebuilds the saved scene with the restored
               // placement.
               sceneActive = false;
               sceneId = savedSceneId;
               spawnX = savedX;
               spawnY = savedY;
               pendingEvent = savedEvent;
               pendingSpawn = -1;
               ScriptEngine.stopScript();
               Hero hero = new Hero();
               player = hero;
               hero.level = in.readShort();
               hero.rank = in.readShort();
               hero.gold = in.readInt();
               hero.hp = in.readInt();
               hero.maxHp = in.readInt();
               hero.currentMp = in.readShort();
               hero.maxMp = in.readShort();
               hero.affectionMax = in.readShort();
               hero.affection = in.readShort();
               hero.equipmentId = in.readShort();
               hero.currentExp = in.readInt();
               hero.equipSlots = ExtendedUtils.readShortArrayLong(in);
               hero.partnerIds = ExtendedUtils.readShortArrayLong(in);
               hero.partnerLevels = ExtendedUtils.readShortArrayLong(in);
               hero.partnerExps = ExtendedUtils.readShortArrayLong(in);
               hero.itemIds = ExtendedUtils.readShortArrayLong(in);
               hero.itemCounts = ExtendedUtils.readShortArrayLong(in);
               hero.gender = in.readShort();
               hero.gearStats = ExtendedUtils.readShortArrayLong(in);
               hero.gearAttack = ExtendedUtils.readShortArrayLong(in);
               hero.gearDefense = ExtendedUtils.readShortArrayLong(in);
               // Derived stats are recomputed only after every stored field has been read.
               hero.recalculateStats();
               // The length is read as a signed byte, matching writePlayerState.
               ownedIds = new byte[in.readByte()];

               for(int index = 0; index < ownedIds.length; ++index) {
                  ownedIds[index] = in.readByte();
               }
            }

            in.close();
         } catch (IOException e) {
            GameUtils.logError("World.setGameFromBytes() error. recordId = " + recordId + "，存档格式错误！", e);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         GameUtils.logError("World.loadRecord() error. recordId = " + recordId, e);
      }

   }

   /**
    * Returns null when an IOException occurs. A slot save needs a current scene, because its
    * player actor supplies the position.
    */
   private static byte[] serializeGame(int recordId) {
      byte[] data = null;

      try {
         ByteArrayOutputStream buffer;
         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
         if(recordId == 4) {
            PaidUnlockManager.save(out);
         } else {
            WorldScene.saveItemBits(out);
            ScriptEngine.saveVariables(out);
            Actor actor = scene.getPlayer();
            out.writeByte(sceneId);
            if(actor != null) {
               out.writeShort(actor.x);
               out.writeShort(actor.y);
               // The frame field is saved in the event position that loadRecord reads back.
               out.writeShort(actor.frame);
            } else {
               out.writeShort(-1);
               out.writeShort(-1);
               out.writeShort(-1);
            }

            writePlayerState(out);
         }

         data = buffer.toByteArray();
         out.close();
         buffer.close();
      } catch (IOException e) {
         GameUtils.logError("World.getByteFromGame() error. recordId = " + recordId + "存档格式错误!", e);
      }

      return data;
   }

   // A slot whose record is a single byte is empty.
   public static boolean[] getSaveExists() {
      boolean[] result = new boolean[3];

      try {
         RecordStore store = RecordStore.openRecordStore("r1_rms", false);

         for(int slot = 0; slot < 3; ++slot) {
            // Slot 0 maps to record 1. If an exception occurs, the remaining slots stay false.
            if(store.getRecordSize(slot + 1) == 1) {
               result[slot] = false;
            } else {
               result[slot] = true;
            }
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         GameUtils.logError("World.initRMS() error.", e);
      }

      return result;
   }

   /**
    * If record 5 still has its one-byte initial content, each slot gets a placeholder title and an
    * empty second line. Otherwise three UTF pairs are read. If an exception occurs, unread entries
    * stay null.
    */
   public static String[][] getSaveDescriptions() {
      String[][] descriptions = new String[3][2];

      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("r1_rms", false)).getRecordSize(5) == 1) {
            for(int slot = 0; slot < descriptions.length; ++slot) {
               descriptions[slot][0] = "暂无存档";
               descriptions[slot][1] = "";
            }
         } else {
            byte[] record = store.getRecord(5);
            DataInputStream in = ExtendedUtils.toDataStream(record);

            for(int slot = 0; slot < descriptions.length; ++slot) {
               descriptions[slot][0] = in.readUTF();
               descriptions[slot][1] = in.readUTF();
            }

            in.close();
         }

         store.closeRecordStore();
      } catch (IOException e) {
         GameUtils.logError("World.getRMSDes() error. 存档格式异常!", e);
      } catch (RecordStoreException e) {
         GameUtils.logError("World.getRMSDes() error.", e);
      }

      return descriptions;
   }

   /**
    * Writes one UTF pair per row into record 5. getSaveDescriptions reads exactly three pairs, so
    * callers need to pass at least three rows.
    */
   public static void setSaveDescriptions(String[][] descriptions) {
      ByteArrayOutputStream buffer;
      try {
         RecordStore store = RecordStore.openRecordStore("r1_rms", false);
         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());

         for(int slot = 0; slot < descriptions.length; ++slot) {
            out.writeUTF(descriptions[slot][0]);
            out.writeUTF(descriptions[slot][1]);
         }

         out.flush();
         byte[] data = buffer.toByteArray();
         store.setRecord(5, data, 0, data.length);
         out.close();
         buffer.close();
         store.closeRecordStore();
      } catch (IOException e) {
         GameUtils.logError("World.getRMSDes() error. 存档格式异常!", e);
      } catch (RecordStoreException e) {
         GameUtils.logError("World.getRMSDes() error.", e);
      }

   }

   /**
    * The order of fields here must match loadRecord field for field. Adding a field means changing
    * both methods.
    */
   private static void writePlayerState(DataOutputStream out) throws IOException {
      Hero hero;
      out.writeShort((hero = player).level);
      out.writeShort(hero.rank);
      out.writeInt(hero.gold);
      out.writeInt(hero.hp);
      out.writeInt(hero.maxHp);
      out.writeShort(hero.currentMp);
      out.writeShort(hero.maxMp);
      out.writeShort(hero.affectionMax);
      out.writeShort(hero.affection);
      out.writeShort(hero.equipmentId);
      out.writeInt(hero.currentExp);
      ExtendedUtils.writeShortArray(out, hero.equipSlots);
      ExtendedUtils.writeShortArray(out, hero.partnerIds);
      ExtendedUtils.writeShortArray(out, hero.partnerLevels);
      ExtendedUtils.writeShortArray(out, hero.partnerExps);
      ExtendedUtils.writeShortArray(out, hero.itemIds);
      ExtendedUtils.writeShortArray(out, hero.itemCounts);
      out.writeShort(hero.gender);
      ExtendedUtils.writeShortArray(out, hero.gearStats);
      ExtendedUtils.writeShortArray(out, hero.gearAttack);
      ExtendedUtils.writeShortArray(out, hero.gearDefense);
      // The length is written as one byte, so the list reads back correctly only while it holds at
      // most 127 entries.
      out.writeByte(ownedIds.length);
      for(int index = 0; index < ownedIds.length; ++index) {
         out.writeByte(ownedIds[index]);
      }
   }

   public static Hero getPlayer() {
      return player;
   }

   public static byte[] getOwnedIds() {
      return ownedIds;
   }

   /**
    * Linear scan over the owned ids.
    */
   public static boolean containsId(int id) {
      for(int index = 0; index < ownedIds.length; ++index) {
         if(ownedIds[index] == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adding an id that is already present does nothing. Otherwise the array grows by one and the
    * scene's actor chain is relinked, which needs a current scene.
    */
   public static void addId(int id) {
      for(int index = 0; index < ownedIds.length; ++index) {
         if(ownedIds[index] == id) {
            return;
         }
      }

      byte[] grown = new byte[ownedIds.length + 1];
      System.arraycopy(ownedIds, 0, grown, 0, ownedIds.length);
      grown[grown.length - 1] = (byte)id;
      ownedIds = grown;
      scene.linkActorChain();
   }

   /**
    * Removes the first matching entry by copying every other entry into an array one shorter. If
    * the id is absent, nothing changes and no relink happens.
    */
   public static void removeId(int id) {
      int found = -1;

      int index;
      for(index = 0; index < ownedIds.length; ++index) {
         if(ownedIds[index] == id) {
            found = index;
            break;
         }
      }

      if(found != -1) {
         byte[] shrunk = new byte[ownedIds.length - 1];
         index = 0;

         for(int source = 0; source < ownedIds.length; ++source) {
            if(source != found) {
               shrunk[index++] = ownedIds[source];
            }
         }

         ownedIds = shrunk;
         scene.linkActorChain();
      }
   }
}

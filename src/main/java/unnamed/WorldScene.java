/*
 * Loads one level's map, sprites and actors from bundled data files, then runs the overworld frame
 * loop: player input, monster patrol and chase, triggers and chests, party members trailing the
 * leader, a scrolling camera, and drawing. loadScene must run once first. It fills the tile layer,
 * keeps only the sprite entries that the layer's two masks select, builds actors whose animations
 * come from those sprites by type, and bakes the minimap. Each frame, runFrame updates the camera,
 * calls the subclass hook, updates actors and followers, then renderScene draws tiles,
 * depth-sorted actors, effects, overlays, HUD and minimap. Chest state lives in the static
 * itemBits table, one 16-bit mask per level, which is saved and loaded with the game.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class WorldScene
{
  public int level;
  /**
   * Chest mask for this level, copied from itemBits when the scene loads; loadActors reads it so
   * that already-opened chests start on frame 1.
   */
  public int levelBits = 0;

  /**
   * Draw list rebuilt on every renderScene call. It is sized to actorCount so it can hold every
   * actor, and only the first visibleCount entries are valid.
   */
  public Actor[] visibleActors;
  public int visibleCount;
  public int cameraX;
  public int cameraY;
  /**
   * Cleared by updateCamera once the camera reaches its target; nothing in this class sets it
   * true.
   */
  public boolean cameraMoving;

  public TileLayer map;
  private Animation[] sprites;
  public int cameraMaxX;
  public int cameraMaxY;
  /**
   * Pixels the camera moves per updateCamera call on each axis toward scrollTargetX and
   * scrollTargetY.
   */
  public int scrollSpeed = 8;
  public int scrollTargetX;
  public int scrollTargetY;
  public int actorCount;
  /**
   * All actors in file order; each actor's actorId is its index here, which getActor relies on.
   */
  private Actor[] actors;
  /**
   * Actor the camera centres on; loadScene sets it to the type 1 actor, and setFollowTarget can
   * change it.
   */
  private Actor followTarget;
  /**
   * When true, the next updateCamera jumps straight to the target instead of scrolling, then
   * clears the flag.
   */
  public boolean cameraSnap;
  private Actor linkedPlayer;
  /**
   * Party slots: the type 1 actor goes into slot 0, type 2 into slot 1, type 3 into slot 2. Values
   * from World.getOwnedIds index this array, so they must stay below 5.
   */
  private Actor[] linkedActors = new Actor[5];
  /**
   * Selects the path in renderScene: 1 draws actors over black, 2 draws only the player over
   * black, 3 shakes, 4 clears to black, 5 and 6 add particle overlays. Any other value, 0
   * included, draws tiles normally.
   */
  private int renderMode = 0;
  /**
   * Horizontal shake offsets that mode 3 uses in turn by frame count.
   */
  private static int[] shakeOffsets = { -3, 3 };
  /**
   * Translation state returned by setTranslation in mode 3; it is handed back to
   * replaceTranslation after the actors are drawn.
   */
  private int[] shakeBuffer;
  /**
   * Pool of ten effect actors built on first use in updateActors; it is null until then and again
   * after clearCache.
   */
  private Actor[] effectActors;
  private static int[] overlayColors = { 16777215, 0 };
  private Image2 hudImage;  // HUD 图片
  /**
   * Particle state is static, so render modes 5 and 6 and every scene share it; mode 5 uses only
   * the first starCount entries.
   */
  private static int[] particleX = new int[120];
  private static int[] particleY = new int[120];
  private static int[] particleSpeed = new int[120];
  private static int[] particleSize = new int[120];
  private static byte[] particleType = new byte[120];
  private static int windDir;
  /**
   * Countdown between wind changes; only renderParticles counts it down.
   */
  private static int particleTimer;
  /**
   * Each particle mode sets up its particles on its first frame and draws nothing that frame; no
   * code here resets these flags.
   */
  private static boolean snowInitialized = false;
  private static boolean starsInitialized = false;
  private static boolean effectsEnabled = true;
  private static int starCount = 20;
  private static Random random = new Random();
  private int letterboxHeight = 0;
  /**
   * General slots that clearCache empties.
   */
  public Object[] cache = new Object[3];
  private int mapPixelsW;
  private int mapPixelsH;
  private int mapWidth;
  /**
   * Largest camera Y: the map's pixel height minus the screen height, floored at 0.
   */
  private int scrollLimitY;
  /**
   * Minimap rectangle in screen pixels, set by initMinimap and used for both drawing and pointer
   * hits.
   */
  private int mapHudX;
  private int mapHudY;
  private int mapHudW;
  private int mapHudH;
  private Image2 minimapImage;
  private Image2 minimapToggleIcon;
  /**
   * Two marker actors sharing one animation: index 0 marks the player, index 1 marks type 9
   * actors.
   */
  public Actor[] minimapSigns;
  private boolean minimapVisible = true;
  /**
   * One chest mask per level, indexed by level number. Bit n set means the chest whose params[0]
   * is n has been opened, and only bits 0 to 15 fit in a short.
   */
  public static short[] itemBits = new short[100];

  /**
   * Subclass hook that runFrame calls every frame, after the camera update and before the actors
   * are updated.
   */
  protected abstract void onSceneReady();

  public abstract void initTiles(int mode, short[] args);

  public abstract Object loadResource(String name);

  /**
   * Only stores the level and creates its tile layer; loadScene must be called before the scene is
   * updated or drawn.
   */
  public WorldScene(int level)
  {
    this.level = level;
    this.map = new TileLayer(level);
  }

  /**
   * Reads the layer, tilesets, sprites, actors and minimap in an order where each step needs the
   * one before it. Sprite masks come from the layer record, actors take their animation from the
   * sprites, and the minimap is built from the layer flags. It must run while World.getScene()
   * already returns this scene, because loadActors writes party links and reads levelBits through
   * it.
   */
  public final void loadScene()
    throws IOException
  {
    TileLayer layer = this.map;

    // 读取图层数据
    DataInputStream dis = GameUtils.openStream("/layer.dat");
    // layer.dat starts with a record count and a table of int offsets. offsets[n - 1] is taken as
    // the byte distance from the end of the table to record n, and record 0 starts right after the
    // table.
    int count = dis.readUnsignedShort();
    int[] offsets = new int[count];
    for (int i = 0; i < count; i++) {
      offsets[i] = dis.readInt();
    }
    if (layer.layerId > 0) {
      dis.skipBytes(offsets[(layer.layerId - 1)]);
    }
    // These two longs form a 128-bit mask for loadSprites: bit j of the first selects sprite entry
    // j for j below 64, and the second covers entries 64 and up.
    layer.lastUpdate = dis.readLong();
    layer.nextUpdate = dis.readLong();
    // Tileset numbers index World.getSaveNames(), and that entry becomes the image path below.
    layer.primaryTileset = dis.readUnsignedByte();
    layer.secondaryTileset = dis.readUnsignedByte();
    layer.cols = dis.readUnsignedShort();
    layer.rows = dis.readUnsignedShort();
    layer.tileW = dis.readUnsignedByte();
    layer.tileH = dis.readUnsignedByte();
    // Two tile planes of cols * rows shorts each, row-major, followed by one flag byte per cell;
    // initMinimap draws from these flags.
    layer.tiles = new short[2][layer.cols * layer.rows];
    for (int i = 0; i < layer.tiles[0].length; i++) {
      layer.tiles[0][i] = dis.readShort();
    }
    for (int i = 0; i < layer.tiles[1].length; i++) {
      layer.tiles[1][i] = dis.readShort();
    }
    layer.flags = new byte[layer.cols * layer.rows];
    for (int i = 0; i < layer.flags.length; i++) {
      layer.flags[i] = dis.readByte();
    }
    dis.close();

    // 加载图块集
    layer.images = new Image2[2];
    layer.imageCols = new int[layer.images.length];
    String firstTileset = "/" + World.getSaveNames()[layer.primaryTileset];
    String secondTileset = "/" + World.getSaveNames()[layer.secondaryTileset];
    layer.images[0] = Image2.load(firstTileset);
    // When both tileset numbers match, the second plane reuses the first image instead of loading
    // it again.
    if (layer.secondaryTileset == layer.primaryTileset) {
      layer.images[1] = layer.images[0];
    } else {
      layer.images[1] = Image2.load(secondTileset);
    }
    // Number of whole tiles across each tileset image.
    layer.imageCols[0] = layer.images[0].getWidth() / layer.tileW;
    layer.imageCols[1] = layer.images[1].getWidth() / layer.tileW;
    // Only the first tileset's path decides batSet: 0 for this one image, 1 for any other.
    if (firstTileset.equals("/shandong.png")) {
      layer.batSet = 0;
    } else {
      layer.batSet = 1;
    }

    // 屏幕大小加两格余量的图块缓冲区
    layer.wrapWidth = (GameCanvas.getScreenWidth() + (layer.tileW << 1) - 1) / layer.tileW * layer.tileW;
    // Each buffer side is the screen size rounded up to whole tiles plus one spare tile, computed
    // as (w + 2t - 1) / t * t. With a 240-pixel width and 16-pixel tiles, (240 + 31) / 16 = 16,
    // giving 256 pixels, one column more than the 15 the screen needs.
    layer.wrapHeight = (GameCanvas.getScreenHeight() + (layer.tileH << 1) - 1) / layer.tileH * layer.tileH;
    // The buffer image and its graphics are static and created only when absent, so the first
    // scene loaded sets their size and later scenes reuse them. Setting dirty forces the next
    // renderScene to redraw the whole visible tile range.
    if (TileLayer.tileImage == null)
    {
      TileLayer.tileImage = Image2.create(layer.wrapWidth, layer.wrapHeight);
      TileLayer.sharedGraphics = TileLayer.tileImage.getGraphics();
      layer.dirty = true;
    }
    layer.dirty = true;

    // Copies this level's chest mask before loadActors needs it.
    this.levelBits = itemBits[this.level];

    this.mapWidth = this.map.cols * this.map.tileW;
    this.cameraMaxX = this.mapWidth;
    this.scrollLimitY = 0;
    this.cameraMaxY = this.map.rows * this.map.tileH;
    // Example: 25 rows of 16-pixel tiles give 400 pixels, so on a 320-pixel screen the camera can
    // go down to Y 80; a map shorter than the screen gives 0.
    this.scrollLimitY = this.cameraMaxY - GameCanvas.getScreenHeight();
    this.scrollLimitY = Math.max(0, this.scrollLimitY);
    this.mapPixelsW = this.map.cols * this.map.tileW;
    this.mapPixelsH = this.map.rows * this.map.tileH;

    // Makes the first updateCamera jump to the player instead of scrolling in from 0,0.
    this.cameraSnap = true;

    loadSprites();

    loadActors();

    initMinimap();
  }

  /**
   * Each entry in sprite.dat starts with its byte length, so an entry the layer masks do not
   * select is skipped whole and its slot in sprites stays null. Entry 70, for example, is tested
   * against bit 6 of nextUpdate.
   */
  private void loadSprites()
    throws IOException
  {
    DataInputStream dis = GameUtils.openStream("/sprite.dat");

    int i = dis.readUnsignedShort();
    this.sprites = new Animation[i];
    for (int j = 0; j < i; j++)
    {
      long l = j < 64 ? this.map.lastUpdate : this.map.nextUpdate;
      int k = j < 64 ? j : j - 64;
      int m = dis.readShort();
      if ((1L << k & l) != 0L)
      {
        this.sprites[j] = new Animation();
        this.sprites[j].readFrom(dis);
      } else {
        // 这个sprite对应的关卡没有用到，则跳过
        dis.skipBytes(m);
      }
    }
    dis.close();
  }

  /**
   * scene.dat uses the same count-and-offset table as layer.dat but is indexed by level. Each
   * actor record is a short byte size, then 16 fixed bytes, then the params, so a size of 22 gives
   * (22 - 16) / 2 = 3 params.
   */
  private void loadActors()
    throws IOException
  {
    DataInputStream dis = GameUtils.openStream("/scene.dat");

    int i = dis.readUnsignedShort();
    int[] offsets = new int[i];
    for (int j = 0; j < i; j++) {
      offsets[j] = dis.readInt();
    }
    if (this.level > 0) {
      dis.skipBytes(offsets[(this.level - 1)]);
    }
    this.actorCount = dis.readUnsignedShort();
    this.actors = new Actor[this.actorCount];
    this.visibleActors = new Actor[this.actorCount];

    for (int j = 0; j < this.actorCount; j++)
    {
      Actor actor = new Actor();
      this.actors[j] = actor;
      actor.actorId = j;

      int size = dis.readShort();

      // 计算当前Actor的params数量
      int paramCount = (size - 16) / 2;
      actor.type = dis.readUnsignedByte();
      actor.frame = dis.readUnsignedByte();

      int flags = dis.readUnsignedByte();
      actor.flipX = ((flags & 0x1) != 0);
      actor.flipY = ((flags & 0x2) != 0);
      actor.collidable = ((flags & 0x4) != 0);
      actor.active = ((flags & 0x8) != 0);

      dis.skipBytes(1);

      actor.x = dis.readShort();
      actor.y = dis.readShort();

      // Bounds are stored as absolute map coordinates and turned into offsets from the actor's
      // position. An actor at x 100 with a stored left edge of 92 gets boundsLeft -8.
      actor.boundsLeft = (dis.readShort() - actor.x);
      actor.boundsTop = (dis.readShort() - actor.y);
      actor.boundsRight = (dis.readShort() - actor.x);
      actor.boundsBottom = (dis.readShort() - actor.y);

      if (paramCount != 0)
      {
        actor.params = new short[paramCount];
        for (int k = 0; k < actor.params.length; k++)
          actor.params[k] = dis.readShort();
      }
      // Layer sets draw order in renderScene, and lower layers are drawn first. Types 6 and 8 go
      // below the default, types 5 and 9 above it.
      actor.layer = 2;

      switch (actor.type)
      {
      // Monsters start at patrol speed 2, not chasing, with a 64 by 64 detection box around their
      // position that chasing later widens.
      case 0:
        actor.speed = 2;

        // 根据bounds进行范围设置
        actor.resetBounds();
        actor.chasing = (false);

        // 默认的发现范围
        actor.rangeLeft = (-32);
        actor.rangeTop = (-32);
        actor.rangeRight = 32;
        actor.rangeBottom = 32;
        break;
      case 1:  // 主角
      case 2:  // 我方A单位
      case 3:  // 我方B单位
        switch (actor.type)
        {
        case 1:  // 主角
          // These links are written into the scene that World.getScene() returns. That scene must
          // already be this one when loadScene runs, or the party links land elsewhere.
          World.getScene().linkedPlayer = actor;
          World.getScene().followTarget = actor;
          World.getScene().linkedActors[0] = actor;
          break;
        case 2:  // 我方A单位
          World.getScene().linkedActors[1] = actor;
          break;
        case 3:  // 我方B单位
          World.getScene().linkedActors[2] = actor;
          break;
        }
        // Party members share speed 8 and a fixed 14 by 8 body box that stands on their position;
        // this replaces the box read from the file.
        actor.speed = 8;

        // 队伍成员固定的身体范围
        actor.boundsLeft = (-7);
        actor.boundsTop = (-8);
        actor.boundsRight = 7;
        actor.boundsBottom = 0;

        actor.dx = 0;
        actor.dy = 0;
        break;
      case 5:
      case 9:
        actor.layer = 3;
        break;
      case 6:
        actor.layer = 1;
        break;
      case 8:
        // 宝箱：params[0] 为宝箱在levelBits中的标识位，params[1] 为获得的道具
        actor.layer = 1;
        // 已打开的宝箱显示第1帧
        boolean bool = (World.getScene().levelBits >> actor.params[0] & 0x1) == 1;
        // Example: with params[0] = 3 and levelBits = 8 (binary 1000), bit 3 is set, so the chest
        // shows frame 1.
        if (bool) actor.frame = 1; else actor.frame = 0;
        break;
      }
      // The animation is the sprite entry whose index equals the actor's type, so a type whose
      // entry the layer masks did not select gets a null animation.
      actor.animation = (this.sprites[actor.type]);
      actor.setAction(actor.frame, true);
    }
    dis.close();
  }

  /**
   * Drops every cached image in the static Animation.images table; it does nothing if the table
   * was never created.
   */
  public final void releaseSprites()
  {
    if (Animation.images == null) return;
    for (int i = 0; i < Animation.images.length; i++)
      Animation.images[i] = null;
  }

  /**
   * updateActors rebuilds the effect pool the next time it needs one.
   */
  public void clearCache()
  {
    this.effectActors = null;
    for (int i = 0; i < this.cache.length; i++)
      this.cache[i] = null;
  }

  /**
   * Updates only active actors without a linkedActor; party followers are moved by
   * updateActorAnimations instead. Types above 8 are handled before the switch, so the switch only
   * sees types 0 to 8.
   */
  private void updateActors()
  {
    for (int i = 0; i < this.actorCount; i++)
    {
      Actor actor = this.actors[i];
      if (actor.active)
      {
        if (actor.linkedActor == null)  // 普通的Actor
        {
          // 主角移动
          if (actor == World.getScene().linkedPlayer)
          {
            // Velocity is zeroed every tick, so the player moves only while a direction is pressed
            // or held. Directions are checked in a fixed order and the first match wins, so the
            // player moves on one axis at a time.
            actor.dx = 0;
            actor.dy = 0;
            // 上移动
            if ( GameCanvas.isKeyPressed(1) || GameCanvas.isKeyHeld(1) )
            {
              actor.dx = 0;
              actor.dy = -actor.speed;
              actor.looping = true;
              actor.setAction(4, false);
            }
            // 下移动
            else if ( GameCanvas.isKeyPressed(16) || GameCanvas.isKeyHeld(16) )
            {
              actor.dx = 0;
              actor.dy = actor.speed;
              actor.looping = true;
              actor.setAction(5, false);
            }
            // 左移动
            else if ( GameCanvas.isKeyPressed(64) || GameCanvas.isKeyHeld(64))
            {
              actor.dy = 0;
              actor.dx = -actor.speed;
              actor.looping = true;
              actor.setAction(6, false);
            }
            // 右移动
            else if ( GameCanvas.isKeyPressed(4) || GameCanvas.isKeyHeld(4))
            {
              actor.dy = 0;
              actor.dx = actor.speed;
              actor.looping = true;
              actor.setAction(7, false);
            }
            // 停止移动
            else {
              actor.turn();
            }

            // 移动
            if ((actor.dx != 0) || (actor.dy != 0))
            {
              actor.move();
              actor.move(true);
            }
          }
          else if (actor.type == 5)
          {
            // Type 5 actors play their action once and are deactivated when it finishes.
            if (actor.actionDone)
            {
              actor.active = (false);
              actor.looping = true;
            }
          }
          else if (actor.type > 8)
          {
            // Actors of type 9 and up run script params[0] when the player touches them and
            // presses fire.
            if ((Actor.isTouching(actor, World.getScene().linkedPlayer, true)) && (GameCanvas.isSoftKeyOrFirePressed()))
            {
              // 执行脚本
              ScriptEngine.runScript(actor.params[0]);
            }
          }
          else
          {
            switch (actor.type)
            {
            case 0:  // 如果actor是怪
              if (!actor.awake)
              {
                actor.dx = 0;
                actor.dy = 0;
                // 计数到400后唤醒
                if (++actor.idleTimer >= 400) {
                  // 唤醒
                  actor.awake = true;
                }
                break;
              }

              // While not chasing, the position is clamped into the patrol rectangle after moving.
              // When move(false) returns true, the monster reverses along its patrol axis.
              actor.move();
              // 未追击时保持在巡逻范围内，碰壁则掉转方向
              if (!actor.chasing)
              {
                actor.x = GameUtils.clamp(actor.x, actor.patrolMinX, actor.patrolMaxX);
                actor.y = GameUtils.clamp(actor.y, actor.patrolMinY, actor.patrolMaxY);
              }
              if (actor.move(false))
              {
                if (actor.patrolX) {
                  actor.dx = (-actor.dx);
                } else {
                  actor.dy = (-actor.dy);
                }
              }

              if ((actor.awake) && (Actor.isTouching(actor, World.getScene().linkedPlayer, false)))
              {
                // Unless the devour effect is active, touching an awake monster starts a battle
                // with an enemy tier drawn around this level's tier. Tier 2, for example, calls
                // randomInt(max(1, 0), 4) = randomInt(1, 4).
                if (!PaidUnlockManager.isDevouringActive())
                {
                  short tier = CombatFormulas.tierIndices[World.getScene().level];
                  // 开始战斗，且不可逃走
                  if (Battle.startBattle(-1, GameUtils.randomInt(Math.max(1, tier - 2), tier + 2), false))
                  {
                    // When startBattle returns true, two script counters may advance, each only at
                    // its own variable 20 value and level, capped at 10. The monster then goes
                    // back to sleep and must idle 400 ticks again.
                    if ((ScriptEngine.variables[20] == 5) && (World.getScene().level == 8) && (ScriptEngine.variables[21] < 10)) {
                      ScriptEngine.variables[21] += 1;
                    }
                    if ((ScriptEngine.variables[20] == 13) && (World.getScene().level == 12) && (ScriptEngine.variables[23] < 10)) {
                      ScriptEngine.variables[23] += 1;
                    }
                    actor.idleTimer = 0;
                    actor.awake = false;
                    break;
                  }
                  // A false result from startBattle sends the game back to the title screen.
                  World.returnToTitle();
                  break;
                }

                // With the devour effect active, no battle starts: the monster goes back to sleep,
                // the player gains 1 gold, and an absorb animation plays at the player.
                actor.idleTimer = 0;
                actor.awake = false;
                // 不进入战斗，播放吸收敌人的特效
                if (World.getScene().effectActors == null)
                {
                  // The ten pooled actors share one animation and start with actionDone set, so
                  // every slot is free at first.
                  World.getScene().effectActors = new Actor[10];
                  Animation animation = new Animation("/add1", 0, true);
                  for (int m = 0; m < World.getScene().effectActors.length; m++)
                  {
                    World.getScene().effectActors[m] = new Actor();
                    World.getScene().effectActors[m].animation = (animation);
                    World.getScene().effectActors[m].actionDone = (true);
                  }
                }
                // The first finished slot restarts 10 pixels above the player. If all ten are
                // busy, no effect is shown, but the gold is still given.
                for (int j = 0; j < World.getScene().effectActors.length;)
                {
                  if (World.getScene().effectActors[j].actionDone)
                  {
                    World.getScene().effectActors[j].setAction(0, true);

                    World.getScene().effectActors[j].x = World.getScene().linkedPlayer.x;
                    World.getScene().effectActors[j].y = (World.getScene().linkedPlayer.y - 10);
                    break;
                  }
                  j++;
                }

                World.getPlayer().gainGold(1);
                break;
              }

              Actor player = World.getScene().linkedPlayer;
              /*
              判断怪物是否已经发现玩家
              用怪的位置和检查范围(rangeLeft,rangeTop,rangeRight,rangeBottom)围成一个矩形
              用角色的位置和身体范围(boundsLeft,boundsTop,boundsRight,boundsBottom)围成一个矩形
              这两个矩形相交表示发现玩家
               */
              boolean inRange = GameUtils.intersects(actor.x + actor.rangeLeft, actor.y + actor.rangeTop, actor.x + actor.rangeRight, actor.y + actor.rangeBottom, player.x + player.boundsLeft, player.y + player.boundsTop, player.x + player.boundsRight, player.y + player.boundsBottom);

              // 如果在发现范围内
              if (inRange)
              {
                if (!actor.chasing)
                {
                  //放大检测范围
                  actor.chasing = (true);
                  // Starting a chase widens the detection box by 3/2, so the player must get
                  // farther away to escape: -32 becomes -96 / 2 = -48. Giving up below reverses
                  // this: -48 * 2 / 3 = -32.
                  actor.rangeLeft *= 3;
                  actor.rangeTop *= 3;
                  actor.rangeRight *= 3;
                  actor.rangeBottom *= 3;

                  actor.rangeLeft /= 2;
                  actor.rangeTop /= 2;
                  actor.rangeRight /= 2;
                  actor.rangeBottom /= 2;

                  // 加速
                  actor.speed = (6);
                }
                //先找出怪物相对于玩家的方向，然后计算出怪物x和y的速度分别是多少，怪物追玩家
                int dx = actor.x - World.getScene().linkedPlayer.x;
                int dy = actor.y - World.getScene().linkedPlayer.y;

                // The monster's speed is split between the axes in proportion to the distance on
                // each, with x rounded down and y taking the rest. Example: speed 6, dx 30, dy -10
                // gives x 6 * 30 / 40 = 4 and y 2, so the monster moves -4 on x and +2 on y,
                // toward the player. At zero distance both components equal speed and are
                // positive.
                int adx = Math.abs(dx);
                int ady = Math.abs(dy);
                int x_mv = actor.speed;
                int y_mv = actor.speed;

                if ((adx != 0 || ady != 0))
                {
                  x_mv = actor.speed * adx / (adx + ady);
                  y_mv = actor.speed - x_mv;
                }
                // 计算正负号
                actor.dx = (dx > 0 ? -1 : 1) * x_mv;
                actor.dy = (dy > 0 ? -1 : 1) * y_mv;
                break;
              }

              //怪物放弃追击
              if (actor.chasing)
              {
                // Losing the player restores patrol speed 2 and calls resetBounds again, as at
                // load time.
                actor.chasing = (false);
                actor.rangeLeft <<= 1;
                actor.rangeTop <<= 1;
                actor.rangeRight <<= 1;
                actor.rangeBottom <<= 1;

                actor.rangeLeft /= 3;
                actor.rangeTop /= 3;
                actor.rangeRight /= 3;
                actor.rangeBottom /= 3;
                // 减速
                actor.speed = (2);
                actor.resetBounds();
              }
              // 到达巡逻边界时掉转方向
              if (actor.patrolX)
              {
                // Reversal tests exact equality with the patrol limits; the clamp above makes this
                // reachable by pinning the position to them.
                if ((actor.x == actor.patrolMinX) || (actor.x == actor.patrolMaxX)) {
                  actor.dx = (-actor.dx);
                }
              }
              else if ((actor.y == actor.patrolMinY) || (actor.y == actor.patrolMaxY)) {
                actor.dy = (-actor.dy);
              }
              break;
            // Trigger zones run script params[0] only while their frame is 0 and script variable
            // params[1] equals params[2]. The check repeats on every tick the player stays inside.
            case 4:
              // 触发区域 激活条件
              if ((Actor.isTouching(actor, World.getScene().linkedPlayer, false)) && (actor.frame == 0))
              {
                // 执行脚本
                int script = actor.params[0];
                int factor = actor.params[1];
                int value = actor.params[2];
                if (ScriptEngine.variables[factor] == value)
                {
                  ScriptEngine.runScript(script);
                }
              }
              break;
            case 6:  // 进入区域 激活条件

              if (Actor.isTouching(actor, World.getScene().linkedPlayer, false))
              {
                // Touching a type 6 zone passes its three params straight to World.enterScene.
                int a1p = actor.params[0];
                int a2p = actor.params[1];
                int a3p = actor.params[2];

                // 根据参数进入下一场景
                World.enterScene(a1p, a2p, a3p);
              }
              break;
            case 8:  // 宝箱
              if (Actor.isTouching(actor, World.getScene().linkedPlayer, false))
              {
                if (actor.frame == 0)
                {
                  if (GameCanvas.isSoftKeyOrFirePressed())
                  {
                    // Opening moves the chest to its next frame and sets bit params[0] in this
                    // level's itemBits entry, which saveItemBits writes out and which makes the
                    // chest load on frame 1 next time. The item given is params[1].
                    int iid = actor.params[1];
                    int bit = actor.params[0];
                    actor.setAction(actor.frame + 1, false);

                    itemBits[World.getScene().level] = (short)(itemBits[World.getScene().level] | 1 << bit);

                    ItemData itemTemplate = new ItemData(iid, 1);
                    World.getPlayer().addItem(itemTemplate);

                    Dialog.showText("获得" + itemTemplate.name);
                    // Script variable 22 counts chests opened while variable 20 is 6 on level 8,
                    // capped at 8.
                    if ((ScriptEngine.variables[20] == 6) && (World.getScene().level == 8) && (ScriptEngine.variables[22] < 8))
                      ScriptEngine.variables[22] += 1;
                  }
                }
                else if (GameCanvas.isSoftKeyOrFirePressed())
                {
                  Dialog.showText("宝箱是空的");
                }
              }
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  public final int[] getActorPosition(int index)
  {
    // Returns a new {x, y} pair; an index out of range gives actor 0's position through getActor.
    int[] arrayOfInt = new int[2];
    arrayOfInt[0] = getActor(index).x;
    arrayOfInt[1] = getActor(index).y;
    return arrayOfInt;
  }

  public final void setFollowTarget(Actor actor)
  {
    this.followTarget = actor;
  }

  /**
   * With snap true, the target is recomputed to centre followTarget and clamped to the map. The
   * camera then moves up to scrollSpeed pixels on each axis without overshooting: with scrollSpeed
   * 8, going from 0 toward 20 visits 8, 16 and then 20.
   */
  public final void updateCamera(boolean snap)
  {
    if (snap)
    {
      Actor actor = this.followTarget;
      int tempX = actor.x;
      int tempY = actor.y;

      // 以目标的位置为中心，重新设定摄像机的目标位置
      this.scrollTargetX = (tempX - GameCanvas.getScreenWidth() / 2);
      this.scrollTargetY = (tempY - GameCanvas.getScreenHeight() / 2);

      // 把摄像机的目标约束在地图正确的范围内
      this.scrollTargetX = GameUtils.clamp(this.scrollTargetX, 0, this.mapWidth - GameCanvas.getScreenWidth());
      this.scrollTargetY = GameUtils.clamp(this.scrollTargetY, 0, this.scrollLimitY);
    }
    // 水平移动
    if (this.cameraX < this.scrollTargetX)
    {
      this.cameraX += this.scrollSpeed;
      if (this.cameraX > this.scrollTargetX)
        this.cameraX = this.scrollTargetX;
    }
    else if (this.cameraX > this.scrollTargetX)
    {
      this.cameraX -= this.scrollSpeed;
      if (this.cameraX < this.scrollTargetX) {
        this.cameraX = this.scrollTargetX;
      }
    }
    // 垂直移动
    if (this.cameraY < this.scrollTargetY)
    {
      this.cameraY += this.scrollSpeed;
      if (this.cameraY > this.scrollTargetY)
        this.cameraY = this.scrollTargetY;
    }
    else if (this.cameraY > this.scrollTargetY)
    {
      this.cameraY -= this.scrollSpeed;
      if (this.cameraY < this.scrollTargetY) {
        this.cameraY = this.scrollTargetY;
      }
    }
    if ((this.cameraX == this.scrollTargetX) && (this.cameraY == this.scrollTargetY)) {
      this.cameraMoving = false;
    }
    // 需要直接跳到目标位置
    if (this.cameraSnap)
    {
      this.cameraX = this.scrollTargetX;
      this.cameraY = this.scrollTargetY;
      this.cameraSnap = false;
    }
  }

  public final Actor getPlayer()
  {
    return this.linkedPlayer;
  }

  /**
   * An out-of-range index is logged and falls back to actors[0] instead of throwing; this fallback
   * needs the level to have at least one actor.
   */
  public final Actor getActor(int index)
  {
    if ((index >= 0) && (index < this.actors.length)) {
      return this.actors[index];
    }
    GameUtils.logError("actor not found. id = " + index, new IllegalArgumentException());
    return this.actors[0];
  }

  /**
   * Rebuilds the party chain from World.getOwnedIds. Every party slot is unlinked first. Then each
   * present member after position 0 links to the last present member before it, while the member
   * at position 0 stays the head. Every member found is made awake and active.
   */
  public final void linkActorChain()
  {
    for (int i = 0; i < this.linkedActors.length; i++) {
      if (this.linkedActors[i] != null) {
        this.linkedActors[i].linkedActor = null;
      }
    }
    byte[] arrayOfByte = World.getOwnedIds();
    Actor actor = null;
    for (int j = 0; j < arrayOfByte.length; j++)
    {
      int k = arrayOfByte[j];
      if (this.linkedActors[k] != null)
      {
        if (j == 0) {
          this.linkedActors[k].linkedActor = null;
        }
        else
        {
          this.linkedActors[k].linkTo(actor);
        }
        actor = this.linkedActors[k];

        actor.awake = true;
        actor.active = true;
      }
    }
  }

  public static void clearItemBits()
  {
    for (int i = 0; i < itemBits.length; i++)
      itemBits[i] = 0;
  }

  /**
   * Writes all 100 masks as shorts, 200 bytes; loadItemBits reads them back in the same order, so
   * both depend on the array length staying the same.
   */
  public static void saveItemBits(DataOutputStream out)
    throws IOException
  {
    for (int i = 0; i < itemBits.length; i++)
      out.writeShort(itemBits[i]);
  }

  public static void loadItemBits(DataInputStream in)
    throws IOException
  {
    for (int i = 0; i < itemBits.length; i++)
      itemBits[i] = in.readShort();
  }

  /**
   * Same updates as runFrame, but without the subclass hook, drawing or frame-rate wait.
   */
  public final void tickActors()
  {
    updateCamera(true);
    updateActors();
    updateActorAnimations();
  }

  /**
   * One full frame: camera, subclass hook, actor logic, followers, drawing with animation advance,
   * then the frame-rate wait.
   */
  public final void runFrame()
  {
    TranslatedGraphics graphics = World.getDialog();

    updateCamera(true);

    onSceneReady();

    updateActors();
    updateActorAnimations();

    renderScene(graphics, true, true);

    World.limitFrameRate();
  }

  /**
   * Moves party followers along the leader's trail using a two-slot history per follower. For the
   * first two ticks after linking, idleTimer counts the leader states stored. After that, on each
   * tick the leader moves, the follower takes the state in slot pathStep, then slot stepTimer
   * receives the leader's current state, and both indexes flip between 0 and 1. When both indexes
   * point at the same slot, this read before write replays the leader's state from two moving
   * ticks earlier.
   */
  private void updateActorAnimations()
  {
    byte[] arrayOfByte = World.getOwnedIds();
    for (int i = 0; i < arrayOfByte.length; i++)
    {
      int j = arrayOfByte[i];
      if ((this.linkedActors[j] != null) && (this.linkedActors[j].linkedActor != null))
      {
        Actor follower = this.linkedActors[j];

        // A follower that is not awake is linked again and faced in the leader's direction; frame
        // % 8 keeps the direction action number.
        if (!follower.awake)
        {
          follower.awake = (true);
          follower.linkTo(follower.linkedActor);
          int k = follower.linkedActor.frame % 8;
          follower.setAction(k, false);
        }

        // 先记录两步前导者的状态
        if (follower.idleTimer < 2)
        {
          follower.history[follower.stepTimer][0] = follower.linkedActor.x;
          follower.history[follower.stepTimer][1] = follower.linkedActor.y;
          follower.history[follower.stepTimer][2] = follower.linkedActor.layer;

          follower.history[follower.stepTimer][3] = follower.linkedActor.frame % 8;
          follower.history[follower.stepTimer][4] = follower.linkedActor.looping ? 1 : 0;

          follower.stepTimer = ((follower.stepTimer + 1) % 2);
          follower.idleTimer += 1;
        }
        else
        {
          follower.dx = (follower.linkedActor.dx);
          follower.dy = (follower.linkedActor.dy);

          // While the leader stands still, the follower only turns and the history is left alone,
          // so the gap between them is kept rather than closed.
          if ((follower.linkedActor.dx == 0) && (follower.linkedActor.dy == 0))
          {
            follower.turn();
          }
          else
          {
            // 恢复前导者较早的状态，并记录其当前状态
            follower.x = follower.history[follower.pathStep][0];
            follower.y = follower.history[follower.pathStep][1];
            follower.layer = follower.history[follower.pathStep][2];
            follower.looping = (follower.history[follower.pathStep][4] == 1);

            int k = follower.history[follower.pathStep][3];
            follower.setAction(k, false);

            follower.history[follower.stepTimer][0] = follower.linkedActor.x;
            follower.history[follower.stepTimer][1] = follower.linkedActor.y;
            follower.history[follower.stepTimer][2] = follower.linkedActor.layer;

            follower.history[follower.stepTimer][3] = follower.linkedActor.frame % 8;
            follower.history[follower.stepTimer][4] = follower.linkedActor.looping ? 1 : 0;

            follower.stepTimer = ((follower.stepTimer + 1) % 2);
            follower.pathStep = ((follower.pathStep + 1) % 2);
          }
        }
      }
    }
  }

  public final void setRenderMode(int mode)
  {
    this.renderMode = mode;
  }

  public final void render(TranslatedGraphics g)
  {
    renderScene(g, true, true);
  }

  public final void renderFrame(TranslatedGraphics g, boolean advanceAnimation)
  {
    renderScene(g, advanceAnimation, true);
  }

  /**
   * 场景渲染
   * @param g  - Screen canvas
   * @param advanceAnimation  - 是否推进Actor的动画
   * @param renderMenu  - isRender HUD And Menu
   */
  public final void renderScene(TranslatedGraphics g, boolean advanceAnimation, boolean renderMenu)
  {
    // 渲染模式4，清屏
    if (this.renderMode == 4)
    {
      g.fillScreen(0);

      return;
    }
    // 渲染模式为震动
    if (this.renderMode == 3)
    {
      // The translation shifts everything drawn until replaceTranslation below, so tiles and
      // actors shake but effects, overlays, HUD and minimap do not; the offset alternates between
      // -3 and 3 by frame parity.
      this.shakeBuffer = g.setTranslation(shakeOffsets[(World.getFrameCount() % shakeOffsets.length)], 0);
    }

    // 非正常模式
    if ((this.renderMode == 1) || (this.renderMode == 2))
    {
      g.fillScreen(0);
    }
    else
    {
      TileLayer layer = this.map;
      // 可见的图块范围（图块16像素）
      int left = this.cameraX >> 4;
      int top = this.cameraY >> 4;
      // right and bottom are the last tile indexes touching the far screen edges, then clamped to
      // the map.
      int right = this.cameraX + GameCanvas.getScreenWidth() >> 4;
      int bottom = this.cameraY + GameCanvas.getScreenHeight() >> 4;
      if (right >= layer.cols) {
        right = layer.cols - 1;
      }
      if (bottom >= layer.rows) {
        bottom = layer.rows - 1;
      }
      if (left < 0) {
        left = 0;
      }
      if (top < 0) {
        top = 0;
      }
      // 只重绘缓冲区中新露出的图块
      if (layer.dirty)
      {
        layer.dirty = false;
        layer.drawLayer(left, top, right, bottom);
        layer.drawnLeft = left;
        layer.drawnTop = top;
        layer.drawnRight = right;
        layer.drawnBottom = bottom;
      }
      else
      {
        // Only columns that came into view are drawn: moving left draws left to drawnLeft - 1,
        // otherwise drawnRight + 1 to right. Example: scrolling right so that right goes from 15
        // to 16 draws only column 16, over rows top to bottom.
        if (layer.drawnLeft != left || layer.drawnRight != right)
        {
          int from;
          int to;
          if (layer.drawnLeft >= left && layer.drawnRight >= right) {
            from = left;
            to = layer.drawnLeft - 1;
          } else {
            from = layer.drawnRight + 1;
            to = right;
          }
          layer.drawLayer(from, top, to, bottom);
          layer.drawnLeft = left;
          layer.drawnRight = right;
        }
        // Rows are handled the same way, over the already updated column range.
        if (layer.drawnTop != top || layer.drawnBottom != bottom)
        {
          int from;
          int to;
          if (layer.drawnTop >= top && layer.drawnBottom >= bottom) {
            from = top;
            to = layer.drawnTop - 1;
          } else {
            from = layer.drawnBottom + 1;
            to = bottom;
          }
          layer.drawLayer(left, from, right, to);
          layer.drawnTop = top;
          layer.drawnBottom = bottom;
        }
      }
      // 缓冲区是环绕使用的，按需分块画到屏幕上
      int srcX = this.cameraX % layer.wrapWidth;
      int srcY = this.cameraY % layer.wrapHeight;
      // wrapX and wrapY are where the screen's far edges fall in the buffer. When one of them is
      // not past the start, the view crosses the buffer edge on that axis and is drawn in two
      // pieces, or in four when both axes cross. Example: buffer 256 wide, screen 240, cameraX 100
      // gives srcX 100 and wrapX 84, so 156 columns come from 100 onward and 84 columns from 0 are
      // placed at x 156.
      int wrapX = (this.cameraX + GameCanvas.getScreenWidth()) % layer.wrapWidth;
      int wrapY = (this.cameraY + GameCanvas.getScreenHeight()) % layer.wrapHeight;
      if (wrapX > srcX)
      {
        if (wrapY > srcY) {
          TileLayer.drawTile(g, srcX, srcY, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0, 0);
        } else {
          TileLayer.drawTile(g, srcX, srcY, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - wrapY, 0, 0);
          TileLayer.drawTile(g, srcX, 0, GameCanvas.getScreenWidth(), wrapY, 0, GameCanvas.getScreenHeight() - wrapY);
        }
      }
      else if (wrapY > srcY)
      {
        TileLayer.drawTile(g, srcX, srcY, GameCanvas.getScreenWidth() - wrapX, GameCanvas.getScreenHeight(), 0, 0);
        TileLayer.drawTile(g, 0, srcY, wrapX, GameCanvas.getScreenHeight(), GameCanvas.getScreenWidth() - wrapX, 0);
      }
      else
      {
        TileLayer.drawTile(g, srcX, srcY, GameCanvas.getScreenWidth() - wrapX, GameCanvas.getScreenHeight() - wrapY, 0, 0);
        TileLayer.drawTile(g, srcX, 0, GameCanvas.getScreenWidth() - wrapX, wrapY, 0, GameCanvas.getScreenHeight() - wrapY);
        TileLayer.drawTile(g, 0, srcY, wrapX, GameCanvas.getScreenHeight() - wrapY, GameCanvas.getScreenWidth() - wrapX, 0);
        TileLayer.drawTile(g, 0, 0, wrapX, wrapY, GameCanvas.getScreenWidth() - wrapX, GameCanvas.getScreenHeight() - wrapY);
      }
    }
    // Rebuilds the draw list from active actors whose body box, or failing that their animation
    // extent mirrored for flips, overlaps the screen.
    this.visibleCount = 0;
    for (int i = 0; i < this.actorCount; i++)
    {
      Actor actor = this.actors[i];
      if (actor != null)
      {
        // 活动的Actor
        if (actor.active)
        {
          boolean isVisible = GameUtils.intersects(actor.x + actor.boundsLeft, actor.y + actor.boundsTop, actor.x + actor.boundsRight, actor.y + actor.boundsBottom, this.cameraX, this.cameraY, this.cameraX + GameCanvas.getScreenWidth(), this.cameraY + GameCanvas.getScreenHeight());

          // 身体范围不在可视范围内时，再用图像范围判断
          if (!isVisible)
          {
            int i2 = actor.flipX ? actor.x - actor.animation.getMaxX() : actor.x + actor.animation.getMinX();
            int i3 = actor.flipX ? actor.x - actor.animation.getMinX() : actor.x + actor.animation.getMaxX();

            int i4 = actor.flipY ? actor.y - actor.animation.getMaxY() : actor.y + actor.animation.getMinY();
            int i5 = actor.flipY ? actor.y - actor.animation.getMinY() : actor.y + actor.animation.getMaxY();

            isVisible = GameUtils.intersects(i2, i4, i3, i5, this.cameraX, this.cameraY, this.cameraX + GameCanvas.getScreenWidth(), this.cameraY + GameCanvas.getScreenHeight());
          }

          // 如果Actor在可视范围内，就添加到可视Actor列表中
          if (isVisible)
          {
            // Insertion sort: lower layers come first, and within a layer actors are ordered by
            // foot line y + boundsBottom, so actors lower on screen are drawn over those above. An
            // actor goes before the first entry with a higher layer, or with the same layer and an
            // equal or larger foot line.
            int pos;
            // 按照Layer和Y轴排序插入
            for (pos = 0; pos < this.visibleCount; pos++)
            {
              //同层Actor.y 相比
              if ((this.visibleActors[pos].layer >= actor.layer) && ((this.visibleActors[pos].layer > actor.layer) || (this.visibleActors[pos].y + this.visibleActors[pos].boundsBottom >= actor.y + actor.boundsBottom))) {
                break;
              }
            }

            // 此Actor[] 中项目向后移动一格
            for (int i1 = this.visibleCount; i1 > pos; i1--) this.visibleActors[i1] = this.visibleActors[(i1 - 1)];

            // 在此Actor[]中进行插入正确位置
            this.visibleActors[pos] = actor;
            this.visibleCount += 1;
          }
        }

      }

    }

    for (int i = 0; i < this.visibleCount; i++)
    {
      Actor actor = this.visibleActors[i];

      // 渲染模式不为2时画出全部Actor
      if (this.renderMode != 2)
      {
        // 画出精灵
        actor.draw(g, this.cameraX, this.cameraY);
      }
      else
      {
        // 画主角
        if (actor == getPlayer())
        {
          actor.draw(g, this.cameraX, this.cameraY);
        }
      }

    }

    // 推进Actor的动画
    if (advanceAnimation)
    {
      // Frames advance for every actor, visible or not, and only when advanceAnimation is true;
      // the letterbox transitions pass false, so actors freeze during them.
      for (int i = 0; i < this.actorCount; i++)
      {
        Actor actor = this.actors[i];
        if (actor != null)
        {
          actor.advanceFrame();
        }
      }
    }

    // 渲染模式为3，即场景为震动
    if (this.renderMode == 3)
    {
      g.replaceTranslation(this.shakeBuffer);
    }

    // 如果特效Actor存在，则需要循环渲染动画
    if (this.effectActors != null)
    {
      // Effect actors are drawn after the shake is removed, and only while their action is
      // running.
      for (int i = 0; i < this.effectActors.length; i++)
      {
        if (!this.effectActors[i].actionDone)
        {
          this.effectActors[i].draw(g, this.cameraX, this.cameraY);
          this.effectActors[i].advanceFrame();
        }
      }
    }
    // 渲染模式5：斜线粒子
    if (this.renderMode == 5)
    {
      int i6 = GameCanvas.getScreenWidth();
      int i7 = GameCanvas.getScreenHeight();
      // 如果粒子没有初始化就初始化为随机状态
      if (!starsInitialized)
      {
        // Particle i starts at x = i * 8, with random height, type and length values.
        for (int i = 0; i < starCount; i++)
        {
          particleX[i] = (i * 8);
          particleY[i] = (random.nextInt() % 100 * i7 / 100);

          particleSpeed[i] = (10 + random.nextInt() % 6);
          particleSize[i] = (3 + random.nextInt() % 5);

          particleSize[i] = Math.abs(particleSize[i]);
          particleType[i] = (byte)(random.nextInt() % 6);
        }

        starsInitialized = true;
      }
      else
      {
        // 灰白色
        g.setColorRgb(167, 167, 167);
        if ((effectsEnabled) && (particleTimer <= 1))
        {
          particleTimer = (20 + random.nextInt() % 80);
          windDir = Math.abs(random.nextInt() % 5);
        }

        // 更新粒子位置
        for (int i8 = 0; i8 < starCount; i8++)
        {
          // 开启特效
          if (effectsEnabled)
          {
            // 向左下方移动
            if (particleType[i8] == 0)
            {
              particleY[i8] += 5;
              particleX[i8] -= 3;
            }
            else
            {
              particleY[i8] += 7;
              particleX[i8] -= 5;
            }

            // Adding the screen size before the modulo wraps positions that went negative back
            // onto the screen: y -5 on a 320-high screen becomes 315.
            particleY[i8] = ((particleY[i8] + i7) % i7);
            particleX[i8] = ((particleX[i8] + i6) % i6);

            int i9;
            if ((i9 = random.nextInt() % 10) > 8) particleSize[i8] += 1;
            if (i9 < 2) particleSize[i8] -= 1;

            if (particleSize[i8] < 0) particleSize[i8] = 0;
            if (particleSize[i8] > 5) particleSize[i8] = 4;

          }

          // Type 0 particles draw as a one-pixel diagonal tick, and other types as a longer stroke
          // down and to the left.
          if (particleType[i8] == 0)
            g.drawLine(particleX[i8], particleY[i8], particleX[i8] - 1, particleY[i8] + 1);
          else
            g.drawLine(particleX[i8], particleY[i8], particleX[i8] - 7, particleY[i8] + 13);
        }
      }

    }

    // 渲染模式6：飘落粒子
    if (this.renderMode == 6)
    {
      renderParticles(g);
    }

    // 画两根黑条
    if (this.letterboxHeight > 0)
    {
      // The bars cover letterboxHeight pixels at the top and bottom; they are drawn over the scene
      // but under the HUD and minimap.
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.getScreenWidth(), this.letterboxHeight);
      g.fillRect(0, GameCanvas.getScreenHeight() - this.letterboxHeight, GameCanvas.getScreenWidth(), this.letterboxHeight);
    }

    renderHud(g, renderMenu);

    // 小地图
    renderMinimap(g);
  }

  /**
   * Draws the stage name from CombatFormulas.stageNames near the top right. With renderMenu set,
   * it also draws two frames of the HUD image in the bottom corners, loading the image on first
   * use.
   */
  protected void renderHud(TranslatedGraphics g, boolean renderMenu)
  {
    // 地图名称
    int startX = GameCanvas.getScreenWidth() - 3;
    g.drawStringCenteredOutlined(CombatFormulas.stageNames[this.level], startX, 11, 10, overlayColors);

    if (renderMenu)
    {
      if (this.hudImage == null)
      {
        this.hudImage = Image2.load("/i_94.png");
      }

      // 左下角、右下角的图标
      g.drawImageFrame(this.hudImage, 2, 1, false, false, 3, GameCanvas.getScreenHeight() - 3, 36);

      g.drawImageFrame(this.hudImage, 2, 0, false, false, GameCanvas.getScreenWidth() - 3, GameCanvas.getScreenHeight() - 3, 40);

    }

  }

  /**
   * Mode 6 uses all 120 particles and, like mode 5, only sets them up on its first call.
   * particleSize holds each particle's horizontal drift per frame, which random.nextInt() % 2
   * makes -1, 0 or 1, while every particle falls 1 pixel per frame.
   */
  private static void renderParticles(TranslatedGraphics g)
  {
    int screenW = GameCanvas.getScreenWidth();
    int screenH = GameCanvas.getScreenHeight();

    // Init Particles
    if (!snowInitialized)
    {
      for (int i = 0; i < particleX.length; i++)
      {
        particleX[i] = (random.nextInt() % 100 * screenW / 100);
        particleY[i] = (random.nextInt() % 100 * screenH / 100);

        particleSize[i] = (random.nextInt() % 2);
        particleType[i] = (byte)(random.nextInt() % 2);
      }
      snowInitialized = true;

      return;
    }
    g.setColorRgb(255, 255, 255);
    if (effectsEnabled)
    {
      if (particleTimer > 1)
      {
        particleTimer -= 1;
      }
      else
      {
        particleTimer = (20 + random.nextInt() % 8);
        windDir = (random.nextInt() % 2);

        while (windDir == 0) windDir = (random.nextInt() % 2);
      }

    }

    for (int i = 0; i < particleX.length; i++)
    {
      // 开启特效
      if (effectsEnabled)
      {
        particleX[i] += particleSize[i];
        particleY[i] += 1;

        particleX[i] = ((particleX[i] + screenW) % screenW);
        particleY[i] = ((particleY[i] + screenH) % screenH);
      }

      if (particleType[i] != 0)
        // 画点
        g.drawPoint(particleX[i], particleY[i]);
      else
        // 画矩形
        g.drawRect(particleX[i], particleY[i], 1, 1);
    }
  }

  /**
   * True when no actor reports moving, and also when there are no actors.
   */
  public final boolean isIdle()
  {
    for (int i = 0; i < this.actorCount; i++)
      if (this.actors[i].moving) return false;
    return true;
  }

  public final void setMinimapVisible(boolean visible)
  {
    this.minimapVisible = visible;
  }

  /**
   * Blocks, rendering one frame per step, while the bars grow 2 pixels per frame up to a sixth of
   * the screen width: a 240-pixel width gives 40 pixels in 20 frames. Animations do not advance
   * meanwhile.
   */
  public final void showLetterbox()
  {
    this.letterboxHeight = 0;
    while (this.letterboxHeight < GameCanvas.getScreenWidth() / 6)
    {
      TranslatedGraphics g = World.getDialog();

      this.letterboxHeight += 2;
      if (this.letterboxHeight > GameCanvas.getScreenWidth() / 6) {
        this.letterboxHeight = (GameCanvas.getScreenWidth() / 6);
      }
      renderScene(g, false, true);

      World.limitFrameRate();
    }
  }

  /**
   * Blocks the same way, shrinking the bars 2 pixels per frame until they are gone.
   */
  public final void hideLetterbox()
  {
    while (this.letterboxHeight > 0)
    {
      TranslatedGraphics g = World.getDialog();

      this.letterboxHeight -= 2;
      if (this.letterboxHeight < 0) {
        this.letterboxHeight = 0;
      }
      renderScene(g, false, true);

      World.limitFrameRate();
    }
  }

  /**
   * Builds the minimap bitmap from the per-cell layer flags, scaled so its longer side is 80 *
   * screenHeight / 320 pixels. A 320-high screen gives 80, and a 60 by 30 tile map then gets an 80
   * by 40 image.
   */
  private void initMinimap()
  {
    int fullW = GameCanvas.getScreenWidth();
    int fullH = GameCanvas.getScreenHeight();
    // 小地图相对整个屏幕的可视区域比率
    int minimapWidth = 80 * fullH / 320;

    int mapHudXRefScreen = fullW - minimapWidth;

    if (this.map.cols > this.map.rows)
    {
      this.mapHudW = minimapWidth;
      this.mapHudH = (this.mapHudW * this.map.rows / this.map.cols);
    }
    else
    {
      this.mapHudH = minimapWidth;
      this.mapHudW = (this.mapHudH * this.map.cols / this.map.rows);
    }

    // Centres the image in a right-hand strip of that width, 3 pixels in from the screen edge.
    this.mapHudX = (mapHudXRefScreen + (minimapWidth - this.mapHudW >> 1) - 3);  // 中心对齐
    this.mapHudY = 23;

    // (fromTiles, fromW, fromH, toW, toH)
    int[] scaled = ExtendedUtils.scalePixels(this.map.flags, this.map.cols, this.map.rows, this.mapHudW, this.mapHudH);

    // 上下左右四个方向的偏移
    int[] neighbours = { 0, 1, 0, -1, 1, 0, -1, 0 };

    // 结果
    int[] pixels = new int[scaled.length];

    // Color
    int outlineColor = -10461610;
    int shoreColor = -6182492;
    int blockColor = -662866853;
    int openColor = -664700277;

    // Opaque pixels on the image border get the outline colour. Inside, flag 0 and flags 1 and 2
    // get their fill colours; then a pixel next to a transparent one becomes outline, and a flag 1
    // pixel next to a flag 0 pixel becomes shore. Transparent pixels, and pixels with other flag
    // values that no neighbour rule touches, stay 0.
    for (int i = 0; i < scaled.length; i++)
    {
      // -1 为透明
      if (scaled[i] != -1)
      {
        int curX = i % this.mapHudW;
        int curY = i / this.mapHudW;

        if ((curX != 0) && (curY != 0) && (curX != this.mapHudW - 1) && (curY != this.mapHudH - 1) || (scaled[i] == -1))
        {
          if (scaled[i] == 2)
            pixels[i] = openColor;
          else if (scaled[i] == 0)
            pixels[i] = blockColor;
          else if (scaled[i] == 1) {
            pixels[i] = openColor;
          }
          // 检查上下左右的点
          for (int l = 0; l < neighbours.length; l += 2)
          {
            int nx = curX + neighbours[l];
            int ny = curY + neighbours[(l + 1)];

            if ((nx < 0) || (ny < 0) || (nx >= this.mapHudW) || (ny >= this.mapHudH))
            {
              continue;
            }

            int n = nx + ny * this.mapHudW;

            // 临近透明区域则画轮廓色
            if (scaled[n] == -1)
            {
              pixels[i] = outlineColor;
              break;
            }
            // 属性1的点临近属性0的点
            if ((scaled[n] == 0) && (scaled[i] == 1))
            {
              pixels[i] = shoreColor;
              break;
            }

          }
        }
        else
        {
          // 边框上的点
          pixels[i] = outlineColor;
        }

      }

    }

    this.minimapImage = Image2.fromPixels(pixels, this.mapHudW, this.mapHudH, true);


    // Both markers share one animation and differ only in their action.
    this.minimapSigns = new Actor[2];
    this.minimapSigns[0] = new Actor();
    this.minimapSigns[0].animation = (new Animation("/ui_map_sign", 0, true));
    this.minimapSigns[0].setAction(3, false);

    this.minimapSigns[1] = new Actor();
    this.minimapSigns[1].animation = (this.minimapSigns[0].animation);
    this.minimapSigns[1].setAction(2, false);

    this.minimapToggleIcon = Image2.load("/i_99.png");
  }

  public final void toggleMinimap()
  {
    this.minimapVisible = (!this.minimapVisible);
  }

  /**
   * When shown, draws the minimap, the player marker and markers for awake, active actors of types
   * 9 and 6, and hides itself when the pointer lands on it. When hidden, it draws only the toggle
   * icon, right-aligned where the minimap's right edge would be, and tapping the icon shows the
   * minimap again.
   */
  private void renderMinimap(TranslatedGraphics g)
  {
    // 显示地图
    if (this.minimapVisible)
    {
      if (this.minimapImage != null)
      {
        // 画出缩小版的地图图片
        g.drawImage(this.minimapImage, this.mapHudX, this.mapHudY, 20);

        // 点击小地图则隐藏
        if (GameCanvas.pointerInRect(this.mapHudX, this.mapHudY, this.minimapImage.getWidth(), this.minimapImage.getHeight()))
        {
          toggleMinimap();
        }

        // 小地图上主角的位置
        int framePosX = this.mapHudX + this.linkedPlayer.x * this.mapHudW / this.mapPixelsW;
        int framePosY = this.mapHudY + this.linkedPlayer.y * this.mapHudH / this.mapPixelsH;

        this.minimapSigns[0].drawAt(g, framePosX, framePosY);

        int x = 0; int y = 0;
        for (int i = 0; i < this.actorCount; i++)
        {
          Actor frameActor = this.actors[i];

          if (frameActor.awake)
          {
            if (frameActor.active)
            {
              if (frameActor.type == 9)
              {
                x = frameActor.x * this.mapHudW / this.mapPixelsW;
                y = frameActor.y * this.mapHudH / this.mapPixelsH;

                // 超出小地图范围的不画
                if ((x < 0) || (y < 0) || (x > this.mapHudW) || (y > this.mapHudH))
                {
                  continue;
                }

                this.minimapSigns[1].drawAt(g, x + this.mapHudX, y + this.mapHudY);
              }
              else if (frameActor.type == 6)
              {
                // 小地图上进入点（红色方框）
                x = frameActor.x * this.mapHudW / this.mapPixelsW;
                y = frameActor.y * this.mapHudH / this.mapPixelsH;

                if ((x < 0) || (y < 0) || (x > this.mapHudW) || (y > this.mapHudH))
                {
                  continue;
                }
                // Each type 6 zone is marked by a 3 by 3 outline centred on its scaled position.
                g.drawRectFrame(1, x + this.mapHudX - 1, y + this.mapHudY - 1, 3, 3, 16711680);
              }

            }

          }
        }

        // Only the type 9 marker's animation is advanced here.
        this.minimapSigns[1].advanceFrame();
      }
    }
    else
    {
      // 画出可切换显示/隐藏按钮
      g.drawImage(this.minimapToggleIcon, this.mapHudX + this.mapHudW, this.mapHudY, 24);

      if (GameCanvas.pointerInRect(this.mapHudX + this.mapHudW - this.minimapToggleIcon.getWidth(), this.mapHudY, this.minimapToggleIcon.getWidth(), this.minimapToggleIcon.getHeight()))
      {
        toggleMinimap();
      }

    }
  }
}

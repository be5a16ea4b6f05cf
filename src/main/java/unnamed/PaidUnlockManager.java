/*
 * Sells in-game unlocks through premium SMS and keeps track of what has been bought. A purchase
 * goes from confirmAndSend or chooseAndSend, each a scrolling dialog redrawn every frame, to
 * sendSmsBatch, which sends messages and settles them against pendingCredit, and then to
 * applyReward, which grants the effect and saves record 4. All state is static. save writes flags,
 * pendingCredit and levelIndex, and load reads them back in the same order, but devouringMode is
 * in neither. The channel helpers look up the CID property in channelTable to pick a URL, a
 * startup logo and its background colour.
 */
package unnamed;

import com.jalsatix.game.XMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PaidUnlockManager {

  /** 道具解锁状态（0=未解锁，1=已解锁） */
  private static int[] flags = new int[20];

  /** 已支付但尚未抵扣的短信费用余额（元） */
  private static int pendingCredit = 0;

  /** 等级上限档位 */
  private static int[] levelCaps = {30, Integer.MAX_VALUE};
  /**
   * Index into levelCaps. It starts at 0, a cap of 30, and applyReward case 5 moves it to 1, whose
   * cap is Integer.MAX_VALUE.
   */
  private static int   levelIndex = 0;
  /**
   * Derived from levelIndex, so it must be reassigned whenever levelIndex changes, as applyReward
   * and load do.
   */
  public  static int   levelLimit = levelCaps[levelIndex];

  /** 吞食天地模式激活状态 (transient) */
  private static boolean devouringMode = false;

  // 道具说明文案
  private static String[] itemDescriptions = {
      "富可敌国才是硬道理，腰缠万贯谁与争锋！立刻获得10000金。",
      "富可敌国才是硬道理，腰缠万贯谁与争锋！立刻获得30000金。",
      "获得吞食天地模式，可以将地图上碰到的敌人吞食，并立刻转化为金币。",
      "少女杀手，当之无愧。与美眉并肩作战时，可以额外增加女孩好感。",
      "剑神一笑，地动山摇！战斗中每回合真气完全恢复，神技连招随意组合。",
      "冲破等级限制，超神笑傲三国！",
      "立即复活，并获赠药品大礼包(军粮丸x30，不屈意志x10)。",
      "立即复活，并无视规则瞬间秒杀强敌！",
      "硬闯营帐，机会难得！继续游戏需消费2元验证正版：永久开通所有关卡并获赠5000金！"};


  // =========================================================================
  // 成本配置
  // =========================================================================

  /** 每项道具需支付的总金额（元） */
  private static int[] totalCosts = {2, 4, 2, 2, 2, 2, 2, 2, 2};

  /** 每条短信的信息费（元） */
  private static int[] unitCosts = {2, 2, 2, 2, 2, 2, 2, 2, 2};

  // =========================================================================
  // 渠道参数表
  //
  // 每行格式：
  //   [0] 渠道号 (CID)
  //   [1] 渠道 URL（"" 表示无）
  //   [2] 启动 Logo 路径（"" 表示无）
  //   [3] 背景颜色（RGB，十六进制字符串）
  // =========================================================================

  private static String[][] channelTable = {
      {"03", "http://channel-a.example/", "", ""},
      {"05", "http://channel-b.example/", "", ""},
      {"06", "http://channel-c.example/", "/logo2.png", "ffffff"},
      {"22", "http://channel-d.example/", "", ""},
      {"23", "http://channel-e.example/", "", ""},
      {"29", "http://channel-f.example/", "", ""},
      {"30", "http://channel-g.example/", "", ""},
      {"33", "http://channel-h.example/", "", ""},
      {"40", "http://channel-i.example/", "", ""},
      {"59", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"60", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"61", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"62", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"70", "http://channel-k.example/", "/logo4.png", "000000"},
      {"71", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"72", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"73", "http://channel-j.example/", "/logo3.png", "ffffff"},
      {"97", "http://channel-l.example/", "/logo5.png", "FBB95B"},
      {"156", "", "/logo6.png", "ffffff"}, {"171", "", "/logo7.png", "ffffff"}};

  // =========================================================================
  // Flag 访问
  // =========================================================================

  /**
   * 判断指定道具是否已解锁。
   *
   * @param id 道具索引
   * @return true 表示已解锁
   */
  public static boolean isFlagSet(int id) {
    // Any id from 0 to flags.length - 1 is accepted. Within this class only applyReward sets
    // entries, and only for ids 2, 3, 4 and 8, so the other items stay 0 unless a loaded save says
    // otherwise.
    return flags[id] != 0;
  }

  /**
   * 吞食天地模式是否激活。
   */
  public static boolean isDevouringActive() {
    // Needs both the purchased unlock (flag 2) and the current toggle. The toggle is not saved, so
    // after a restart the mode is off until it is toggled again.
    return isFlagSet(2) && devouringMode;
  }

  /**
   * 切换吞食天地模式状态；尚未解锁时先发起购买。
   */
  public static void toggleDevouringMode() {
    if (isFlagSet(2)) {
      devouringMode = !devouringMode;
    } else if (confirmAndSend(2)) {
      devouringMode = true;
      Dialog.showText("进入吞食天地模式");
    }
  }

  // =========================================================================
  // 解锁奖励
  // =========================================================================

  /**
   * 支付成功后激活对应解锁效果。
   *
   * @param id 道具索引
   */
  private static void applyReward(int id) {
    // Ids follow the order of itemDescriptions, totalCosts and unitCosts (0 to 8). Only ids 2, 3,
    // 4 and 8 record a flag; 0, 6 and 7 grant a one-off effect and record nothing, so each new
    // purchase repeats it.
    switch (id) {

      case 8: // 开启剧情并赠送金币
        flags[id] = 1;
        World.getPlayer().gainGold(5_000);
        Dialog.showText("剧情已开启");
        break;

      case 2: // 解锁吞食天地模式
        flags[id] = 1;
        Dialog.showText("获得吞食天地模式");
        break;

      case 3: // 解锁少女杀手
        flags[id] = 1;
        Dialog.showText("少女杀手已开启");
        break;

      case 4: // 解锁剑神一笑
        flags[id] = 1;
        Dialog.showText("剑神一笑模式已开启");
        break;

      case 5: { // 解锁等级上限
        // Reads the current cap before advancing the index. From index 0, prev is 30 and
        // levelLimit becomes Integer.MAX_VALUE, so the message reads 30等级上限已开启.
        int prev = levelCaps[levelIndex++];
        levelLimit = levelCaps[levelIndex];
        Dialog.showText(prev + "等级上限已开启");
        break;
      }

      case 6: // 复活并赠送礼包
        World.getPlayer().addItem((short) 36,        (short) 30);
        World.getPlayer().addItem((short) 49,          (short) 10);
        World.getPlayer().refillVitals();
        Dialog.showText("原地复活并获得大礼包");
        break;

      case 7: // 复活并秒杀敌人
        World.getPlayer().refillVitals();
        Dialog.showText("原地复活并秒杀敌人");
        break;

      case 0: // 金币
        World.getPlayer().gainGold(10_000);
        Dialog.showText("获得金钱10000");
        break;

      default:
        break;
    }

    // Runs for every id, including unknown ids that fall to default, so each successful payment is
    // saved right away.
    World.saveRecord(4);
  }

  // =========================================================================
  // 存档读写
  // =========================================================================

  /**
   * 将支付/解锁状态写入存档流。
   *
   * @param out 输出流
   * @throws IOException
   */
  public static void save(DataOutputStream out) throws IOException {
    // The field order here is the save format, and load must read exactly the same sequence: the
    // flag array, pendingCredit, levelIndex, then five zero ints.
    ExtendedUtils.writeIntArray(out, flags);
    out.writeInt(pendingCredit);
    out.writeInt(levelIndex);
    // 保留字段
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
  }

  /**
   * 从存档流读取支付/解锁状态。
   *
   * @param in 输入流
   * @throws IOException
   */
  public static void load(DataInputStream in) throws IOException {
    flags        = ExtendedUtils.readIntArray(in);
    pendingCredit = in.readInt();
    levelIndex   = in.readInt();
    // levelLimit is not stored, so it is recomputed from the restored index.
    levelLimit   = levelCaps[levelIndex];
    // 读取并舍弃保留字段
    in.readInt();
    in.readInt();
    in.readInt();
    in.readInt();
    in.readInt();
  }

  // =========================================================================
  // 短信支付流程
  // =========================================================================

  /**
   * 构建指定道具的备注信息字符串（包含道具说明与计费说明）。
   *
   * @param itemId 道具索引
   * @return 完整备注文本
   */
  private static String buildItemMessage(int itemId) {
    // The text is the item description followed directly by the fee notice, which gives the
    // per-message price from unitCosts. For example, item 1 states 2 per message while its total
    // is 4, so it takes two messages.
    StringBuffer sb = new StringBuffer();
    sb.append(itemDescriptions[itemId]);
    sb.append("您将选择使用由示例科技公司提供的短信乐园业务，信息费");
    sb.append(unitCosts[itemId]);
    sb.append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。");
    sb.append("客服电话：000-00000000。");
    return sb.toString();
  }

  /**
   * 弹窗显示道具说明，用户确认后立即发送计费短信，并应用相应解锁效果。
   *
   * @param itemId 道具索引
   * @return true 表示发送成功并已应用效果
   */
  public static final boolean confirmAndSend(int itemId) {
    // Blocks in its own render loop until a soft key ends it. Nothing is charged unless the
    // confirm key was pressed, and the reward is applied only if sendSmsBatch reports full
    // payment.
    String rawMsg    = buildItemMessage(itemId);
    int    winX      = 0;
    int    winY      = 5;
    int    winWidth  = GameCanvas.getScreenWidth();
    // The text window runs from y 5 down to a 30 px strip left free at the bottom.
    int    winHeight = GameCanvas.getScreenHeight() - winY - 30;
    // scroll is the y of the first line. It starts at winY and only moves upward (negative) to
    // bring later lines into view.
    int    scroll    = winY;
    boolean paid     = false;

    String[] lines     = GameUtils.wrapText(rawMsg, '|', GameCanvas.getScreenWidth() - 15);
    int    lineSpacing = BitmapFont.getInstance().getLineHeight() + 3;
    boolean active     = true;

    while (active) {
      TranslatedGraphics dlg = World.getDialog();

      // Holding key code 1 moves the text back toward winY in steps of 10, clamped so scroll never
      // goes past winY.
      if (GameCanvas.isKeyHeld(1)) {
        // 向上滚动
        if (scroll + 10 < winY) scroll += 10; else scroll = winY;
      } else if (GameCanvas.isKeyHeld(16)) {
        // 向下滚动
        if (lines.length > 5) {
          int limit = -lineSpacing * lines.length + winY + lineSpacing * 5;
          if (scroll - 10 > limit) scroll -= 10; else scroll = limit;
        }
      } else if (GameCanvas.isLeftSoftPressed()) {
        // The left soft key is tested before the confirm key, so it cancels.
        active = false;
        paid   = false;
      } else if (GameCanvas.isSoftKeyPressed()) {
        active = false;
        paid   = true;
      }

      // The whole dialog is repainted every frame: background, then clipped text, then soft-key
      // labels.
      MenuRenderer.drawButton(dlg, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      dlg.setColor(0xffffda);

      // Clips drawing to the text window so scrolled lines stay inside it. The previous clip is
      // kept and put back after the lines are drawn.
      int[] savedClip = dlg.setClipRect(winX, winY, winWidth, winHeight);
      for (int li = 0; li < lines.length; li++) {
        int ty = scroll + li * lineSpacing;
        // Skips lines that lie well above or below the screen; the rest are still clipped to the
        // window.
        if (ty > -dlg.getFont().getLineHeight()
            && ty < GameCanvas.getScreenHeight() + dlg.getFont().getLineHeight()) {
          dlg.drawString(lines[li], 7, ty, Graphics.LEFT | Graphics.TOP);
        }
      }
      dlg.replaceClip(savedClip);

      dlg.setColor(0xffffda);
      dlg.drawSoftKeys("点播", "返回");
      World.limitFrameRate();
    }

    // Payment happens only after the loop has exited.
    if (paid) {
      if (sendSmsBatch(itemId)) {
        Dialog.showText("发送成功，请及时存档");
        applyReward(itemId);
        paid = true;
      } else {
        Dialog.showText("发送失败");
        paid = false;
      }
    } else {
      Dialog.showText("发送取消");
      paid = false;
    }

    // Input is reset on every exit path, paid or not.
    GameCanvas.resetInput();
    return paid;
  }

  /**
   * 弹窗允许用户从多个付费项目中选一发送。
   *
   * @param itemIds 付费项目索引列表
   * @return 返回用户最终选择索引，-1 表示取消或失败
   */
  public static final int chooseAndSend(int[] itemIds) {
    // 构建所有备注信息
    String[] messages = new String[itemIds.length];
    // itemIds must hold at least one id, since allLines[0] is read before the loop. messages,
    // allLines and the animation actions are all indexed by position in itemIds.
    for (int i = 0; i < itemIds.length; i++) {
      messages[i] = buildItemMessage(itemIds[i]);
    }

    int      winX      = 0;
    // The text starts at 26 rather than 5 because the cost animation is drawn at y 7 above it.
    int      winY      = 26;
    int      winWidth  = GameCanvas.getScreenWidth();
    int      winHeight = GameCanvas.getScreenHeight() - winY - 30;
    int      scrollY   = 26;
    int      selected;
    int[]    savedClip;

    // 预处理所有文本行
    String[][] allLines = new String[messages.length][];
    for (int i = 0; i < allLines.length; i++) {
      allLines[i] = GameUtils.wrapText(messages[i], GameCanvas.getScreenWidth() - 15);
    }

    String[] lines         = allLines[0];
    int    lineSpacing     = BitmapFont.getInstance().getLineHeight() + 3;
    // Shows the action whose number equals the selected position in itemIds.
    Actor animation   = new Actor();
    animation.animation = new Animation("/ui_cost", 0, true);
    selected = 0;
    animation.setAction(selected, false);
    boolean active = true;
    int    chosen;

    while (active) {
      TranslatedGraphics dlg = World.getDialog();

      if (GameCanvas.isKeyHeld(1)) {
        // 向上滚动
        if (scrollY + 10 < winY) scrollY += 10; else scrollY = winY;
      } else if (GameCanvas.isKeyHeld(16)) {
        // 向下滚动
        if (lines.length > 5) {
          int limit = -lineSpacing * lines.length + winY + lineSpacing * 5;
          if (scrollY - 10 > limit) scrollY -= 10; else scrollY = limit;
        }
      } else if (GameCanvas.isLeftSoftPressed()) {
        active   = false;
        selected = -1;
      } else if (GameCanvas.isSoftKeyPressed()) {
        active = false;
      } else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)) {
        // 切换选中项
        selected = Dialog.pickIndex(selected, messages.length, true);
        scrollY  = winY;
        lines    = allLines[selected];
        animation.setAction(selected, false);
      }

      MenuRenderer.drawButton(dlg, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

      // 在对话框顶部绘制当前消耗动画
      animation.drawAt(dlg, GameCanvas.getScreenWidth() >> 1, 7);
      // Advanced once per frame, so the animation keeps playing while the dialog waits.
      animation.advanceFrame();

      dlg.setColor(0xffffda);

      savedClip = dlg.setClipRect(winX, winY, winWidth, winHeight);
      for (int li = 0; li < lines.length; li++) {
        int ty = scrollY + li * lineSpacing;
        if (ty > -dlg.getFont().getLineHeight()
            && ty < GameCanvas.getScreenHeight() + dlg.getFont().getLineHeight()) {
          dlg.drawString(lines[li], 7, ty, Graphics.LEFT | Graphics.TOP);
        }
      }
      dlg.replaceClip(savedClip);

      dlg.setColor(0xffffda);
      dlg.drawSoftKeys("点播", "返回");
      World.limitFrameRate();
    }

    // The result is a position in itemIds, not an item id. -1 covers both a cancel and a failed
    // send.
    chosen = selected;

    if (chosen != -1) {
      if (sendSmsBatch(itemIds[chosen])) {
        Dialog.showText("发送成功");
        applyReward(itemIds[chosen]);
        return chosen;
      }
      Dialog.showText("发送失败");
      return -1;
    }
    Dialog.showText("发送取消");
    return -1;
  }

  // =========================================================================
  // 内部短信发送逻辑
  // =========================================================================

  /**
   * 向计费号码逐条发送短信，直到累计支付金额满足目标或发送失败为止。
   *
   * @param id 道具索引
   * @return true 表示累计支付已达标
   */
  private static boolean sendSmsBatch(int id) {
    int neededTimes;
    boolean paid;

    // neededTimes counts the messages still owed after pendingCredit is taken into account, using
    // integer division. For item 1 (total 4, unit 2): credit 0 gives 2, credit 2 gives 1, and
    // credit 4 or more gives 0.
    if (pendingCredit <= 0) {
      neededTimes = totalCosts[id] / unitCosts[id];
    } else if (pendingCredit >= totalCosts[id]) {
      neededTimes = 0;
    } else {
      neededTimes = (totalCosts[id] - pendingCredit) / unitCosts[id];
    }

    int sent = 0;

    // Stops at the first failed reply. sent adds up the price of each accepted message.
    for (int i = 0; i < neededTimes; i++) {
      GameCanvas.showMessage("短信发送中..", 0x00FFFFFF, 0);
      World.getDialog();
      World.limitFrameRate();

      // Each message carries the CID property read through XMIDlet.getProperty.
      String cid = XMIDlet.getProperty("CID");
      // 短信内容：X13 渠道号 03 34
      String content = "X13"
                     + " "
                     + cid
                     + " "
                     + "03"
                     + " "
                     + "34";

      boolean ok = checkSmsReply(content, "10000000");
      GameCanvas.showMessage(null, 0x00FFFFFF, 0);

      if (ok) {
        sent += unitCosts[id];
      } else {
        break;
      }
    }

    // Settles the balance. On success, the part of the cost not covered by this batch is taken
    // from the credit; on failure, whatever was sent is added to it. Example: item 1 with credit
    // 0, first send ok, second fails: sent is 2, unpaid, credit becomes 2. A later item 0 (cost 2)
    // then needs 0 messages, and the credit becomes 2 - (2 - 0) = 0.
    paid = sent + pendingCredit >= totalCosts[id];
    if (paid) {
      pendingCredit -= (totalCosts[id] - sent);
    } else {
      pendingCredit += sent;
    }

    return paid;
  }

  /** 计费替身的应答（false=未支付）；游戏及其设置从不改动，只有测试自己的调用可置为 true */
  static boolean billingPaid = false;

  /**
   * 计费服务替身：此处无法接入短信计费服务，默认应答未支付；只有测试置 billingPaid 后才应答已支付。
   */
  private static boolean checkSmsReply(String smsBody, String webId) {
    // Returns billingPaid whatever body and id are passed. With its default of false, every batch
    // that needs at least one message ends unpaid.
    return billingPaid;
  }

  // =========================================================================
  // 渠道工具方法
  // =========================================================================

  /**
   * 获取当前渠道 CID（通过 JAD 属性读取）。
   */
  public static String getCid() {
    // Reads the property on each call; the value is not cached.
    return XMIDlet.getProperty("CID");
  }

  /**
   * 在渠道表中查找当前渠道的 URL。
   *
   * @return 渠道 URL，未找到时返回 null
   */
  public static String findChannelUrl() {
    // Compares against column 0 with equals, and the first matching row wins. A blank URL in that
    // row gives null, the same as no match.
    String cid = getCid();
    for (int i = 0; i < channelTable.length; i++) {
      if (cid.equals(channelTable[i][0])) {
        return GameUtils.notBlank(channelTable[i][1]) ? channelTable[i][1] : null;
      }
    }
    return null;
  }

  /**
   * 渠道化启动 Logo 展示。
   *
   * 流程：先显示 logo1.png，再显示当前渠道的专属 Logo（若有）。
   * 每张图片以对应背景色铺底，持续 20 帧。
   */
  public static void showStartupLogos() {
    // The post-decrement in the loop condition runs the body exactly 20 times.
    int   frameCount = 20;
    Image2 img;

    img = Image2.load("/logo1.png", true);

    while (frameCount-- > 0) {
      TranslatedGraphics g = World.getDialog();
      g.fillScreen(0xffffff);
      g.drawImageCenter(img);
      World.limitFrameRate();
    }

    // 读取渠道专属 Logo 路径和背景色
    String curCid = XMIDlet.getProperty("CID");
    int i;

    // Leaves i at the matching row, or at channelTable.length when there is none; the bounds check
    // below depends on this.
    for (i = 0; i < channelTable.length; i++) {
      if (curCid.equals(channelTable[i][0])) {
        break;
      }
    }

    String[] logoPaths = null;
    if (i < channelTable.length && GameUtils.notBlank(channelTable[i][2])) {
      logoPaths = new String[] { channelTable[i][2] };
    }

    // 读取对应背景色
    curCid = XMIDlet.getProperty("CID");

    // Repeats the same lookup to find the colour row, which lands on the same i as before.
    for (i = 0; i < channelTable.length; i++) {
      if (curCid.equals(channelTable[i][0])) {
        break;
      }
    }

    int[] bgColors = null;
    if (i < channelTable.length && GameUtils.notBlank(channelTable[i][3])) {
      // The colour column is parsed as hex. For example, "FBB95B" for CID 97 gives 0xFBB95B.
      bgColors = new int[] { Integer.parseInt(channelTable[i][3], 16) };
    }

    // 逐张展示渠道 Logo
    if (logoPaths != null) {
      // Shows at most one channel logo, on its colour for 20 frames, like logo1.
      for (int j = 0; j < logoPaths.length; j++) {
        int c = 20;
        img = Image2.load(logoPaths[j], true);

        while (c-- > 0) {
          TranslatedGraphics g = World.getDialog();
          g.fillScreen(bgColors[j]);
          g.drawImageCenter(img);
          World.limitFrameRate();
        }
      }
    }
  }
}

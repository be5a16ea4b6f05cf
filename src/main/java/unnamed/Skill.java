/*
 * Holds skill definitions. loadSkillTable reads /skill.dat into static tables indexed by skill id,
 * and the constructor copies one id's entries into instance fields and builds a description text
 * joined by '|'. loadSkillTable must run before any Skill is constructed, since the constructor
 * reads names and the other tables directly. Hotkeys come from a fixed 40-entry table in the code
 * rather than the file. The level line in the description also pulls partner experience from the
 * current player.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Skill {

  /** 快捷键（-1=无） */
  private static short[] hotkeys = {1, 1, 1, 2, 3, 4, 5, 6, 7, 7, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

  public int   skillId;

  /** 技能分类（1=被动） */
  public short category;

  /** 技能显示名称 */
  public String name;

  private String school;

  public short damage;

  public short range;

  public short cooldown;

  public short manaCost;

  public short hitCount;

  public short duration;

  public short castTime;

  public short maxLevel;

  public short minLevel;

  public short[] prerequisites;

  public short effect;

  public short trigger;

  public short[] extraData;

  private String master;

  /** 当前等级 */
  public int    level;

  /** 拼装好的完整提示文案 */
  public String description;

  /**
   * Copied from the fixed hotkeys table; ids 10 and above get -1.
   */
  private short hotkey;

  private static String[] names;


  private static String[] teachers;


  /**
   * 技能分类（1=被动）。
   */
  private static short[] categories;

  private static short[] baseValues;


  private static short[] damages;


  private static short[] ranges;


  private static short[] cooldowns;


  private static short[] manaCosts;


  private static short[] durations;


  private static short[] castTimes;


  private static short[] hitCounts;

  private static String[] descriptions;


  private static short[] maxLevels;


  private static short[] minLevels;

  private static short[][] prerequisiteTable;

  private static short[] effects;

  private static short[] triggers;

  private static short[][] extraDataTable;

  private static short[] tiers;

  /** 技能总数 */
  public static short skillCount;


  /**
   * Passive means category 1. The constructor adds the hotkey and level lines only for category 0.
   */
  public static boolean isPassive(Skill skill) {
    return skill.category == 1;
  }

  // =========================================================================
  // 构造方法
  // =========================================================================

  /**
   * 根据技能 ID 和等级创建 Skill 实例。
   *
   * @param skillId 技能 ID（对应 names 数组索引）
   * @param level   技能当前等级
   */
  public Skill(int skillId, int level) {
    // An out-of-range id only logs an error and returns. Every field keeps its default: name and
    // description null, level 0.
    if (skillId < 0 || skillId >= names.length) {
      GameUtils.logError(
          new StringBuffer().append("skill not found. id = ").append(skillId).toString(),
          new IllegalArgumentException());
      return;
    }

    // 填充所有静态属性
    this.skillId    = skillId;
    this.category   = categories[skillId];
    this.name       = names[skillId];
    this.school     = teachers[skillId];
    this.damage     = damages[skillId];
    this.range      = ranges[skillId];
    this.cooldown   = cooldowns[skillId];
    this.manaCost   = manaCosts[skillId];
    this.hitCount   = durations[skillId];
    this.duration   = castTimes[skillId];
    this.castTime   = hitCounts[skillId];
    this.master     = descriptions[skillId];
    this.maxLevel   = maxLevels[skillId];
    this.minLevel   = minLevels[skillId];
    this.prerequisites = prerequisiteTable[skillId];
    this.effect     = effects[skillId];
    this.trigger    = triggers[skillId];
    this.extraData  = extraDataTable[skillId];
    this.level      = level;
    // hotkeys has 40 entries, set independently of skillCount from the file.
    this.hotkey     = hotkeys[skillId];

    // 构建描述字符串
    StringBuffer sb = new StringBuffer();

    // 仅主动技能显示快捷键
    if (this.category == 0) {
      sb.append("快捷按键：");
      sb.append(this.hotkey);
      sb.append("|");
    }

    // 若已解锁该技能，显示等级信息
    if (TaskInfo.isBeyondIntro(skillId) && this.category == 0) {
      sb.append("技能等级：");
      sb.append(this.level);
      sb.append(" (");

      if (World.getPlayer() != null) {
        sb.append(World.getPlayer().getPartnerExp(skillId));
      }

      sb.append("/");

      if (World.getPlayer() != null) {
        sb.append(World.getPlayer().getPartnerExpToNext(skillId));
      }

      sb.append(")");
      sb.append("|");
    }

    // 始终显示师承信息
    sb.append("技能师承：");
    // Always appended, even for passive skills. master holds the descriptions entry and school the
    // teachers entry, so the text ends with those two joined by '|'.
    sb.append(this.master);
    sb.append("|");
    sb.append(this.school);

    this.description = sb.toString();
  }

  // =========================================================================
  // 静态数据加载
  // =========================================================================

  /**
   * 从资源文件 "/skill.dat" 批量加载全部技能定义数据。
   *
   * @throws IOException 文件读取失败时抛出
   */
  public static void loadSkillTable() throws IOException {
    // The tables are read in a fixed order that must match the layout of /skill.dat; reordering
    // any line misreads every table after it.
    DataInputStream in = GameUtils.openStream("/skill.dat");

    names         = ExtendedUtils.readStringArray(in);
    teachers      = ExtendedUtils.readStringArray(in);
    categories    = ExtendedUtils.readShortArray(in);
    baseValues    = ExtendedUtils.readShortArray(in);
    damages       = ExtendedUtils.readShortArray(in);
    ranges        = ExtendedUtils.readShortArray(in);
    cooldowns     = ExtendedUtils.readShortArray(in);
    manaCosts     = ExtendedUtils.readShortArray(in);
    durations     = ExtendedUtils.readShortArray(in);
    castTimes     = ExtendedUtils.readShortArray(in);
    hitCounts     = ExtendedUtils.readShortArray(in);
    descriptions = ExtendedUtils.readStringArray(in);
    maxLevels     = ExtendedUtils.readShortArray(in);
    minLevels     = ExtendedUtils.readShortArray(in);
    prerequisiteTable  = ExtendedUtils.readShortMatrix(in);
    effects       = ExtendedUtils.readShortArray(in);
    triggers      = ExtendedUtils.readShortArray(in);
    extraDataTable = ExtendedUtils.readShortMatrix(in);
    tiers         = ExtendedUtils.readShortArray(in);
    // skillCount comes from the length of the names table, cast to short.
    skillCount    = (short) names.length;

    in.close();
  }
}

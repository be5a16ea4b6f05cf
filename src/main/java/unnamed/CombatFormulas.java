/*
 * Holds fixed game data tables alongside stateless formulas that turn fields of Hero, Creature,
 * Combatant and Skill into combat numbers. The level-scaled stat methods share one linear helper,
 * and the creature, damage and experience formulas compute their results directly from the passed
 * objects. The methods keyed by itemId treat 0 as one case and every other id as a second, reading
 * the shared ScriptEngine.variables slots 3 and 5 or 4 and 6 respectively. The arrays are final
 * references, but their elements stay writable by any caller.
 */
package unnamed;

/**
 * Gameplay formulas and data tables.
 */
public final class CombatFormulas {

    public static final short[] startPartnerIds = {0, 1, 2, 3};
    /**
     * Holds five levels against four ids in startPartnerIds, so the arrays are not the same
     * length.
     */
    public static final short[] startPartnerLevels = {1, 1, 1, 1, 1};
    /**
     * Paired by index with startItemCounts; both hold one entry.
     */
    public static final short[] startItemIds = {36};
    public static final short[] startItemCounts = {8};
    /**
     * Paired by index with tierOffsets; both have 30 entries.
     */
    public static final short[] tierIndices = {1, 3, 8, 1, 11, 15, 24, 1, 20, 28, 1, 32, 35, 1, 38, 40, 44, 46, 48, 50, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final short[] tierOffsets = {-1, 36, 28, -1, 10, 23, 18, -1, 36, 30, -1, 13, 36, -1, 19, 31, 36, -1, -1, 49, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] colorValues = {16777215, 16711680, 65280, 255, 0};
    public static final String[] stageNames =
            {
                    "妖洞房", "妖狐洞窟1-5级", "新野树林6-10级", "曹营", "西林8-12级",
                    "西林深处13-17级", "山洞22-26级", "隆中林", "试炼窟18-22级",
                    "赤壁北岸26-30级", "刘营", "后山秘洞30-34级", "赤壁南岸33-37级",
                    "东吴营地", "水泽36-40级", "荒林38-42级", "通天塔底42-46级",
                    "通天塔一层44-48级", "通天塔二层46-50级", "天路??级",
                    "关卡1", "关卡1", "关卡1", "关卡1", "关卡1"
            };
    /**
     * Each of the first four rows repeats the previous row's nodes and adds four more before 36;
     * the fourth row also ends with 49.
     */
    public static final int[][] pathNodes =
            {
                    {10, 16, 22, 28, 36},
                    {10, 16, 22, 28, 11, 17, 23, 29, 36},
                    {10, 16, 22, 28, 11, 17, 23, 29, 12, 18, 24, 30, 36},
                    {10, 16, 22, 28, 11, 17, 23, 29, 12, 18, 24, 30, 13, 19, 25, 31, 36, 49},
                    {13, 19, 25, 31, 36}
            };
    /**
     * Each row is a triple of ints, and the table has the same 13-row count as enemyProfiles.
     */
    public static final int[][] spawnRows =
            {
                    {1, 36, 80},
                    {1, 49, 80},
                    {5, 36, 80},
                    {10, 36, 80},
                    {15, 36, 80},
                    {20, 36, 80},
                    {35, 39, 100},
                    {30, 36, 80},
                    {35, 36, 80},
                    {40, 36, 80},
                    {42, 49, 80},
                    {46, 36, 80},
                    {50, 49, 80}
            };
    /**
     * Each row holds four strings, and rows with empty third and fourth entries carry only a name
     * and a type id.
     */
    public static final String[][] enemyProfiles =
            {
                    {"魏兵", "f_enemy01", "教学", "#00FF00屏幕左边的键盘对应战斗指令：1键攻击，2-6键特殊技，8键消耗药品回血。只需按顺序输入你所希望的战斗指令即可构成连招。每个指令都会消耗真气，每回合真气耗尽时会立刻开战，指令数量达到上限或按下左软件也会立刻开战。每回合回复的真气量随角色等级增加，请妥善搭配连招组合，以最小的消耗施展最帅最猛的连招吧！关于技能的详细说明请战斗结束后去背包菜单中技能页查阅。##（触屏手机直接点击图标即可）"},
                    {"夏侯敦", "f_enemy02", "叶问天", "#00FF007键必杀技需要怒气全满时才能施展，8键喝药会消耗1颗军粮丸，9键自动攻击连招。必杀所需的怒气可以在战斗中积攒。技能会随使用次数升级并提升伤害。##（触屏手机直接点击图标即可）"},
                    {"夏侯敦", "f_enemy02", "", ""},
                    {"夏侯敦", "f_enemy02", "", ""},
                    {"夏侯敦", "f_enemy02", "", ""},
                    {"张飞", "f_enemy04", "叶问天", "对方是野人张飞，我可得小心应付了…"},
                    {"秘探", "f_enemy01", "", ""},
                    {"张飞", "f_enemy04", "", ""},
                    {"张飞", "f_enemy04", "", ""},
                    {"张飞", "f_enemy04", "", ""},
                    {"妖王", "f_enemy09", "", ""},
                    {"鬼吕布", "f_enemy09", "", ""},
                    {"鬼吕布", "f_enemy09", "", ""}
            };
    /**
     * Holds 25 names, while enemyTypeIds holds 30 entries.
     */
    public static final String[] monsterNames =
            {
                    "怪物名字1", "魏兵", "鬼火", "怪物名字1", "妖女", "妖火", "鬼女", "怪物名字1",
                    "人形怪", "幻火", "怪物名字1", "怨女", "曹兵探子", "怪物名字1", "水精灵", "傀儡兵",
                    "冥火怪", "幽幽子", "媚魔女", "？？？", "怪物名字1", "怪物名字1", "怪物名字1", "怪物名字1",
                    "怪物名字1"
            };
    public static final String[] enemyTypeIds =
            {
                    "f_enemy01", "f_enemy01", "f_enemy09", "f_enemy01", "f_enemy08", "f_enemy09",
                    "f_enemy08", "f_enemy01", "f_enemy01", "f_enemy09", "f_enemy01", "f_enemy08",
                    "f_enemy01", "f_enemy01", "f_enemy08", "f_enemy01", "f_enemy09", "f_enemy08",
                    "f_enemy06", "f_enemy02", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01",
                    "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01"
            };
    public static final String[][] quoteLines =
            {
                    {"公子，你由我来保护！", "战斗中不集中精神可是会死的！", "净化一切的烈焰，化身为剑去战斗吧！", "胜利是属于我们的，我一直坚信着！", "不杀就是被杀，就是这么简单。"},
                    {"为什么而战？什么才是必须与之战斗的？", "活下去也是一种战斗。", "战斗，只有一方被毁灭了才能结束。", "即使花开得再美，人也会将它摧毁。", "到底是力量孕育了战争？还是人心？"}
            };
    /**
     * Has four slots, matching the four rows of rowLinks.
     */
    public static final int[] hintSlots = new int[]{3, 6, 8, 9};
    public static final int[][] rowLinks =
            {
                    {5, 6}, {5}, {5, 6}, {5, 6}
            };
    /**
     * Has 40 entries; every value in statIndexMap is at most 16, so all of them fall inside it.
     */
    public static final int[] baseStats =
            {
                    88, 25, 80, 43, 60, 49, 49,
                    34, 28, 28, 10, 36, 73,
                    67, 48, 72, 31, 64,
                    84, 90, 65,
                    104, 52, 120,
                    90, 124, 110,
                    127, 130, 116,
                    103, 80, 126,
                    74, 126,
                    74, 126,
                    74, 126,
                    74
            };
    public static final int[] statIndexMap =
            {
                    0, 1, 2, 3, 5, 7, 8, 7, 8, 7, 6, 7, 10, 11, 10, 13, 12, 13, 14, 13,
                    10, 15, 16,
                    0, 0
            };
    public static final String[] bossLines =
            {
                    "魔天，你率领妖魔为祸人间，今日我要用这把魔剑“倚天”为民除害！",
                    "哼！纵使你手握倚天叛剑能够使我受伤，本尊贵为妖圣，岂会被你区区剑仙制服？",
                    "咳咳，果然以我的仙骨难以支配魔剑，看来只有赌上元神血祭剑灵了！#00FF00绝杀-倚天屠龙！##",
                    "",
                    ""
            };
    public static final String[] skillDescriptions =
            {
                    "吞食天地：可以激活特殊模式，将地图上遇到的敌人立刻吃掉并转化为金钱，奔走三国一路畅通，此功能永久有效果。7键控制开和关（触屏手机点击屏幕左上角图标即可开关）",
                    "少女杀手：每次战斗胜利可额外增加出战美眉的好感。好感除了增强铸剑属性外，还会影响美眉们的状态以及多重结局的达成。此功能永久有效果。",
                    "剑神一笑：战斗中每回合回满真气，更快更潇洒的一套连招秒杀敌人甚至BOSS。速刷技能等级时，将不再为真气贫乏而烦恼。此功能永久有效果。"
            };

    /**
     * Linear growth: base 5, perLevel 3 and level 10 give 5 + 30 = 35.
     */
    private static int scaleByLevel(Hero player, int base, int perLevel) {
        return base + perLevel * player.level;
    }

    public static int attackPower(Hero player) {
        // Takes Hero.baseHealth as the flat part and Hero.baseAttack as the per-level step.
        return scaleByLevel(player, Hero.baseHealth, Hero.baseAttack);
    }

    public static short defensePower(Hero player) {
        // The short cast keeps only the low 16 bits, so sums above 32767 wrap to negative values.
        return (short) scaleByLevel(player, Hero.baseSpeed, Hero.baseCourage);
    }

    public static int maxHealth(Hero player) {
        // The percentage step divides before the outer multiply, so with stamina 50, spirit 30 and
        // level 10 it is 300 / 100 = 3, and (50 + 3) * 10 = 530.
        return (Hero.baseStamina + (Hero.baseSpirit * player.level) / 100) * player.level;
    }

    public static short critRate(Hero player) {
        return (short) scaleByLevel(player, Hero.baseMagic, Hero.baseDefense);
    }

    public static short dodgeRate(Hero player) {
        return (short) scaleByLevel(player, Hero.baseLuck, Hero.baseGrace);
    }

    public static short hitRate(Hero player) {
        return (short) scaleByLevel(player, Hero.baseCharm, Hero.baseVigor);
    }

    public static short luckStat(Hero player) {
        return (short) scaleByLevel(player, Hero.baseWisdom, Hero.baseFocus);
    }

    /**
     * The multiplier of 7 applies only when member.elite and useWeapon are both true, and it
     * scales the whole sum.
     */
    public static int weaponAttack(Creature member, boolean useWeapon) {
        int multiplier = 1;
        if (member.elite && useWeapon) {
            multiplier = 7;
        }
        // With attackBase 10, attackGrowth 2, level 5 and attackDivisor 50 this gives 10 + 10 +
        // 2500 / 50 = 70, or 490 with the multiplier; a divisor of 0 throws ArithmeticException.
        return (Creature.attackBase + Creature.attackGrowth * member.level
                + member.level * member.level * 100 / Creature.attackDivisor) * multiplier;
    }

    /**
     * Unlike weaponAttack, the elite bonus here is additive at five per level.
     */
    public static short weaponDefense(Creature member, boolean useWeapon) {
        int bonus = 0;
        if (member.elite && useWeapon) {
            bonus = member.level * 5;
        }
        return (short) (Creature.defenseBase + Creature.defenseGrowth * member.level
                + member.level * member.level / Creature.defenseDivisor + bonus);
    }

    /**
     * Clamping to 0 comes before adding level, so the result is never below enemy.level,
     * however high the player's attack is.
     */
    public static int damageTaken(Combatant enemy, Hero player) {
        int base = Math.max(0, enemy.speed - player.attack * 3);
        // Speed 100 against attack 20 gives 100 - 60 = 40, then 45 at enemy level 5; attack 40
        // gives 0, then 5.
        return base + enemy.level;
    }

    public static int skillDamage(Combatant enemy, Skill skill) {
        // skill.maxLevel acts as a percentage of enemy speed and skill.minLevel as a percentage of
        // enemy maxHp, with skill.range added flat: 200 * 50 / 100 + 10 + 1000 * 5 / 100 = 160.
        return enemy.speed * skill.maxLevel / 100 + skill.range + enemy.maxHp * skill.minLevel / 100;
    }

    public static int levelPenalty(Hero player, Creature member) {
        // Subtracts the level gap in either direction: member 10 against player 13 gives 7, and
        // against player 30 gives -10, which is floored to 1.
        return Math.max(1, member.level - Math.abs(player.level - member.level));
    }

    public static int expGain(Hero player, Creature enemy) {
        // 50 / player.level is integer division, so it is 0 once player.level exceeds 50 and
        // throws at level 0. A gap of 10 or more makes the factor zero or negative, and the result
        // is clamped to 0. Enemy 12 against player 10 gives 12 * 5 * 8 / 10 = 48.
        return Math.max(0,
                enemy.level * (50 / player.level) * (10 - Math.abs(enemy.level - player.level)) / 10);
    }

    public static int scaleFraction(int value) {
        // Truncates toward zero, so 250 gives 35. The multiply overflows int for values above
        // about 153 million.
        return value * 14 / 100;
    }

    public static int baseCooldown(int itemId) {
        return itemId == 0 ? 7 : 15;
    }

    public static int baseDelay(int itemId) {
        return itemId == 0 ? 10 : 6;
    }

    public static int tableBonusA(int itemId) {
        // With variables[3] at 10, item 0 gets 5 + 2 = 7, since the quarter is truncated.
        return itemId == 0 ? 5 + (ScriptEngine.variables[3] / 4) : 5 + (ScriptEngine.variables[4] / 4);
    }

    public static int tableBonusB(int itemId) {
        return itemId == 0 ? 2 + (ScriptEngine.variables[3] / 10) : 2 + (ScriptEngine.variables[4] / 10);
    }

    /**
     * A divisor of 0 returns success before the division could throw.
     */
    public static boolean rollSuccess(int itemId, int divisor) {
        if (divisor == 0) {
            return true;
        }
        // With divisor 4 and variables[5] at 20 the chance is 25 + 4 = 29, then clamped into 0 to
        // 100.
        int base = 100 / divisor;
        if (itemId == 0) {
            base += ScriptEngine.variables[5] / 5;
        } else {
            base += ScriptEngine.variables[6] / 5;
        }
        base = GameUtils.clamp(base, 0, 100);
        int roll = GameUtils.randomInt(0, 100);
        // Compares with <=, so a roll equal to the threshold still succeeds.
        return roll <= base;
    }

    public static int timesTen(int index) {
        return index * 10;
    }
}

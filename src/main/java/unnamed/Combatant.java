package unnamed;

/**
 * Subclasses supply only damage; hp changes go through the final methods below, which keep hp
 * within 0..maxHp.
 */
public abstract class Combatant {

  /** 战斗体名称 */
  public String name;

  /** 当前血量 */
  public int hp;

  /** 最大血量 */
  public int maxHp;

  public short speed;

  public short level;

  /**
   * 计算本次攻击对目标造成的伤害，由子类实现。
   *
   * @param target    目标战斗体
   * @param skill     使用的技能
   * @return 伤害值
   */
  public abstract int computeDamage(Combatant target, Skill skill);

  /**
   * 判断该战斗体是否已死亡（hp <= 0）。
   *
   * @return true 表示死亡
   */
  public final boolean isDead() {
    return this.hp <= 0;
  }

  /**
   * 对该战斗体施加伤害，hp 限制在 0 到 maxHp 之间。
   *
   * @param damage 伤害值
   * @return 血量变化量
   */
  public final int takeDamage(int damage) {
    // Returns the signed change, e.g. hp 10 hit for 25 ends at 0 and returns -10. A negative
    // damage heals.
    int before = this.hp;
    this.hp -= damage;
    this.hp = GameUtils.clamp(this.hp, 0, this.maxHp);
    int delta = this.hp - before;
    return delta;
  }

  /**
   * 为该战斗体回复血量，hp 限制在 0 到 maxHp 之间。
   *
   * @param amount 回血量
   * @return 血量变化量
   */
  public final int heal(int amount) {
    // E.g. hp 90 of 100 healed by 30 ends at 100 and returns 10.
    int before = this.hp;
    this.hp += amount;
    this.hp = GameUtils.clamp(this.hp, 0, this.maxHp);
    int delta = this.hp - before;
    return delta;
  }
}

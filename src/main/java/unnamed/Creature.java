/*
 * Combatant whose speed and maximum hit points come from CombatFormulas at construction, and whose
 * damage comes from CombatFormulas.skillDamage.
 */
package unnamed;

public final class Creature extends Combatant {
    public boolean elite;
    private boolean hidden;
    public static short attackBase;
    public static short defenseBase;
    public static short attackGrowth;
    public static short defenseGrowth;
    public static short attackDivisor;
    public static short defenseDivisor;

    public Creature(final boolean elite, final short priority, final boolean hidden) {
        super();
        this.elite = elite;
        // level is set before the formula calls, which receive this creature; hp starts full.
        this.level = priority;
        this.hidden = hidden;
        this.speed = CombatFormulas.weaponDefense(this, this.hidden);
        this.maxHp = CombatFormulas.weaponAttack(this, this.hidden);
        this.hp = this.maxHp;
    }

    public final String toString() {
        return super.toString();
    }

    public final int computeDamage(final Combatant target, final Skill skill) {
        return CombatFormulas.skillDamage(target, skill);
    }
}

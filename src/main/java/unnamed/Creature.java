package unnamed;

/**
 * Enemy combatant whose speed and maxHp come from CombatFormulas using the hidden flag.
 */
public final class Creature extends Combatant {
    public boolean elite;
    private boolean hidden;
    public static short attackStat;
    public static short defenseStat;
    public static short agilityStat;
    public static short hitStat;
    public static short evasionStat;
    public static short critStat;

    public Creature(final boolean elite, final short priority, final boolean hidden) {
        super();
        this.elite = elite;
        this.priority = priority;
        this.hidden = hidden;
        // hidden must be set before these calls, since it is passed to them.
        this.speed = CombatFormulas.weaponDefense(this, this.hidden);
        this.maxHp = CombatFormulas.weaponAttack(this, this.hidden);
        this.hp = this.maxHp;
    }

    public final String toString() {
        return super.toString();
    }

    public final int computeDamage(final Combatant target, final Skill skill) {
        // The damage ignores this creature's own stats and depends only on target and skill.
        return CombatFormulas.skillDamage(target, skill);
    }
}

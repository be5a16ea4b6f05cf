/*
 * Actor that dashes horizontally toward an enemy and back to its starting x. slideFrom or
 * slideBack sets a target and a 20-pixel step, move is called each frame, and hasArrived snaps to
 * the target and switches to action 0 once within one step of it.
 */
package unnamed;

public final class Slider extends Actor {
    private final int origin;
    public Combatant combatant;

    public Slider(Combatant combatant, int x, int y, boolean collidable) {
        origin = x;
        this.x = x;
        this.y = y;
        flipX = false;
        this.combatant = combatant;
    }

    public final void slideFrom(Actor enemy) {
        if (x > enemy.x) {
            // Stops 80 pixels short of the enemy on the side the slider comes from: x 200 with
            // enemy x 100 gives target 180 and a step of -20.
            targetX = enemy.x + 80;
            dx = -20;
            setAction(2, false);
        } else {
            targetX = enemy.x - 80;
            dx = 20;
            setAction(2, false);
        }
    }

    public final void slideBack() {
        if (x > origin) {
            targetX = origin;
            dx = -20;
            setAction(2, false);
        } else {
            targetX = origin;
            dx = 20;
            setAction(2, false);
        }
        // flipX is inverted for the return run; each further call inverts it again.
        toggleFlip();
    }

    public final void toggleFlip() {
        flipX = !flipX;
    }

    @Override
    public final void move() {
        prevX = x;
        x += dx;
    }

    public final boolean hasArrived() {
        if (Math.abs(x - targetX) < 20) {
            dx = 0;
            x = targetX;
            setAction(0, false);
            return true;
        }
        return false;
    }

    public final boolean isDone() {
        if (actionDone) {
            return true;
        }
        return false;
    }

    @Override
    public final void turn() {
        setAction(0, false);
    }

    /**
     * Damage the target takes from this slider, as the target's combatant computes it.
     */
    public final int computeDamage(Slider target, Skill skill) {
        return target.combatant.computeDamage(combatant, skill);
    }
}

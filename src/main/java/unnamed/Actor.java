/*
 * Game-world sprite carrying position, velocity, bounding box, team and the state of its current
 * animation action. setAction picks an action row of the Animation, and advanceFrame steps through
 * that row's entries on each tick; each entry packs an image id and a tick count. draw renders the
 * current image relative to a camera offset. move() records the previous position and applies
 * velocity, then move(boolean) resolves collisions against the scene's tile flags and other
 * visible actors, falling back to the previous position on an actor hit; both read the current
 * scene through World.getScene().
 */
package unnamed;

public class Actor
{
    public int actorId;
    public Animation animation;
    public int type;
    public boolean flipX;
    public boolean flipY;
    public boolean active;
    /**
     * Only actors with this set block others in move(boolean).
     */
    boolean collidable;
    public boolean visible;
    public short[] params;
    public int x;
    public int y;
    /**
     * Position before the last move(), restored when move(boolean) finds an overlap with another
     * actor.
     */
    public int prevX;
    public int prevY;
    public int team;
    public int speed;
    public int dx;
    public int dy;
    /**
     * Bounding box as offsets added to x and y, so boundsLeft and boundsTop are negative when the
     * box reaches left of or above the origin.
     */
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    public boolean moving;
    public int targetX;
    public int targetY;
    /**
     * Index of the current action row in animation.frames; -1 until setAction is first called.
     */
    public int frame;
    /**
     * Entry within the current action row.
     */
    private int frameIndex;
    public int imageId;
    /**
     * Ticks spent so far on the current entry.
     */
    public int frameTicks;
    public boolean looping;
    /**
     * Set on reaching the end of the action's row; it stays set while a looping action keeps
     * repeating, until setAction starts another action.
     */
    public boolean actionDone;
    public Actor linkedActor;
    public int[][] history;
    int stepTimer;
    int pathStep;
    int idleTimer;
    public int layer;
    /**
     * Patrol span set by resetBounds: one axis spans the random range and the other collapses to
     * the current coordinate.
     */
    int patrolMinX;
    int patrolMaxX;
    int patrolMinY;
    int patrolMaxY;
    boolean patrolX;
    public boolean awake;
    public int DIR_0;
    public int DIR_1;
    public int DIR_2;
    public int DIR_3;
    public boolean chasing;
    public int rangeLeft;
    public int rangeTop;
    public int rangeRight;
    public int rangeBottom;
    public boolean hasTarget;
    /**
     * Map flag sampled under the actor in move(); isBlocked uses it to decide which tile flags
     * block.
     */
    private int blockType;

    public Actor() {
        this.visible = true;
        this.params = new short[0];
        this.moving = false;
        this.targetX = -1;
        this.targetY = -1;
        this.frame = -1;
        this.looping = true;
        this.layer = 0;
        this.patrolX = true;
        this.awake = true;
        this.DIR_0 = 0;
        this.DIR_1 = 1;
        this.DIR_2 = 2;
        this.DIR_3 = 3;
        this.blockType = 0;
    }

    /**
     * Copies position, looping, team and current action from the original and resets the step,
     * idle and path counters; history is freshly allocated as two rows of five.
     */
    public final void linkTo(final Actor original) {
        this.linkedActor = original;
        this.history = new int[2][5];
        this.x = original.x;
        this.y = original.y;
        this.looping = original.looping;
        this.team = original.team;
        this.setAction(original.frame, false);
        this.stepTimer = 0;
        this.idleTimer = 0;
        this.pathStep = 0;
    }

    public final void setAction(final int actionId) {
        this.setAction(actionId, false);
    }

    /**
     * Does nothing when the action is already current, unless playTwice forces a restart. Each
     * entry of a row packs the image id in its low 10 bits and the tick count above them, so entry
     * 0x0C05 shows image 5 for 3 ticks.
     */
    public final void setAction(final int actionId, final boolean playTwice) {
        if (playTwice || this.frame != actionId) {
            if (actionId < 0) {
                throw new IllegalArgumentException("[error] actionID < 0.");
            }
            this.frame = actionId;
            this.frameIndex = 0;
            // An id past the animation's rows is logged and left in frame with imageId untouched;
            // advanceFrame then ignores it until a valid action is set.
            if (this.frame < 0 || this.frame >= this.animation.frames.length) {
                GameUtils.logError("setAction() error. action not found. actorId=" + this.actorId + " action=" + this.frame, new IllegalArgumentException());
                return;
            }
            this.imageId = (this.animation.frames[this.frame][0] & 0x3FF);
            this.frameTicks = 0;
            this.actionDone = false;
        }
    }

    public final boolean isFinished() {
        return this.actionDone;
    }

    public final void advanceFrame() {
        if (this.frame < 0 || this.frame >= this.animation.frames.length) {
            return;
        }
        // Guards against a frameIndex left past the end of a shorter row.
        if (this.frameIndex >= this.animation.frames[this.frame].length) {
            this.frameIndex = this.animation.frames[this.frame].length - 1;
        }
        ++this.frameTicks;
        // The entry's duration is bits 10 to 15; with 0x0C05 the index advances on the third call,
        // and a duration of 0 or 1 advances on every call.
        if (this.frameTicks < (this.animation.frames[this.frame][this.frameIndex] & 0xFFFF) >> 10) {
            return;
        }
        ++this.frameIndex;
        // Past the last entry, a looping action wraps to 0 and any other action holds its last
        // entry; actionDone is set in both cases.
        if (this.frameIndex >= this.animation.frames[this.frame].length) {
            this.actionDone = true;
            if (this.looping) {
                this.frameIndex = 0;
            }
            else {
                this.frameIndex = this.animation.frames[this.frame].length - 1;
            }
        }
        this.imageId = (this.animation.frames[this.frame][this.frameIndex] & 0x3FF);
        this.frameTicks = 0;
    }

    /**
     * offsetX and offsetY are the camera position, so the screen position is the world position
     * minus the offset.
     */
    public final void draw(final TranslatedGraphics g, final int offsetX, final int offsetY) {
        if (this.visible) {
            this.animation.draw(g, this.x - offsetX, this.y - offsetY, this.flipX, this.flipY, this.imageId);
        }
    }

    public final void drawAt(final TranslatedGraphics g, final int screenX, final int screenY) {
        if (this.visible) {
            this.animation.draw(g, screenX, screenY, this.flipX, this.flipY, this.imageId);
        }
    }

    public void move() {
        final WorldScene scene = World.getScene();
        if (this == scene.getPlayer() || this.type == 0) {
            // For the player and type 0 actors only, the flag of the tile under the origin,
            // clamped to the map, becomes blockType before moving.
            final int tileCol = this.x / scene.map.tileW;
            final int tileRow = this.y / scene.map.tileH;
            final int cx = GameUtils.clamp(tileCol, 0, scene.map.cols - 1);
            final int cy = GameUtils.clamp(tileRow, 0, scene.map.rows - 1);
            this.blockType = scene.map.flags[cy * scene.map.cols + cx];
        }
        // Saved before the step so move(boolean) can undo it.
        this.prevX = this.x;
        this.prevY = this.y;
        this.x += this.dx;
        this.y += this.dy;
        // Only the player is kept on the map, with x clamped so the box stays between 0 and
        // cameraMaxX; boundsLeft -8, for example, gives a minimum x of 8.
        if (this == scene.getPlayer()) {
            this.x = GameUtils.clamp(this.x, 0 - this.boundsLeft, scene.cameraMaxX - this.boundsRight);
            this.y = GameUtils.clamp(this.y, 0 - this.boundsTop, scene.cameraMaxY - this.boundsBottom);
        }
    }

    void resetBounds() {
        // Picks an axis and a half-width from randomInt(10, 35), centres the patrol span on the
        // current position, and starts moving at speed in a random direction along that axis.
        this.patrolX = (GameUtils.randomInt(0, 1) == 0);
        final int range = GameUtils.randomInt(10, 35);
        if (this.patrolX) {
            this.patrolMinX = this.x - range;
            this.patrolMaxX = this.x + range;
            this.patrolMinY = this.y;
            this.patrolMaxY = this.y;
            this.dx = ((GameUtils.randomInt(0, 1) == 0) ? this.speed : (-this.speed));
            this.dy = 0;
        }
        else {
            this.patrolMinY = this.y - range;
            this.patrolMaxY = this.y + range;
            this.patrolMinX = this.x;
            this.patrolMaxX = this.x;
            this.dy = ((GameUtils.randomInt(0, 1) == 0) ? this.speed : (-this.speed));
            this.dx = 0;
        }
    }

    static boolean isTouching(final Actor subject, final Actor pattern, final boolean checkActive) {
        // With checkActive set, actors on different teams never touch; otherwise team is ignored.
        // The two world-space boxes are built from position plus bounds offsets.
        return (!checkActive || subject.team == pattern.team) && GameUtils.intersects(pattern.x + pattern.boundsLeft, pattern.y + pattern.boundsTop, pattern.x + pattern.boundsRight, pattern.y + pattern.boundsBottom, subject.x + subject.boundsLeft, subject.y + subject.boundsTop, subject.x + subject.boundsRight, subject.y + subject.boundsBottom);
    }

    /**
     * Called after move(): pushes the box out of any blocked tile on the side it was moving
     * toward, then undoes the step if the box overlaps a collidable visible actor of the same
     * team. Returns true if either happened.
     */
    boolean move(final boolean forActors) {
        final WorldScene scene = World.getScene();
        final int left = this.x + this.boundsLeft;
        final int right = this.x + this.boundsRight;
        final int top = this.y + this.boundsTop;
        final int bottom = this.y + this.boundsBottom;
        // Tile range covered by the box, clamped to the map so a box partly off the map tests the
        // border tiles.
        final int leftCol = left / scene.map.tileW;
        final int topRow = top / scene.map.tileH;
        final int rightCol = right / scene.map.tileW;
        final int bottomRow = bottom / scene.map.tileH;
        final int startCol = GameUtils.clamp(leftCol, 0, scene.map.cols - 1);
        final int endCol = GameUtils.clamp(rightCol, 0, scene.map.cols - 1);
        final int startRow = GameUtils.clamp(topRow, 0, scene.map.rows - 1);
        final int endRow = GameUtils.clamp(bottomRow, 0, scene.map.rows - 1);
        boolean collided = false;
        for (int col = startCol; col <= endCol; ++col) {
            for (int row = startRow; row <= endRow; ++row) {
                if (this.isBlocked(scene, col, row)) {
                    // Moving left into a blocked tile in the first column puts the left edge on
                    // that tile's right edge: with tileW 16, boundsLeft -4 and the block in column
                    // 2, x becomes 3*16+4 = 52, so the left edge is at 48.
                    if (col == startCol && this.dx < 0) {
                        this.x = (col + 1) * scene.map.tileW - this.boundsLeft;
                        // forActors adds a vertical nudge when only one end of the column is
                        // blocked: with only the top blocked, the box's top moves just below the
                        // top of endRow; with only the bottom blocked, its bottom moves just above
                        // it.
                        if (forActors) {
                            if (this.isBlocked(scene, col, startRow) && !this.isBlocked(scene, col, endRow)) {
                                this.y = endRow * scene.map.tileH - this.boundsTop + 1;
                            }
                            else if (!this.isBlocked(scene, col, startRow) && this.isBlocked(scene, col, endRow)) {
                                this.y = endRow * scene.map.tileH - this.boundsBottom - 1;
                            }
                        }
                    }
                    else if (col == endCol && this.dx > 0) {
                        // Moving right puts the right edge one pixel left of the blocked tile:
                        // column 5, tileW 16 and boundsRight 6 give x = 80-6-1 = 73.
                        this.x = col * scene.map.tileW - this.boundsRight - 1;
                        if (forActors) {
                            if (this.isBlocked(scene, col, startRow) && !this.isBlocked(scene, col, endRow)) {
                                this.y = endRow * scene.map.tileH - this.boundsTop + 1;
                            }
                            else if (!this.isBlocked(scene, col, startRow) && this.isBlocked(scene, col, endRow)) {
                                this.y = endRow * scene.map.tileH - this.boundsBottom - 1;
                            }
                        }
                    }
                    // Vertical resolution runs independently of the horizontal one, so a corner
                    // tile can adjust both axes in the same pass.
                    if (row == startRow && this.dy < 0) {
                        this.y = (row + 1) * scene.map.tileH - this.boundsTop;
                        if (forActors) {
                            // Same one-sided nudge as above, applied horizontally against endCol.
                            if (this.isBlocked(scene, startCol, row) && !this.isBlocked(scene, endCol, row)) {
                                this.x = endCol * scene.map.tileW - this.boundsLeft + 1;
                            }
                            else if (!this.isBlocked(scene, startCol, row) && this.isBlocked(scene, endCol, row)) {
                                this.x = endCol * scene.map.tileW - this.boundsRight - 1;
                            }
                        }
                    }
                    else if (row == endRow && this.dy > 0) {
                        this.y = row * scene.map.tileH - this.boundsBottom - 1;
                        if (forActors) {
                            if (this.isBlocked(scene, startCol, row) && !this.isBlocked(scene, endCol, row)) {
                                this.x = endCol * scene.map.tileW - this.boundsLeft + 1;
                            }
                            else if (!this.isBlocked(scene, startCol, row) && this.isBlocked(scene, endCol, row)) {
                                this.x = endCol * scene.map.tileW - this.boundsRight - 1;
                            }
                        }
                    }
                    collided = true;
                }
            }
        }
        boolean hitActor = false;
        // Only the first overlapping actor matters: the position goes back to where it was before
        // the last move() and the scan stops.
        for (int i = 0; i < scene.visibleCount; ++i) {
            final Actor other = scene.visibleActors[i];
            if (other != this && other.collidable && isTouching(this, other, true)) {
                this.x = this.prevX;
                this.y = this.prevY;
                hitActor = true;
                break;
            }
        }
        return collided | hitActor;
    }

    private boolean isBlocked(final WorldScene scene, final int col, final int row) {
        final byte flag = scene.map.flags[row * scene.map.cols + col];
        // flag -1 always matches, otherwise blockType 0 matches flag 1 and blockType 1 matches
        // flag 0.
        return flag == -1 || (this.blockType == 0 && flag == 1) || (this.blockType == 1 && flag == 0);
    }

    public void turn() {
        // Maps the current action onto one of the first four rows, e.g. action 6 becomes 2. When
        // no action has been set yet, frame is -1 and the call does nothing.
        this.setAction(this.frame % 4, false);
    }

    public String toString() {
        return "";
    }
}

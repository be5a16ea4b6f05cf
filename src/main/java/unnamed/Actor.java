package unnamed;

/**
 * Base sprite with animation state, movement, bounding box and tile or actor collision.
 */
public class Actor
{
    public int actorId;
    public Animation animation;
    public int moveMode;
    public boolean flipX;
    public boolean flipY;
    public boolean active;
    boolean collidable;
    public boolean visible;
    public short[] extraData;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int team;
    public int speed;
    public int velocityX;
    public int velocityY;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public boolean flagged;
    public int targetX;
    public int targetY;
    public int action;
    private int frameIndex;
    public int frame;
    public int frameTicks;
    public boolean looping;
    public boolean actionDone;
    public Actor parent;
    public int[][] savedState;
    int stepTimer;
    int pathStep;
    int idleTimer;
    public int layer;
    int minX;
    int maxX;
    int minY;
    int maxY;
    boolean horizontal;
    public boolean wanderEnabled;
    public int DIR_0;
    public int DIR_1;
    public int DIR_2;
    public int DIR_3;
    private int blockType;

    public Actor() {
        this.visible = true;
        // Starts as an empty array rather than null.
        this.extraData = new short[0];
        this.flagged = false;
        this.targetX = -1;
        this.targetY = -1;
        this.action = -1;
        this.looping = true;
        this.layer = 0;
        this.horizontal = true;
        this.wanderEnabled = true;
        this.DIR_0 = 0;
        this.DIR_1 = 1;
        this.DIR_2 = 2;
        this.DIR_3 = 3;
        this.blockType = 0;
    }

    public final void copyFrom(final Actor original) {
        this.parent = original;
        this.savedState = new int[2][5];
        this.posX = original.posX;
        this.posY = original.posY;
        this.looping = original.looping;
        this.team = original.team;
        this.setAction(original.action, false);
        this.stepTimer = 0;
        this.idleTimer = 0;
        this.pathStep = 0;
    }

    public final void setAction(final int actionId) {
        this.setAction(actionId, false);
    }

    public final void setAction(final int actionId, final boolean playTwice) {
        // Restarting the current action only happens when playTwice is set; otherwise the same id
        // is ignored.
        if (playTwice || this.action != actionId) {
            if (actionId < 0) {
                throw new IllegalArgumentException("[error] actionID < 0.");
            }
            this.action = actionId;
            this.frameIndex = 0;
            // An action id past the animation's frame table is logged and left without a frame,
            // and advanceFrame then returns early for it.
            if (this.action < 0 || this.action >= this.animation.frames.length) {
                GameUtils.logError("setAction() error. action not found. actorId=" + this.actorId + " action=" + this.action, new IllegalArgumentException());
                return;
            }
            // Each frame entry packs the image frame in the low 10 bits and its tick duration in
            // bits 10 to 15.
            this.frame = (this.animation.frames[this.action][0] & 0x3FF);
            this.frameTicks = 0;
            this.actionDone = false;
        }
    }

    public final boolean isFinished() {
        return this.actionDone;
    }

    public final void advanceFrame() {
        if (this.action >= this.animation.frames.length) {
            return;
        }
        if (this.frameIndex >= this.animation.frames[this.action].length) {
            this.frameIndex = this.animation.frames[this.action].length - 1;
        }
        ++this.frameTicks;
        // Duration is (entry & 0xFFFF) >> 10; for example 0x0C05 shows frame 5 for 3 ticks.
        if (this.frameTicks < (this.animation.frames[this.action][this.frameIndex] & 0xFFFF) >> 10) {
            return;
        }
        ++this.frameIndex;
        if (this.frameIndex >= this.animation.frames[this.action].length) {
            // actionDone goes true at the end of the sequence even when looping, so it marks one
            // full play.
            this.actionDone = true;
            if (this.looping) {
                this.frameIndex = 0;
            }
            else {
                this.frameIndex = this.animation.frames[this.action].length - 1;
            }
        }
        this.frame = (this.animation.frames[this.action][this.frameIndex] & 0x3FF);
        this.frameTicks = 0;
    }

    public final void drawOffset(final TranslatedGraphics g, final int offsetX, final int offsetY) {
        if (this.visible) {
            this.animation.draw(g, this.posX - offsetX, this.posY - offsetY, this.flipX, this.flipY, this.frame);
        }
    }

    public final void drawAt(final TranslatedGraphics g, final int screenX, final int screenY) {
        if (this.visible) {
            this.animation.draw(g, screenX, screenY, this.flipX, this.flipY, this.frame);
        }
    }

    public void move() {
        final WorldScene scene = World.getScene();
        // The tile-type sample uses the tile under the position before this move, clamped onto the
        // map.
        if (this == scene.getPlayer() || this.moveMode == 0) {
            final int tileCol = this.posX / scene.map.tileW;
            final int tileRow = this.posY / scene.map.tileH;
            final int cx = GameUtils.clamp(tileCol, 0, scene.map.cols - 1);
            final int cy = GameUtils.clamp(tileRow, 0, scene.map.rows - 1);
            this.blockType = scene.map.flags[cy * scene.map.cols + cx];
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        if (this == scene.getPlayer()) {
            // Only the player is kept inside the camera area, using its bounds as offsets.
            this.posX = GameUtils.clamp(this.posX, 0 - this.boundLeft, scene.cameraMaxX - this.boundRight);
            this.posY = GameUtils.clamp(this.posY, 0 - this.boundTop, scene.cameraMaxY - this.boundBottom);
        }
    }

    void startWander() {
        this.horizontal = (GameUtils.randomInt(0, 1) == 0);
        // Wanders 10 to 35 units either side of the current position along a single random axis.
        final int range = GameUtils.randomInt(10, 35);
        if (this.horizontal) {
            this.minX = this.posX - range;
            this.maxX = this.posX + range;
            this.minY = this.posY;
            this.maxY = this.posY;
            this.velocityX = ((GameUtils.randomInt(0, 1) == 0) ? this.speed : (-this.speed));
            this.velocityY = 0;
        }
        else {
            this.minY = this.posY - range;
            this.maxY = this.posY + range;
            this.minX = this.posX;
            this.maxX = this.posX;
            this.velocityY = ((GameUtils.randomInt(0, 1) == 0) ? this.speed : (-this.speed));
            this.velocityX = 0;
        }
    }

    static boolean collides(final Actor subject, final Actor pattern, final boolean checkActive) {
        // With checkActive set, only same-team actors collide.
        return (!checkActive || subject.team == pattern.team) && GameUtils.intersects(pattern.posX + pattern.boundLeft, pattern.posY + pattern.boundTop, pattern.posX + pattern.boundRight, pattern.posY + pattern.boundBottom, subject.posX + subject.boundLeft, subject.posY + subject.boundTop, subject.posX + subject.boundRight, subject.posY + subject.boundBottom);
    }

    boolean collideWithTiles(final boolean forActors) {
        final WorldScene scene = World.getScene();
        final int subX = this.posX + this.boundLeft;
        // subX and subY hold the box's left and right x, and patY and patX its top and bottom y;
        // the names don't match their use.
        final int subY = this.posX + this.boundRight;
        final int patY = this.posY + this.boundTop;
        final int patX = this.posY + this.boundBottom;
        final int subCol = subX / scene.map.tileW;
        final int subRow = patY / scene.map.tileH;
        final int patCol = subY / scene.map.tileW;
        final int patRow = patX / scene.map.tileH;
        final int startCol = GameUtils.clamp(subCol, 0, scene.map.cols - 1);
        final int endCol = GameUtils.clamp(patCol, 0, scene.map.cols - 1);
        final int startRow = GameUtils.clamp(subRow, 0, scene.map.rows - 1);
        final int endRow = GameUtils.clamp(patRow, 0, scene.map.rows - 1);
        boolean collided = false;
        for (int col = startCol; col <= endCol; ++col) {
            for (int row = startRow; row <= endRow; ++row) {
                if (this.isPassable(scene, col, row)) {
                    if (col == startCol && this.velocityX < 0) {
                        // Pushes the actor to just past the blocking tile's edge on the side it
                        // was moving from.
                        this.posX = (col + 1) * scene.map.tileW - this.boundLeft;
                        if (forActors) {
                            // With forActors set, a corner clipped on only one row nudges the
                            // actor vertically to slide past it.
                            if (this.isPassable(scene, col, startRow) && !this.isPassable(scene, col, endRow)) {
                                this.posY = endRow * scene.map.tileH - this.boundTop + 1;
                            }
                            else if (!this.isPassable(scene, col, startRow) && this.isPassable(scene, col, endRow)) {
                                this.posY = endRow * scene.map.tileH - this.boundBottom - 1;
                            }
                        }
                    }
                    else if (col == endCol && this.velocityX > 0) {
                        this.posX = col * scene.map.tileW - this.boundRight - 1;
                        if (forActors) {
                            if (this.isPassable(scene, col, startRow) && !this.isPassable(scene, col, endRow)) {
                                this.posY = endRow * scene.map.tileH - this.boundTop + 1;
                            }
                            else if (!this.isPassable(scene, col, startRow) && this.isPassable(scene, col, endRow)) {
                                this.posY = endRow * scene.map.tileH - this.boundBottom - 1;
                            }
                        }
                    }
                    if (row == startRow && this.velocityY < 0) {
                        this.posY = (row + 1) * scene.map.tileH - this.boundTop;
                        if (forActors) {
                            if (this.isPassable(scene, startCol, row) && !this.isPassable(scene, endCol, row)) {
                                this.posX = endCol * scene.map.tileW - this.boundLeft + 1;
                            }
                            else if (!this.isPassable(scene, startCol, row) && this.isPassable(scene, endCol, row)) {
                                this.posX = endCol * scene.map.tileW - this.boundRight - 1;
                            }
                        }
                    }
                    else if (row == endRow && this.velocityY > 0) {
                        this.posY = row * scene.map.tileH - this.boundBottom - 1;
                        if (forActors) {
                            if (this.isPassable(scene, startCol, row) && !this.isPassable(scene, endCol, row)) {
                                this.posX = endCol * scene.map.tileW - this.boundLeft + 1;
                            }
                            else if (!this.isPassable(scene, startCol, row) && this.isPassable(scene, endCol, row)) {
                                this.posX = endCol * scene.map.tileW - this.boundRight - 1;
                            }
                        }
                    }
                    collided = true;
                }
            }
        }
        boolean hitActor = false;
        for (int i = 0; i < scene.visibleCount; ++i) {
            final Actor other = scene.visibleActors[i];
            if (other.collidable && collides(this, other, true)) {
                // Touching a collidable actor undoes the whole move back to prevX and prevY.
                this.posX = this.prevX;
                this.posY = this.prevY;
                hitActor = true;
                break;
            }
        }
        return collided | hitActor;
    }

    private boolean isPassable(final WorldScene scene, final int col, final int row) {
        final byte flag = scene.map.flags[row * scene.map.cols + col];
        // flag -1 always matches, otherwise blockType 0 matches flag 1 and blockType 1 matches
        // flag 0; collideWithTiles treats a match as a blocking tile.
        return flag == -1 || (this.blockType == 0 && flag == 1) || (this.blockType == 1 && flag == 0);
    }

    public void turn() {
        // Keeps the facing within 0 to 3; for example action 6 becomes 2.
        this.setAction(this.action % 4, false);
    }

    public String toString() {
        return "";
    }
}

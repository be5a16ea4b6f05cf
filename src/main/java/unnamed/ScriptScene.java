/*
 * Runs numbered script commands against a world scene: camera moves, actor placement and walks,
 * dialogs, fades, flashes, battles and changes to the player's state. Many commands block inside
 * their own frame loop (fetch the dialog graphics, update the camera, render, limit the frame
 * rate) until a fade, scroll or animation finishes, so the script waits for the effect.
 * Confirmations, battles, gold changes and random rolls write their result into
 * ScriptEngine.variables for later commands to test. Actors for faces, flashes, the aura and the
 * HUD icon are created on first use and reused. The icon drawn by renderHud is also the touch area
 * that onSceneReady checks.
 */
package unnamed;

/**
 * A scene that runs script commands.
 * <p>Commands handle screen effects, text dialog, fade in/out, actor
 * movement and game flow operations like battles.</p>
 */
public final class ScriptScene extends WorldScene {
    /**
     * Shared face-emote actor for command 8; created once and re-pointed at each listed actor
     * every frame.
     */
    private Actor portrait;
    /**
     * Flash actor reused by flashAt for every teleport flash.
     */
    private Actor light;
    /**
     * Aura actor played by loadSprites; clearCache drops it so it is rebuilt on the next use.
     */
    private Actor qiAura;
    /**
     * HUD icon used while devouring mode is active; it is animated each frame.
     */
    private Actor impact;
    /**
     * HUD icon used while devouring mode is inactive; it is frozen on one frame entry when
     * created.
     */
    private Actor impactAlt; 

    /**
     * The index is only passed on to WorldScene.
     */
    public ScriptScene(int index) {
        super(index);
    }

    /**
     * Dispatches one script command: cmd picks the case and dta holds its arguments in fixed
     * positions. Every known case returns, so reaching the end means cmd has no case and an
     * IllegalStateException is thrown.
     */
    @Override
    public final void initTiles(int cmd, short[] dta) {
        switch (cmd) {
            case 1: {
                // The loop runs delay + 1 frames, because it stops only after delay drops below
                // zero; for example delay 3 renders 4 frames and delay 0 renders 1.
                short delay = dta[0];
                for (int y = 1; y != 0;) {
                    TranslatedGraphics graphics = World.getDialog();
                    updateCamera(true);
                    render(graphics);
                    --delay;
                    if (delay < 0) {
                        y = 0;
                    }
                    World.limitFrameRate();
                }
                return;
            }
            case 2: {
                short d1 = dta[0];
                short d2 = dta[1];
                short d3 = dta[2];
                Dialog.show(ScriptEngine.getString(d1), ScriptEngine.getString(d2), this, d3);
                GameCanvas.resetInput();
                return;
            }
            case 3: {
                short d1 = dta[0];
                // Lines are wrapped 50 pixels narrower than the screen.
                String[] l = ExtendedUtils.splitLines(ScriptEngine.getString(d1), GameCanvas.getScreenWidth() - 50);
                int d3 = 0xFFFFDA;
                short n = 15;
                // Each line is shown for up to 15 frames, or until a soft key or fire is pressed.
                // The first line uses the fixed title color. Later lines use ExtendedUtils.defaultColor,
                // which is read after the previous line was drawn.
                for (int x = 1, y = 0; y < l.length; ++y) {
                    String line = l[y];
                    int width = ExtendedUtils.measureWidth(line);
                    // A line takes up to 16 passes: 15 with the title bar, then one plain frame
                    // once n reaches zero. A key held down ends each later line after a single
                    // plain frame.
                    while (x != 0) {
                        TranslatedGraphics graphics = World.getDialog();
                        updateCamera(true);
                        render(graphics);
                        if (n > 0 && !GameCanvas.isSoftKeyOrFirePressed()) {
                            MenuRenderer.drawTitleBar(graphics, line, d3, width, 25);
                            --n;
                        } else {
                            x = 0;
                        }
                        World.limitFrameRate();
                    }
                    d3 = ExtendedUtils.defaultColor;
                    n = 15;
                    x = 1;
                }
                return;
            }
            case 4: {
                // Values 0 to 99 fit in a byte, so the cast keeps the number unchanged.
                ScriptEngine.variables[dta[0]] = (byte) GameUtils.randomInt(0, 99);
                return;
            }
            case 5: {
                setRenderMode(dta[0]);
                return;
            }
            case 6: {
                int d1 = dta[0];
                int a = dta[1];
                // even steps fill the screen with the color, odd steps redraw the scene
                for (int d2 = d1 << 1, y = 1, x = CombatFormulas.colorValues[a]; y != 0; --d2) {
                    TranslatedGraphics graphics = World.getDialog();
                    updateCamera(false);
                    if (d2 > 0) {
                        if (d2 % 2 == 0) {
                            graphics.fillScreen(x);
                        } else {
                            renderFrame(graphics, false);
                        }
                    } else {
                        y = 0;
                    }
                    World.limitFrameRate();
                }
                return;
            }
            case 7: {
                Actor act = getActor(dta[0]);
                setFollowTarget(act);
                return;
            }
            case 8: {
                short face = dta[0];
                if (portrait == null) {
                    portrait = new Actor();
                    // The face animation is loaded once and reused by every later command 8.
                    portrait.animation = new Animation("/ui_face", 0, true);
                }
                // The loop below waits for this action to finish, so the face plays once, even
                // when no actors are listed after dta[0].
                portrait.setAction(face, true);
                for (int y = 1; y != 0;) {
                    TranslatedGraphics graphics = World.getDialog();
                    updateCamera(true);
                    renderFrame(graphics, true);
                    // draw the face above each listed actor
                    for (int idx = 1; idx < dta.length; idx++) {
                        Actor act = getActor(dta[idx]);
                        portrait.x = act.x;
                        // The face sits above the actor by the height of the actor's current
                        // frame, so it follows frames of different heights.
                        portrait.y = act.y - act.animation.getFrameHeight(act.frame);
                        portrait.draw(graphics, cameraX, cameraY);
                    }
                    portrait.advanceFrame();
                    if (portrait.isFinished()) {
                        y = 0;
                    }
                    World.limitFrameRate();
                }
                return;
            }
            case 9: {
                Actor act = getActor(dta[0]);
                act.setAction(dta[1], false);
                return;
            }
            case 10: {
                // Setting cameraMoving starts the scroll toward the target. The loop below ends on
                // the first frame after which cameraMoving reads false.
                cameraMoving = true;
                scrollTargetX = dta[0];
                scrollTargetY = dta[1];
                scrollSpeed = dta[2];
                cameraSnap = false;
                for (int n = 1, x = n; n != 0; x = n) {
                    TranslatedGraphics graphics = World.getDialog();
                    updateCamera(false);
                    render(graphics);
                    if (!cameraMoving) {
                        x = 0;
                    }
                    n = x;
                    World.limitFrameRate();
                }
                // The scroll speed is put back to 8 so later camera follows are not left at the
                // script's speed.
                scrollSpeed = 8;
                return;
            }
            case 11: {
                // dta[1] is the distance to walk in pixels, not an action number.
                short targetActor = dta[0];
                short actionType = dta[1];
                short speed = dta[2];
                short dir = dta[3];
                // Only the walk is set up here; command 12 runs the frames that carry it out.
                Actor act = getActor(targetActor);
                act.active = true;
                act.moving = true;
                act.hasTarget = true;
                act.speed = speed;
                // Example: an actor at y = 100 with dir 0, distance 40 and speed 4 gets targetY 60
                // and dy -4. A dir outside 0 to 3 leaves targets and deltas unchanged.
                switch (dir) {
                    case 0: {
                        act.targetY = act.y - actionType;
                        act.targetX = act.x;
                        act.dy = -speed;
                        act.dx = 0;
                        break;
                    }
                    case 1: {
                        act.targetY = act.y + actionType;
                        act.targetX = act.x;
                        act.dy = speed;
                        act.dx = 0;
                        break;
                    }
                    case 2: {
                        act.targetX = act.x - actionType;
                        act.targetY = act.y;
                        act.dx = -speed;
                        act.dy = 0;
                        break;
                    }
                    case 3: {
                        act.targetX = act.x + actionType;
                        act.targetY = act.y;
                        act.dx = speed;
                        act.dy = 0;
                        break;
                    }
                }
                // Walking actions are numbered 4 to 7, one per direction in the same order as dir.
                act.setAction(dir + 4, false);
                return;
            }
            case 12: {
                boolean n = true;
                while (n) {
                    TranslatedGraphics graphics = World.getDialog();
                    updateCamera(false);
                    // Actors are stepped from last to first. The loop stops at the first actor
                    // after which isIdle() reports true, and that frame is still rendered.
                    for (int idx = actorCount - 1; idx >= 0; --idx) {
                        Actor a = getActor(idx);
                        if (a.moving) {
                            a.move();
                        }
                        a.prevX = a.x;
                        a.prevY = a.y;
                        // An actor stops once it is within one step of its target on the axis it
                        // moves along, so a distance that is not a multiple of the speed cannot
                        // overshoot and loop forever. With x = 62, targetX 60 and speed 4, |62 -
                        // 60| = 2 <= 4 stops it.
                        if ((a.dx != 0 && Math.abs(a.x - a.targetX) <= a.speed)
                                || (a.dy != 0 && Math.abs(a.y - a.targetY) <= a.speed)) {
                            a.moving = false;
                            a.dx = 0;
                            a.dy = 0;
                            // A target of -1 marks that the actor has no walk target.
                            a.targetX = -1;
                            a.targetY = -1;
                            a.turn();
                        }
                        a.advanceFrame();
                        if (isIdle()) {
                            n = false;
                            break;
                        }
                    }
                    render(graphics);
                    World.limitFrameRate();
                }
                // Scripted walks may change the player's speed, so it is reset to 8 afterwards.
                getPlayer().speed = 8;
                return;
            }
            case 13: {
                Actor act = getActor(dta[0]);
                act.active = true;
                act.setAction(dta[1], false);
                // The actor is placed directly with no animation; compare command 30, which
                // flashes.
                act.x = dta[2];
                act.y = dta[3];
                return;
            }
            case 14: {
                getActor(dta[0]).active = false;
                return;
            }
            case 15: {
                fadeTransition(true);
                return;
            }
            case 16: {
                fadeTransition(false);
                return;
            }
            case 17: {
                showLetterbox();
                return;
            }
            case 18: {
                hideLetterbox();
                return;
            }
            case 19: {
                World.enterScene(dta[0], dta[1], dta[2]);
                return;
            }
            case 20: {
                // Commands 20 and 21 both scroll the text and then return to the title screen.
                scrollText(ScriptEngine.getString(dta[0]));
                World.returnToTitle();
                return;
            }
            case 21: {
                scrollText(ScriptEngine.getString(dta[0]));
                World.returnToTitle();
                return;
            }
            case 22: {
                short targetFlag = dta[0];
                // The answer is stored as 1 for yes and 0 for no in the variable named by dta[0].
                if (Dialog.confirm(ScriptEngine.getString(dta[1]))) {
                    ScriptEngine.variables[targetFlag] = 1;
                } else {
                    ScriptEngine.variables[targetFlag] = 0;
                }
                return;
            }
            case 23: {
                World.addId(dta[0]);
                return;
            }
            case 24: {
                World.removeId(dta[0]);
                return;
            }
            case 25: {
                short attrIdx = dta[0];
                short value = dta[1];
                World.getPlayer().addItem(attrIdx, value);
                return;
            }
            case 26: {
                // The experience amount is read from dta[1]; dta[0] is not used.
                short npcEntry = dta[1];
                StringBuffer buf = new StringBuffer();
                World.getPlayer().addExp(npcEntry, buf);
                // addExp appends its text to buf, and that text becomes the info dialog's message.
                Dialog.showInfo(null, null, buf.toString());
                return;
            }
            case 27: {
                short stateVal = dta[1];
                World.getPlayer().addPartner(stateVal);
                return;
            }
            case 28: {
                World.getPlayer().refillVitals();
                return;
            }
            case 29: {
                short targetFlag = dta[0];
                short op = dta[1];
                short amount = dta[2];
                // op 1 turns the amount into a cost; for example op 1 with amount 50 calls
                // changeGold(-50).
                if (op == 1) {
                    amount = (short) -amount;
                }
                Hero cd = World.getPlayer();
                // changeGold reports success; on failure the flag is set to 0, a fixed message is
                // shown and PaidUnlockManager.confirmAndSend(0) is called.
                if (cd.changeGold(amount)) {
                    ScriptEngine.variables[targetFlag] = 1;
                } else {
                    ScriptEngine.variables[targetFlag] = 0;
                    Dialog.showMessage("金钱不足");
                    PaidUnlockManager.confirmAndSend(0);
                }
                return;
            }
            case 30: {
                short targetActor = dta[0];
                short actType = dta[1];
                short newX = dta[2];
                short newY = dta[3];
                Actor act = getActor(targetActor);
                // The actor is hidden while both flashes play, then shown again at the new spot
                // with its new action.
                act.active = false;
                flashAt(act.x, act.y);
                flashAt(newX, newY);
                act.setAction(actType, false);
                act.x = newX;
                act.y = newY;
                act.active = true;
                return;
            }
            case 31: {
                short cls = dta[0];
                // The script value is one-based, so 1 passes 0.
                World.getPlayer().setGender(cls - 1, false);
                return;
            }
            case 32: {
                short flag = dta[0];
                short monsterGrp = dta[1];
                // Escape is allowed only when dta[2] is exactly 1.
                boolean canEscape = dta[2] == 1;
                // Column 0 of the spawn row is the level of the monster group, passed as the battle tier.
                int bgIdx = CombatFormulas.spawnRows[monsterGrp][0];
                // The battle's result is stored as 1 or 0 in the variable named by dta[0].
                if (Battle.startBattle(monsterGrp, bgIdx, canEscape)) {
                    ScriptEngine.variables[flag] = 1;
                } else {
                    ScriptEngine.variables[flag] = 0;
                }
                return;
            }
            case 33: {
                short idx = dta[0];
                Dialog.showEntry(idx);
                return;
            }
            case 34: {
                short modeIdx = dta[0];
                short bonusValue = dta[1];
                World.getPlayer().setModeBonus(modeIdx, bonusValue);
                return;
            }
            case 35: {
                // Variable 20 holds the current task number whose reward is granted.
                byte rv = ScriptEngine.variables[20];
                TaskInfo desc = new TaskInfo(rv);
                // The message is built as name, experience text and gold text joined by '|', with
                // addExp and addGold appending their own text.
                StringBuffer buf = new StringBuffer();
                buf.append(desc.name);
                buf.append("|");
                Hero cd = World.getPlayer();
                cd.addExp(desc.rewardId, buf);
                buf.append("|");
                cd.addGold(desc.amount, buf);
                String imgResName = "/i_55.png";
                Image2 img = Image2.loadImage(imgResName);
                Dialog.showInfo(img, null, buf.toString());
                return;
            }
            case 36: {
                short sprite = dta[0];
                String msg = ScriptEngine.getString(dta[1]);
                showIllustration(sprite, msg);
                return;
            }
            case 37: {
                boolean state = dta[0] == 1;
                setMinimapVisible(state);
                return;
            }
            case 38: {
                // When flag 8 is already set, nothing runs and the target variable keeps its old
                // value.
                if (!PaidUnlockManager.isFlagSet(8)) {
                    if (PaidUnlockManager.confirmAndSend(8)) {
                        ScriptEngine.variables[dta[0]] = 1;
                    } else {
                        ScriptEngine.variables[dta[0]] = 0;
                    }
                }
                return;
            }
        }
        // Reached only for a cmd that no case handles.
        throw new IllegalStateException("no implements command_" + cmd);
    }

    /**
     * Displays scrolling text from bottom to top of screen.
     */
    private static void scrollText(String text) {
        int padding = 15;
        int lineHeight = 22;
        int speed = 3;
        // Lines are wrapped to the screen width less 15 pixels on each side.
        String[] lines = GameUtils.wrapText(text, GameCanvas.getScreenWidth() - padding * 2);
        // The text starts 5 pixels below the bottom edge and moves up 3 pixels a frame.
        int yOffset = GameCanvas.getScreenHeight() + 5;
        for (boolean running = true; running; ) {
            TranslatedGraphics g = World.getDialog();
            g.fillScreen(0);
            g.setColor(0xFFFFFF);
            int i = 0;
            for (; i < lines.length; ++i) {
                int ly = yOffset + i * lineHeight;
                // Only lines near the visible area are drawn; a line is kept until it is two line
                // heights above the top.
                if (ly + lineHeight + lineHeight >= 0 && ly <= GameCanvas.getScreenHeight()) {
                    g.drawString(lines[i], padding, ly, 0x14);
                }
            }
            // The loop ends once the bottom of the whole block has passed the top. With screen
            // height 320 and 10 lines, yOffset starts at 325 and must reach -220, which takes 183
            // frames.
            if (yOffset + i * lineHeight <= 0) {
                running = false;
            }
            yOffset -= speed;
            World.limitFrameRate();
        }
    }

    /**
     * Redraws the scene under the fade each frame until animate reports the fade complete; fadeOut
     * picks the direction.
     */
    private void fadeTransition(boolean fadeOut) {
        for (boolean running = true; running; ) {
            TranslatedGraphics g = World.getDialog();
            renderFrame(g, false);
            if (g.animate(fadeOut, 0)) {
                running = false;
            }
            World.limitFrameRate();
        }
    }

    @Override
    public final Object loadResource(String name) {
        if (GameUtils.notBlank(name)) {
            if (GameCanvas.getScreenWidth() <= 176) {
                if ("\u53f6\u95ee\u5929".equals(name)) {
                    String resSpr = "/i_45.png";
                    // cache slots 0 to 2 belong to the three names, one each, and hold an Image2
                    // on narrow screens but an Actor on wide ones, so callers must handle both
                    // types.
                    if (cache[0] == null) {
                        cache[0] = Image2.loadImage(resSpr);
                    }
                    return cache[0];
                } else if ("\u5c0f\u552f".equals(name)) {
                    String resSpr = "/i_44.png";
                    if (cache[1] == null) {
                        cache[1] = Image2.loadImage(resSpr);
                    }
                    return cache[1];
                } else if ("\u5a74\u549b".equals(name)) {
                    String resSpr = "/i_43.png";
                    if (cache[2] == null) {
                        cache[2] = Image2.loadImage(resSpr);
                    }
                    return cache[2];
                }
            } else {
                if ("\u53f6\u95ee\u5929".equals(name)) {
                    if (Battle.iconBack != null) {
                        if (Battle.cachedIconA == null) {
                            String resName = "/i_rolehead01.png";
                            Battle.cachedIconA = Image2.loadImage(resName);
                        }
                        return Battle.cachedIconA;
                    } else {
                        if (cache[0] == null) {
                            cache[0] = new Actor();
                            String desc = "/a_rolehead01";
                            ((Actor) cache[0]).animation = new Animation(desc, 0, true);
                        }
                        return cache[0];
                    }
                } else if ("\u5c0f\u552f".equals(name)) {
                    if (Battle.iconFront != null) {
                        if (Battle.cachedIconB == null) {
                            String resName = "/i_rolehead02.png";
                            Battle.cachedIconB = Image2.loadImage(resName);
                        }
                        return Battle.cachedIconB;
                    } else {
                        if (cache[1] == null) {
                            cache[1] = new Actor();
                            String desc = "/a_rolehead02";
                            ((Actor) cache[1]).animation = new Animation(desc, 0, true);
                        }
                        return cache[1];
                    }
                } else if ("\u5a74\u549b".equals(name)) {
                    if (Battle.iconFront != null) {
                        if (Battle.cachedIconC == null) {
                            String resName = "/i_rolehead03.png";
                            Battle.cachedIconC = Image2.loadImage(resName);
                        }
                        return Battle.cachedIconC;
                    } else {
                        if (cache[2] == null) {
                            cache[2] = new Actor();
                            String desc = "/a_rolehead03";
                            ((Actor) cache[2]).animation = new Animation(desc, 0, true);
                        }
                        return cache[2];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Plays the flash animation once at world point (x, y) over the scene and returns only after
     * the action is done.
     */
    private void flashAt(int x, int y) {
        if (light == null) {
            light = new Actor();
            String desc = "/shanguang";
            light.animation = new Animation(desc, 0, true);
        }
        light.x = x;
        light.y = y;
        // Restarting the action makes the flash play again even when light was used before.
        light.setAction(0, true);
        while (!light.actionDone) {
            TranslatedGraphics graphics = World.getDialog();
            updateCamera(false);
            renderFrame(graphics, true);
            light.draw(graphics, cameraX, cameraY);
            light.advanceFrame();
            World.limitFrameRate();
        }
    }

    @Override
    protected final void onSceneReady() {
        // Only the first matching key in this chain acts each frame, and key 128 blocks keys 32,
        // 4096 and 8192.
        if (GameCanvas.isKeyPressed(1024)) {
            toggleMinimap();
        } else if (!GameCanvas.isKeyPressed(128)) {
            if (GameCanvas.isKeyPressed(32)) {
                loadSprites();
            } else if (GameCanvas.isKeyPressed(4096)) {
                Dialog.open();
            } else if (GameCanvas.isKeyPressed(8192)) {
                Dialog.close();
            }
        }
        // The hit area follows whichever HUD icon exists, preferring impact.
        Actor c = impact == null ? null : impact;
        if (c == null) {
            c = impactAlt;
        }
        // The rectangle at (2, 2) matches where renderHud draws the icon, so touching the icon has
        // the same effect as key 32.
        if (c != null && GameCanvas.pointerInRect(2, 2, c.animation.getWidth(), c.animation.getHeight())) {
            loadSprites();
        }
    }

    public final void clearCache() {
        // Dropping qiAura makes loadSprites build its animation again on the next call.
        super.clearCache();
        qiAura = null;
    }

    private void loadSprites() {
        // The mode is toggled before flag 2 is checked, so it changes even when the aura does not
        // play.
        PaidUnlockManager.toggleDevouringMode();
        if (PaidUnlockManager.isFlagSet(2)) {
            int anim = 1;
            // The mode read here is the one just set by the toggle: action 0 plays when it is now
            // active, action 1 when it is not.
            if (PaidUnlockManager.isDevouringActive()) {
                anim = 0;
            }
            if (qiAura == null) {
                qiAura = new Actor();
                qiAura.animation = new Animation("/juqi", 0, true);
            }
            qiAura.x = getPlayer().x;
            qiAura.y = getPlayer().y;
            qiAura.setAction(anim, false);
            // The loop blocks until the aura action finishes, drawing it at the player's position
            // as it was when the loop began.
            for (int i = 1; i != 0;) {
                TranslatedGraphics graphics = World.getDialog();
                renderFrame(graphics, false);
                qiAura.draw(graphics, cameraX, cameraY);
                qiAura.advanceFrame();
                if (qiAura.actionDone) {
                    i = 0;
                }
                World.limitFrameRate();
            }
        }
    }

    private static void showIllustration(int frameIdx, String text) {
        // Only frame index 0 or 1 is valid; index 1 also gets the fades before and after.
        String[] cgs = new String[] {"/cg3.png", "/cg2.png"};
        Image2 cg = Image2.loadImage(cgs[frameIdx]);
        int cx = GameCanvas.getScreenWidth() >> 1;
        // The picture's top is 40 pixels down, or 5 on screens shorter than 320.
        int cy = 40;
        if (GameCanvas.getScreenHeight() < 320) {
            cy = 5;
        }
        boolean faded = true;
        // The text area starts 5 pixels below the picture and ends 10 pixels above the bottom,
        // with a 10-pixel margin on each side.
        int textTop = cy + cg.getHeight() + 5;
        int tw = GameCanvas.getScreenWidth() - 20;
        int th = GameCanvas.getScreenHeight() - textTop - 10;
        String[] lines = GameUtils.wrapText(text, tw);
        int lineH = 21;
        int tx = 10;
        // Text starts at the bottom of its area. Example: screen 320, picture height 100 gives
        // textTop 145 and height 165, so ty starts at 310; with 5 lines the scroll ends after 137
        // frames.
        int ty = textTop + th;
        TranslatedGraphics gfx;
        // For index 1 the scene first fades out to black before the picture appears.
        for (int i = 1; i != 0;) {
            if (frameIdx != 1) {
                break;
            }
            gfx = World.getDialog();
            World.getScene().renderFrame(gfx, false);
            if (gfx.animate(true, 0)) {
                i = 0;
            }
            World.limitFrameRate();
        }
        // scroll the text upwards inside the clip area below the picture
        for (int i = 1; i != 0;) {
            gfx = World.getDialog();
            gfx.fillScreen(0);
            gfx.drawImage(cg, cx, cy, 17);
            if (ty + lines.length * lineH < textTop) {
                i = 0;
            }
            // The clip keeps the scrolling lines inside the text area; the old clip is restored
            // before the picture is drawn again.
            int[] clip = gfx.setClipRect(tx, textTop, tw, th);
            for (int j = 0; j < lines.length; ++j) {
                gfx.drawStringColored(lines[j], tx, ty + j * lineH, 0x14, 0xFFFFFF);
            }
            gfx.replaceClip(clip);
            gfx.drawImage(cg, cx, cy, 17);
            // The fade-in runs only until animate reports it done; after that faded stays false
            // and frames are drawn plainly.
            if (faded) {
                if (gfx.animate(false, 0)) {
                    faded = false;
                }
            }
            ty -= 2;
            World.limitFrameRate();
        }
        // After the scroll the picture stays until the left soft key is pressed.
        for (int i = 1; i != 0;) {
            gfx = World.getDialog();
            gfx.fillScreen(0);
            gfx.drawImage(cg, cx, cy, 17);
            gfx.setColor(0xFFFFFF);
            gfx.drawSoftKeys(null, "\u8fd4\u56de");
            if (GameCanvas.isLeftSoftPressed()) {
                i = 0;
            }
            World.limitFrameRate();
        }
        // For index 1 the picture fades to white, and the next loop brings the scene back from
        // white.
        for (int i = 1; i != 0; ) {
            if (frameIdx != 1) {
                break;
            }
            gfx = World.getDialog();
            gfx.fillScreen(0);
            gfx.drawImage(cg, cx, cy, 17);
            if (gfx.animate(true, 0xFFFFFF)) {
                i = 0;
            }
            World.limitFrameRate();
        }
        for (int i = 1; i != 0; ) {
            if (frameIdx != 1) {
                break;
            }
            gfx = World.getDialog();
            World.getScene().renderFrame(gfx, false);
            if (gfx.animate(false, 0xFFFFFF)) {
                i = 0;
            }
            World.limitFrameRate();
        }
    }

    @Override
    protected final void renderHud(TranslatedGraphics g, boolean bottomAligned) {
        super.renderHud(g, bottomAligned);
        int posY = 2;
        int posX = 2;
        if (PaidUnlockManager.isDevouringActive()) {
            if (this.impact == null) {
                this.impact = new Actor();
                String name = "/tunshi";
                this.impact.animation = new Animation(name, 0, true);
                this.impact.setAction(0, false);
            }
            this.impact.drawAt(g, posX, posY);
            this.impact.advanceFrame();
            return;
        }
        if (this.impactAlt == null) {
            this.impactAlt = new Actor();
            String name = "/tunshi";
            // Unlike impact, this animation is loaded with its second argument set to 1.
            this.impactAlt.animation = new Animation(name, 1, true);
            this.impactAlt.setAction(0, false);
            // freeze on the second frame entry (or the last one if there is no second)
            int enemyCount = 1;
            short[] enemyFrame = this.impactAlt.animation.frames[this.impactAlt.frame];
            int safeIdx = enemyCount;
            // With 3 entries the second one (index 1) is used; with a single entry index 0 is
            // used.
            int safeFrameOffset = enemyFrame.length - 1;
            if (enemyCount >= enemyFrame.length) {
                safeIdx = safeFrameOffset;
            }
            // The low 10 bits hold the image id (0..1023). The next 6 bits of the low 16 hold the
            // ticks. For example, packed = 0x0C05 gives imageId 5 and ticks 3. Bits above 16 are
            // dropped.
            int packed = enemyFrame[safeIdx];
            int frameMeta = packed;
            // Ordering matters: the id is read from the unmasked value. The ticks come from the
            // value masked to 16 bits and shifted by 10.
            int imageId = packed & 1023;
            frameMeta &= 65535;
            int ticks = frameMeta >> 10;
            // The image id and ticks are set only here, and impactAlt is never advanced, so the
            // icon stays fixed.
            this.impactAlt.imageId = imageId;
            this.impactAlt.frameTicks = ticks;
        }
        this.impactAlt.drawAt(g, posX, posY);
    }

}

/*
 * Owns the single full-screen canvas and turns raw key and touch events into per-frame bit masks
 * that game code polls. Event handlers update static state at any time. updateFrame, at the start
 * of a frame, samples keys and arms the pointer; finishFrame, at the end, applies pending releases
 * and clears the pointer, so a new press or tap is seen for one frame. Painting copies an
 * off-screen background image when one exists, and otherwise wraps the paint Graphics as ui. While
 * paused with the exit dialog up, painting shows only that dialog, and the next key release closes
 * it, with the soft keys choosing between destroying the MIDlet and resuming sound.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas {
    /**
     * Each game key is one distinct bit, so keys combine with | and are tested with &. Up, down,
     * left, right and fire share their bits with digits 2, 8, 4, 6 and 5.
     */
    private static final int
            KEY_NUM0 = 1024,
            KEY_NUM1 = 128,
            KEY_NUM2 = 1,
            KEY_NUM3 = 2,
            KEY_NUM4 = 64,
            KEY_NUM5 = 256,
            KEY_NUM6 = 4,
            KEY_NUM7 = 32,
            KEY_NUM8 = 16,
            KEY_NUM9 = 8,
            KEY_STAR = 2048,
            KEY_POUND = 512,
            KEY_UP = KEY_NUM2,
            KEY_DOWN = KEY_NUM8,
            KEY_LEFT = KEY_NUM4,
            KEY_RIGHT = KEY_NUM6,
            KEY_FIRE = KEY_NUM5,
            KEY_SOFT1 = 4096,
            KEY_SOFT2 = 8192;

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static void showMessage(String msg, int color, int bgColor) {
        message = msg;
        messageColor = 16777215;
        messageOffset = 0;
    }

    private static String message;
    private static int messageColor;
    private static int messageOffset;

    /**
     * A value of -1 in either coordinate means no pointer position for this frame.
     */
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static boolean pointerHeld = false;

    // Touch zones in the bottom corners that act as the soft keys
    private static int softKeyWidth = 40;
    private static int softKeyHeight = 25;

    /**
     * Counts key samples; resetInput sets it back to zero.
     */
    private static int frameCount = 0;

    /**
     * keysDown holds what is down now, and keysPrevDown is keysDown as of the last sample.
     * keysPressed holds keys newly down at that sample, and keysRepeated collects auto-repeat
     * events. keysPendingRelease holds keys released before they were ever sampled.
     */
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysRepeated = 0;
    private static int keysPrevDown = 0;
    private static int keysPendingRelease = 0;
    /**
     * True between sampleKeys and releaseKeys. Each of the two calls the other first when called
     * out of turn, so they always alternate.
     */
    private static boolean inputSampled = false;

    /**
     * Device key codes, compared after toGameKey drops the sign; setKeyCodes can replace them.
     */
    private static int keyUpCode = 1;
    private static int keyDownCode = 2;
    private static int keyLeftCode = 3;
    private static int keyRightCode = 4;
    private static int keyFireCode = 5;
    private static int keyLeftSoftCode = 6;
    private static int keyRightSoftCode = 7;

    /**
     * Keypad codes default to the character values of '0' to '9', '#' and '*'.
     */
    private static int digit0Code = 48;
    private static int digit1Code = 49;
    private static int digit2Code = 50;
    private static int digit3Code = 51;
    private static int digit4Code = 52;
    private static int digit5Code = 53;
    private static int digit6Code = 54;
    private static int digit7Code = 55;
    private static int digit8Code = 56;
    private static int digit9Code = 57;
    private static int poundCode = 35;
    private static int starCode = 42;

    private static int[] buttonStates = new int[14];
    private static boolean[] buttonEnabled = new boolean[14];
    private static int[] buttonTimers = new int[14];

    private static boolean isSoftKey = false;
    /**
     * When true, the two soft keys trade roles in the exit dialog and in the soft-key queries.
     */
    private static boolean softKeysSwapped = false;

    private static boolean fullScreen = false;

    private static boolean finished;
    private static boolean paused;
    /**
     * hideNotify sets this while paused, and the next key release clears it.
     */
    private static boolean exitDialogShown = false;

    private static int screenWidth;
    private static int screenHeight;

    private static Image2 background;
    private static TranslatedGraphics ui;

    private static GameCanvas instance;

    /**
     * Creates the canvas lazily. The constructor also records itself, so any canvas that gets
     * built becomes the instance.
     */
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    protected GameCanvas() {
        instance = this;
    }

    private static MIDlet midlet;

    public static void setMidlet(MIDlet midlet) {
        GameCanvas.midlet = midlet;
    }

    /**
     * Sets a fixed 176x208 size. loadBackground sizes its image from these fields, so it must run
     * after this.
     */
    public static void setupScreen(boolean setFullScreen, int width, int height) {
        setFullScreen(true);
        screenWidth = 176;
        screenHeight = 208;
    }

    public static void updateSize(boolean setFullScreen, int width, int height) {
        getInstance().getWidth();
        getInstance().getHeight();
    }

    /**
     * If Image2.create returns null, ui stays unset here, and paint supplies one from the Graphics
     * it is given.
     */
    public static void loadBackground(boolean setFullScreen) {
        background = Image2.create(screenWidth, screenHeight);
        if (background != null) {
            ui = background.getGraphics();
        }
    }

    /**
     * Clears paused only; exitDialogShown keeps its value.
     */
    public static void resume(boolean setFullScreen) {
        paused = false;
    }

    /**
     * The MIDlet's pause notice. The host may pause without hiding the canvas, so the exit dialog
     * is raised here the way hideNotify raises it.
     */
    public static void pause() {
        paused = true;
        getInstance().hideNotify();
    }

    /**
     * Each array is optional. A non-null keyCodes needs at least 7 entries, in the order up, down,
     * left, right, fire, left soft, right soft. A non-null padCodes needs at least 12 entries, in
     * the order 0 to 9, then #, then *.
     */
    public static void setKeyCodes(int[] keyCodes, int[] padCodes) {
        if (keyCodes != null) {
            keyUpCode = keyCodes[0];
            keyDownCode = keyCodes[1];
            keyLeftCode = keyCodes[2];
            keyRightCode = keyCodes[3];
            keyFireCode = keyCodes[4];
            keyLeftSoftCode = keyCodes[5];
            keyRightSoftCode = keyCodes[6];
        }
        if (padCodes != null) {
            digit0Code = padCodes[0];
            digit1Code = padCodes[1];
            digit2Code = padCodes[2];
            digit3Code = padCodes[3];
            digit4Code = padCodes[4];
            digit5Code = padCodes[5];
            digit6Code = padCodes[6];
            digit7Code = padCodes[7];
            digit8Code = padCodes[8];
            digit9Code = padCodes[9];
            poundCode = padCodes[10];
            starCode = padCodes[11];
        }
    }

    public static void resetFlags(boolean setFullScreen, boolean resetSoftKeys, boolean resetPause) {
        fullScreen = false;
        softKeysSwapped = false;
    }

    public static void markFinished(boolean setFullScreen) {
        finished = true;
    }

    /**
     * Sleeps 200 ms on each side of the mode change.
     */
    public static void setFullScreen(boolean setFullScreen) {
        GameUtils.sleep(200L);
        getInstance().setFullScreenMode(setFullScreen);
        GameUtils.sleep(200L);
    }

    public static TranslatedGraphics getUi() {
        return ui;
    }

    /**
     * Re-applies full screen mode on every paint while the flag is set.
     */
    protected final void paint(Graphics g) {
        if (fullScreen) {
            setFullScreenMode(true);
        }
        // Without a background, ui is rewrapped around each new Graphics.
        if (background == null) {
            ui = new TranslatedGraphics(g);
        }
        // The exit dialog replaces the whole frame and returns before the background or message is
        // drawn.
        if (paused && exitDialogShown) {
            TranslatedGraphics popupUi = new TranslatedGraphics(g);
            popupUi.fillScreen(0);
            popupUi.setColor(16777215);
            popupUi.drawStringCenter("\u662f\u5426\u8fd4\u56de\u6e38\u620f\uff1f");
            popupUi.drawSoftKeys("\u8fd4\u56de\u6e38\u620f", "\u9000\u51fa\u6e38\u620f");
            return;
        }
        if (background != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the image at the top-left corner.
            g.drawImage(background.getImage(), 0, 0, 20);
        }
        if (message != null) {
            ui.fillScreen(messageOffset);
            ui.drawStringCenterColored(message, messageColor);
        }
    }

    /**
     * serviceRepaints makes the pending paint finish before returning; nothing happens until a
     * canvas exists.
     */
    public static void repaintCanvas() {
        if (instance != null) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    /**
     * Spins in 100 ms sleeps until ui exists, set either by loadBackground or by the first paint
     * without a background, then clears it with fillScreen(0).
     */
    public static void waitForUi() {
        repaintCanvas();
        while (ui == null) {
            GameUtils.sleep(100L);
        }
        ui.fillScreen(0);
    }

    /**
     * Raises the exit dialog only if pause came first; sound is stopped on every hide.
     */
    protected final void hideNotify() {
        if (paused) {
            exitDialogShown = true;
            resetInput();
            repaint();
        }
        if (GameUtils.enabled) {
            GameUtils.stopSound();
        }
    }

    /**
     * When not paused, sound resumes; when paused, input is cleared and the dialog is repainted
     * instead.
     */
    protected final void showNotify() {
        if (!paused) {
            if (GameUtils.enabled) {
                GameUtils.resume();
            }
        } else {
            resetInput();
            repaint();
        }
    }

    /**
     * Arms the pointer for a new frame. If the previous frame never ended, endInput runs first and
     * discards its position; otherwise a tap that arrived between frames survives into this one.
     */
    private static void beginInput() {
        if (pointerHeld) {
            endInput();
        }
        pointerHeld = true;
    }

    /**
     * Clears the pointer, so each tap is seen for only one frame. If no frame was armed,
     * beginInput runs first; pointerHeld is then true, so beginInput does not call back into
     * endInput.
     */
    private static void endInput() {
        if (!pointerHeld) {
            beginInput();
        }
        pointerX = -1;
        pointerY = -1;
        pointerHeld = false;
    }

    public static boolean hasPointer() {
        return pointerX != -1 && pointerY != -1;
    }

    /**
     * Edges are inclusive: with x 10 and width 20, pointer x from 10 through 30 counts as inside.
     */
    public static boolean pointerInRect(int x, int y, int rectWidth, int rectHeight) {
        if (hasPointer()) {
            return pointerX >= x && pointerX <= x + rectWidth && pointerY >= y && pointerY <= y + rectHeight;
        }
        return false;
    }

    /**
     * Taps outside the screen are ignored. The 40 by 25 bottom corners act as soft keys: on
     * 176x208 the left zone is x below 40 with y above 183, and the right zone is x above 136 with
     * y above 183. Any other tap only records a position.
     */
    protected final void pointerPressed(int x, int y) {
        if (x < 0 || x > screenWidth || y < 0 || y > screenHeight) return;
        if (x < softKeyWidth && y > screenHeight - softKeyHeight) {
            keyPressed(keyLeftSoftCode);
        } else if (x > screenWidth - softKeyWidth && y > screenHeight - softKeyHeight) {
            keyPressed(keyRightSoftCode);
        } else {
            pointerX = x;
            pointerY = y;
        }
    }

    /**
     * Only the soft-key zones produce a release. An ordinary tap has no release step and is
     * cleared by endInput instead.
     */
    protected final void pointerReleased(int x, int y) {
        if (x < 0 || x > screenWidth || y < 0 || y > screenHeight) return;
        if (x < softKeyWidth && y > screenHeight - softKeyHeight) {
            keyReleased(keyLeftSoftCode);
        } else if (x > screenWidth - softKeyWidth && y > screenHeight - softKeyHeight) {
            keyReleased(keyRightSoftCode);
        }
    }

    /**
     * Drops all key and pointer state, so any key held now must be pressed again to register.
     */
    public static void resetInput() {
        inputSampled = false;
        frameCount = 0;
        keysDown = 0;
        keysPressed = 0;
        keysRepeated = 0;
        keysPrevDown = 0;
        keysPendingRelease = 0;
        pointerHeld = false;
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * Order differs by mode. In full screen, releases are applied right after sampling; otherwise
     * they wait for finishFrame, so keys released during the frame still read as held until it
     * ends.
     */
    public static void updateFrame() {
        if (fullScreen) {
            sampleKeys();
            releaseKeys();
        } else {
            sampleKeys();
        }
        beginInput();
    }

    public static void finishFrame() {
        if (!fullScreen) {
            releaseKeys();
        }
        endInput();
    }

    /**
     * Example: fire is pressed, so keysDown is 256, while keysPrevDown is 0, so keysPressed
     * becomes 256 for this sample. At the next sample keysPrevDown is 256 and keysPressed drops to
     * 0, though the key is still down.
     */
    private static void sampleKeys() {
        if (inputSampled) {
            releaseKeys();
        }
        // Keys that went down since the previous sample
        keysPressed = ~keysPrevDown & keysDown;
        keysPrevDown = keysDown;
        frameCount++;
        inputSampled = true;
    }

    /**
     * Removes keys whose release was queued before they had been sampled.
     */
    private static void releaseKeys() {
        if (!inputSampled) {
            sampleKeys();
        }
        // In full screen both soft keys are released on every pass. toGameKey drops the sign, so
        // -6 and -7 match the default soft codes 6 and 7.
        if (fullScreen) {
            getInstance().keyReleased(-6);
            getInstance().keyReleased(-7);
        }
        keysDown &= ~keysPendingRelease;
        keysPendingRelease = 0;
        inputSampled = false;
    }

    protected final void keyPressed(int keyCode) {
        // Unmapped codes give 0 and so change nothing.
        int gameKey = toGameKey(keyCode);
        // Presses are ignored while the exit dialog is up.
        if (paused && exitDialogShown) {
            return;
        }
        keysDown |= gameKey;
    }

    protected final void keyReleased(int keyCode) {
        int gameKey = toGameKey(keyCode);
        if (paused && exitDialogShown) {
            // Any release closes the dialog. Unswapped, the right soft key destroys the MIDlet and
            // the left one resumes sound; when swapped, the two roles trade.
            if (!GameCanvas.softKeysSwapped) {
                if (gameKey == KEY_SOFT2) {
                    midlet.notifyDestroyed();
                } else if (gameKey == KEY_SOFT1 && GameUtils.enabled) {
                    GameUtils.resume();
                }
            } else if (gameKey == KEY_SOFT1) {
                midlet.notifyDestroyed();
            } else if (gameKey == KEY_SOFT2 && GameUtils.enabled) {
                GameUtils.resume();
            }
            exitDialogShown = false;
            return;
        }
        // A key released before it was sampled stays down until the next release pass
        if ((keysPrevDown & gameKey) != 0) {
            keysDown &= ~gameKey;
        } else {
            // If fire is pressed and released between samples, 256 sits in both keysDown and
            // keysPendingRelease, so the next sample reports it pressed once before releaseKeys
            // clears it.
            keysPendingRelease |= gameKey;
        }
        // Any release also ends auto-repeat for that key.
        keysRepeated &= ~gameKey;
    }

    protected final void keyRepeated(int keyCode) {
        int gameKey = toGameKey(keyCode);
        keysRepeated |= gameKey;
    }

    public static boolean isKeyHeld(int gameKey) {
        return (keysDown & gameKey) != 0;
    }

    /**
     * True only for the sample at which the key went down.
     */
    public static boolean isKeyPressed(int gameKey) {
        return (keysPressed & gameKey) != 0;
    }

    /**
     * True on the first frame of a press, or on any frame after a repeat event arrived for a key
     * not released since.
     */
    public static boolean wasKeyTriggered(int gameKey) {
        if (isKeyPressed(gameKey)) {
            return true;
        }
        return (keysRepeated & gameKey) != 0;
    }

    /**
     * Negative device codes are made positive first. Matching stops at the first hit in this
     * order, so if two configured codes are equal the earlier key wins. Anything unmatched returns
     * 0.
     */
    private static int toGameKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        if (keyCode == keyUpCode || keyCode == digit2Code) {
            return KEY_UP;
        }
        if (keyCode == keyDownCode || keyCode == digit8Code) {
            return KEY_DOWN;
        }
        if (keyCode == keyLeftCode || keyCode == digit4Code) {
            return KEY_LEFT;
        }
        if (keyCode == keyRightCode || keyCode == digit6Code) {
            return KEY_RIGHT;
        }
        if (keyCode == keyFireCode || keyCode == digit5Code) {
            return KEY_FIRE;
        }
        if (keyCode == keyLeftSoftCode) {
            return KEY_SOFT1;
        }
        if (keyCode == keyRightSoftCode) {
            return KEY_SOFT2;
        }
        if (keyCode == digit1Code) {
            return KEY_NUM1;
        }
        if (keyCode == digit3Code) {
            return KEY_NUM3;
        }
        if (keyCode == digit7Code) {
            return KEY_NUM7;
        }
        if (keyCode == digit9Code) {
            return KEY_NUM9;
        }
        if (keyCode == digit0Code) {
            return KEY_NUM0;
        }
        if (keyCode == poundCode) {
            return KEY_POUND;
        }
        if (keyCode == starCode) {
            return KEY_STAR;
        }
        return 0;
    }

    /**
     * Reads KEY_SOFT2 unless the soft keys are swapped, in which case it reads KEY_SOFT1.
     */
    public static boolean isLeftSoftPressed() {
        if (softKeysSwapped) {
            return isKeyPressed(4096);
        }
        return isKeyPressed(8192);
    }

    /**
     * True on the frame that fire or the current primary soft key goes down; the primary is
     * KEY_SOFT1 unswapped and KEY_SOFT2 swapped, and both bits are tested in one mask.
     */
    public static boolean isSoftKeyOrFirePressed() {
        int gameKey;
        if (softKeysSwapped) {
            gameKey = KEY_SOFT2;
        } else {
            gameKey = KEY_SOFT1;
        }
        return isKeyPressed(KEY_FIRE | gameKey);
    }

    public static boolean isSoftKeyPressed() {
        int gameKey;
        if (softKeysSwapped) {
            gameKey = KEY_SOFT2;
        } else {
            gameKey = KEY_SOFT1;
        }
        return isKeyPressed(gameKey);
    }

    public static boolean isSoftKeysSwapped() {
        return softKeysSwapped;
    }

    public static boolean isExitDialogShown() {
        return exitDialogShown;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static boolean isPaused() {
        return paused;
    }
}

/*
 * Draws the game's menu pages, dialogs, HUD overlays and loading screens through static methods
 * that share loaded sprites, colour tables and per-frame scroll and cursor state. Most full menu
 * pages use a fixed 176 by 208 layout: they call saveBackground to shift drawing so that layout
 * sits at the screen centre, draw a framed backdrop, a header and their panels, then call
 * restoreBackground to put the previous translation back. The loadIcons, loadMenuIcons,
 * loadBagIcons and loadStatIcons methods load the sprites, and the release methods drop them, so
 * each draw method needs the right loader to have run first. An animated cursor actor is aimed by
 * setTargetSize and moved a step per frame by updateCamera, while drawWrappedText and
 * drawItemPanel keep scroll positions that restart when their text changes.
 */
package unnamed;

public final class MenuRenderer {
    private static int[] plainColors;
    private static int[] titleColors;
    /**
     * Four-entry palettes for drawFrame, read as outer frame, inner border, upper fill and lower
     * fill.
     */
    private static int[] gridColors;
    private static int[] gridSelectedColors;
    private static int[] gridNormalColors;
    /**
     * Three-entry palettes for drawFramedBox, read as outer outline, inner outline and fill.
     */
    private static int[] boxColors;
    private static int[] headerColors;
    /**
     * Each stat palette gives one colour per pixel row of a drawProgressBar fill, so its length
     * sets how many rows get filled. statColorSets orders them for the HP, MP and experience rows
     * of drawHeroStatus.
     */
    private static int[] statColors0;
    private static int[] statColors1;
    private static int[] statColors2;
    private static int[][] statColorSets;
    /**
     * Five colours for drawStatusTitle's bar: rounded background, frame, inner outline, filled
     * part and empty part.
     */
    private static final int[] barColors;
    /**
     * Three-entry spacing tables, each passed with its matching bitmap digit font to the
     * TranslatedGraphics text calls.
     */
    private static final int[] smallDigitSpacing;
    private static final int[] digitSpacing;
    private static final int[] largeDigitSpacing;
    private static Image2 smallDigitFont;
    /**
     * Translation state that saveBackground stores and restoreBackground hands back. There is only
     * one slot, so a nested save would overwrite the outer one before the outer restore reads it.
     */
    private static int[] savedBackground;
    private static Image2 digitFont;
    private static Image2 labelFontA;
    private static Image2 labelFontB;
    private static Image2 percentFont;
    /**
     * Two-piece strips for drawIconTabs: index 0 is the end cap, drawn at the left and mirrored at
     * the right, and index 1 is tiled between the caps. loadIcons fills both arrays.
     */
    public static Image2[] frameSprites;
    private static Image2[] cornerSprites;
    private static Image2 buttonIcon;
    /**
     * Top of the first wrapped line, relative to drawWrappedText's 81-pixel-high window. Long
     * texts start at 81, just below the window, and move up 3 per frame.
     */
    private static int scrollOffset;
    /**
     * The last text that was wrapped, and its cached lines, so a repeated string is not rewrapped
     * on every frame.
     */
    private static String lastScrollText;
    private static String[] scrollLines;
    /**
     * Ping-pong slide for drawItemPanel's title. scrollX is the text's left x and changes by
     * scrollStep (plus or minus 3) each frame, between 24 and 152 minus titleWidth.
     */
    private static int scrollStep;
    private static int scrollX;
    /**
     * The title that was last measured and its BitmapFont width. A different title resets the
     * slide.
     */
    private static String lastTitle;
    private static int titleWidth;
    /**
     * Created once by drawHud, only on screens wider than 176. The release methods do not clear
     * these two.
     */
    private static Image2 cornerShade;
    private static Image2 cornerBadge;
    private static Image2 topPanelTile;
    private static Image2 bottomPanelTile;
    private static Image2 iconBack;
    private static Image2 iconBackAlt;
    private static Image2 borderTile;
    private static Image2 cornerTile;
    private static Image2 tabTile;
    private static Image2 goldIcon;
    private static Image2 expIcon;
    private static Image2 arrowIcon;
    private static Image2 slotSprite;
    private static Image2 hintTile;
    private static Image2 keyIcon;
    private static Image2 roundIcon;
    private static Image2 barFill;
    private static Image2 starIcon;
    private static Image2 headerIcon;
    private static Image2 optionIcon;
    private static Image2 itemIcons;
    private static Image2 checkIcon;
    private static Image2 skillIconA;
    private static Image2 skillIconB;
    private static Image2 skillIconC;
    private static Image2 statBarImage;
    private static Image2 expBarTile;
    private static Image2 divider;
    private static Image2 skillIcon;
    private static Image2 skillIconAlt;
    private static Image2 levelBadge;
    private static Image2 statBadge;
    private static Image2 levelBox;
    private static Image2 noneIcon;
    private static Image2 expCoinIcon;
    private static Image2 expCoinIconAlt;
    private static Image2 loadingImage;
    /**
     * Animated cursor. camX/camY is where it is drawn and camTargetX/camTargetY is the last
     * target. camSpeedX/camSpeedY is the per-frame step, set to half the distance to the target
     * when that target was set.
     */
    private static Actor camera;
    private static int camX;
    private static int camY;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSpeedX;
    private static int camSpeedY;
    private static final int[] levelDigitSpacing;
    /**
     * Loaded by loadBagIcons. drawStatBars reads gridSheet's height, so it also depends on that
     * loader.
     */
    public static Image2 gridSheet;
    public static Image2 gridSheetAlt;
    private static final int[] statDigitSpacing;
    private static final int[] barGradient;
    public static int expScale;

    /**
     * Must run before drawIconTabs, drawTabs, drawButton or any page built on them, because those
     * read these arrays and buttonIcon directly.
     */
    public static void loadIcons() {
        MenuRenderer.frameSprites[0] = Image2.load("/i_16.png");
        MenuRenderer.frameSprites[1] = Image2.load("/i_15.png");
        MenuRenderer.cornerSprites[0] = Image2.load("/i_13.png");
        MenuRenderer.cornerSprites[1] = Image2.load("/i_14.png");
        MenuRenderer.buttonIcon = Image2.load("/i_29.png");
    }

    /**
     * Draws a horizontal strip w wide at (x, y): sprites[0] at the left, a horizontally mirrored
     * copy placed at x + w, and sprites[1] tiled over the gap between them at the cap's height.
     * With a 10-pixel cap and w = 100, the tiled middle covers x + 10 up to x + 90.
     */
    private static void drawIconTabs(final TranslatedGraphics gfx, final Image2[] sprites, final int x, final int y, final int w) {
        gfx.drawImage(sprites[0], x, y, 20);
        gfx.drawImageTransformed(sprites[0], true, false, x + w, y, 24);
        // The middle width is w minus two cap widths, because one cap sits at each end.
        gfx.tileImage(sprites[1], x + sprites[0].getWidth(), y, w - (sprites[0].getWidth() << 1), sprites[0].getHeight());
    }

    /**
     * The same strip built from cornerSprites. The title bar, caption strip and centred message
     * bar use it.
     */
    private static void drawTabs(final TranslatedGraphics gfx, final int x, final int y, final int w) {
        drawIconTabs(gfx, MenuRenderer.cornerSprites, x, y, w);
    }

    /**
     * Draws a full-width bottom bar from frameSprites, a caption strip 80 pixels above the screen
     * bottom, and one clipped text row per non-null item. Rows start 3 pixels below the top of the
     * bottom bar and are 23 apart. values[i] gives the clip width of row i, so values must be at
     * least as long as items.
     */
    public static void drawOptionList(final TranslatedGraphics gfx, String text, final String[] items, final int color, final int spare, final int[] values) {
        final int headerHeight = MenuRenderer.frameSprites[0].getHeight();
        final int rowTop = GameCanvas.getScreenHeight() - headerHeight;
        // Caption strip width is 81, or 91 when the caption has more than four characters. The
        // caption is centred at half of that width.
        int boxTop = 81;
        final int cornerHeight = MenuRenderer.cornerSprites[0].getHeight();
        final int bottomY = GameCanvas.getScreenHeight() - 80;
        final int itemTop = rowTop + 3;
        if (text.length() > 4) {
            boxTop += 10;
        }
        drawIconTabs(gfx, MenuRenderer.frameSprites, 0, GameCanvas.getScreenHeight() - MenuRenderer.frameSprites[0].getHeight(), GameCanvas.getScreenWidth());
        drawTabs(gfx, 0, bottomY, boxTop);
        gfx.setColor(color);
        for (int idx = 0; idx < items.length; ++idx) {
            if (items[idx] != null) {
                // Clip each row to its own width, then restore the previous clip so that later
                // drawing is not cut off.
                final int[] rowClip = gfx.setClipRect(22, itemTop + idx * 23, values[idx], 22);
                // Text is drawn 11 pixels below the row top, the middle of the 22-pixel clip band.
                ExtendedUtils.drawText(gfx, items[idx], 22, itemTop + idx * 23 + 11, 6);
                gfx.replaceClip(rowClip);
            }
        }
        gfx.setColor(16777178);
        // boxTop also serves as the strip width, so half of it is the strip's horizontal centre.
        // The vertical centre is half a cornerSprites height below bottomY.
        gfx.drawString(text, 0 + (boxTop >> 1), bottomY + (cornerHeight >> 1), 3);
    }

    /**
     * Draws a cornerSprites strip inset 25 pixels on each side and raised 12 pixels above vertical
     * centre, then the text centred using textWidth measured by the caller. On a 320-high screen
     * with a 20-pixel strip, barY = 160 - 10 - 12 = 138 and the text line sits at 148.
     */
    public static void drawTitleBar(final TranslatedGraphics gfx, final String text, final int color, final int textWidth, final int spare) {
        final int barHeight = MenuRenderer.cornerSprites[0].getHeight();
        final int barY = (GameCanvas.getScreenHeight() >> 1) - (barHeight >> 1) - 12;
        final int textY = barY + (barHeight >> 1);
        drawTabs(gfx, 25, barY, GameCanvas.getScreenWidth() - 50);
        gfx.setColor(color);
        // The shift binds after the subtraction, so x is (screen width - textWidth) / 2.
        ExtendedUtils.drawText(gfx, text, GameCanvas.getScreenWidth() - textWidth >> 1, textY, 6);
    }

    /**
     * Draws a centred strip and one line of text either over the whole screen (landscape) or
     * inside the 176 by 208 layout. The layout case is moved to the screen centre by
     * saveBackground and moved back afterwards.
     */
    public static void drawCenteredText(final TranslatedGraphics gfx, final String text, final int color, final boolean landscape) {
        final int boxWidth = landscape ? GameCanvas.getScreenWidth() : 176;
        final int boxHeight = landscape ? GameCanvas.getScreenHeight() : 208;
        if (!landscape) {
            saveBackground(gfx);
        }
        final int barHeight = MenuRenderer.cornerSprites[0].getHeight();
        // The shift binds after the subtraction: (boxHeight - barHeight) / 2 centres the strip, so
        // 208 with a 20-pixel strip gives 94.
        final int barY = boxHeight - barHeight >> 1;
        final int textY = barY + (barHeight >> 1);
        // A 14-pixel inset on each side makes the strip boxWidth - 28 wide. The text is centred on
        // boxWidth / 2.
        drawTabs(gfx, 14, barY, boxWidth - 28);
        gfx.setColor(16777178);
        gfx.drawString(text, boxWidth >> 1, textY, 3);
        if (!landscape) {
            restoreBackground(gfx);
        }
    }

    /**
     * Fills with colors[2] first, then draws the colors[0] outline on the edge and the colors[1]
     * outline one pixel inside, so both outlines sit on top of the fill.
     */
    private static void drawFramedBox(final TranslatedGraphics gfx, final int x, final int y, final int w, final int h, final int[] colors) {
        gfx.fillRectColored(x, y, w, h, colors[2]);
        gfx.drawRectColored(x, y, w, h, colors[0]);
        gfx.drawRectColored(x + 1, y + 1, w - 2, h - 2, colors[1]);
    }

    /**
     * Draws three nested one-pixel outlines and tiles buttonIcon inside them, inset 3 pixels on
     * each side. A 140 by 125 button gets a 134 by 119 tiled area. buttonIcon comes from
     * loadIcons.
     */
    public static void drawButton(final TranslatedGraphics gfx, final int x, final int y, final int w, final int h) {
        gfx.drawRectColored(x, y, w, h, 14593403);
        gfx.drawRectColored(x + 1, y + 1, w - 2, h - 2, 4727064);
        gfx.drawRectColored(x + 2, y + 2, w - 4, h - 4, 14593403);
        gfx.tileImage(MenuRenderer.buttonIcon, x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Fills the rectangle with color, then stamps borderTile into the top corners, inset 1 pixel,
     * mirroring it horizontally for the right side. The bottom corners are added, mirrored
     * vertically, only when withBottom is set. borderTile comes from loadMenuIcons.
     */
    private static void drawPanel(final TranslatedGraphics gfx, final int x, final int y, final int w, final int h, final int color, final boolean unusedFlag, final boolean withBottom) {
        gfx.fillRectColored(x, y, w, h, color);
        gfx.drawImageTransformed(MenuRenderer.borderTile, false, false, x + 1, y + 1, 20);
        gfx.drawImageTransformed(MenuRenderer.borderTile, true, false, x + w - 1, y + 1, 24);
        if (withBottom) {
            gfx.drawImageTransformed(MenuRenderer.borderTile, false, true, x + 1, y + h - 1, 36);
            gfx.drawImageTransformed(MenuRenderer.borderTile, true, true, x + w - 1, y + h - 1, 40);
        }
    }

    /**
     * Draws a one-pixel colors[0] frame, a colors[1] border one pixel inside it, and a two-tone
     * fill below the border: colors[2] above a split and colors[3] below it.
     */
    private static void drawFrame(final TranslatedGraphics gfx, final int x, final int y, final int w, final int h, final int[] colors, final boolean halfSplit) {
        gfx.drawRectFrame(1, x, y, w, h, colors[0]);
        gfx.drawBorder(x + 1, y + 1, w - 2, h - 2, new int[]{colors[1], -1, colors[1], colors[1]});
        // Shift after subtraction: with halfSplit the upper fill is (h - 4) / 2 rows, e.g. 6 for h
        // = 16.
        int split = h - 4 >> 1;
        if (!halfSplit) {
            // Otherwise the upper fill is two thirds of the inner height: ((h - 4) * 2) / 3 gives
            // 8 for h = 16 and 10 for h = 20.
            split = (h - 4 << 1) / 3;
        }
        gfx.fillRectColored(x + 2, y + 2, w - 3, split, colors[2]);
        // The lower fill starts right under the upper one and takes the remaining rows of the h -
        // 4 inner height.
        gfx.fillRectColored(x + 2, y + split + 2, w - 3, h - split - 4, colors[3]);
    }

    /**
     * Delegates to drawDialog with fullScreen off, so the box is sized and centred for the 176 by
     * 208 layout.
     */
    public static void drawMessageBox(final TranslatedGraphics gfx, final String text, final String[] items, final int selected, final boolean unusedFlag) {
        drawDialog(gfx, text, items, selected, false, false);
    }

    /**
     * Sizes a box from the title width and the number of non-blank items, centres it, and draws
     * the title plus one 20-pixel row per item. The selected index uses the highlighted palette.
     * Width starts at 70 in the fixed layout or 110 full screen, and grows to the title width + 18
     * when the title is wider.
     */
    public static void drawDialog(final TranslatedGraphics gfx, final String title, final String[] items, final int selected, final boolean fullScreen, final boolean spare) {
        int minWidth = 100;
        if (!fullScreen) {
            minWidth = 60;
        }
        int boxWidth = minWidth + 10;
        int titleLen;
        // The assignment inside the condition runs only for a non-blank title, so titleLen is
        // measured only when it is compared.
        if (GameUtils.notBlank(title) && (titleLen = gfx.getFont().stringWidth(title)) > boxWidth) {
            boxWidth = titleLen + 10 + 8;
        }
        int boxHeight = 0;
        final boolean multiLine;
        // A title adds 46 to the height; without one only 5 is added. A titled box with two items
        // is 46 + 42 - 1 + 5 = 92 high.
        if (!GameUtils.isBlank(title)) {
            boxHeight += 36;
            boxHeight += 10;
            multiLine = true;
        }
        else {
            boxHeight += 5;
            multiLine = false;
        }
        if (items != null) {
            for (int count = 0; count < items.length; ++count) {
                if (!GameUtils.isBlank(items[count])) {
                    boxHeight += 21;
                }
            }
            // Takes off the one-pixel gap after the last row: each row is 20 high on a 21-pixel
            // step.
            --boxHeight;
        }
        boxHeight += 5;
        // Full-screen boxes are lifted 10 pixels above centre.
        int yOffset = -10;
        if (!fullScreen) {
            yOffset = 0;
        }
        // Shift after subtraction: (176 - boxWidth) / 2, so a 70-wide box lands at x 53.
        int boxX = 176 - boxWidth >> 1;
        int boxY = (208 - boxHeight >> 1) + yOffset;
        if (fullScreen) {
            boxX = GameCanvas.getScreenWidth() - boxWidth >> 1;
            boxY = (GameCanvas.getScreenHeight() - boxHeight >> 1) + yOffset;
        }
        // A box taller than its area would get a negative y; it is pinned to 1 instead.
        if (boxY < 0) {
            boxY = 1;
        }
        final int titleX = boxX;
        final int titleY = boxY + 5;
        final int itemX = boxX + 5;
        final int itemW = boxWidth - 10;
        int itemStartY;
        if (!multiLine) {
            itemStartY = boxY + 5;
        }
        else {
            // Items start 31 pixels below the title's top, because the title is drawn in a
            // 30-pixel band at boxY + 5.
            itemStartY = boxY + 5 + 31;
        }
        drawFramedBox(gfx, boxX, boxY, boxWidth, boxHeight, MenuRenderer.boxColors);
        if (!GameUtils.isBlank(title)) {
            gfx.drawStringOutlined(title, titleX, titleY, boxWidth, 30, MenuRenderer.titleColors);
        }
        if (items != null) {
            for (int idx = 0; idx < items.length; ++idx) {
                // Rows are placed by array index, not by the count of rows drawn, so a blank entry
                // leaves a 21-pixel gap where its row would have been.
                if (!GameUtils.isBlank(items[idx])) {
                    // Both branches draw the text the same way; only the frame palette marks the
                    // selection.
                    if (idx != selected) {
                        drawFrame(gfx, itemX, itemStartY + idx * 21, itemW, 20, MenuRenderer.gridNormalColors, false);
                        gfx.drawStringCenteredColored(items[idx], itemX, itemStartY + idx * 21, itemW, 20, 16777215);
                    }
                    else {
                        drawFrame(gfx, itemX, itemStartY + idx * 21, itemW, 20, MenuRenderer.gridSelectedColors, false);
                        gfx.drawStringCenteredColored(items[idx], itemX, itemStartY + idx * 21, itemW, 20, 16777215);
                    }
                }
            }
        }
    }

    /**
     * Writes value in decimal with the digitFont sheet and digitSpacing. digitFont is loaded by
     * loadMenuIcons.
     */
    private static void drawNumber(final TranslatedGraphics gfx, final int value, final int x, final int y, final int color) {
        gfx.drawText(MenuRenderer.digitFont, Integer.toString(value), MenuRenderer.digitSpacing, x, y, color);
    }

    /**
     * Uses labelFontB, which only loadStatIcons loads and releaseBagIcons clears.
     */
    public static void drawLabel(final TranslatedGraphics gfx, final String text, final int x, final int y, final int color) {
        gfx.drawText(MenuRenderer.labelFontB, text, MenuRenderer.digitSpacing, x, y, 3);
    }

    /**
     * Uses labelFontA, which follows the same load and release calls as labelFontB.
     */
    public static void drawPlusLabel(final TranslatedGraphics gfx, final String text, final int x, final int y, final int color) {
        gfx.drawText(MenuRenderer.labelFontA, text, MenuRenderer.digitSpacing, x, y, 3);
    }

    /**
     * Small-digit variant used for slot counts and gold. smallDigitFont is set by both
     * loadMenuIcons and loadStatIcons.
     */
    private static void drawIndexNumber(final TranslatedGraphics gfx, final int value, final int x, final int y, final int color) {
        gfx.drawText(MenuRenderer.smallDigitFont, Integer.toString(value), MenuRenderer.smallDigitSpacing, x, y, color);
    }

    /**
     * Draws a 54 by 8 rounded track and fills it with one pixel row per entry of colors. Each row
     * is value * 50 / max pixels long, starting 2 pixels in. Value 30 of max 120 gives 12 pixels,
     * and a value above max gives a fill longer than the 50-pixel track.
     */
    private static void drawProgressBar(final TranslatedGraphics gfx, final int[] colors, final int value, final int max, final int x, final int y, final int w) {
        // A max of zero or less draws nothing, which also avoids dividing by zero below.
        if (max <= 0) {
            return;
        }
        gfx.fillRoundedRect(x, y, 54, 8, 1, 6772539);
        gfx.drawRectFrame(1, x + 1, y + 1, 52, 6, 1836545);
        final int fill = value * 50 / max;
        for (int row = 0; row < colors.length; ++row) {
            // A zero or negative fill skips the lines, leaving the empty track.
            if (fill > 0) {
                gfx.drawLineColored(x + 2, y + 2 + row, x + 2 + fill - 1, y + 2 + row, colors[row]);
            }
        }
    }

    /**
     * Draws up to two selector slots at y 36 showing keyIcon cells a and b; -1 hides a slot. With
     * both present they sit side by side, 80 wide at x 6 and x 90, and c highlights a when 0 or b
     * when 1. A single slot is 130 wide and is never highlighted: a alone sits at x 23, and b
     * alone at (176 - 130) / 2 = 23.
     */
    private static void drawBuffSlots(final TranslatedGraphics gfx, final int a, final int b, final int c) {
        int shift = 0;
        // shift marks the single-slot layout.
        if (a == -1 || b == -1) {
            shift = 1;
        }
        int leftX = 80;
        if (a != -1) {
            final int slotX;
            final int slotY;
            final int slotW;
            final int slotH;
            boolean flagged;
            if (shift != 0) {
                leftX += 50;
                slotX = 23;
                slotY = 36;
                slotW = 130;
                slotH = 16;
                flagged = false;
            }
            else {
                slotX = 6;
                slotY = 36;
                slotW = 80;
                slotH = 16;
                flagged = (c == 0);
            }
            drawAttributeSlot(gfx, slotX, slotY, slotW, slotH, flagged, a);
        }
        if (b != -1) {
            final int slotX;
            final int slotY;
            final int slotW;
            final int slotH;
            boolean flagged;
            if (shift != 0) {
                leftX += 50;
                // Only the single-slot case reaches here, with leftX at 80 + 50 = 130, so the slot
                // is centred.
                slotX = 176 - leftX >> 1;
                slotY = 36;
                slotW = leftX;
                slotH = 16;
                flagged = false;
            }
            else {
                slotX = 90;
                slotY = 36;
                slotW = 80;
                slotH = 16;
                flagged = (c == 1);
            }
            drawAttributeSlot(gfx, slotX, slotY, slotW, slotH, flagged, b);
        }
    }

    /**
     * Draws a 16-high half-split frame at y 36, using the highlighted palette when flagged. The
     * keyIcon cell for value is centred horizontally on it at y 44, the frame's middle.
     */
    private static void drawAttributeSlot(final TranslatedGraphics gfx, final int x, final int y, final int w, final int h, final boolean flagged, final int value) {
        if (flagged) {
            drawFrame(gfx, x, 36, w, 16, MenuRenderer.gridSelectedColors, true);
        }
        else {
            drawFrame(gfx, x, 36, w, 16, MenuRenderer.gridNormalColors, true);
        }
        gfx.drawImageCell(MenuRenderer.keyIcon, 2, 8, 0, value, false, false, x + (w >> 1), 44, 3);
    }

    /**
     * Shows text wrapped to 132 pixels inside a 132 by 81 clip at (22, 116), scrolling upward when
     * it takes more than four lines. Lines and offset are cached in the static fields, and each
     * call advances the scroll by one step. A null text draws nothing and leaves the cache as it
     * was.
     */
    private static void drawWrappedText(final TranslatedGraphics gfx, final String text) {
        if (text == null) {
            return;
        }
        // When the text changes, rewrap and restart. Long texts begin at 81, just below the
        // visible band; texts of four lines or fewer sit still at 0.
        if (MenuRenderer.lastScrollText != text || !MenuRenderer.lastScrollText.equals(text)) {
            MenuRenderer.lastScrollText = text;
            MenuRenderer.scrollLines = GameUtils.wrapText(text, 132);
            if (MenuRenderer.scrollLines.length > 4) {
                MenuRenderer.scrollOffset = 81;
            }
            else {
                MenuRenderer.scrollOffset = 0;
            }
        }
        final int[] clip = gfx.setClipRect(22, 116, 132, 81);
        for (int line = 0; line < MenuRenderer.scrollLines.length; ++line) {
            final int lineY;
            // Only lines with a top between -21 and 81 are drawn. At offset 81 - 3k, line i sits
            // at 81 - 3k + 21i within the window.
            if ((lineY = MenuRenderer.scrollOffset + line * 21) >= -21) {
                if (lineY > 81) {
                    continue;
                }
                gfx.drawStringColored(MenuRenderer.scrollLines[line], 22, lineY + 116, 20, 4532761);
            }
        }
        gfx.replaceClip(clip);
        // scroll up three pixels per frame and wrap around once all lines have passed
        if (MenuRenderer.scrollLines.length > 4 && (MenuRenderer.scrollOffset -= 3) + MenuRenderer.scrollLines.length * 21 - 1 < 0) {
            MenuRenderer.scrollOffset = 81;
        }
    }

    /**
     * Draws an 18-high caption bar, 136 wide at x 20, for bag-grid cell value, using a white frame
     * and barFill, then restores the translation. A title wider than 136 pixels slides back and
     * forth inside the bar; a narrower one is centred. A null title draws nothing.
     */
    public static void drawItemPanel(final TranslatedGraphics gfx, final String title, final int value) {
        if (title == null) {
            return;
        }
        final int rowStep = TranslatedGraphics.getCellSize() + 2;
        // value is a grid index with four cells per row, so value / 4 is its row.
        final int rowCount = value / 4;
        // The bar top is one row step below the top of that row, which starts at 54. For index 5
        // and a 16-pixel cell the step is 18, giving 18 + 54 + 18 = 90.
        int rowY = rowStep + 54 + rowCount * rowStep;
        // Row 4 is the last of the five bag rows, so its bar is moved two steps up, to the top of
        // row 3 above the cell.
        if (rowCount == 4) {
            rowY -= rowStep * 2;
        }
        saveBackground(gfx);
        gfx.drawRectFrame(1, 20, rowY, 136, 18, 16777215);
        gfx.drawImageArea(MenuRenderer.barFill, 20, rowY, 136, 18, 1);
        // A new title restarts the slide at x 24 moving left and measures its width with
        // BitmapFont.
        if (MenuRenderer.lastTitle == null || !MenuRenderer.lastTitle.equals(title)) {
            MenuRenderer.lastTitle = title;
            MenuRenderer.scrollX = 24;
            MenuRenderer.scrollStep = -3;
            MenuRenderer.titleWidth = BitmapFont.getInstance().stringWidth(title);
        }
        if (MenuRenderer.titleWidth > 136) {
            // too wide for the box: slide the text back and forth
            MenuRenderer.scrollX += MenuRenderer.scrollStep;
            // Moving left stops once the right edge reaches 152, the bar's inner right edge (20 +
            // 136 - 4); moving right stops at 24. A 200-pixel title swings between -48 and 24.
            if (MenuRenderer.scrollStep < 0 && MenuRenderer.scrollX + MenuRenderer.titleWidth <= 152) {
                MenuRenderer.scrollX = 152 - MenuRenderer.titleWidth;
                MenuRenderer.scrollStep = -MenuRenderer.scrollStep;
            }
            else if (MenuRenderer.scrollStep > 0 && MenuRenderer.scrollX >= 24) {
                MenuRenderer.scrollX = 24;
                MenuRenderer.scrollStep = -MenuRenderer.scrollStep;
            }
            // Clipping to the inner 128 pixels keeps the sliding text off the bar's border.
            final int[] clip = gfx.setClipRect(24, rowY, 128, 18);
            gfx.drawStringColored(title, MenuRenderer.scrollX, rowY + 9, 6, 16777215);
            gfx.replaceClip(clip);
        }
        else {
            gfx.drawStringCenteredColored(title, 20, rowY, 136, 18, 16777215);
        }
        restoreBackground(gfx);
    }

    /**
     * Draws frame value of the itemIcons strip, whose frame count is ItemData.itemCount. w goes
     * where drawImageFrame takes its anchor; callers pass 3 or 20.
     */
    private static void drawCounter(final TranslatedGraphics gfx, final int value, final int x, final int y, final int w) {
        gfx.drawImageFrame(MenuRenderer.itemIcons, ItemData.itemCount, value, false, false, x, y, w);
    }

    /**
     * The parameters shift by one place: x is the frame index into a strip of Skill.skillCount + 2
     * frames, and y and w are the screen position. flagged picks skillIcon; otherwise
     * skillIconAlt, the variant loaded from the same file, is used.
     */
    private static void drawSmallSlot(final TranslatedGraphics gfx, final int x, final int y, final int w, final int h, final boolean flagged) {
        if (flagged) {
            gfx.drawImageFrame(MenuRenderer.skillIcon, Skill.skillCount + 2, x, false, false, y, w, 20);
            return;
        }
        gfx.drawImageFrame(MenuRenderer.skillIconAlt, Skill.skillCount + 2, x, false, false, y, w, 20);
    }

    /**
     * Draws the battle frame when a Battle instance exists; otherwise it draws the world scene
     * with translation reset to the origin. On screens wider than 176 it also tiles cornerShade
     * over the screen and draws the two cornerBadge frames 3 pixels in from the bottom corners.
     * With neither a battle nor a scene it draws nothing.
     */
    public static void drawHud(final TranslatedGraphics gfx) {
        final Battle battle = Battle.instance;
        final WorldScene scene = World.getScene();
        if (battle != null) {
            battle.drawFrame(gfx);
        }
        else if (scene != null) {
            // Reset translation so the scene renders in screen coordinates; it is restored at the
            // end.
            final int[] clip = gfx.setTranslation(0, 0);
            scene.renderScene(gfx, false, false);
            // Created on first use and then reused on later frames.
            if (GameCanvas.getScreenWidth() > 176 && MenuRenderer.cornerShade == null) {
                MenuRenderer.cornerShade = Image2.create(30, 30, 0, 50);
                MenuRenderer.cornerBadge = Image2.load("/i_56.png");
            }
            if (GameCanvas.getScreenWidth() > 176 && MenuRenderer.cornerShade != null) {
                gfx.tileScreen(MenuRenderer.cornerShade);
                gfx.drawImageFrame(MenuRenderer.cornerBadge, 2, 0, false, false, 3, GameCanvas.getScreenHeight() - 3, 36);
                gfx.drawImageFrame(MenuRenderer.cornerBadge, 2, 1, false, false, GameCanvas.getScreenWidth() - 3, GameCanvas.getScreenHeight() - 3, 40);
            }
            gfx.replaceTranslation(clip);
        }
    }

    /**
     * Loads the sprites used by the 176 by 208 menu pages, creates the two shaded images, and
     * builds the cursor actor. The actor starts inactive so that the first setTargetSize call
     * places it without sliding.
     */
    public static void loadMenuIcons() {
        MenuRenderer.topPanelTile = Image2.load("/i_08.png");
        MenuRenderer.bottomPanelTile = Image2.load("/i_03.png");
        MenuRenderer.iconBack = Image2.load("/i_32.png");
        MenuRenderer.iconBackAlt = Image2.load("/i_33.png");
        MenuRenderer.borderTile = Image2.load("/i_22.png");
        MenuRenderer.cornerTile = Image2.load("/i_30.png");
        MenuRenderer.tabTile = Image2.load("/i_01.png");
        MenuRenderer.goldIcon = Image2.load("/i_26.png");
        MenuRenderer.expIcon = Image2.load("/i_02.png");
        MenuRenderer.arrowIcon = Image2.load("/i_18.png");
        MenuRenderer.slotSprite = Image2.load("/i_20.png");
        MenuRenderer.hintTile = Image2.load("/i_09.png");
        MenuRenderer.keyIcon = Image2.load("/i_19.png");
        MenuRenderer.roundIcon = Image2.load("/i_31.png");
        Image2.load("/i_05.png");
        Image2.load("/i_06.png");
        Image2.load("/i_07.png");
        // barFill is generated at 32 by 32 rather than loaded from a file.
        MenuRenderer.barFill = Image2.create(32, 32, 0, 60);
        MenuRenderer.itemIcons = Image2.load("/i_itemicon.png");
        MenuRenderer.headerIcon = Image2.load("/i_41.png");
        MenuRenderer.optionIcon = Image2.load("/i_42.png");
        MenuRenderer.smallDigitFont = Image2.load("/i_24.png");
        MenuRenderer.digitFont = Image2.load("/i_25.png");
        MenuRenderer.percentFont = Image2.load("/i_27.png");
        MenuRenderer.starIcon = Image2.load("/i_40.png");
        MenuRenderer.checkIcon = Image2.load("/i_46.png");
        MenuRenderer.skillIcon = Image2.load("/i_skillicon.png");
        (MenuRenderer.camera = new Actor()).animation = new Animation("/ui_xiaomao", 0, true);
        MenuRenderer.camera.setAction(0, false);
        MenuRenderer.camera.active = false;
    }

    /**
     * Aims the cursor at (w, h). While it is active, a new target sets each axis speed to half the
     * remaining distance: from camX 40 to a target of 100 the speed is 30, and updateCamera gives
     * 70 and then 100. Setting the same target again changes nothing and keeps the current speed.
     */
    private static void setTargetSize(final int w, final int h) {
        if (MenuRenderer.camera.active) {
            if (MenuRenderer.camTargetX != w || MenuRenderer.camTargetY != h) {
                MenuRenderer.camTargetX = w;
                MenuRenderer.camTargetY = h;
                MenuRenderer.camSpeedX = (MenuRenderer.camTargetX - MenuRenderer.camX) / 2;
                MenuRenderer.camSpeedY = (MenuRenderer.camTargetY - MenuRenderer.camY) / 2;
            }
        }
        else {
            // first target: jump there directly
            MenuRenderer.camX = w;
            MenuRenderer.camY = h;
            MenuRenderer.camTargetX = w;
            MenuRenderer.camTargetY = h;
            MenuRenderer.camera.active = true;
        }
    }

    /**
     * Aims at the header tab for Dialog.currentTab: x 66 plus 18 per tab, at y 26, so tab 2 gives
     * (102, 26). The step matches drawHeaderIcon's 18-pixel tab spacing.
     */
    public static void refreshCamera() {
        setTargetSize(66 + Dialog.currentTab * 18, 26);
    }

    /**
     * Aims the cursor at the slot that drawBuffSlots highlights, using the same a, b and c rules.
     * a alone gives (136, 52) and b alone gives (170, 52). With both present, c 0 gives (86, 52)
     * and c 1 gives (170, 52); any other c, or both slots at -1, leaves the target unchanged.
     */
    public static void setOptionTarget(final int a, final int b, final int c) {
        int shift = 0;
        if (a == -1 || b == -1) {
            shift = 1;
        }
        int leftX = 80;
        if (a != -1) {
            if (shift != 0) {
                leftX += 50;
                setTargetSize(136, 52);
            }
            else if (c == 0) {
                setTargetSize(86, 52);
                return;
            }
        }
        final int rightX = leftX;
        if (b != -1) {
            if (shift != 0) {
                setTargetSize(rightX + 90, 52);
                return;
            }
            if (c == 1) {
                setTargetSize(170, 52);
            }
        }
    }

    /**
     * Only aims the cursor, at cell index of the four-column bag grid, one cell size past the
     * cell's top-left. For index 5 with a 16-pixel cell and an 18-pixel step, the target is x = 63
     * + 18 + 16 = 97 and y = 54 + 18 + 16 = 88.
     */
    public static void drawGridSlot(final int index) {
        final int lineH = TranslatedGraphics.getCellSize();
        final int step = lineH + 2;
        setTargetSize(63 + index % 4 * step + lineH, 54 + index / 4 * step + lineH);
    }

    /**
     * Only aims the cursor, at the bottom-right of option row index in drawRoleGrid, whose 40 by
     * 16 boxes start at (14, 68) on a 20-pixel step. Row 1 gives (54, 104).
     */
    public static void drawRowSlot(final int index) {
        setTargetSize(54, 68 + index * 20 + 16);
    }

    /**
     * Moves the cursor one step toward its target on each axis, snapping onto the target when the
     * distance left is smaller than the step. It then draws the cursor in the 176 by 208 layout
     * and advances its animation frame. Needs the actor from loadMenuIcons.
     */
    public static void updateCamera(final TranslatedGraphics gfx) {
        if (MenuRenderer.camX != MenuRenderer.camTargetX) {
            // The comparison uses absolute values, so a negative speed works when the target lies
            // left of or above the cursor.
            if (Math.abs(MenuRenderer.camTargetX - MenuRenderer.camX) < Math.abs(MenuRenderer.camSpeedX)) {
                MenuRenderer.camX = MenuRenderer.camTargetX;
            }
            else {
                MenuRenderer.camX += MenuRenderer.camSpeedX;
            }
        }
        if (MenuRenderer.camY != MenuRenderer.camTargetY) {
            if (Math.abs(MenuRenderer.camTargetY - MenuRenderer.camY) < Math.abs(MenuRenderer.camSpeedY)) {
                MenuRenderer.camY = MenuRenderer.camTargetY;
            }
            else {
                MenuRenderer.camY += MenuRenderer.camSpeedY;
            }
        }
        saveBackground(gfx);
        MenuRenderer.camera.drawAt(gfx, MenuRenderer.camX, MenuRenderer.camY);
        restoreBackground(gfx);
        MenuRenderer.camera.advanceFrame();
    }

    /**
     * Loads one of three portrait images on first request for index 0 to 2 and caches it. Any
     * other index returns null. releaseMenuIcons clears the cache, so the next call loads the
     * image again.
     */
    private static Image2 getSkillIcon(final int index) {
        if (index == 0) {
            if (MenuRenderer.skillIconA == null) {
                MenuRenderer.skillIconA = Image2.load("/i_45.png");
            }
            return MenuRenderer.skillIconA;
        }
        if (index == 1) {
            if (MenuRenderer.skillIconB == null) {
                MenuRenderer.skillIconB = Image2.load("/i_44.png");
            }
            return MenuRenderer.skillIconB;
        }
        if (index == 2) {
            if (MenuRenderer.skillIconC == null) {
                MenuRenderer.skillIconC = Image2.load("/i_43.png");
            }
            return MenuRenderer.skillIconC;
        }
        return null;
    }

    /**
     * Drops what loadMenuIcons set and the cached portraits, so menus need loadMenuIcons again
     * before drawing. smallDigitFont, slotSprite and skillIcon are shared with loadStatIcons, so
     * the stat screens lose them too.
     */
    public static void releaseMenuIcons() {
        MenuRenderer.topPanelTile = null;
        MenuRenderer.bottomPanelTile = null;
        MenuRenderer.iconBack = null;
        MenuRenderer.iconBackAlt = null;
        MenuRenderer.borderTile = null;
        MenuRenderer.cornerTile = null;
        MenuRenderer.tabTile = null;
        MenuRenderer.goldIcon = null;
        MenuRenderer.expIcon = null;
        MenuRenderer.arrowIcon = null;
        MenuRenderer.slotSprite = null;
        MenuRenderer.hintTile = null;
        MenuRenderer.keyIcon = null;
        MenuRenderer.roundIcon = null;
        MenuRenderer.itemIcons = null;
        MenuRenderer.headerIcon = null;
        MenuRenderer.optionIcon = null;
        MenuRenderer.smallDigitFont = null;
        MenuRenderer.digitFont = null;
        MenuRenderer.percentFont = null;
        MenuRenderer.barFill = null;
        MenuRenderer.starIcon = null;
        MenuRenderer.skillIconA = null;
        MenuRenderer.skillIconB = null;
        MenuRenderer.skillIconC = null;
        MenuRenderer.checkIcon = null;
        MenuRenderer.skillIcon = null;
        MenuRenderer.camera = null;
    }

    /**
     * No pixels are stored: this shifts drawing so the 176 by 208 layout is centred on the screen
     * and keeps the previous translation state. On a 240 by 320 screen the shift is (32, 56).
     */
    public static void saveBackground(final TranslatedGraphics gfx) {
        MenuRenderer.savedBackground = gfx.setTranslation(GameCanvas.getScreenWidth() - 176 >> 1, GameCanvas.getScreenHeight() - 208 >> 1);
    }

    /**
     * Puts back the translation kept by the most recent saveBackground, so each save needs exactly
     * one restore before the next save.
     */
    public static void restoreBackground(final TranslatedGraphics gfx) {
        gfx.replaceTranslation(MenuRenderer.savedBackground);
    }

    /**
     * A framed box over the whole 176 by 208 layout. Each page draws it first so that later panels
     * sit on top.
     */
    private static void drawBackdrop(final TranslatedGraphics gfx) {
        drawFramedBox(gfx, 0, 0, 176, 208, MenuRenderer.boxColors);
    }

    /**
     * Draws the 168 by 25 header band. With -1 it only centres headerIcon in the band. Otherwise
     * it adds the two mirrored topPanelTile frames at the ends, page icon cell icon from
     * bottomPanelTile (which has Dialog.tabs.length cells), the tab strip at (48, 8), and an
     * iconBackAlt highlight over tab Dialog.currentTab, 18 pixels per tab.
     */
    private static void drawHeaderIcon(final TranslatedGraphics gfx, final int icon) {
        drawFramedBox(gfx, 4, 4, 168, 25, MenuRenderer.headerColors);
        if (icon == -1) {
            gfx.drawImageCentered(MenuRenderer.headerIcon, 4, 4, 168, 25);
            return;
        }
        gfx.drawImageFrame(MenuRenderer.topPanelTile, 2, 1, true, false, 7, 16, 6);
        gfx.drawImageFrame(MenuRenderer.topPanelTile, 2, 1, false, false, 169, 16, 10);
        gfx.drawImageCell(MenuRenderer.bottomPanelTile, 1, Dialog.tabs.length, 0, icon, false, false, 19, 16, 6);
        gfx.drawImage(MenuRenderer.iconBack, 48, 8, 20);
        gfx.drawImageFrame(MenuRenderer.iconBackAlt, 6, Dialog.currentTab, false, false, 48 + Dialog.currentTab * 18, 6, 20);
    }

    /**
     * Draws the hero page: level and equipment panel, gold, portrait 0, bars with "current/max"
     * labels for HP, MP and experience, and the 2 by 2 stat grid.
     */
    public static void drawHeroStatus(final TranslatedGraphics gfx, final Hero hero) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, 0);
        drawPanel(gfx, 6, 33, 100, 15, 7489065, true, false);
        gfx.drawImageCentered(MenuRenderer.cornerTile, 6, 33, 100, 15);
        drawPanel(gfx, 6, 50, 100, 61, 9272667, true, true);
        // Row 0 shows the level number and row 1 the equipment star, each on a rounded band 18
        // pixels below the previous one.
        for (int row = 0; row < 2; ++row) {
            gfx.fillRoundedRect(15, 59 + row * 18, 82, 15, 1, 6772539);
            gfx.drawImageCell(MenuRenderer.tabTile, 1, 3, 0, row, false, false, 17, 66 + row * 18, 6);
            if (row == 0) {
                drawNumber(gfx, hero.level, 95, 66, 10);
            }
            else {
                // equipmentId selects one of the 10 cells of the star sheet.
                gfx.drawImageCell(MenuRenderer.starIcon, 1, 10, 0, hero.equipmentId, false, false, 95, 84, 10);
            }
        }
        gfx.drawImage(MenuRenderer.goldIcon, 19, 101, 6);
        drawIndexNumber(gfx, hero.gold, 74, 101, 3);
        drawPanel(gfx, 108, 33, 62, 78, 9272667, true, false);
        gfx.drawImageCentered(getSkillIcon(0), 108, 33, 62, 78);
        gfx.fillRoundedRect(6, 114, 164, 48, 1, 9272667);
        // Each row is {current, max}, in the order of statColorSets.
        final int[][] values = {{hero.hp, hero.maxHp}, {hero.currentMp, hero.maxMp}, {hero.currentExp, hero.expToNextLevel}};
        final StringBuffer buffer = new StringBuffer();
        int labelPos = 0;
        for (int row = 0; row < 2; ++row) {
            gfx.drawImageCell(MenuRenderer.arrowIcon, 1, 5, 0, row, false, false, 18, 116 + row * 15, 20);
            drawProgressBar(gfx, MenuRenderer.statColorSets[row], values[row][0], values[row][1], 53, 119 + row * 15, 54);
            buffer.delete(0, buffer.length());
            buffer.append(values[row][0]);
            // labelPos is the index of the last digit of the current value, passed with the
            // "current/max" string; "45/120" gives 1.
            labelPos = buffer.length() - 1;
            buffer.append("/");
            buffer.append(values[row][1]);
            gfx.drawImageTextSpaced(MenuRenderer.digitFont, buffer.toString(), MenuRenderer.digitSpacing, 138, 123 + row * 15, 3, labelPos);
        }
        gfx.drawImageCell(MenuRenderer.arrowIcon, 1, 5, 0, 2, false, false, 18, 146, 20);
        // From level 50 on, the label reads "-/-" and the bar gets value 0. The bar's track is
        // still drawn while expToNextLevel is positive.
        if (hero.level < 50) {
            drawProgressBar(gfx, MenuRenderer.statColorSets[2], values[2][0], values[2][1], 53, 149, 54);
            buffer.delete(0, buffer.length());
            buffer.append(values[2][0]);
            labelPos = buffer.length() - 1;
            buffer.append("/");
            buffer.append(values[2][1]);
        }
        else {
            drawProgressBar(gfx, MenuRenderer.statColorSets[2], 0, values[2][1], 53, 149, 54);
            buffer.delete(0, buffer.length());
            buffer.append("-");
            labelPos = buffer.length() - 1;
            buffer.append("/");
            buffer.append("-");
        }
        gfx.drawImageTextSpaced(MenuRenderer.digitFont, buffer.toString(), MenuRenderer.digitSpacing, 138, 153, 3, labelPos);
        // The stat grid reads four hero stats. Null names means numbers only.
        drawPartySlots(gfx, hero, null);
        restoreBackground(gfx);
    }

    /**
     * Draws the 2×2 stat grid, with index = row * 2 + col in both arrays. A non-null name is
     * appended after the value, or shown alone when hero is null.
     */
    private static void drawPartySlots(final TranslatedGraphics gfx, final Hero hero, final String[] names) {
        // values stays null without a hero, so only names, if any, are printed.
        int[] values = null;
        if (hero != null) {
            values = new int[]{hero.speed, hero.attack, hero.defense, hero.agility};
        }
        if (names == null) {
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 2; ++col) {
                    final int index = (row << 1) + col;
                    // Cells are 71 by 17, 79 apart across and 20 down from (13, 165), and text
                    // sits 50 in and 8 down. Cell 3 at (92, 185) puts its text at (142, 193).
                    drawFrame(gfx, 13 + col * 79, 165 + row * 20, 71, 17, MenuRenderer.gridColors, true);
                    // The expIcon cell number equals the grid index, so each cell shows its own
                    // icon.
                    gfx.drawImageCell(MenuRenderer.expIcon, 1, 4, 0, col + (row << 1), false, false, 13 + col * 79 + 3, 165 + row * 20 + 8, 6);
                    if (values != null) {
                        drawNumber(gfx, values[index], 13 + col * 79 + 3 + 47, 165 + row * 20 + 8, 3);
                    }
                }
            }
        }
        else {
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 2; ++col) {
                    final int index = (row << 1) + col;
                    drawFrame(gfx, 13 + col * 79, 165 + row * 20, 71, 17, MenuRenderer.gridColors, true);
                    gfx.drawImageCell(MenuRenderer.expIcon, 1, 4, 0, col + (row << 1), false, false, 13 + col * 79 + 3, 165 + row * 20 + 8, 6);
                    // A non-null names array is read at indexes 0 to 3, so it needs four entries.
                    if (names[index] == null) {
                        if (values != null) {
                            drawNumber(gfx, values[index], 13 + col * 79 + 3 + 47, 165 + row * 20 + 8, 3);
                        }
                    }
                    else if (values != null) {
                        gfx.drawText(MenuRenderer.digitFont, new StringBuffer().append(values[index]).append(names[index]).toString(), MenuRenderer.digitSpacing, 13 + col * 79 + 3 + 47, 165 + row * 20 + 8, 3);
                    }
                    else {
                        gfx.drawText(MenuRenderer.digitFont, names[index], MenuRenderer.digitSpacing, 13 + col * 79 + 3 + 47, 165 + row * 20 + 8, 3);
                    }
                }
            }
        }
    }

    /**
     * Draws the skill page: two selector slots (keyIcon cells 2 and 3, highlighted by category),
     * skill rows with icon and name, and the highlighted skill's scrolling description. skills
     * holds Skill objects or nulls, and flags needs two entries for the up and down hints.
     * highlight must index a non-null Skill, because its description is read directly.
     */
    public static void drawSkillList(final TranslatedGraphics gfx, final int category, final Object[] skills, final int highlight, final boolean[] flags) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, 2);
        drawBuffSlots(gfx, 2, 3, category);
        // An empty list shows a fixed message across the body instead.
        if (skills.length > 0) {
            gfx.drawRectFrame(1, 45, 58, 101, 50, 6772539);
            if (flags[0]) {
                gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, false, 151, 68, 6);
            }
            if (flags[1]) {
                gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, true, 151, 98, 6);
            }
            final int lineH;
            // Rows step one pixel more than the cell size.
            final int rowGap = (lineH = TranslatedGraphics.getCellSize()) + 1;
            for (int idx = 0; idx < skills.length; ++idx) {
                final Skill skill;
                if ((skill = (Skill) skills[idx]) != null) {
                    gfx.drawImage(MenuRenderer.slotSprite, 15, 63 + idx * rowGap, 20);
                    // skillId is the frame in the skill icon strip; true selects skillIcon.
                    drawSmallSlot(gfx, skill.skillId, 15, 63 + idx * rowGap, 20, true);
                    if (idx == highlight) {
                        // The highlighted row gets a filled band and text in the other colour.
                        gfx.fillRoundedRect(49, 63 + idx * rowGap, 93, lineH, 1, 9272667);
                        gfx.drawStringCenteredColored(skill.name, 45, 63 + idx * rowGap, 101, lineH, 16770338);
                    }
                    else {
                        gfx.drawStringCenteredColored(skill.name, 45, 63 + idx * rowGap, 101, lineH, 9272667);
                    }
                }
            }
            // Draws the description background, then drawWrappedText, whose scroll state carries
            // over from frame to frame.
            gfx.fillRoundedRect(17, 111, 142, 91, 1, 9272667);
            drawWrappedText(gfx, ((Skill) skills[highlight]).description);
        }
        else {
            gfx.drawStringCenteredColored("暂无技能", 0, 52, 176, 156, 9272667);
        }
        restoreBackground(gfx);
    }

    /**
     * Draws the bag page: stat grid with names appended, a caption for the selected bag item, an
     * animated actor in a side panel, a 2 by 2 equipment grid and the 4 by 5 bag grid with scroll
     * hints. selected is -1 for none and otherwise indexes items; equipment needs four entries.
     */
    public static void drawItemGrid(final TranslatedGraphics gfx, final Hero hero, final ItemData[] items, final int selected, final boolean moreBelow, final boolean moreAbove, final ItemData[] equipment, final String[] names, final Actor actor) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, 3);
        drawPartySlots(gfx, hero, names);
        // The caption picks from three texts: fixed ones for no selection and for an empty slot,
        // otherwise the item's name.
        if (selected == -1) {
            drawCaption(gfx, "\u8bf7\u9009\u62e9");
        }
        else if (items[selected] == null) {
            drawCaption(gfx, "\u672a\u9009\u62e9");
        }
        else {
            drawCaption(gfx, items[selected].name);
        }
        drawPanel(gfx, 8, 54, 48, 55, 9272667, true, false);
        actor.drawAt(gfx, 32, 101);
        // The actor advances one frame per call, so its animation speed follows the redraw rate.
        actor.advanceFrame();
        final int lineH;
        // Equipment cells step the cell size + 3 from (10, 112), and icons are centred half a cell
        // in.
        final int cell = (lineH = TranslatedGraphics.getCellSize()) + 3;
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 2; ++col) {
                final int index = (row << 1) + col;
                final int cellX = 10 + col * cell;
                final int cellY = 112 + row * cell;
                gfx.drawImage(MenuRenderer.slotSprite, cellX, cellY, 20);
                final ItemData item;
                if ((item = equipment[index]) != null) {
                    drawCounter(gfx, item.itemId, cellX + (lineH >> 1), cellY + (lineH >> 1), 3);
                }
            }
        }
        drawItemSlots(gfx, items, selected, moreBelow, moreAbove);
        restoreBackground(gfx);
    }

    /**
     * A 160 by 18 panel at (8, 33) with the text centred in it.
     */
    private static void drawCaption(final TranslatedGraphics gfx, final String text) {
        drawPanel(gfx, 8, 33, 160, 18, 7489065, true, false);
        gfx.drawStringCenteredColored(text, 8, 33, 160, 18, 14599806);
    }

    /**
     * Draws the four-column, five-row bag grid from (63, 54), with cells one cell size wide on a
     * step two larger, so items needs at least 20 entries. An occupied cell shows its icon centred
     * and, when quantity is 0 or more, that count near its bottom-right; a negative quantity hides
     * it. The selected cell gets an outline, and the hint arrows at the right edge follow
     * moreAbove and moreBelow.
     */
    private static void drawItemSlots(final TranslatedGraphics gfx, final ItemData[] items, final int selected, final boolean moreBelow, final boolean moreAbove) {
        final int lineH;
        final int cell = (lineH = TranslatedGraphics.getCellSize()) + 2;
        for (int row = 0; row < 5; ++row) {
            for (int col = 0; col < 4; ++col) {
                // index = row * 4 + col, the numbering drawGridSlot and drawItemPanel also use.
                final int index = (row << 2) + col;
                final int cellX = 63 + col * cell;
                final int cellY = 54 + row * cell;
                final ItemData item = items[index];
                gfx.drawImage(MenuRenderer.slotSprite, cellX, cellY, 20);
                if (item != null) {
                    drawCounter(gfx, item.itemId, cellX + (lineH >> 1), cellY + (lineH >> 1), 3);
                    if (item.quantity >= 0) {
                        drawIndexNumber(gfx, item.quantity, cellX + lineH - 1, cellY + lineH - 1, 40);
                    }
                }
                if (selected == index) {
                    gfx.drawRectFrame(1, cellX, cellY, lineH, lineH, 65535);
                }
            }
        }
        if (moreAbove) {
            gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, false, 169, 87, 10);
        }
        if (moreBelow) {
            // The below hint is the same cell flipped vertically.
            gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, true, 169, 128, 10);
        }
    }

    /**
     * Draws the partner page. With neither flag set it shows a fixed message. Otherwise the
     * selector shows keyIcon cells 0 and/or 1 for the set flags, and highlight acts as
     * drawBuffSlots' c. selected picks the portrait through getSkillIcon(selected + 1), so only 0
     * or 1 gives a portrait. It also picks the roundIcon cell and the gearStats entry.
     */
    public static void drawTeamView(final TranslatedGraphics gfx, final Hero hero, final int selected, final int[][] values, final String[] names, final int highlight, final boolean[] flags) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, 1);
        drawPartySlots(gfx, null, names);
        if (!flags[0] && !flags[1]) {
            gfx.drawStringCenteredColored("暂无队友", 4, 29, 168, 136, 9272667);
        }
        else {
            if (flags[0] && !flags[1]) {
                drawBuffSlots(gfx, 0, -1, highlight);
            }
            else if (!flags[0] && flags[1]) {
                drawBuffSlots(gfx, -1, 1, highlight);
            }
            else {
                drawBuffSlots(gfx, 0, 1, highlight);
            }
            gfx.fillRoundedRect(6, 64, 164, 89, 1, 9272667);
            drawPanel(gfx, 73, 70, 90, 18, 7489065, true, false);
            final Image2 portrait = getSkillIcon(selected + 1);
            gfx.drawImage(portrait, 9, 67, 20);
            final Hero leader;
            // checkIcon marks the portrait when the player's gender equals selected.
            if ((leader = World.getPlayer()).gender == selected) {
                gfx.drawImage(MenuRenderer.checkIcon, 9 + portrait.getWidth() + 14, 67 + portrait.getHeight() + 12, 40);
            }
            gfx.drawImageCell(MenuRenderer.roundIcon, 1, 2, 0, selected, false, false, 118, 79, 3);
            // Prints "+" and the gear stat just right of the round icon's centre.
            gfx.drawText(MenuRenderer.smallDigitFont, new StringBuffer().append("+").append(leader.gearStats[selected]).toString(), MenuRenderer.smallDigitSpacing, 118 + MenuRenderer.roundIcon.getWidth() / 2 + 2, 87, 36);
            final int[][] bars = {MenuRenderer.statColors0, MenuRenderer.statColors1};
            final StringBuffer buffer = new StringBuffer();
            // Without values only the portraits and icons are drawn. Each row is {current, max}
            // and is drawn with statColors0 or statColors1.
            if (values != null) {
                for (int row = 0; row < 2; ++row) {
                    gfx.drawImageCell(MenuRenderer.arrowIcon, 1, 5, 0, row + 3, false, false, 76, 95 + row * 26, 20);
                    buffer.delete(0, buffer.length());
                    buffer.append(values[row][0]);
                    final int n = buffer.length() - 1;
                    buffer.append("/");
                    buffer.append(values[row][1]);
                    drawProgressBar(gfx, bars[row], values[row][0], values[row][1], 110, 98 + row * 26, 54);
                    gfx.drawImageTextSpaced(MenuRenderer.digitFont, buffer.toString(), MenuRenderer.digitSpacing, 137, 110 + row * 26, 17, n);
                }
            }
        }
        restoreBackground(gfx);
    }

    /**
     * Draws a centred 123 by 57 button with a percentage label and an 89 by 14 bar. The filled
     * width is percent * 83 / 100 of the 83-pixel track: 40 gives 33 filled and 50 empty. Above
     * 100, emptyW goes negative and only the filled part is drawn.
     */
    public static void drawStatusTitle(final TranslatedGraphics gfx, final int percent) {
        final int boxX = GameCanvas.getScreenWidth() - 123 >> 1;
        final int boxY = GameCanvas.getScreenHeight() - 57 >> 1;
        drawButton(gfx, boxX, boxY, 123, 57);
        final int textX = boxX + 22;
        final int textY = boxY + 11;
        // The label is drawn 44 pixels right of the bar's left edge and 11 pixels below its
        // bottom.
        final int barX = textX + 44;
        final int barY = textY + 14 + 11;
        final StringBuffer buffer;
        (buffer = new StringBuffer()).append(percent);
        buffer.append("%");
        final String label = buffer.toString();
        int spareInt = 3;
        int labelY = barY;
        int labelX = barX;
        gfx.drawText(MenuRenderer.percentFont, label, MenuRenderer.largeDigitSpacing, labelX, labelY, 3);
        final int[] barPalette = MenuRenderer.barColors;
        int barFullW = 100;
        int barPercent = percent;
        int barH = 14;
        int barW = 89;
        int barLeft = textX;
        int barTop = textY;
        gfx.fillRoundedRect(barLeft, barTop, 89, 14, 1, barPalette[0]);
        gfx.drawRectFrame(1, barLeft + 1, barTop + 1, 87, 12, barPalette[1]);
        gfx.drawRectColored(barLeft + 2, barTop + 2, 85, 10, barPalette[2]);
        final int fillW = barPercent * 83 / 100;
        final int emptyW = 83 - fillW;
        // Each part is drawn only when its width is positive, so 0 and 100 percent draw a single
        // part.
        if (fillW > 0) {
            gfx.fillRectColored(barLeft + 3, barTop + 3, fillW, 8, barPalette[3]);
        }
        if (emptyW > 0) {
            gfx.fillRectColored(barLeft + 3 + fillW, barTop + 3, emptyW, 8, barPalette[4]);
        }
    }

    /**
     * Same layout as drawSkillList, but for TaskInfo entries, with one selector slot (keyIcon cell
     * 4). highlight must index a non-null TaskInfo, because its text is read directly.
     */
    public static void drawShopList(final TranslatedGraphics gfx, final int selected, final Object[] items, final int highlight, final boolean[] flags) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, 4);
        drawBuffSlots(gfx, 4, -1, 0);
        if (items.length > 0) {
            gfx.drawRectFrame(1, 45, 58, 101, 50, 6772539);
            if (flags[0]) {
                gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, false, 151, 68, 6);
            }
            if (flags[1]) {
                gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, true, 151, 98, 6);
            }
            final int lineH;
            final int rowGap = (lineH = TranslatedGraphics.getCellSize()) + 1;
            for (int idx = 0; idx < items.length; ++idx) {
                final TaskInfo shopItem;
                if ((shopItem = (TaskInfo) items[idx]) != null) {
                    gfx.drawImage(MenuRenderer.slotSprite, 15, 63 + idx * rowGap, 20);
                    // Every row shows item icon frame 49.
                    drawCounter(gfx, 49, 15, 63 + idx * rowGap, 20);
                    if (idx == highlight) {
                        gfx.fillRoundedRect(49, 63 + idx * rowGap, 93, lineH, 1, 9272667);
                        gfx.drawStringCenteredColored(shopItem.name, 45, 63 + idx * rowGap, 101, lineH, 16770338);
                    }
                    else {
                        gfx.drawStringCenteredColored(shopItem.name, 45, 63 + idx * rowGap, 101, lineH, 9272667);
                    }
                }
            }
            gfx.fillRoundedRect(17, 111, 142, 91, 1, 9272667);
            drawWrappedText(gfx, ((TaskInfo) items[highlight]).text);
        }
        else {
            gfx.drawStringCenteredColored("暂无任务", 0, 52, 176, 156, 9272667);
        }
        restoreBackground(gfx);
    }

    /**
     * Draws a framed portrait with two actors placed at offsets from CombatFormulas.baseStats,
     * read as (x, y) pairs. actor1's pair comes from the scene level, and actor2's from
     * statIndexMap applied to script variable 7. Only actor2 is advanced here.
     */
    public static void drawHeroSelect(final TranslatedGraphics gfx, final Image2 portrait, final Actor actor1, final Actor actor2) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, 5);
        gfx.drawImage(portrait, 18, 40, 20);
        gfx.drawRectColored(17, 39, portrait.getWidth() + 2, portrait.getHeight() + 2, 13141339);
        // Doubling turns a pair number into the position of its x entry; y follows at +1.
        final int levelIdx = World.getScene().level << 1;
        actor1.drawAt(gfx, 18 + CombatFormulas.baseStats[levelIdx], 40 + CombatFormulas.baseStats[levelIdx + 1]);
        final int statIdx = CombatFormulas.statIndexMap[ScriptEngine.variables[7]] << 1;
        actor2.drawAt(gfx, 18 + CombatFormulas.baseStats[statIdx], 40 + CombatFormulas.baseStats[statIdx + 1]);
        actor2.advanceFrame();
        restoreBackground(gfx);
    }

    /**
     * Draws the role bag page: header with headerIcon only, stat grid, caption, three option rows
     * with the row equal to slot highlighted, the hero's gold, and the bag grid with hints.
     */
    public static void drawRoleGrid(final TranslatedGraphics gfx, final Hero hero, final ItemData[] items, final int selected, final boolean moreBelow, final boolean moreAbove, final int slot, final String[] names) {
        saveBackground(gfx);
        drawBackdrop(gfx);
        drawHeaderIcon(gfx, -1);
        drawPartySlots(gfx, hero, names);
        if (selected == -1) {
            drawCaption(gfx, "\u8bf7\u9009\u62e9");
        }
        else if (items[selected] == null) {
            drawCaption(gfx, "\u672a\u9009\u62e9");
        }
        else {
            drawCaption(gfx, items[selected].name);
        }
        drawPanel(gfx, 10, 58, 48, 71, 9272667, true, false);
        for (int row = 0; row < 3; ++row) {
            if (slot == row) {
                drawFramedBox(gfx, 14, 68 + row * 20, 40, 16, MenuRenderer.gridSelectedColors);
            }
            else {
                drawFramedBox(gfx, 14, 68 + row * 20, 40, 16, MenuRenderer.gridNormalColors);
            }
            gfx.drawImageCell(MenuRenderer.optionIcon, 1, 3, 0, row, false, false, 34, 68 + row * 20 + 8, 3);
        }
        final int gold = hero.gold;
        gfx.drawImage(MenuRenderer.goldIcon, 34, 141, 3);
        drawIndexNumber(gfx, gold, 34, 156, 3);
        drawItemSlots(gfx, items, selected, moreBelow, moreAbove);
        restoreBackground(gfx);
    }

    /**
     * Draws a 140 by 125 purchase box with the title, a "count/total" line with hint arrows, the
     * price count * unitCost, the gold amount and soft-key labels. The flipped hint on the left
     * shows while count differs from total, and the unflipped one on the right while count differs
     * from 1.
     */
    public static void drawPurchaseDialog(final TranslatedGraphics gfx, final String title, final int unitCost, final int count, final int total, final boolean canAdd, final int gold) {
        final boolean arrows = count != 1;
        final boolean hasMore = count != total;
        final StringBuffer buffer;
        (buffer = new StringBuffer()).append(count);
        buffer.append("/");
        buffer.append(total);
        buffer.append(" ");
        buffer.append("个");
        final String countLabel = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.append("总价： ");
        // The product is int arithmetic, so a very large count times unitCost overflows to a wrong
        // value.
        buffer.append(count * unitCost);
        final String totalLabel = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.append("金钱： ");
        buffer.append(gold);
        final String goldLabel = buffer.toString();
        saveBackground(gfx);
        int dialogX = 36;
        int dialogY = 83;
        if (false) {
            dialogX = GameCanvas.getScreenWidth() - 140;
            dialogY = GameCanvas.getScreenHeight() - 125;
        }
        // The box goes at half of (36, 83), that is (18, 41), inside the translated layout. Text
        // rows start 4 below its top and are 25 apart.
        final int halfX = dialogX >> 1;
        final int halfY = dialogY >> 1;
        final int iconY = halfY + 4;
        drawIconTabs(gfx, MenuRenderer.frameSprites, iconY, iconY, iconY);
        drawButton(gfx, halfX, halfY, 140, 125);
        gfx.drawStringCenteredColored(title, halfX, iconY, 140, 23, 16770338);
        gfx.drawStringCenteredColored(countLabel, halfX, iconY + 25, 140, 23, 16770338);
        if (hasMore) {
            gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, true, halfX + 18, iconY + 25 + 11, 3);
        }
        if (arrows) {
            gfx.drawImageCell(MenuRenderer.hintTile, 1, 2, 0, 0, false, false, halfX + 140 - 18, iconY + 25 + 11, 3);
        }
        gfx.drawStringColored(totalLabel, halfX + 15, iconY + 50 + 11, 6, 16770338);
        gfx.drawStringColored(goldLabel, halfX + 15, iconY + 75 + 11, 6, 16770338);
        gfx.setColor(16770338);
        gfx.drawSoftKeyLabels("\u786e\u5b9a", "\u53d6\u6d88", halfX, halfY, 140, 125, 6);
        restoreBackground(gfx);
    }

    /**
     * drawStatBars reads gridSheet, so this loader must run before it.
     */
    public static void loadBagIcons() {
        MenuRenderer.gridSheet = Image2.load("/i_35.png");
        MenuRenderer.gridSheetAlt = Image2.load("/i_36.png");
    }

    /**
     * Loads the HUD and stat images in three batches, reporting 20, 30 and 40 percent between them
     * as a text screen (loadAll) or the image loading screen. drawLoadingScreen only loads its
     * image when called with 0, so the image path needs drawLoadingScreen(0) to have run first.
     */
    public static void loadStatIcons(final boolean loadAll) {
        MenuRenderer.statBarImage = Image2.load("/i_34.png");
        MenuRenderer.smallDigitFont = Image2.load("/i_24.png");
        MenuRenderer.expBarTile = Image2.create(32, 32, 0, 60);
        MenuRenderer.slotSprite = Image2.load("/i_20.png");
        if (loadAll) {
            drawLoadingText(20);
        }
        else {
            drawLoadingScreen(20);
        }
        MenuRenderer.divider = Image2.load("/i_37.png");
        MenuRenderer.labelFontA = Image2.load("/i_97.png");
        MenuRenderer.labelFontB = Image2.load("/i_98.png");
        if (loadAll) {
            drawLoadingText(30);
        }
        else {
            drawLoadingScreen(30);
        }
        MenuRenderer.skillIcon = Image2.load("/i_skillicon.png");
        MenuRenderer.skillIconAlt = Image2.loadVariant("/i_skillicon.png", 1);
        MenuRenderer.levelBadge = Image2.load("/i_48.png");
        if (loadAll) {
            drawLoadingText(40);
        }
        else {
            drawLoadingScreen(40);
        }
        MenuRenderer.statBadge = Image2.load("/i_49.png");
        MenuRenderer.levelBox = Image2.load("/i_47.png");
        MenuRenderer.noneIcon = Image2.load("/i_96.png");
        MenuRenderer.expCoinIcon = Image2.load("/i_buqu.png");
        MenuRenderer.expCoinIconAlt = Image2.loadVariant("/i_buqu.png", 1);
    }

    /**
     * Clears everything loadBagIcons and loadStatIcons set. That includes smallDigitFont,
     * slotSprite and skillIcon, which menu pages also use, so they need loadMenuIcons again
     * afterwards.
     */
    public static void releaseBagIcons() {
        MenuRenderer.gridSheet = null;
        MenuRenderer.gridSheetAlt = null;
        MenuRenderer.statBarImage = null;
        MenuRenderer.smallDigitFont = null;
        MenuRenderer.expBarTile = null;
        MenuRenderer.slotSprite = null;
        MenuRenderer.divider = null;
        MenuRenderer.labelFontA = null;
        MenuRenderer.labelFontB = null;
        MenuRenderer.skillIcon = null;
        MenuRenderer.skillIconAlt = null;
        MenuRenderer.levelBox = null;
        MenuRenderer.levelBadge = null;
        MenuRenderer.statBadge = null;
        MenuRenderer.noneIcon = null;
        MenuRenderer.expCoinIcon = null;
        MenuRenderer.expCoinIconAlt = null;
    }

    /**
     * Draws the three stat bars with highlight -1, so no value is replaced.
     */
    public static void drawEquipSlots(final TranslatedGraphics gfx, final Hero hero, final Image2 g1, final Image2 g2) {
        drawStatBars(gfx, hero, -1);
    }

    /**
     * Draws bars for HP, MP and affection at x 108, 17 pixels apart from y 155, each cut from one
     * third of statBarImage. Every max must be non-zero, because the fill divides by it. A
     * positive highlight replaces the MP current value that is shown.
     */
    public static void drawStatBars(final TranslatedGraphics gfx, final Hero hero, final int highlight) {
        MenuRenderer.gridSheet.getHeight();
        final int barW = MenuRenderer.statBarImage.getWidth();
        // statBarImage stacks three bar graphics vertically, and each row takes its own third.
        final int barH = MenuRenderer.statBarImage.getHeight() / 3;
        final int boxW = barW + 4;
        final int boxH = barH + 4;
        final int[][] values = {{hero.hp, hero.maxHp}, {hero.currentMp, hero.maxMp}, {hero.affection, hero.affectionMax}};
        if (highlight > 0) {
            values[1][0] = highlight;
        }
        final StringBuffer buffer = new StringBuffer();
        for (int row = 0; row < 3; ++row) {
            gfx.fillRoundedRect(0 + 108, 155 + row * 17, boxW, boxH, 1, 3807258);
            gfx.drawRectFrame(1, 0 + 109, 156 + row * 17, boxW - 2, boxH - 2, 1180418);
            final int fillW;
            // A 60-pixel bar at 30 of 120 shows the left 15 pixels of that row's strip.
            if ((fillW = barW * values[row][0] / values[row][1]) > 0) {
                final Image2 barImg = MenuRenderer.statBarImage;
                gfx.drawImageRegion(barImg, 0, row * barH, fillW, barH, false, false, 0 + 110, 157 + row * 17, 20);
            }
            buffer.delete(0, buffer.length());
            buffer.append(values[row][0]);
            final int labelPos = buffer.length() - 1;
            buffer.append("/");
            buffer.append(values[row][1]);
            final Image2 labelImg = MenuRenderer.smallDigitFont;
            final String labelText = buffer.toString();
            final int[] labelWidths = MenuRenderer.smallDigitSpacing;
            // The label is centred on the bar's middle.
            gfx.drawImageTextSpaced(labelImg, labelText, labelWidths, 0 + 110 + (barW >> 1), 164 + row * 17, 17, labelPos);
        }
    }

    /**
     * Draws a creature's HP gauge across the top, name and level text, and the count of item 49 at
     * the right. The gauge frame is 173/240 of the screen width: 173 on a 240-wide screen and 126
     * on a 176-wide one.
     */
    public static void drawExpBar(final TranslatedGraphics gfx, final Hero hero, final Creature creature, final int pending) {
        final int barW = 173 * GameCanvas.getScreenWidth() / 240;
        gfx.drawRectFrame(1, 2, 2, barW, 24, 8997674);
        gfx.drawRectColored(3, 3, barW - 2, 22, 3745308);
        // Scales hp to the inner width barW - 4; maxHp must be non-zero.
        final int fillW = (barW - 4) * creature.hp / creature.maxHp;
        // The empty part to the right of the fill is tiled with expBarTile.
        gfx.tileImage(MenuRenderer.expBarTile, fillW + 4, 4, barW - 4 - fillW, 20);
        if (creature.hp > 0) {
            // A creature with HP left whose fill rounds down to 0 still gets a 1-pixel column,
            // unlike one at 0 HP.
            if (fillW == 0) {
                gfx.fillRectColored(4, 4, 1, 20, 15694633);
            }
            else {
                gfx.fillRectColored(4, 4, fillW, 20, 15694633);
                gfx.drawBorder(4, 4, fillW, 20, MenuRenderer.barGradient);
            }
        }
        // pending is a width in pixels, painted in its own colour right after the fill.
        if (pending > 0) {
            gfx.fillRectColored(fillW + 4, 4, pending, 20, 16711680);
        }
        gfx.drawStringColored(new StringBuffer().append(creature.name).append("   \u7b49\u7ea7").append(creature.level).toString(), 8, 14, 6, 16777215);
        // With none of item 49 held, the alternate icon and a 0 count are shown.
        if (hero.getItemCount(49) > 0) {
            gfx.drawImage(MenuRenderer.expCoinIcon, GameCanvas.getScreenWidth() - 3, 3, 24);
            drawIndexNumber(gfx, hero.getItemCount(49), GameCanvas.getScreenWidth() - 3 - 2, 22, 40);
            return;
        }
        gfx.drawImage(MenuRenderer.expCoinIconAlt, GameCanvas.getScreenWidth() - 3, 3, 24);
        drawIndexNumber(gfx, 0, GameCanvas.getScreenWidth() - 3 - 2, 22, 40);
    }

    /**
     * Draws the 3 by 3 skill hotbar and/or a row of chosen skill slots, and returns the index of
     * the grid cell under the pointer, or -1. The grid's y is 182/320 of the screen height; on
     * screens up to 208 high it is 19 lower (137 at 208), and up to 240 high it is height - 139
     * (101 at 240). hero.gender picks the icon table.
     */
    public static int drawSkillGrid(final TranslatedGraphics gfx, final Hero hero, final boolean[] flags, final int[] values) {
        int hitIndex = -1;
        int gridY = 182 * GameCanvas.getScreenHeight() / 320;
        if (GameCanvas.getScreenHeight() <= 208) {
            gridY = 182 * GameCanvas.getScreenHeight() / 320 + 19;
        }
        else if (GameCanvas.getScreenHeight() <= 240) {
            gridY = GameCanvas.getScreenHeight() - 72 - 2 - 65;
        }
        int[] iconColors;
        if (hero.gender == 0) {
            iconColors = Dialog.firstRoleSkills;
        }
        else {
            iconColors = Dialog.secondRoleSkills;
        }
        if (flags != null) {
            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 3; ++col) {
                    final int idx = row * 3 + col;
                    final int cellX = 2 + col * 24;
                    final int cellY = gridY + row * 24;
                    gfx.drawImage(MenuRenderer.slotSprite, cellX, cellY, 20);
                    // The 24 by 24 hit boxes start one pixel up-left and tile without gaps. The
                    // test runs before the partner check, so hidden slots still report hits.
                    if (GameCanvas.pointerInRect(cellX - 1, cellY - 1, 24, 24)) {
                        hitIndex = idx;
                    }
                    // the first seven slots only show once the matching partner has joined
                    if (idx <= 6 && !hero.hasPartner(Dialog.slotPartners[idx])) {
                        continue;
                    }
                    drawSmallSlot(gfx, iconColors[idx], cellX, cellY, 20, flags[idx]);
                    // Visible slots are numbered from 1.
                    drawIndexNumber(gfx, idx + 1, cellX + 1, cellY + 1, 20);
                    // Slot 7 also shows hero.getFavorCount() at its bottom-right unless it is
                    // negative.
                    if (idx == 7) {
                        final int skillVal;
                        if ((skillVal = hero.getFavorCount()) < 0) {
                            continue;
                        }
                        drawIndexNumber(gfx, skillVal, cellX + 18, cellY + 19, 40);
                    }
                }
            }
        }
        if (values != null) {
            // Each values entry is an icon-table index, or -1 for an empty slot. Slots are 29
            // apart at y 31, with a divider between neighbours.
            for (int row = 0; row < values.length; ++row) {
                final int cellX = 2 + row * 29;
                if (row != values.length - 1) {
                    gfx.drawImage(MenuRenderer.divider, cellX + 20 - 4, 41, 6);
                }
                gfx.drawImage(MenuRenderer.slotSprite, cellX, 31, 20);
                gfx.drawRectColored(cellX, 31, 20, 20, 16770849);
                if (values[row] != -1) {
                    drawSmallSlot(gfx, iconColors[values[row]], cellX, 31, 20, true);
                }
            }
        }
        return hitIndex;
    }

    /**
     * With count -1 only noneIcon is drawn. Otherwise levelBox is drawn, with count in levelBadge
     * digits and extra in statBadge digits. The icon sits 29 pixels in from the right and 89/320
     * of the height down, which is 89 on a 320-high screen.
     */
    public static void drawCoinCount(final TranslatedGraphics gfx, final int count, final int extra) {
        final int iconX = GameCanvas.getScreenWidth() - 29;
        final int iconY = 89 * GameCanvas.getScreenHeight() / 320;
        if (count != -1) {
            gfx.drawImage(MenuRenderer.levelBox, iconX, iconY, 36);
            gfx.drawText(MenuRenderer.levelBadge, Integer.toString(count), MenuRenderer.levelDigitSpacing, iconX - 2, iconY, 40);
            gfx.drawText(MenuRenderer.statBadge, Integer.toString(extra), MenuRenderer.statDigitSpacing, iconX + MenuRenderer.levelBox.getWidth() - 5, iconY + 5, 24);
            return;
        }
        gfx.drawImage(MenuRenderer.noneIcon, iconX, iconY, 33);
    }

    /**
     * Draws a clipped box whose position depends on screen height: (74, 110) up to 208, (170, 103)
     * up to 240, else (85, 195). Each non-null item is printed at y + h + offsets[idx] in
     * colors[idx], so offsets and colors must be as long as items. With every item null only the
     * clip is set and restored.
     */
    public static void drawMultiLine(final TranslatedGraphics gfx, final String[] items, final int[] offsets, final int[] colors, final int w, final int h) {
        int x = 85;
        int y = 195;
        if (GameCanvas.getScreenHeight() <= 208) {
            x = 74;
            y = 110;
        }
        else if (GameCanvas.getScreenHeight() <= 240) {
            x = 170;
            y = 103;
        }
        boolean drawn = false;
        final int[] clip = gfx.setClipRect(x, y, w, h);
        for (int idx = 0; idx < items.length; ++idx) {
            if (items[idx] != null) {
                if (!drawn) {
                    // The background tile and the frame are drawn once, around the first non-null
                    // item.
                    gfx.tileImage(MenuRenderer.expBarTile, x + 1, y + 1, w - 2, h - 2);
                }
                gfx.drawStringColored(items[idx], x + 5, y + h + offsets[idx], 20, colors[idx]);
                if (!drawn) {
                    gfx.drawRectFrame(1, x, y, w, h, 4473924);
                    drawn = true;
                }
            }
        }
        gfx.replaceClip(clip);
    }

    /**
     * Draws a 160-wide box with height items × (line height + 4) + 56; two items with a 12-pixel
     * line give 88. Returns 1 when the pointer is in the 30 by 30 bottom-left corner, 0 in the
     * bottom-right corner, else -1. A single item is centred and several are left-aligned.
     */
    public static int drawConfirmBox(final TranslatedGraphics gfx, final String[] items, final int x, final int y) {
        final int lineH = BitmapFont.getInstance().getLineHeight() + 4;
        final int boxH = items.length * lineH + 36 + 20;
        final int boxX = GameCanvas.getScreenWidth() - 160 >> 1;
        int boxY = (GameCanvas.getScreenHeight() - boxH >> 1) - 10;
        int textY = boxY + 18;
        final int textX = boxX + 10;
        drawButton(gfx, boxX, boxY, 160, boxH);
        gfx.setColor(16777178);
        boolean centered = false;
        if (items.length == 1) {
            centered = true;
        }
        for (int idx = 0; idx < items.length; ++idx) {
            if (!centered) {
                gfx.drawString(items[idx], textX, textY + idx * lineH, 20);
            }
            else {
                gfx.drawString(items[idx], boxX + 80, textY + idx * lineH, 17);
            }
        }
        gfx.drawSoftKeyLabels("\u662f", "\u5426", boxX, boxY, 160, boxH, 8);
        // The pointer test uses screen positions, so the current translation is added to the box
        // coordinates.
        if (GameCanvas.pointerInRect(boxX + gfx.getTranslateX(), boxY + boxH - 30 + gfx.getTranslateY(), 30, 30)) {
            return 1;
        }
        if (GameCanvas.pointerInRect(boxX + 160 - 30 + gfx.getTranslateX(), boxY + boxH - 30 + gfx.getTranslateY(), 30, 30)) {
            return 0;
        }
        return -1;
    }

    /**
     * Covers the screen with a button background and lays out 42-high rows, with each gap equal to
     * the leftover height divided by rows.length + 2. At 320 high with 3 rows the gap is (320 -
     * 126) / 5 = 38, so rows start at 38, 118 and 198. Each row needs at least two strings.
     */
    public static void drawSelectList(final TranslatedGraphics gfx, final int selected, final String[][] rows) {
        int listW = GameCanvas.getScreenWidth() - 30;
        final int listX = GameCanvas.getScreenWidth() - listW >> 1;
        int listY = (GameCanvas.getScreenHeight() - 42 * rows.length) / (rows.length + 2);
        final int rowStep = listY + 42;
        drawButton(gfx, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        for (int row = 0; row < rows.length; ++row) {
            if (row != selected) {
                gfx.setColor(9272667);
            }
            else {
                gfx.setColor(16777178);
            }
            gfx.fillRect(listX, listY + rowStep * row, listW, 42);
            // The text takes the other row colour; in the fill colour it would not show.
            gfx.setColor(row != selected ? 16777178 : 9272667);
            // A blank second string centres the first in the whole row; otherwise each string gets
            // a 20-high band, 20 apart.
            if (GameUtils.isBlank(rows[row][1])) {
                gfx.drawStringCentered(rows[row][0], listX, listY + rowStep * row, listW, 42);
            }
            else {
                for (int sub = 0; sub < rows[row].length; ++sub) {
                    gfx.drawStringCentered(rows[row][sub], listX, listY + rowStep * row + sub * 40 / 2, listW, 20);
                }
            }
        }
        gfx.setColor(16777178);
        gfx.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Renders one loading frame: the scene, the battle banner, frame 1 of the loading image
     * centred, and the bottom part of the image's left half revealed to progress percent. Progress
     * 0 loads the image and 100 releases it. For a 64-high image at 30 percent, fillH is 19,
     * taking rows 45 to 63.
     */
    public static void drawLoadingScreen(final int progress) {
        final TranslatedGraphics gfx = World.getDialog();
        if (progress == 0) {
            MenuRenderer.loadingImage = Image2.load("/loading.png");
        }
        World.getScene().renderFrame(gfx, false);
        final int bannerX = (GameCanvas.getScreenWidth() + Battle.iconLeft.getWidth()) / 2;
        Battle.drawBanner(gfx, bannerX, GameCanvas.getScreenWidth() - bannerX, Battle.iconLeft, Battle.iconRight);
        gfx.drawImageFrame(MenuRenderer.loadingImage, 2, 1, false, false, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 3);
        // reveal the filled half of the image from the bottom up
        final int fillH = MenuRenderer.loadingImage.getHeight() * progress / 100;
        gfx.drawImageRegion(MenuRenderer.loadingImage, 0, MenuRenderer.loadingImage.getHeight() - fillH, MenuRenderer.loadingImage.getWidth() / 2, fillH, false, false, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() + MenuRenderer.loadingImage.getHeight() >> 1, 33);
        if (progress == 100) {
            MenuRenderer.loadingImage = null;
        }
        World.limitFrameRate();
    }

    /**
     * Clears the screen, centres a loading label with the progress percentage, and caps the frame
     * rate.
     */
    public static void drawLoadingText(final int progress) {
        final TranslatedGraphics gfx;
        (gfx = World.getDialog()).fillScreen(0);
        gfx.drawStringCenterColored(new StringBuffer().append("\u52a0\u8f7d\u8d44\u6e90(").append(progress).append("%)").toString(), 16777215);
        World.limitFrameRate();
    }

    static {
        // Colour tables, spacing arrays and the starting scroll and cursor state.
        MenuRenderer.plainColors = new int[]{0, 5921370};
        MenuRenderer.titleColors = new int[]{16711680, 5921370};
        MenuRenderer.gridColors = new int[]{8411438, 14856595, 12424795, 10512461};
        MenuRenderer.gridSelectedColors = new int[]{12340737, 16757535, 15832585, 13395974};
        MenuRenderer.gridNormalColors = new int[]{7361082, 8810056, 8152908, 6968381};
        MenuRenderer.boxColors = new int[]{918273, 13141339, 14140292};
        MenuRenderer.headerColors = new int[]{720903, 12405303, 8402985};
        MenuRenderer.statColors0 = new int[]{16172190, 14238510, 12784896, 11082249};
        MenuRenderer.statColors1 = new int[]{8518132, 2478813, 48842, 370098};
        MenuRenderer.statColors2 = new int[]{14276351, 10459370, 8748997, 7630771};
        MenuRenderer.statColorSets = new int[][]{MenuRenderer.statColors0, MenuRenderer.statColors1, MenuRenderer.statColors2};
        final int[] fillColors = {6772539, 1836545, 30962, 45048, 6543615};
        barColors = new int[]{6772539, 1836545, 11096320, 15763479, 1836545};
        smallDigitSpacing = new int[]{5, 7, 4};
        digitSpacing = new int[]{7, 9, 6};
        largeDigitSpacing = new int[]{8, 12, 7};
        // Both arrays get two slots here; loadIcons fills them.
        MenuRenderer.frameSprites = new Image2[2];
        MenuRenderer.cornerSprites = new Image2[2];
        // The scroll fields start as if no text had been shown yet.
        scrollOffset = 0;
        lastScrollText = null;
        scrollStep = -3;
        scrollX = 24;
        lastTitle = null;
        titleWidth = 0;
        MenuRenderer.camX = 0;
        MenuRenderer.camY = 0;
        MenuRenderer.camTargetX = 0;
        MenuRenderer.camTargetY = 0;
        // Because the first setTargetSize jumps without changing the speed, this step of 15 holds
        // until a later target change computes a new one.
        MenuRenderer.camSpeedX = 15;
        MenuRenderer.camSpeedY = 15;
        levelDigitSpacing = new int[]{13, 15, 13};
        statDigitSpacing = new int[]{8, 11, 8};
        barGradient = new int[]{16169848, 11233083, 15159824, -1};
        MenuRenderer.expScale = 169;
    }
}

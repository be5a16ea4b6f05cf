/*
 * Wraps a MIDP Graphics with a translation offset of its own, which each drawing call adds to its
 * coordinates before passing them on. Text and image calls work out their anchor flags here, so
 * the underlying Graphics only ever gets top-left (20) anchors. Text goes to the system font when
 * the shared BitmapFont has one, and to BitmapFont's own renderer otherwise. Images are drawn
 * through Image2, either whole or as regions with mirror transforms. The clip and translation
 * setters return the old state as arrays, so callers can restore it afterwards, as tileImage does.
 * One static fade animation shares its frames and counters across all instances.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TranslatedGraphics {

  private Graphics graphics;
  private BitmapFont font;
  /**
   * Fade frames built lazily by animate and shared by every instance; null while no fade sequence
   * is running.
   */
  private static Image2[] frames;
  /**
   * True between fade sequences; animate reads it to choose a starting frame, clears it, and sets
   * it again once the index runs past either end.
   */
  private static boolean forward;
  private static int frameIndex;
  /**
   * Reset as soon as it passes 0, so the fade advances one frame on every call to animate.
   */
  private static int frameTick;
  /**
   * Incremented for each construction and never decremented; only toString reads it.
   */
  private static int instanceCount;
  /**
   * Added to x by the drawing methods here; it is kept apart from Graphics.translate and does not
   * change it.
   */
  private int translateX;
  private int translateY;

  public TranslatedGraphics(Graphics graphics) {
    this.translateX = 0;
    this.translateY = 0;
    // A null Graphics fails at once with NullPointerException instead of at the first draw.
    if (graphics == null) {
      throw new NullPointerException();
    } else {
      this.graphics = graphics;
      DirectUtils.getDirectGraphics(this.graphics);
      BitmapFont current = BitmapFont.getInstance();
      // The BitmapFont singleton's font is copied onto the Graphics only when it exists; otherwise
      // text goes through BitmapFont.drawString.
      if (current.getFont() != null) {
        this.graphics.setFont(current.getFont());
      }
      this.font = current;
      ++instanceCount;
    }
  }

  public final BitmapFont getFont() {
    return this.font;
  }

  public final int getColor() {
    return this.graphics.getColor();
  }

  public final int setColor(int color) {
    // Returns the old color so the caller can restore it; the setColor* helpers below follow the
    // same pattern.
    int previous = this.graphics.getColor();
    this.graphics.setColor(color);
    return previous;
  }

  public final int setColorRgb(int red, int green, int blue) {
    int previous = this.graphics.getColor();
    this.graphics.setColor(red, green, blue);
    return previous;
  }

  public final int[] setTranslation(int x, int y) {
    // The returned {x, y} array is new on each call and can be handed straight back to
    // replaceTranslation.
    int[] previous = this.getTranslation();
    this.translateX = x;
    this.translateY = y;
    return previous;
  }

  public final int[] replaceTranslation(int[] translation) {
    // The array needs at least two elements: index 0 is x and index 1 is y.
    int[] previous = this.getTranslation();
    this.translateX = translation[0];
    this.translateY = translation[1];
    return previous;
  }

  public final int getTranslateX() {
    return this.translateX;
  }

  public final int getTranslateY() {
    return this.translateY;
  }

  // The side of an icon or slot cell, in pixels
  public static int getCellSize() {
    return 20;
  }

  private int[] getTranslation() {
    return new int[]{this.translateX, this.translateY};
  }

  private int getClipLocalX() {
    // Converts the clip origin to this wrapper's local coordinates, so a saved clip can go back
    // through setClipRect, which adds the translation again.
    return this.graphics.getClipX() - this.translateX;
  }

  private int getClipLocalY() {
    return this.graphics.getClipY() - this.translateY;
  }

  public final int[] setClipRect(int x, int y, int width, int height) {
    int clipX = this.getClipLocalX();

    int clipY = this.getClipLocalY();
    int clipWidth = this.graphics.getClipWidth();
    int clipHeight = this.graphics.getClipHeight();
    // The old clip is saved as {x, y, width, height} in local coordinates, the form replaceClip
    // expects.
    int[] previous = new int[]{clipX, clipY, clipWidth, clipHeight};
    x += this.translateX;
    y += this.translateY;
    // setClip replaces the old clip instead of intersecting with it, so a nested call can widen
    // the visible area; clipRect with the same rectangle leaves it unchanged.
    this.graphics.setClip(x, y, width, height);
    this.graphics.clipRect(x, y, width, height);
    return previous;
  }

  public final int[] replaceClip(int[] clip) {
    return this.setClipRect(clip[0], clip[1], clip[2], clip[3]);
  }

  public final void drawChar(char ch, int x, int y, int anchor) {
    // Anchor 0 is treated as TOP|LEFT (20); BASELINE (64) is not accepted by isValidAnchor and
    // throws.
    if (anchor == 0) {
      anchor = 20;
    } else if (!isValidAnchor(anchor)) {
      throw new IllegalArgumentException();
    }

    int left = x;
    // LEFT (4) keeps x, RIGHT (8) moves left by the full glyph width, and HCENTER (1) moves left
    // by half. For example, with width 7, x 50 and anchor 17, left is 50 - 3 = 47.
    if ((anchor & 4) != 4) {
      if ((anchor & 8) == 8) {
        left = x - this.font.charWidth(ch);
      } else if ((anchor & 1) == 1) {
        left = x - (this.font.charWidth(ch) >> 1);
      }
    }

    // The font's top offset is always subtracted, so a TOP anchor puts the glyph's visible top at
    // y; BOTTOM and VCENTER then go up by the full or half line height.
    int top = y - this.font.getTopOffset();
    if ((anchor & 16) != 16) {
      if ((anchor & 32) == 32) {
        top -= this.font.getLineHeight();
      } else if ((anchor & 2) == 2) {
        top -= this.font.getLineHeight() >> 1;
      }
    }

    left += this.translateX;
    top += this.translateY;
    if (this.font.hasSystemFont()) {
      this.graphics.drawChar(ch, left, top, 20);
    } else {
      BitmapFont.drawString(this.graphics, String.valueOf(ch), left, top);
    }

  }

  public final int drawStringColored(String text, int x, int y, int anchor, int color) {
    // The text color stays set after the call; the old color is returned.
    int previous = this.setColor(color);
    this.drawString(text, x, y, anchor);
    return previous;
  }

  public final void drawString(String text, int x, int y, int anchor) {
    if (anchor == 0) {
      anchor = 20;
    } else if (!isValidAnchor(anchor)) {
      throw new IllegalArgumentException();
    }

    int left = x;
    // Same anchor arithmetic as drawChar, with the whole string's width from the BitmapFont.
    if ((anchor & 4) != 4) {
      if ((anchor & 8) == 8) {
        left = x - this.font.stringWidth(text);
      } else if ((anchor & 1) == 1) {
        left = x - (this.font.stringWidth(text) >> 1);
      }
    }

    int top = y - this.font.getTopOffset();
    if ((anchor & 16) != 16) {
      if ((anchor & 32) == 32) {
        top -= this.font.getLineHeight();
      } else if ((anchor & 2) == 2) {
        top -= this.font.getLineHeight() >> 1;
      }
    }

    left += this.translateX;
    top += this.translateY;
    if (this.font.hasSystemFont()) {
      this.graphics.drawString(text, left, top, 20);
    } else {
      BitmapFont.drawString(this.graphics, text, left, top);
    }

  }

  public final void drawStringCentered(String text, int x, int y, int width, int height) {
    // Anchor 3 is HCENTER|VCENTER, so the text centers on the box midpoint. For example, x 10 and
    // width 41 give 10 + 20 = 30.
    this.drawString(text, x + (width >> 1), y + (height >> 1), 3);
  }

  public final void drawStringCenteredColored(String text, int x, int y, int width, int height, int color) {
    this.setColor(color);
    this.drawStringCentered(text, x, y, width, height);
  }

  public final void drawStringCenter(String text) {
    this.drawString(text, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 3);
  }

  public final void drawStringCenterColored(String text, int color) {
    this.drawStringColored(text, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 3, color);
  }

  public final void drawStringOutlined(String text, int x, int y, int width, int height, int[] colors) {
    // Centers the text in the box and draws it with an outline.
    this.drawStringCenteredOutlined(text, x + (width >> 1), y + (height >> 1), 3, colors);
  }

  // colors[0] is the text color, colors[1] the outline color
  public final void drawStringCenteredOutlined(String text, int x, int y, int anchor, int[] colors) {
    // The text is drawn nine times in the outline color at every offset of a 3x3 grid, centre
    // included, then once on top in the text color, which stays set afterwards.
    int textColor = colors[0];
    int outlineColor = colors[1];
    int[] offsets = new int[]{-1, 0, 1};
    this.setColor(outlineColor);

    for (int i = 0; i < offsets.length; ++i) {
      for (int j = 0; j < offsets.length; ++j) {
        this.drawString(text, x + offsets[i], y + offsets[j], anchor);
      }
    }

    this.drawStringColored(text, x, y, anchor, textColor);
  }

  public final int drawLineColored(int x1, int y1, int x2, int y2, int color) {
    int previous = this.setColor(color);
    this.drawLine(x1, y1, x2, y2);
    return previous;
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    x1 += this.translateX;
    y1 += this.translateY;
    x2 += this.translateX;
    y2 += this.translateY;
    this.graphics.drawLine(x1, y1, x2, y2);
  }

  public final void drawPoint(int x, int y) {
    this.drawLine(x, y, x, y);
  }

  public final int drawRectColored(int x, int y, int width, int height, int color) {
    int previous = this.setColor(color);
    this.drawRect(x, y, width, height);
    return previous;
  }

  public final void drawRect(int x, int y, int width, int height) {
    // Graphics.drawRect covers width + 1 pixels, so 1 is subtracted to keep the outline inside
    // width by height. For example, width 10 covers x through x + 9.
    x += this.translateX;
    y += this.translateY;
    this.graphics.drawRect(x, y, width - 1, height - 1);
  }

  // colors holds top, right, bottom and left edge colors; edges with a color <= 0 are skipped
  public final void drawBorder(int x, int y, int width, int height, int[] colors) {
    // Corners are shared by two edges; the later edge's color wins. The color of the last edge
    // drawn stays set.
    int right = width - 1;
    int bottom = height - 1;
    if (colors[0] > 0) {
      this.drawLineColored(x, y, x + right, y, colors[0]);
    }

    if (colors[1] > 0) {
      this.drawLineColored(x + right, y, x + right, y + bottom, colors[1]);
    }

    if (colors[2] > 0) {
      this.drawLineColored(x + right, y + bottom, x, y + bottom, colors[2]);
    }

    if (colors[3] > 0) {
      this.drawLineColored(x, y + bottom, x, y, colors[3]);
    }

  }

  public final void drawRectFrame(int unused, int x, int y, int width, int height, int color) {
    this.setColor(color);
    int inset = 1;
    // Each edge stops one pixel short of the corner, so the four corner pixels stay undrawn. For
    // example, with width 5 the top edge runs from x + 1 to x + 3.
    int right = width - 1;
    int bottom = height - 1;
    this.drawLine(x + inset, y, x + right - inset, y);
    this.drawLine(x + right, y + inset, x + right, y + bottom - inset);
    this.drawLine(x + right - inset, y + bottom, x + inset, y + bottom);
    this.drawLine(x, y + bottom - inset, x, y + inset);
  }

  public final int fillRectColored(int x, int y, int width, int height, int color) {
    int previous = this.setColor(color);
    this.fillRect(x, y, width, height);
    return previous;
  }

  public final void fillRect(int x, int y, int width, int height) {
    x += this.translateX;
    y += this.translateY;
    this.graphics.fillRect(x, y, width, height);
  }

  public final void fillRoundedRect(int x, int y, int width, int height, int unused, int color) {
    this.setColor(color);
    int inset = 1;
    if (inset > 0) {
      // With inset 1, the top and bottom strips, the two side columns and the centre together fill
      // everything except the four corner pixels.
      this.fillRect(x + inset, y, width - (inset << 1), inset);
      this.fillRect(x + inset, y + height - inset, width - (inset << 1), inset);
      this.fillRect(x, y + inset, inset, height - (inset << 1));
      this.fillRect(x + width - inset, y + inset, inset, height - (inset << 1));
      this.fillRect(x + inset, y + inset, width - (inset << 1), height - (inset << 1));
    } else {
      this.fillRect(x, y, width, height);
    }
  }

  public final void tileImage(Image2 tile, int x, int y, int width, int height) {
    // Ceiling division. For example, width 50 with a 20-pixel tile gives 49 / 20 + 1 = 3 columns,
    // and the clip trims the last one. Width 0 still gives 1, because -1 / 20 truncates to 0, but
    // the zero-size clip hides it.
    int columns = (width - 1) / tile.getWidth() + 1;
    int rows = (height - 1) / tile.getHeight() + 1;
    // The clip limits the tiles to the area and is restored afterwards.
    int[] previousClip = this.setClipRect(x, y, width, height);

    for (int column = 0; column < columns; ++column) {
      for (int row = 0; row < rows; ++row) {
        this.drawImageTransformed(tile, false, false, x + column * tile.getWidth(), y + row * tile.getHeight(), 20);
      }
    }

    this.replaceClip(previousClip);
  }

  public final void drawImageArea(Image2 tile, int x, int y, int width, int height, int unused) {
    // Uses fixed coordinates instead of x, width and height. The five strips fill columns 20 to
    // 155 and rows y to y + 17, leaving the four corner pixels out, which is the same shape
    // fillRoundedRect draws.
    this.tileImage(tile, 21, y, 134, 1);
    this.tileImage(tile, 21, y + 18 - 1, 134, 1);
    this.tileImage(tile, 20, y + 1, 1, 16);
    this.tileImage(tile, 155, y + 1, 1, 16);
    this.tileImage(tile, 21, y + 1, 134, 16);
  }

  public final void fillScreen(int color) {
    this.setColor(color);
    // The fill goes through fillRect, so a non-zero translation shifts the filled area off the
    // screen origin.
    this.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
  }

  public final void tileScreen(Image2 tile) {
    this.tileImage(tile, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
  }

  public final void drawSoftKeys(String leftLabel, String rightLabel) {
    int width = GameCanvas.getScreenWidth();
    int height = GameCanvas.getScreenHeight();
    this.drawSoftKeyLabels(leftLabel, rightLabel, 0, 0, width, height, 5);
  }

  public final void drawSoftKeyLabels(String leftLabel, String rightLabel, int x, int y, int width, int height, int margin) {
    String left = leftLabel;
    String right = rightLabel;
    // When GameCanvas reports swapped soft keys, the labels trade sides before drawing.
    if (GameCanvas.isSoftKeysSwapped()) {
      left = rightLabel;
      right = leftLabel;
    }

    if (left != null) {
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so both labels sit margin pixels in from
      // the bottom corners. A null label is skipped.
      this.drawString(left, x + margin, y + height - margin, 36);
    }

    if (right != null) {
      this.drawString(right, x + width - margin, y + height - margin, 40);
    }

  }

  // metrics holds glyph width, glyph height and horizontal advance
  public final void drawText(Image2 glyphs, String text, int[] metrics, int x, int y, int anchor) {
    if (anchor == 0) {
      anchor = 20;
    } else if (!isValidAnchor(anchor)) {
      throw new IllegalArgumentException();
    }

    // The glyph image is a single row of cells glyphWidth wide; each mapped index picks its cell.
    // For example, index 3 with width 8 starts at source x 24.
    int glyphWidth = metrics[0];
    int glyphHeight = metrics[1];
    int advance = metrics[2];
    int[] indices = GameUtils.mapGlyphIndices(text);
    // Every glyph takes advance pixels, so the width used for RIGHT and HCENTER is the count times
    // advance.
    int textWidth = indices.length * advance;
    int left = x;
    if ((anchor & 4) != 4) {
      if ((anchor & 8) == 8) {
        left = x - textWidth;
      } else if ((anchor & 1) == 1) {
        left = x - (textWidth >> 1);
      }
    }

    // As in drawString, the top here starts at y, so a TOP anchor lines up the glyph images with
    // y.
    int top = y;
    if ((anchor & 16) != 16) {
      if ((anchor & 32) == 32) {
        top = y - glyphHeight;
      } else if ((anchor & 2) == 2) {
        top = y - (glyphHeight >> 1);
      }
    }

    for (int i = 0; i < indices.length; ++i) {
      this.drawImageRegion(glyphs, indices[i] * glyphWidth, 0, glyphWidth, glyphHeight, false, false, left + i * advance, top, 20);
    }

  }

  public final void drawImageTextSpaced(Image2 glyphs, String text, int[] metrics, int x, int y, int anchor, int offset) {
    int glyphWidth = metrics[0];
    int glyphHeight = metrics[1];
    int advance = metrics[2];
    int[] indices = GameUtils.mapGlyphIndices(text);
    // No anchor check is made and horizontal flags are ignored. Glyph offset + 1 starts at x -
    // advance/2. For example, advance 10 and offset 2 give left = x - 35, and glyph 3 starts at x
    // - 5.
    int left = x - (advance >> 1) - (offset + 1) * advance;
    int top = y;
    if ((anchor & 16) != 16) {
      if ((anchor & 32) == 32) {
        top = y - glyphHeight;
      } else if ((anchor & 2) == 2) {
        top = y - (glyphHeight >> 1);
      }
    }

    for (int i = 0; i < indices.length; ++i) {
      this.drawImageRegion(glyphs, indices[i] * glyphWidth, 0, glyphWidth, glyphHeight, false, false, left + i * advance, top, 20);
    }

  }

  // Steps through a fade sequence of tiled frames; returns true once the sequence is over
  public final boolean animate(boolean ascending, int color) {
    // Frames are built only when GameCanvas.isFinished() is true and none exist; otherwise, with
    // no frames, the call returns true at once.
    if (GameCanvas.isFinished() && frames == null) {
      int[] pixels = new int[1024];
      frames = new Image2[4];

      for (int i = 0; i < frames.length; ++i) {
        // The shared buffer of 32 x 32 pixels is refilled for each of the four frames, with levels
        // 0, 34, 68 and 102 in the given color.
        GameUtils.fillAlpha(pixels, i * 0x22, color);
        frames[i] = Image2.fromPixels(pixels, 32, 32, true);
      }
    }

    if (frames == null) {
      return true;
    } else {
      // On the first call of a sequence, the start is frame 0 when ascending and the last frame
      // otherwise.
      if (forward) {
        if (ascending) {
          frameIndex = 0;
        } else {
          frameIndex = frames.length - 1;
        }

        forward = false;
      }

      this.tileScreen(frames[frameIndex]);
      ++frameTick;
      if (frameTick > 0) {
        frameTick = 0;
        if (ascending) {
          ++frameIndex;
          if (frameIndex >= frames.length) {
            forward = true;
          }
        } else {
          --frameIndex;
          if (frameIndex < 0) {
            forward = true;
          }
        }
      }

      // With ascending, calls 1 to 4 draw frames 0 to 3 and return false, false, false, true. On
      // the last call the index reaches 4, the frames are dropped and the next sequence starts
      // fresh.
      if (forward) {
        frames = null;
      }

      return forward;
    }
  }

  // An anchor is valid when it has exactly one vertical and one horizontal flag
  private static boolean isValidAnchor(int anchor) {
    // The vertical mask 50 is TOP|VCENTER|BOTTOM and the horizontal mask 13 is HCENTER|LEFT|RIGHT;
    // n & (n - 1) == 0 checks for a single set bit. For example, 17 gives vertical 16 and
    // horizontal 1, which is valid, while 6 has two horizontal bits and fails.
    if (anchor != 20 && anchor != 0) {
      int vertical = anchor & 50;
      boolean valid;
      if (valid = vertical != 0 && (vertical & vertical - 1) == 0) {
        int horizontal = anchor & 13;
        valid = horizontal != 0 && (horizontal & horizontal - 1) == 0;
      }

      return valid;
    } else {
      return true;
    }
  }

  public final void drawImageCenter(Image2 image) {
    this.drawImage(image, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 3);
  }

  public final void drawImage(Image2 image, int x, int y, int anchor) {
    this.drawImageTransformed(image, false, false, x, y, anchor);
  }

  public final void drawImageCentered(Image2 image, int x, int y, int width, int height) {
    this.drawImage(image, x + (width >> 1), y + (height >> 1), 3);
  }

  public final void drawImageFrame(Image2 image, int frameCount, int frame, boolean mirrorX, boolean mirrorY, int x, int y, int anchor) {
    // Treats the image as one row of frameCount frames and picks column frame.
    this.drawImageCell(image, frameCount, 1, frame, 0, mirrorX, false, x, y, anchor);
  }

  public final void drawImageCell(Image2 image, int columns, int rows, int column, int row, boolean mirrorX, boolean mirrorY, int x, int y, int anchor) {
    // Cell sizes use integer division, so leftover edge pixels are never drawn. For example, width
    // 100 with 3 columns gives 33-pixel cells, and column 2 starts at source x 66.
    int cellWidth = image.getWidth() / columns;
    int cellHeight = image.getHeight() / rows;
    this.drawImageRegion(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight, mirrorX, mirrorY, x, y, anchor);
  }

  public final void drawImageRegion(Image2 image, int srcX, int srcY, int width, int height, boolean mirrorX, boolean mirrorY, int x, int y, int anchor) {
    int transform;
    // Mirror flags become codes 0 to 3: bit 0 is a horizontal mirror and bit 1 is a vertical one.
    if (!mirrorX && !mirrorY) {
      transform = 0;
    } else if (mirrorX && !mirrorY) {
      transform = 1;
    } else if (!mirrorX && mirrorY) {
      transform = 2;
    } else {
      transform = 3;
    }

    this.drawImageRegionInternal(image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  private void drawImageRegionInternal(Image2 image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    if (anchor == 0) {
      anchor = 20;
    } else if (!isValidAnchor(anchor)) {
      throw new IllegalArgumentException();
    }

    // The anchor is applied to the region size, not to the whole image.
    int left = x;
    if ((anchor & 4) != 4) {
      if ((anchor & 8) == 8) {
        left = x - width;
      } else if ((anchor & 1) == 1) {
        left = x - (width >> 1);
      }
    }

    int top = y;
    if ((anchor & 16) != 16) {
      if ((anchor & 32) == 32) {
        top = y - height;
      } else if ((anchor & 2) == 2) {
        top = y - (height >> 1);
      }
    }

    // A whole, untransformed image goes through plain drawImage; anything else goes through
    // drawRegion.
    if (transform == 0 && srcX == 0 && srcY == 0 && width == image.getWidth() && height == image.getHeight()) {
      this.graphics.drawImage(image.getImage(), left + this.translateX, top + this.translateY, 20);
    } else {
      Graphics target = this.graphics;
      Image source = image.getImage();
      // map the mirror flags to the Sprite transform constants
      switch (transform) {
        case 0:
          transform = 0;
          break;
        // Horizontal mirror (1) maps to Sprite.TRANS_MIRROR (2), vertical mirror (2) to
        // TRANS_MIRROR_ROT180 (1), and both (3) to TRANS_ROT180 (3). A code above 7 throws.
        case 1:
          transform = 2;
          break;
        case 2:
          transform = 1;
          break;
        case 3:
          transform = 3;
          break;
        case 4:
          transform = 5;
          break;
        case 5:
          transform = 7;
          break;
        case 6:
          transform = 4;
          break;
        case 7:
          transform = 6;
          break;
        default:
          throw new IllegalArgumentException();
      }

      // Anchor 20 is used because left and top already hold the resolved top-left corner.
      target.drawRegion(source, srcX, srcY, width, height, transform, left + this.translateX, top + this.translateY, 20);
    }

  }

  private static int transformFlags(boolean mirrorX, boolean mirrorY) {
    // Uses the same 0 to 3 mirror encoding as drawImageRegion.
    if (!mirrorX && !mirrorY) {
      return 0;
    } else if (mirrorX && !mirrorY) {
      return 1;
    } else if (!mirrorX && mirrorY) {
      return 2;
    } else {
      return 3;
    }
  }

  public final void drawImageTransformed(Image2 image, boolean mirrorX, boolean mirrorY, int x, int y, int anchor) {
    int transform = transformFlags(mirrorX, mirrorY);
    if (anchor == 0) {
      anchor = 20;
    } else if (!isValidAnchor(anchor)) {
      throw new IllegalArgumentException();
    }

    // Anchor arithmetic uses the whole image size.
    int left = x;
    if ((anchor & 4) != 4) {
      if ((anchor & 8) == 8) {
        left = x - image.getWidth();
      } else if ((anchor & 1) == 1) {
        left = x - (image.getWidth() >> 1);
      }
    }

    int top = y;
    if ((anchor & 16) != 16) {
      if ((anchor & 32) == 32) {
        top = y - image.getHeight();
      } else if ((anchor & 2) == 2) {
        top = y - (image.getHeight() >> 1);
      }
    }

    if (transform == 0) {
      this.graphics.drawImage(image.getImage(), left + this.translateX, top + this.translateY, 20);
    } else {
      // left and top are already resolved, so anchor 20 is passed on; the translation is added
      // only inside drawImageRegionInternal.
      this.drawImageRegionInternal(image, 0, 0, image.getWidth(), image.getHeight(), transform, left, top, 20);
    }

  }

  public final String toString() {
    StringBuffer buffer;
    (buffer = new StringBuffer()).append("[Graphics] ");
    buffer.append("Color:").append(this.graphics.getColor());
    buffer.append(" ");
    buffer.append("TranslateX:").append(this.translateX);
    buffer.append(" ");
    buffer.append("TranslateY:").append(this.translateY);
    buffer.append(" ");
    // Clip x and y are reported in local coordinates, matching what setClipRect returns.
    buffer.append("ClipX:").append(this.getClipLocalX());
    buffer.append(" ");
    buffer.append("ClipY:").append(this.getClipLocalY());
    buffer.append(" ");
    buffer.append("ClipWidth:").append(this.graphics.getClipWidth());
    buffer.append(" ");
    buffer.append("ClipHeight:").append(this.graphics.getClipHeight());
    buffer.append(" ");
    buffer.append("Font:").append(this.font);
    buffer.append(" ");
    buffer.append("GrayScale:").append(this.graphics.getGrayScale());
    buffer.append(" ");
    buffer.append("StrokeStyle:").append(this.graphics.getStrokeStyle());
    buffer.append(" ");
    buffer.append("NumberOfInstance:").append(instanceCount);
    return buffer.toString();
  }

  static {
    // Starting as true makes the first animate call choose a start frame.
    forward = true;
  }

}

package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Glypher/painter pair used to render fonts.
 */
final class FontPaint implements Scanner {
  /** Offset from the top of the font.
   * @serial */
  private int ascent;

  /** Offset from the bottom of the bounding box..
   * @serial */
  private int descent;

  /** pen font and metrics.
   * @serial */
  final Paint paint;

  /** Font metrics.
   * @serial */
  private android.graphics.Paint.FontMetricsInt metrics;

  /**
   * Creates a pen font .
   * @param typeface the font's android handle.
   * @param size point size.
   * @param color color to render.
   * @param flags bold/italic/underline flags.
   */
  private FontPaint(Typeface typeface, int size, int color, int flags) {
    // Zero is accepted; only negative sizes are refused.
    if (size < 0) {
      throw new IllegalArgumentException("invalid size");
    } else {
      Paint textPaint = new Paint(129);
      if ((flags & 4) != 0) {
        textPaint.setUnderlineText(true);
      }

      textPaint.setTypeface(typeface);
      // XOR flips the alpha byte, so 0x00FF0000 becomes opaque 0xFFFF0000, and an opaque color
      // becomes fully transparent.
      textPaint.setColor(color ^ -16777216);
      Rect bounds = new Rect();
      int attempts = 4;
      int textSize = size;

      // adjust the text size until the sample glyphs are the requested height
      while(attempts-- > 0) {
        // At most four measurements are taken, each moving by half the error: size 20 measuring 24
        // next tries 18. The paint keeps the last size measured, so ascent and descent match it
        // even without an exact fit.
        textPaint.setTextSize((float)textSize);
        textPaint.getTextBounds("ghjk", 0, "ghjk".length(), bounds);
        int measured = bounds.bottom - bounds.top;
        int diff = size - measured;
        if (measured == size) {
          break;
        }

        textSize = (int)((float)textSize + 0.5F * (float)diff);
      }

      this.ascent = -bounds.top;
      this.descent = bounds.bottom;
      this.paint = textPaint;
      this.metrics = textPaint.getFontMetricsInt();
    }

  }

  /**
   * Creates a the font paint from a name.
   *
   * @param name a lookup name.
   * @param size the character size in pixels.
   * @param color the underlying painter color.
   * @param flags style flags
   */
  public FontPaint(String name, int color, int size, int flags) {
    // bits 1 and 2 of the flags are the bold and italic typeface styles
    this("monospace".equals(name) ? Typeface.create(Typeface.MONOSPACE, flags & 3) : Typeface.create(name, flags & 3), size, color, flags);
  }

  /**
   * Gets the line height.
   * @return line height.
   */
  @Override
  public final int lineHeight() {
     // Line height comes from the full font metrics, not from the sample glyph bounds behind
     // ascent() and descent().
     return this.metrics.descent - this.metrics.ascent + this.metrics.leading;
  }

  /**
   * Looks up the size of the string.
   * @param text the text to measure.
   * @param start left of the string.
   * @param end right of the string.
   * @return size of the string.
   */
  @Override
  public final int measure(String text, int start, int end) {
    int size;
    if (end <= 256) {
      size = (int)this.paint.measureText(text, start, end);
    } else {
      size = 0;

      // Long ranges are measured in pieces of at most 256 characters and summed, e.g. 600
      // characters as 256, 256 and 88. The total is truncated to int after each piece.
      for(int chunk; start < end; start += chunk) {
        if (end - start > 256) {
          chunk = 256;
        } else {
          chunk = end - start;
        }

        size = (int)((float)size + this.paint.measureText(text, start, start + chunk));
      }
    }

    return size;
  }

  /**
   * Gets the ascent of the sample glyphs.
   * @return ascent.
   */
  @Override
  public final int ascent() {
    return this.ascent;
  }

  /**
   * Gets the descent of the sample glyphs.
   * @return descent.
   */
  @Override
  public final int descent() {
    return this.descent;
  }
}

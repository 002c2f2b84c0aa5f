package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes serialised images into bitmaps.
 */
public final class BitmapDecoder extends ScreenHost {
  /**
   * Initialises the decoder.
   * @param logger logging host
   * @param scheduler task dispatcher
   */
  public BitmapDecoder(LogBuffer logger, Invoker scheduler) {
    super(logger, scheduler);
  }

  /**
   * Creates a surface backed by a new bitmap.
   * @param width bitmap width
   * @param height bitmap height
   * @return bitmap surface
   */
  @Override
  public final LinkedNode createBuffer(int width, int height) {
    // Each call allocates a new bitmap of the given size.
    return new BitmapSurface(width, height, this);
  }

  /**
   * Loads a font.
   * @param name lookup name.
   * @param color color.
   * @param size size in pixels.
   * @param flags style bits.
   * @return a paint object.
   */
  @Override
  public final Scanner createFont(String name, int color, int size, int flags) {
    return new FontPaint(name, color, size, flags);
  }

  /**
   * Decodes a bitmap from a stream.
   * @param stream bytestream to read from.
   * @return decoded sprite.
   */
  @Override
  public final Object readImage(InputStream stream) throws IOException {
    Bitmap bitmap = null;

    try {
      // decodeStream returns null for data it can't decode. Both that and running out of memory
      // become one IOException, so callers never receive a null bitmap.
      bitmap = BitmapFactory.decodeStream(stream);
    } catch (OutOfMemoryError ex) {
    }

    if (bitmap == null) {
      throw new IOException("could not decode stream");
    } else {
      return bitmap;
    }
  }

  @Override
  public final int imageWidth(Object bitmap) {
    // imageWidth and imageHeight give a Bitmap's width and height, and CenteredOverlay uses them as
    // content size. A non-Bitmap argument throws ClassCastException.
    return ((Bitmap)bitmap).getWidth();
  }

  @Override
  public final int imageHeight(Object image) {
    return ((Bitmap)image).getHeight();
  }
}

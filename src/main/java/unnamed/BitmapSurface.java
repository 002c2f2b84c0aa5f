package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A surface backed by a bitmap.
 */
public final class BitmapSurface implements LinkedNode {
  /** bitmap renderer factory
   * @serial */
  private BitmapDecoder factory;

  /**
   * pixel data
   * @serial */
  private Bitmap bitmap;

  /**
   * Constructs a backing buffer
   * @param width width of buffer
   * @param height height of the buffer
   * @param factory parent factory
   */
  public BitmapSurface(int width, int height, BitmapDecoder factory) {
    this.factory = factory;
    // RGB_565 keeps no alpha, so anything drawn here ends up opaque.
    this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
  }

  /**
   * Constructs an image of the display.
   * @return a cloned image.
   */
  @Override
  public final Visitor toImage() {
    Bitmap buffer = null;

    try {
      // On out of memory the image wraps null instead of failing.
      buffer = Bitmap.createBitmap(this.bitmap);
    } catch (OutOfMemoryError ex) {
    }

    return new ObjectImage(buffer);
  }

  /**
   * Overwrites the contents of the backing buffer
   * @param scene scene to render
   */
  @Override
  public final void render(Visitor scene) {
    // A renderer is built per call, and its constructor resets the shared clip stack to this
    // bitmap's bounds.
    CanvasRenderer canvas = new CanvasRenderer(this.factory, new Canvas(this.bitmap));
    scene.visit(canvas);
    canvas.flush();
  }
}

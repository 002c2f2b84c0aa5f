package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.symerex.client.android.RootLayout;

public final class CanvasRenderer extends BaseRenderer {

  /** rect parameters
   * @serial */
  private Rect srcRect;

  
  /** rect parameters
   * @serial */
  private Rect dstRect;


  private final RootLayout context;

  /** pen font and metrics. 
   * @serial */
  private Paint paint;

  /** shared clip stack. 
   * @serial */
  private static ClipStack clipper = new ClipStack();

  private Canvas canvas;

  /**
   * the level that is drawn.
   * @serial  */
  private int startLevel;

  /**
   * the highest level reached.
   * @serial  */
  private int maxLevel;

  /**
   * state of the layer being processed.
   * @serial  */
  private int currentLevel;

  /**
   * X units to the current frame.
   * @serial  */
  private int offsetX;

  /**
   * Y units to the current frame.
   * @serial  */
  private int offsetY;


  /**
   * Initialises the rendering environment.
   *
   * @param paintEngine the paint engine.
   * @param canvas physical display and clip bounds.
   */
  public CanvasRenderer(ScreenHost paintEngine, Canvas canvas) {
    // Without a context, placeVideo() never advances the level, so level 0 is always the one drawn.
    this(null, paintEngine, canvas, 0, 1);
  }

  /**
   * Initialises the rendering environment.
   *
   * @param root RootLayout
   * @param canvas Canvas
   * @param start level to draw
   * @param end number of levels
   */
  public CanvasRenderer(RootLayout root, Canvas canvas, int start, int end) {
    this(root, root.paintEngine, canvas, start, end);
  }

  /**
   * Initialises the renderer
   * @param context RootLayout
   * @param paintEngine ScreenHost
   * @param canvas Canvas
   * @param start int
   * @param end int
   */
  private CanvasRenderer(RootLayout context, ScreenHost paintEngine, Canvas canvas, int start, int end) {
    super(paintEngine);
    srcRect = new Rect();
    dstRect = new Rect();
    this.context = context;
    this.canvas = canvas;
    this.startLevel = start;
    // maxLevel is the last index, e.g. end 3 allows levels 0 to 2.
    this.maxLevel = end - 1;
    this.currentLevel = 0;
    this.paint = new Paint(129);

    // The clip stack is static and shared by every renderer. Building a renderer resets it to this
    // canvas's clip bounds, discarding whatever another renderer had pushed.
    Rect bounds = canvas.getClipBounds();
    clipper.resetClip(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
  }

  /**
   * Is the current level the one being drawn?
   * @return true if currentLevel == startLevel
   */
  private boolean isDrawnLevel() {
    return this.startLevel == this.currentLevel;
  }

  /**
   * Sets the origin.
   * @param x new X to set
   * @param y new Y to set
   */
  @Override
  public final void moveTo(int x, int y) {
    // Sets an absolute origin, unlike translate(), which adds.
    this.offsetX = x;
    this.offsetY = y;
  }

  /**
   * Fills in a visual background.
   * @param color ARGB color tag.
   * @param x x-origin of the background.
   * @param y y-origin of the background.
   * @param width width of the background.
   * @param height height of the background.
   */
  @Override
  public final void fillRect(int color, int x, int y, int width, int height) {
    // Only the selected level draws; other levels just pass through.
    if (this.isDrawnLevel()) {
      // The pop below runs whether or not the push found an overlap, keeping the stack balanced.
      if (clipper.pushIntersection(this.offsetX + x, this.offsetY + y, width, height)) {
        Bounds clip = clipper.peekClip();
        this.paint.setColor(color);
        this.paint.setStyle(android.graphics.Paint.Style.FILL);
        this.canvas.drawRect((float)clip.left, (float)clip.top, (float)clip.right, (float)clip.bottom, this.paint);
        // Resets the shared paint to opaque black, 0xFF000000, for later users.
        this.paint.setColor(Color.BLACK);
      }

      clipper.popClip();
    }

  }

  /**
   * Renders a span of text using the android framework.
   * @param font loaded font bytes.
   * @param x the x-origin.
   * @param y the y-origin.
   * @param text the source text.
   * @param start the start of the displayed text.
   * @param end the end of the displayed text.
   */
  @Override
  public final void drawText(Scanner font, int x, int y, String text, int start, int end) {
    if (this.isDrawnLevel()) {
      FontPaint selFont = (FontPaint)font;
      // The clip stack is only read here, not pushed. The Android clip is saved and restored
      // around the text so that it doesn't outlast this call.
      this.canvas.save(Canvas.CLIP_SAVE_FLAG);
      Bounds clip = clipper.peekClip();
      this.canvas.clipRect((float)clip.left, (float)clip.top, (float)clip.right, (float)clip.bottom);
      this.canvas.drawText(text, start, end, (float)(this.offsetX + x), (float)(this.offsetY + y), selFont.paint);
      this.canvas.restore();
    }

  }

  /**
   * Fills a spatial point with a sprite.
   * @param sprite the sprite to fill in.
   * @param left X of the sprite.
   * @param top Y of the sprite.
   */
  @Override
  public final void drawObject(Object sprite, int left, int top) {
    if (this.isDrawnLevel()) {
      Bitmap bitmap = (Bitmap)sprite;
      if (clipper.pushIntersection(this.offsetX + left, this.offsetY + top, bitmap.getWidth(), bitmap.getHeight())) {
        Bounds clip = clipper.peekClip();
        this.dstRect.left = clip.left;
        this.dstRect.top = clip.top;
        this.dstRect.right = clip.right;
        this.dstRect.bottom = clip.bottom;
        // srcRect is the clipped area relative to the bitmap's top-left: a bitmap at x 50 clipped
        // from x 60 gives source left 10. dstRect is the same area on screen.
        this.srcRect.left = clip.left - (this.offsetX + left);
        this.srcRect.top = clip.top - (this.offsetY + top);
        this.srcRect.right = clip.right - (this.offsetX + left);
        this.srcRect.bottom = clip.bottom - (this.offsetY + top);
        this.canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, null);
      }

      clipper.popClip();
    }

  }

  /**
   * Sets a clip region.
   * @param left X-bounds.
   * @param top Y-bounds.
   * @param width bounded width.
   * @param height bounded height. 
   */
  @Override
  public final boolean clipRect(int left, int top, int width, int height) {
    // Relative to the current origin. Callers must call restore() afterwards whatever this
    // returns.
    return clipper.pushIntersection(this.offsetX + left, this.offsetY + top, width, height);
  }

  /**
   * Translates the pen by the specified units.
   * @param x x-units to translate.
   * @param y y-units to translate.
   */
  @Override
  public final void translate(int x, int y) {
    this.offsetX += x;
    this.offsetY += y;
  }

  /**
   * Advances to the next level when a context is set.
   *
   * @param x unused.
   * @param y unused.
   * @param width unused.
   * @param height unused.
   */
  @Override
  public final void placeVideo(int x, int y, int width, int height) {
    if (this.context != null) {
      // Each call moves one level on, capped at maxLevel. Without a context it does nothing.
      this.currentLevel = Math.min(this.currentLevel + 1, this.maxLevel);
    }
  }

  /**
   * Pops the current clip.
   */
  @Override
  public final void restore() {
    clipper.popClip();
  }

  /**
   * Returns the drawing clip.
   * @return the current clip.
   */
  @Override
  public final Bounds getClip() {
    return clipper.peekClip();
  }

  /**
   * Gets the x-origin in absolute coordinates.
   * @return  X-origin.
   */
  @Override
  public final int getOriginX() {
    return this.offsetX;
  }

  /**
   * Gets the y-origin in absolute coordinates.
   * @return  Y-origin.
   */
  @Override
  public final int getOriginY() {
    return this.offsetY;
  }
}

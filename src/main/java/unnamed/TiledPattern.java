package unnamed;

/**
 * Repeats a scene as tiles over the clip area.
 */
public final class TiledPattern implements Visitor {
  /**
   * the scene drawn in each tile.
   * @serial */
  private Visitor inner;

  /**
   * the tile width.
   * @serial */
  private final int tileWidth;

  /**
   * the tile height.
   * @serial */
  private final int tileHeight;

  /**
   * the x-offset.
   * @serial */
  private final int offsetX;

  /**
   * the y-offset.
   * @serial */
  private final int offsetY;

  /**
   * Makes a tiled pattern.
   * @param contents the overlay.
   * @param tileWidth width of the tile to repeat, in pixels.
   * @param tileHeight height of the tile to repeat, in pixels.
   * @param offsetX scroll offset X.
   * @param offsetY scroll offset Y.
   */
  public TiledPattern(Visitor contents, int tileWidth, int tileHeight, int offsetX, int offsetY) {
    // Tile sizes are divisors and loop steps below, so zero or negative values are refused.
    if (tileWidth > 0 && tileHeight > 0) {
      this.inner = contents;
      this.tileWidth  = tileWidth;
      this.tileHeight = tileHeight;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
    } else {
      throw new IllegalArgumentException("source width and height must be positive");
    }
  }

  /**
   * Renders the tiling.
   * @param canvas draw context.
   */
  @Override
  public final void visit(Canvas2 canvas) {
    if (this.inner != null) {
      // limit the nesting depth
      if (canvas.depth < 64) {
        // Past 64 nested levels the pattern is skipped without drawing.
        ++canvas.depth;
        int px = canvas.getOriginX();
        int py = canvas.getOriginY();
        Bounds clip = canvas.getClip();
        int startX = clip.left - px;
        int startY = clip.top - py;
        int endX = clip.right - px;
        int endY = clip.bottom - py;
        int pdx = this.offsetX + startX;
        int pdy = this.offsetY + startY;
        // Java's % keeps the dividend's sign, hence the branch. Both pull the first column back so
        // startX plus offsetX is a tile multiple: with tile 10, pdx 3 gives -3 and pdx -3 gives
        // -7.
        if (pdx < 0) {
          startX = startX + (-pdx % this.tileWidth) - this.tileWidth;
        } else {
          startX -= pdx % this.tileWidth;
        }

        if (pdy < 0) {
          startY = startY + (-pdy % this.tileHeight) - this.tileHeight;
        } else {
          startY -= pdy % this.tileHeight;
        }

        for (; startX < endX; startX += this.tileWidth) {
          int y = startY;

          while (y < endY) {
            canvas.moveTo(px + startX, py + y);
            if (canvas.clipRect(0, 0, this.tileWidth, this.tileHeight)) {
              this.inner.visit(canvas);
            }

            // restore() follows every clipRect() call, whether it returned true or false, keeping
            // pushes and pops paired.
            canvas.restore();
            y += this.tileHeight;
          }
        }

        // moveTo() replaced the origin, so it is put back for the caller.
        canvas.moveTo(px, py);
        --canvas.depth;
      }
    }
  }
}

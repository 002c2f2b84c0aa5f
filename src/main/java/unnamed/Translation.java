package unnamed;

/**
 * Changes the canvas translation so that the entire contents moves by the offset.
 */
public final class Translation extends Offset implements Visitor {
  /**
   * The next scene to draw.
   * @serial */
  private Visitor child;

  /**
   * Creates a translation filter from a scene and a set of original coordinates.
   * @param child this scene.
   * @param x modified X.
   * @param y modified Y.
   */
  public Translation(Visitor child, int x, int y) {
    super(x, y);
    this.child = child;
  }

  /**
   * Translates the target before rendering the inner.
   * @param canvas draw context.
   */
  @Override
  public final void visit(Canvas2 canvas) {
    if (this.child != null) {
      // limit the nesting depth
      if (canvas.depth < 64) {
        ++canvas.depth;
        // translate() adds to the origin, so the negated call undoes it. Deeper than 64 levels
        // the child is skipped.
        canvas.translate(this.offsetX, this.offsetY);
        this.child.visit(canvas);
        canvas.translate(-this.offsetX, -this.offsetY);
        --canvas.depth;
      }
    }
  }
}

package unnamed;

/**
 * A group of tags.
 */
public final class ElementGroup implements Visitor {

  /**
   * array of commands 
   * @serial
   */
  private int[] slotIndices = null;

  /**
   * array of bindings
   * @serial
   */
  private Slot[] slotValues = null;

  /**
   * scene to create
   * @serial
   */
  private RangeControl target;

  /**
   * Creates a block of commands.
   * @param target the scene to create.
   * @param indices the array of names.
   * @param values the binding array.
   * @param length length of arrays to use.
   */
  public ElementGroup(RangeControl target, int[] indices, Slot[] values, int length) {
    this.target = target;
    this.slotIndices = new int[length];
    this.slotValues = new Slot[length];
    // Only the first length entries are copied, and both arrays must hold at least that many.
    System.arraycopy(indices, 0, this.slotIndices, 0, length);
    System.arraycopy(values, 0, this.slotValues, 0, length);

    // Each binding's current value is applied once, in order, so a repeated name ends with its
    // last value.
    for(int i = 0; i < length; ++i) 
      target.applyCommand(indices[i], values[i].getLink().getValue());

  }

  @Override
  public final void visit(Canvas2 canvas) {
    canvas.beginFrame();
    if (canvas.isVisible()) {
      int length = this.slotValues.length;

      for(int i = 0; i < length; ++i) {
        Slot slot = this.slotValues[i];
        canvas.drawGroup(this.target, this.slotIndices[i], slot);
      }
    }

    // The target is drawn even when the frame isn't visible; only the drawGroup() calls depend on
    // isVisible().
    this.target.visit(canvas);
    canvas.endFrame();
  }
}

package unnamed;

/**
 * A group of tags.
 */
public final class ElementGroup implements Visitor {

  /**
   * array of commands 
   * @serial
   */
  private int[] commands = null;

  /**
   * array of bindings
   * @serial
   */
  private Slot[] slots = null;

  /**
   * scene to create
   * @serial
   */
  private RangeControl target;

  /**
   * Creates a block of commands.
   * @param target the scene to create.
   * @param commands the array of names.
   * @param slots the binding array.
   * @param length length of arrays to use.
   */
  public ElementGroup(RangeControl target, int[] commands, Slot[] slots, int length) {
    this.target = target;
    this.commands = new int[length];
    this.slots = new Slot[length];
    // Only the first length entries are copied, and both arrays must hold at least that many.
    System.arraycopy(commands, 0, this.commands, 0, length);
    System.arraycopy(slots, 0, this.slots, 0, length);

    // Each binding's current value is applied once, in order, so a repeated name ends with its
    // last value.
    for(int i = 0; i < length; ++i) 
      target.applyCommand(commands[i], slots[i].getLink().getValue());

  }

  @Override
  public final void visit(Canvas2 canvas) {
    canvas.beginGroup();
    if (canvas.appliesVars()) {
      int length = this.slots.length;

      for(int i = 0; i < length; ++i) {
        canvas.applyVar(this.target, this.commands[i], this.slots[i]);
      }
    }

    // The target is drawn even when the canvas applies no variables; only the applyVar() calls
    // depend on appliesVars().
    this.target.visit(canvas);
    canvas.endGroup();
  }
}

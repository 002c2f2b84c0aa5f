package unnamed;

/**
 * A region of selectable text.
 */
public final class SelectableText extends Offset implements Visitor {
  /**
   * The input text.
   * @serial */
  private String text;

  /**
   * the font source.
   */
  private Scanner font;

  /**
   * the first selection index.
   * @serial */
  private int selStart;
  
  /**
   * the last selection index.
   * @serial */
  private int selEnd;

  /**
   * Makes a region of selectable text.
   * @param font the input font.
   * @param text the input text.
   * @param x absolute X.
   * @param y absolute Y.
   * @param selStart first index of selection (inclusive).
   * @param length length of the selection.
   */
  public SelectableText(Scanner font, String text, int x, int y, int selStart, int length) {
    super(x, y);
    this.font = font;
    this.text = text;
    this.selStart = selStart;
    // The last argument is a length: start 2 with length 3 stores end 5.
    this.selEnd = selStart + length;
  }

  /**
   * Processes relative positioning and selection commands.
   * @param name the name of the event.
   * @param value parameter.
   */
  @Override
  public final void applyCommand(int name, int value) {
    // Names 12 and 13 clamp into 0 to text length. 14 selects one character. 15 and 16 size the
    // selection back from the end or forward from the start. Nothing here keeps start below end,
    // and visit() draws nothing then. Other names go to Offset.
    switch (name) {
      case 12:
        this.selStart = Math.max(0, Math.min(value, this.text.length()));
        break;
      case 13:
        this.selEnd = Math.max(0, Math.min(value, this.text.length()));
        break;
      case 14:
        this.selStart = Math.max(0, Math.min(value, this.text.length() - 1));
        this.selEnd = Math.min(this.selStart + 1, this.text.length());
        break;
      case 15:
        this.selStart = Math.max(0, this.selEnd - value);
        break;
      case 16:
        this.selEnd = Math.min(this.text.length(), this.selStart + value);
        break;
      default:
        super.applyCommand(name, value);
    }

  }

  /**
   * Draw the selected portion of the text.
   * @param canvas context.
   */
  @Override
  public final void visit(Canvas2 canvas) {
    // Null text and empty or inverted selections draw nothing.
    if (this.text != null && this.selEnd > this.selStart) {
      canvas.drawText(this.font, this.offsetX, this.offsetY, this.text, this.selStart, this.selEnd);
    }

  }
}

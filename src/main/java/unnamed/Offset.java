/*
 * Keeps an x and y offset that commands 0 and 1 overwrite, ignoring other commands; subclasses
 * draw or translate by it.
 */
package unnamed;

public abstract class Offset implements RangeControl {
  public int offsetX;
  public int offsetY;

  public Offset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  @Override
  public void applyCommand(int attr, int value) {
    switch (attr) {
      case 0:
        this.offsetX = value;
        break;
      case 1:
        this.offsetY = value;
    }

  }
}

package unnamed;

public abstract class ParamBlock implements RangeControl {
  public int x;
  public int y;
  public int width;
  public int height;

  public ParamBlock(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public void applyCommand(int name, int value) {
    // Names 0 to 3 set x, y, width and height directly. Names 4 to 7 take a far edge and store the
    // value minus the other field, e.g. name 4 with value 100 and x 30 gives width 70. Other names
    // are ignored.
    switch (name) {
      case 0:
        this.x = value;
        break;
      case 1:
        this.y = value;
        break;
      case 2:
        this.width = value;
        break;
      case 3:
        this.height = value;
        break;
      case 4:
        this.width = value - this.x;
        break;
      case 5:
        this.height = value - this.y;
        break;
      case 6:
        this.x = value - this.width;
        break;
      case 7:
        this.y = value - this.height;
    }

  }
}

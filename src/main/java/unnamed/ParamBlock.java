package unnamed;

public abstract class ParamBlock implements RangeControl {
  public int left;
  public int top;
  public int right;
  public int bottom;

  public ParamBlock(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  @Override
  public void applyCommand(int name, int value) {
    // Names 0 to 3 set an edge directly. Names 4 to 7 store the value minus the opposite edge,
    // e.g. name 4 with value 100 and left 30 gives right 70. Other names are ignored.
    switch (name) {
      case 0:
        this.left = value;
        break;
      case 1:
        this.top = value;
        break;
      case 2:
        this.right = value;
        break;
      case 3:
        this.bottom = value;
        break;
      case 4:
        this.right = value - this.left;
        break;
      case 5:
        this.bottom = value - this.top;
        break;
      case 6:
        this.left = value - this.right;
        break;
      case 7:
        this.top = value - this.bottom;
    }

  }
}

package unnamed;

/**
 * An AABB used for clipping.
 */
public final class Bounds {
  public int bottom;
  public int right;
  public int top;
  public int left;

  /**
   * Make an empty rectangle.
   */
  public Bounds() {
    // An empty rectangle uses inverted extremes, so isEmpty() is true and the first non-empty
    // union() replaces every edge.
    this.bottom = Integer.MIN_VALUE;
    this.right = Integer.MIN_VALUE;
    this.top = Integer.MAX_VALUE;
    this.left = Integer.MAX_VALUE;
  }

  /**
   * Makes a rectangle from the specified integer corners.
   * @param x1 initial X.
   * @param y1 initial Y.
   * @param x2 terminal X.
   * @param y2 terminal Y.
   */
  public Bounds(int x1, int y1, int x2, int y2) {
    this.left = x1;
    this.top = y1;
    this.right = x2;
    this.bottom = y2;
  }

  /**
   * Makes a copy of the specified rectangle.
   * @param rect rectangle to copy.
   */
  public Bounds(Bounds rect) {
    this.left = rect.left;
    this.top = rect.top;
    this.right = rect.right;
    this.bottom = rect.bottom;
  }

  /**
   * Grows to enclose another rectangle.
   * @param rect another rectangle.
   */
  public final void union(Bounds rect) {
    // An empty argument changes nothing. An empty receiver is overwritten whole, because mixing
    // its inverted or zero-size edges with real ones would give a wrong extent.
    if (!rect.isEmpty()) {
      if (this.isEmpty()) {
        this.left = rect.left;
        this.right = rect.right;
        this.top = rect.top;
        this.bottom = rect.bottom;
      } else {
        if (rect.left < this.left) {
          this.left = rect.left;
        }

        if (rect.right > this.right) {
          this.right = rect.right;
        }

        if (rect.top < this.top) {
          this.top = rect.top;
        }

        if (rect.bottom > this.bottom) {
          this.bottom = rect.bottom;
        }
      }
    }
  }

  /**
   * Returns true if the rect is empty.
   * @return true if empty.
   */
  public final boolean isEmpty() {
    // Zero width or zero height counts as empty, as does any inverted rectangle.
    return this.right <= this.left || this.bottom <= this.top;
  }

  /**
   * Returns the width.
   * @return width.
   */
  public final int width() {
    return this.right - this.left;
  }

  /**
   * Cuts away the part covered by another rectangle where it spans a whole side.
   * @param rect another rectangle.
   */
  public final void subtract(Bounds rect) {
    // Trims only where the other rectangle covers this one's full width or full height, so the
    // result stays a rectangle and partial overlaps leave it unchanged. E.g. this 0,0,100,100 and
    // other 0,0,100,30 gives top 30.
    if (rect.left <= this.left && rect.right >= this.right) {
      if (this.top < rect.bottom && rect.top <= this.top) {
        this.top = rect.bottom;
      }

      if (rect.bottom > this.bottom && rect.top <= this.bottom) {
        this.bottom = rect.top;
      }
    }

    if (rect.top <= this.top && rect.bottom >= this.bottom) {
      if (this.right > rect.left && rect.right >= this.right) {
        this.right = rect.left;
      }

      if (this.left < rect.right && rect.left <= this.left) {
        this.left = rect.right;
      }
    }
  }

  /**
   * Returns the height.
   * @return  height.
   */
  public final int height() {
    return this.bottom - this.top;
  }

  /**
   * Compares with another rectangle for equality.
   * @param obj another rectangle.
   * @return equality.
   */
  @Override
  public final boolean equals(Object obj) {
    boolean result;
    if (this == obj) {
      result = true;
    } else if (!(obj instanceof Bounds)) {
      result = false;
    } else {
      Bounds other = (Bounds)obj;
      // All empty rectangles compare equal whatever their edges, which matches hashCode()
      // returning 0 for them.
      if (this.isEmpty()) {
        result = other.isEmpty();
      } else {
        result = this.left == other.left && this.top == other.top && this.right == other.right && this.bottom == other.bottom;
      }
    }

    return result;
  }

  /**
   * Gets the hashcode for this rectangle.
   * @return this rectangle's hashcode.
   */
  @Override
  public final int hashCode() {
    return this.isEmpty() ? 0 : this.left + (this.top << 16) + (this.right << 8) + (this.bottom << 24);
  }
}

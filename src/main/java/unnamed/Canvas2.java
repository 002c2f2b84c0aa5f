/*
 * Abstract drawing target that scene nodes visit, holding a current origin, a clip that clipRect
 * narrows and restore undoes, and a nesting depth.
 */
package unnamed;

public abstract class Canvas2 {
    /**
     * Nesting level that group nodes raise around their children and lower afterwards; they stop
     * descending at 64.
     */
    public int depth;

    /**
     * Moves to an absolute origin by translating by the difference from the current one; e.g. from
     * (10, 5) to (3, 5) translates by (-7, 0).
     */
    public void moveTo(int x, int y) {
        this.translate(x - this.getOriginX(), y - this.getOriginY());
    }

    public abstract void fillRect(int color, int x, int y, int width, int height);

    public abstract void drawText(Scanner font, int x, int y, String text, int start, int end);

    public abstract void applyVar(RangeControl target, int command, Slot slot);

    public abstract void drawObject(Object object, int x, int y);

    public abstract boolean clipRect(int x, int y, int width, int height);

    public abstract void translate(int dx, int dy);

    public abstract void placeVideo(int x, int y, int width, int height);

    public abstract void restore();

    public abstract Bounds getClip();

    public abstract int getOriginX();

    public abstract int getOriginY();

    public abstract void beginGroup();

    public abstract boolean appliesVars();

    public abstract void endGroup();

    public abstract void flush();
}

/*
 * Node that draws its inner node clipped to its own rectangle, skipping a null inner node and
 * stopping at canvas depth 64.
 */
package unnamed;

public final class ClippedGroup extends ParamBlock implements Visitor {
    private final Visitor inner;

    public ClippedGroup(Visitor inner, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.inner = inner;
    }

    @Override
    public final void visit(Canvas2 canvas) {
        if (this.inner != null && canvas.depth < 64) {
            ++canvas.depth;
            if (canvas.clipRect(this.x, this.y, this.width, this.height)) {
                this.inner.visit(canvas);
            }

            // restore runs even when clipRect reports nothing visible, so every clipRect call is
            // paired with one restore.
            canvas.restore();
            --canvas.depth;
        }
    }
}

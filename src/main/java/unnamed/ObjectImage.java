/*
 * Leaf node that draws one platform object at its offset, which starts at (0, 0); a null object
 * draws nothing.
 */
package unnamed;

public class ObjectImage extends Offset implements Visitor {
    public final Object object;

    public ObjectImage(Object object) {
        super(0, 0);
        this.object = object;
    }

    @Override
    public final void visit(Canvas2 canvas) {
        if (this.object != null) {
            canvas.drawObject(this.object, this.offsetX, this.offsetY);
        }

    }
}

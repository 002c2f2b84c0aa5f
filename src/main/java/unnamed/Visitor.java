package unnamed;

/**
 * A drawable node: draws itself, and its children, onto a canvas.
 */
public interface Visitor {
    void visit(Canvas2 canvas);
}

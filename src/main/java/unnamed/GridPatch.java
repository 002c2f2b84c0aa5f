package unnamed;

/**
 * One cell of a source drawable (paint.glyph): the (x, y, width, height) part of the source is
 * drawn at the origin moved by (offsetX, offsetY), no larger than maxWidth by maxHeight.
 */
public final class GridPatch implements Visitor {
    private final Visitor source;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int maxWidth;
    private final int maxHeight;
    private final int offsetX;
    private final int offsetY;

    public GridPatch(Visitor source, int x, int y, int width, int height, int maxWidth, int maxHeight, int offsetX, int offsetY) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final void visit(Canvas2 canvas) {
        if (this.source != null && canvas.depth < 64) {
            ++canvas.depth;
            int originX = canvas.getOriginX();
            int originY = canvas.getOriginY();
            // Shifts the source so that (x, y) lands on the origin plus the offset, then clips to
            // the cell. Every clipRect is paired with one restore.
            canvas.moveTo(originX + this.offsetX - this.x, originY + this.offsetY - this.y);
            if (canvas.clipRect(this.x, this.y, Math.min(this.width, this.maxWidth), Math.min(this.height, this.maxHeight))) {
                this.source.visit(canvas);
            }

            canvas.restore();
            canvas.moveTo(originX, originY);
            --canvas.depth;
        }
    }
}

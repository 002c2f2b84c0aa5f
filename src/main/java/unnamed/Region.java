package unnamed;

/**
 * The video window (paint.video): marks where playing video shows through.
 */
public final class Region extends ParamBlock implements Visitor {
    public Region(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    @Override
    public final void visit(Canvas2 canvas) {
        canvas.placeVideo(this.x, this.y, this.width, this.height);
    }
}

package unnamed;

/**
 * Commands first reach ParamBlock, then are folded into color by ResultDispatcher.foldColor. The
 * constructor's color enters as command 11.
 */
public final class SizedViewport extends ParamBlock implements Visitor {
    private int color;

    public SizedViewport(int color, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.color = ResultDispatcher.foldColor(0, 11, color);
    }

    @Override
    public final void applyCommand(int command, int value) {
        super.applyCommand(command, value);
        this.color = ResultDispatcher.foldColor(this.color, command, value);
    }

    @Override
    public final void visit(Canvas2 canvas) {
        canvas.fillRect(this.color, this.x, this.y, this.width, this.height);
    }
}

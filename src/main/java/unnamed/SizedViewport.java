package unnamed;

/**
 * Commands first reach ParamBlock, then are folded into eased by ResultDispatcher.setByte. The
 * constructor's value enters as command 11.
 */
public final class SizedViewport extends ParamBlock implements Visitor {
    private int eased;

    public SizedViewport(int value, int left, int top, int right, int bottom) {
        super(left, top, right, bottom);
        this.eased = ResultDispatcher.setByte(0, 11, value);
    }

    @Override
    public final void applyCommand(int command, int value) {
        super.applyCommand(command, value);
        this.eased = ResultDispatcher.setByte(this.eased, command, value);
    }

    @Override
    public final void visit(Canvas2 canvas) {
        canvas.fillRect(this.eased, this.left, this.top, this.right, this.bottom);
    }
}

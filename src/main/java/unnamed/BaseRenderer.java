package unnamed;

/**
 * A canvas that draws nothing itself. flush only lets the owner cancel scheduling when nothing is
 * pending.
 */
public abstract class BaseRenderer extends Canvas2 {
    private final ScreenHost owner;

    public BaseRenderer(ScreenHost owner) {
        this.owner = owner;
        ScreenHost.isAccelerated();
    }

    @Override
    public final void drawGroup(RangeControl group, int index, Slot slot) {
    }

    @Override
    public final void beginFrame() {
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final void endFrame() {
    }

    @Override
    public final void flush() {
        this.owner.requestRedraw();
    }
}

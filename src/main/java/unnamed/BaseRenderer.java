/*
 * Canvas base tied to a ScreenHost that ignores variable binding and grouping; its flush asks the
 * owner to cancel the animation thread when nothing is pending.
 */
package unnamed;

public abstract class BaseRenderer extends Canvas2 {
    private final ScreenHost owner;

    public BaseRenderer(ScreenHost owner) {
        this.owner = owner;
        ScreenHost.isAccelerated();
    }

    @Override
    public final void applyVar(RangeControl target, int command, Slot slot) {
    }

    @Override
    public final void beginGroup() {
    }

    @Override
    public final boolean appliesVars() {
        return false;
    }

    @Override
    public final void endGroup() {
    }

    @Override
    public final void flush() {
        this.owner.cancelIfIdle();
    }
}

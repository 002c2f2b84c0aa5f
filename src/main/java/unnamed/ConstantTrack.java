package unnamed;

/**
 * Fixed value: advanceTo is always false, the slope is always 0, and attach ignores its
 * predecessor.
 */
public final class ConstantTrack implements Link {
    private int value;

    public ConstantTrack(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }

    @Override
    public final void attach(Link previous, int time) {
    }

    @Override
    public final boolean advanceTo(int time) {
        return false;
    }

    @Override
    public final int getSlope() {
        return 0;
    }
}

/*
 * Variable slot holding its current track; a new track is attached to the old one at the shared
 * currentTime so it can start from the old value.
 */
package unnamed;

public final class FrameHolder implements Slot {
    private Link track;
    /**
     * Set by ScreenHost before slots are read or their tracks replaced.
     */
    public static int currentTime;

    public FrameHolder(int value) {
        this.track = new ConstantTrack(value);
    }

    @Override
    public final Link getLink() {
        return this.track;
    }

    @Override
    public final void setLink(Link next) {
        next.attach(this.track, currentTime);
        this.track = next;
    }
}

/*
 * Screen region whose scene root a ScreenHost animates, and which counts loops. Each clip that
 * empties its bounds marks a loop's end, and the next reset turns that into an increment of
 * loopCount. Size changes can be reported to a ControlPort. setRoot makes this the host's active
 * screen. The video rectangle last passed to computeDirtyRegion is kept for getVideoRect.
 */
package unnamed;

public final class AnimatedScreen extends SizedRegion implements Sequence {
    private int loopCount;
    private boolean atEnd;
    ClipListener changeListener;
    private int screenId;
    private boolean finished;
    private final ScreenHost screenHost;
    private ControlPort eventSink;
    private Bounds videoRect;

    public AnimatedScreen(int id, ScreenHost screenHost, ControlPort eventSink, Visitor root, RenderHost renderHost) {
        super(renderHost);
        this.screenId = 1;
        this.root = root;
        this.screenHost = screenHost;
        this.eventSink = eventSink;
    }

    @Override
    public final int configure(int flags, Visitor root) {
        // Delegates only when the render host is an IndexedScreen; any other host gets -1 back and
        // nothing is applied.
        return this.host instanceof IndexedScreen ? ((IndexedScreen)this.host).configure(flags, root) : -1;
    }

    /**
     * Clipping to nothing marks the end of a loop: atEnd is set for getLoopCounts, and finished
     * lets reset advance loopCount.
     */
    @Override
    public final synchronized Visitor applyClip(Bounds clip) {
        this.bounds.subtract(clip);
        if (this.bounds.isEmpty()) {
            this.atEnd = true;
            this.finished = true;
        } else {
            this.finished = false;
        }

        return this.root;
    }

    /**
     * Kept so that ScreenHost.run can spot a new video rectangle and notify changeListener.
     */
    @Override
    public final synchronized Bounds computeDirtyRegion(int step, Bounds bounds, Bounds videoRect) {
        this.videoRect = videoRect;
        return super.computeDirtyRegion(step, bounds, videoRect);
    }

    public final void setSize(int width, int height, boolean notify) {
        ControlPort sink;
        synchronized(this) {
            // A repeated call with the same size returns early, so no resize event is sent for it.
            if (this.width == width && this.height == height) {
                return;
            }

            super.setSize(width, height);
            sink = this.eventSink;
        }

        // The sink is read under the lock but called after releasing it, so screenResized runs
        // without this screen's monitor held.
        if (sink != null && notify) {
            sink.screenResized(19, width, height, this.screenId);
        }

    }

    @Override
    public final void setRoot(Visitor root) {
        super.setRoot(root);
        // Registering with the host marks this as the active screen and schedules the animation
        // thread before the render host is attached.
        this.screenHost.setScreen(this);
        this.host.attachToActivity();
    }

    public final synchronized void setChangeListener(ClipListener listener) {
        this.changeListener = listener;
    }

    @Override
    public final synchronized int[] getLoopCounts() {
        // The second count includes a loop that has ended but not yet been reset; e.g. loopCount 2
        // with atEnd set returns {2, 3}.
        return new int[]{this.loopCount, this.loopCount + (this.atEnd ? 1 : 0)};
    }

    @Override
    public final int getId() {
        return this.screenId;
    }

    @Override
    public final synchronized void reset() {
        // Only a finished loop is counted, so a reset after a clip that left bounds non-empty
        // leaves loopCount unchanged.
        if (this.finished) {
            ++this.loopCount;
            this.atEnd = false;
        }

    }

    public final synchronized Bounds getVideoRect() {
        return this.videoRect;
    }
}

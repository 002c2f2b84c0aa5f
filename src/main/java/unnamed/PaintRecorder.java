/*
 * A Canvas2 that draws nothing and records instead which screen area a paint pass would change.
 * reset starts a pass with a frame time and a full-screen clip. applyVar advances each slot's link
 * to that time and, when one still changes, sets dirty and makes the current group depth the
 * cutoff. Each draw made at depth at or above the cutoff is offset by the origin, clipped by the
 * ClipStack and unioned into bounds. placeVideo records the video rectangle, and callers read
 * isDirty, getBounds and getVideoRect after the pass.
 */
package unnamed;

public
final class PaintRecorder extends Canvas2 {

    private int frameTime;
    private Bounds lastVideoRect;
    private Bounds videoRect;
    private boolean dirty;
    /**
     * Integer.MAX_VALUE means nothing is being recorded.
     */
    private int cutoff;
    private int groupDepth;
    private int offsetY;
    private Bounds bounds;
    private int offsetX;

    private final ScreenHost engine;
    private final ClipStack clips = new ClipStack();


    public PaintRecorder(ScreenHost engine) {
        this.engine = engine;
    }

    @Override
    public final void flush() {
    }


    @Override
    public final boolean clipRect(int x, int y, int width, int height) {
        return this.clips.pushIntersection(this.offsetX + x, this.offsetY + y, width, height);
    }

    @Override
    public final void fillRect(int color, int x, int y, int width, int height) {
        if(this.reachedCutoff()) {
            // Pushing the rectangle and popping it again yields it clipped to the current clip,
            // and leaves the stack as it was.
            this.clips.pushIntersection(this.offsetX + x, this.offsetY + y, width, height);
            this.bounds.union(this.clips.popClip());
        }

    }

    private boolean reachedCutoff() {
        return this.groupDepth >= this.cutoff;
    }

    @Override
    public final void placeVideo(int x, int y, int width, int height) {
        int left = this.offsetX + x;
        int top = this.offsetY + y;
        int right = left + width;
        int bottom = top + height;
        // An unmoved video keeps the same Bounds object as the previous pass.
        if(this.lastVideoRect != null && left == this.lastVideoRect.left && top == this.lastVideoRect.top && right == this.lastVideoRect.right && bottom == this.lastVideoRect.bottom) {
            this.videoRect = this.lastVideoRect;
        } else {
            this.videoRect = new Bounds(left, top, right, bottom);
        }

        if(this.reachedCutoff()) {
            this.clips.pushIntersection(left, top, width, height);
            this.bounds.union(this.clips.popClip());
        }

    }

    @Override
    public final void restore() {
        this.clips.popClip();
    }


    @Override
    public final void drawObject(Object item, int x, int y) {
        if(this.reachedCutoff()) {
            this.clips.pushIntersection(this.offsetX + x, this.offsetY + y, this.engine.imageWidth(item), this.engine.imageHeight(item));
            this.bounds.union(this.clips.popClip());
        }

    }

    @Override
    public final void drawText(Scanner font, int x, int y, String text, int start, int end) {
        if(this.reachedCutoff()) {
            // The text extent is not measured, so the whole current clip is counted.
            this.bounds.union(this.clips.peekClip());
        }

    }

    @Override
    public final Bounds getClip() {
        return this.clips.peekClip();
    }

    @Override
    public final int getOriginX() {
        return this.offsetX;
    }

    @Override
    public final int getOriginY() {
        return this.offsetY;
    }

    @Override
    public final void moveTo(int x, int y) {
        // Sets the origin outright, while translate moves it relative to where it is.
        this.offsetX = x;
        this.offsetY = y;
    }

    @Override
    public final void beginGroup() {
        ++this.groupDepth;
    }

    @Override
    public final void endGroup() {
        --this.groupDepth;
        // Leaving the group that set the cutoff turns recording off again. With a cutoff of 2,
        // returning to depth 1 resets it.
        if(this.cutoff > this.groupDepth) {
            this.cutoff = Integer.MAX_VALUE;
        }

    }

    @Override
    public final boolean appliesVars() {
        return true;
    }

    @Override
    public final void applyVar(RangeControl control, int command, Slot slot) {
        // The slot stays locked while its link is advanced and its value applied, so the command
        // sees the value that was checked.
        synchronized(slot) {
            Link link = slot.getLink();
            // The first group whose link is still changing at frameTime starts recording at the
            // current depth; later matches keep the outer cutoff.
            if(link.advanceTo(this.frameTime) && this.cutoff == Integer.MAX_VALUE) {
                this.dirty = true;
                this.cutoff = this.groupDepth;
            }

            control.applyCommand(command, link.getValue());
        }
    }
    @Override
    public final void translate(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }

    /**
     * Must run before each pass. previous becomes lastVideoRect, and the cutoff is reset so
     * nothing is recorded until applyVar finds a changing link.
     */
    final void reset(int frameTime, Bounds previous, int width, int height) {
        this.offsetY = 0;
        this.offsetX = 0;
        this.videoRect = null;
        this.frameTime = frameTime;
        this.lastVideoRect = previous;
        this.bounds = new Bounds();
        this.clips.resetClip(0, 0, width, height);
        this.dirty = false;
        this.groupDepth = 0;
        this.cutoff = Integer.MAX_VALUE;
    }


    public final boolean isDirty() {
        return this.dirty;
    }
    public final Bounds getVideoRect() {
        return this.videoRect;
    }
    public final Bounds getBounds() {
        return this.bounds;
    }
}

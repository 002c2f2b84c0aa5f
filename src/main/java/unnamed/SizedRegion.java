/*
 * Tracks a region's size, a root Visitor and a remaining Bounds, all under the object lock.
 * setSize and setRoot reset bounds to the full area, applyClip subtracts from it, and
 * computeDirtyRegion joins it with this pass's and the previous pass's dirty areas.
 */
package unnamed;

/**
 * getWidth returns the width and getHeight returns the height.
 */
public
class SizedRegion implements Tracker {
    int width;
    int height;
    Visitor root;
    Bounds bounds;

    private int version;
    private Bounds lastBounds;
    public final RenderHost host;

    public SizedRegion(RenderHost host) {
        this.host=host;
        this.lastBounds = new Bounds();
    }

    @Override
    public final synchronized int getWidth() {
        return this.width;
    }

    public final synchronized void setSize(int width, int height) {
        if(width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            this.bounds = new Bounds(0, 0, width, height);
        }

    }

    public synchronized void reset() {
    }

    /**
     * Narrows bounds in place, so setSize or setRoot must have run first.
     */
    public synchronized Visitor applyClip(Bounds bounds) {
        this.bounds.subtract(bounds);
        return this.root;
    }

    /**
     * A higher version repaints the full area and restarts bounds from it. Otherwise the result is
     * bounds joined with this pass's and the last pass's dirty areas, returned as a copy. Example:
     * version 3 after 2 gives 0,0 to width,height.
     */
    public synchronized Bounds computeDirtyRegion(int version, Bounds dirtyNow, Bounds videoRect) {
        Bounds region;
        if(version > this.version) {
            region = new Bounds(0, 0, this.width, this.height);
            this.bounds = new Bounds(region);
            this.lastBounds.union(dirtyNow);
            this.version = version;
        } else {
            region = this.bounds;
            Bounds previous = this.lastBounds;
            previous.union(dirtyNow);
            region.union(previous);
            region = new Bounds(region);
            // dirtyNow is kept by reference for the next call, so the caller must not change it
            // afterwards.
            this.lastBounds = dirtyNow;
        }

        return region;
    }

    @Override
    public synchronized void setRoot(Visitor root) {
        this.root = root;
        this.bounds = new Bounds(0, 0, this.width, this.height);
    }

    @Override
    public final synchronized int getHeight() {
        return this.height;
    }



}

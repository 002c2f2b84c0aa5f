/*
 * Fixed stack of 64 preallocated clip rectangles. resetClip sets the base entry, pushIntersection
 * pushes the intersection of the top with a new rectangle, and popClip drops back a level. Entries
 * are reused rather than allocated, so a returned Bounds changes when a later push writes the same
 * slot.
 */
package unnamed;

public final class ClipStack {
    private Bounds[] stack = null;
    private int top = 0;

    public ClipStack() {
        this.stack = new Bounds[64];

        for(int index = 0; index < 64; ++index) {
            this.stack[index] = new Bounds();
        }

    }

    public final Bounds popClip() {
        // Returns the entry being removed, not the new top; at the base it returns the base and
        // does not move.
        return this.top > 0 ? this.stack[this.top--] : this.stack[0];
    }

    public final Bounds resetClip(int x, int y, int width, int height) {
        this.top = 0;
        this.stack[this.top].left = x;
        this.stack[this.top].top = y;
        this.stack[this.top].right = x + width;
        this.stack[this.top].bottom = y + height;
        return this.stack[0];
    }

    public final Bounds peekClip() {
        return this.stack[this.top];
    }

    public final boolean pushIntersection(int x, int y, int width, int height) {
        // The last slot is index 63; a refused push leaves top unchanged, so popping for it would
        // drop an earlier level.
        if (this.top >= 63) {
            return false;
        } else {
            Bounds current = this.stack[this.top];
            Bounds next = this.stack[++this.top];
            int right = x + width;
            int bottom = y + height;
            int clipLeft = current.left;
            int clipTop = current.top;
            int clipRight = current.right;
            int clipBottom = current.bottom;
            // Keeps the larger left and top and the smaller right and bottom; e.g. clip
            // (0,0)-(100,50) and a 40x40 rect at (80,20) give (80,20)-(100,50).
            if (clipLeft <= x) {
                clipLeft = x;
            }

            if (clipTop <= y) {
                clipTop = y;
            }

            if (clipRight < right) {
                right = clipRight;
            }

            if (clipBottom >= bottom) {
                clipBottom = bottom;
            }

            next.left = clipLeft;
            next.top = clipTop;
            next.right = right;
            next.bottom = clipBottom;
            // The entry is pushed even when empty; false only tells the caller that nothing inside
            // is visible.
            return right > clipLeft && clipBottom > clipTop;
        }
    }
}

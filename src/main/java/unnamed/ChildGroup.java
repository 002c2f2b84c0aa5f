/*
 * Group node that visits a window [start, end) of a fixed child array, and whose commands 12 to 16
 * move the window's edges within the array.
 */
package unnamed;

import java.util.Vector;

public final class ChildGroup implements Visitor, RangeControl {
    private int start = 0;
    private int end;
    private final Visitor[] children;

    /**
     * The vector's elements are copied once, so later changes to the vector have no effect; the
     * window starts out covering every child.
     */
    public ChildGroup(Vector nodes) {
        this.end = nodes.size();
        this.children = new Visitor[this.end];
        nodes.copyInto(this.children);
    }

    @Override
    public final void applyCommand(int command, int value) {
        switch(command) {
            case 12:
                this.start = Math.max(0, Math.min(this.children.length, value));
                break;
            case 13:
                this.end = Math.max(0, Math.min(this.children.length, value));
                break;
            case 14:
                // Command 14 selects a single child; e.g. value 9 with 5 children gives start 4,
                // end 5.
                this.start = Math.max(0, Math.min(this.children.length - 1, value));
                this.end = this.start + 1;
                break;
            case 15:
                // Command 15 keeps end and counts value children back from it; command 16 keeps
                // start and counts forward.
                this.start = Math.max(0, this.end - value);
                break;
            case 16:
                this.end = Math.min(this.children.length, this.start + value);
        }

    }

    @Override
    public final void visit(Canvas2 canvas) {
        if (canvas.depth < 64) {
            canvas.depth++;
            int originX = canvas.getOriginX();
            int originY = canvas.getOriginY();

            for(int index = this.start; index < this.end; ++index) {
                Visitor child = this.children[index];
                if (child != null) {
                    child.visit(canvas);
                }
            }

            // Restores the origin saved before the children, since any child may have translated
            // the canvas.
            canvas.moveTo(originX, originY);
            --canvas.depth;
        }
    }
}

/*
 * Draws a content node as a nine-slice frame, stretching a source area that ends at (right,
 * bottom) to a target that ends at (outerRight, outerBottom). The corners are copied once, the
 * edge strips are tiled along the sides, and the middle is tiled in both directions unless flag
 * bit 1 is set. Each piece moves the canvas origin so that its source cell lands at its target and
 * clips to that cell before visiting the content. Corner sizes come from leftInset and topInset on
 * both sides.
 */
package unnamed;

public final class NinePatch implements Visitor {
    private int originX;
    private int originY;
    private Visitor content;
    private final int leftInset;
    private final int topInset;
    private final int right;
    private final int bottom;
    private final int outerRight;
    private final int outerBottom;
    private final int flags;

    public NinePatch(Visitor content, int leftInset, int topInset, int right, int bottom, int outerRight, int outerBottom, int flags) {
        this.content = content;
        this.leftInset = leftInset;
        this.topInset = topInset;
        this.right = right;
        this.bottom = bottom;
        this.outerRight = outerRight;
        this.outerBottom = outerBottom;
        this.flags = flags;
    }

    /**
     * Offsets the saved origin by dest minus src, so the content's point (srcX, srcY) is drawn at
     * (destX, destY), then clips to the source cell; e.g. srcX 10 and destX 40 move the origin 30
     * right.
     */
    private void drawCell(Canvas2 canvas, int srcX, int srcY, int width, int height, int destX, int destY) {
        canvas.moveTo(this.originX + destX - srcX, this.originY + destY - srcY);
        if (canvas.clipRect(srcX, srcY, width, height)) {
            this.content.visit(canvas);
        }

        // restore follows every clipRect, visible or not, so clip levels stay balanced.
        canvas.restore();
    }

    private void drawRow(Canvas2 canvas, int srcX, int srcY, int width, int height, int span, int destY) {
        // Repeats a width-wide source strip across span, trimming the last copy; e.g. width 10 and
        // span 25 draw 10, 10 and 5. Copies start at srcX, so the first lines up with the source.
        for(int offset = 0; offset < span; offset += width) {
            this.drawCell(canvas, srcX, srcY, Math.min(width, span - offset), height, srcX + offset, destY);
        }

    }

    private void drawColumn(Canvas2 canvas, int srcX, int srcY, int width, int height, int span, int destX) {
        // Vertical counterpart of drawRow, stepping by height and starting copies at srcY.
        for(int offset = 0; offset < span; offset += height) {
            this.drawCell(canvas, srcX, srcY, width, Math.min(height, span - offset), destX, srcY + offset);
        }

    }

    @Override
    public final void visit(Canvas2 canvas) {
        if (this.content != null && canvas.depth < 64) {
            ++canvas.depth;
            // The origin is saved in fields because drawCell places every piece relative to it.
            this.originX = canvas.getOriginX();
            this.originY = canvas.getOriginY();
            // Example: leftInset 8, right 40 and outerRight 100 give a source middle 24 wide (8 to
            // 32) and a target middle 84 wide (8 to 92), so the top strip is tiled as 24, 24, 24
            // and 12.
            int rightSourceX = this.right - this.leftInset;
            int bottomSourceY = this.bottom - this.topInset;
            int rightTargetX = this.outerRight - this.leftInset;
            int bottomTargetY = this.outerBottom - this.topInset;
            int middleWidth = rightSourceX - this.leftInset;
            int middleHeight = bottomSourceY - this.topInset;
            int targetWidth = rightTargetX - this.leftInset;
            int targetHeight = bottomTargetY - this.topInset;
            // Tiling steps by the middle size, so an empty source middle skips the centre instead
            // of looping without advancing.
            if ((this.flags & 1) == 0 && middleWidth > 0 && middleHeight > 0) {
                int insetX = this.leftInset;
                int insetY = this.topInset;

                for(int dx = 0; dx < targetWidth; dx += middleWidth) {
                    for(int dy = 0; dy < targetHeight; dy += middleHeight) {
                        this.drawCell(canvas, insetX, insetY, Math.min(middleWidth, targetWidth - dx), Math.min(middleHeight, targetHeight - dy), insetX + dx, insetY + dy);
                    }
                }
            }

            // Same guard as the centre: a zero step would never reach the target span.
            if (middleWidth > 0) {
                this.drawRow(canvas, this.leftInset, 0, middleWidth, this.topInset, targetWidth, 0);
                this.drawRow(canvas, this.leftInset, bottomSourceY, middleWidth, this.topInset, targetWidth, bottomTargetY);
            }

            if (middleHeight > 0) {
                this.drawColumn(canvas, 0, this.topInset, this.leftInset, middleHeight, targetHeight, 0);
                this.drawColumn(canvas, rightSourceX, this.topInset, this.leftInset, middleHeight, targetHeight, rightTargetX);
            }

            // The four corners are drawn last, once each, at the target corners.
            this.drawCell(canvas, 0, 0, this.leftInset, this.topInset, 0, 0);
            this.drawCell(canvas, 0, bottomSourceY, this.leftInset, this.topInset, 0, bottomTargetY);
            this.drawCell(canvas, rightSourceX, 0, this.leftInset, this.topInset, rightTargetX, 0);
            this.drawCell(canvas, rightSourceX, bottomSourceY, this.leftInset, this.topInset, rightTargetX, bottomTargetY);
            // Returns to the saved origin, since drawCell leaves it moved.
            canvas.moveTo(this.originX, this.originY);
            --canvas.depth;
        }
    }
}

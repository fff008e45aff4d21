/**
 * Bounds — simple (x, y, width, height) rectangle tracker.
 *
 * expandTo() grows the rectangle so it covers several rectangles.
 */
public class Bounds {

    int x;       // left edge
    int y;       // top edge
    int width;   // total width
    int height;  // total height

    /**
     * "Expand" this rectangle to also cover the rectangle (x, y, width, height).
     * A rectangle with width 0 is ignored.
     *
     * If this rectangle is empty (width <= 0), it is simply set to the given rectangle.
     * Otherwise, it grows to cover BOTH the original AND the given rectangle.
     */
    public void expandTo(int x, int y, int width, int height) {
        // Only width 0 is ignored. An empty target (width <= 0) is replaced outright. e.g.
        // (0,0,10,10) expanded by (5,5,10,10) becomes (0,0,15,15).
        if (width != 0) {
            if (this.width <= 0) {
                // Bounds is empty — just set it to this rectangle
                setBounds(x, y, width, height);
                return;
            }
            // Find the rightmost/bottommost edges of both rectangles
            int right = Math.max(x + width, this.x + this.width);
            int bottom = Math.max(y + height, this.y + this.height);

            // The new x/y are the left/top of the UNION of the two rectangles
            this.x = Math.min(x, this.x);
            this.y = Math.min(y, this.y);
            this.width = right - this.x;
            this.height = bottom - this.y;
        }
    }

    /**
     * Directly SET the bounds (not expand — replace).
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x      = x;
        this.y      = y;
        this.width  = width;
        this.height = height;
    }
}

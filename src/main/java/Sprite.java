import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite — wraps one Image + an anchor offset for drawing.
 *
 * Used, for example, as a character portrait in the dialog screen (StoryScene).
 *
 * The 'basePoints' array (byte[]) holds anchor offsets for positioning:
 *   basePoints[0] = X offset
 *   basePoints[1] = Y offset
 */
class Sprite {

    // The image for this sprite
    Image image;

    // Anchor offsets for positioning — typically byte[2] = {x, y}
    byte[] basePoints;

    // Default constructor (no image, no points)
    public Sprite() { }

    /**
     * Constructor.
     *
     * @param image  The sprite image.
     * @param anchor Anchor offset bytes {x, y}.  If null, defaults to {0, 0}.
     */
    public Sprite(Image image, byte[] anchor) {
        this.image  = image;
        this.basePoints = anchor;
        // Fix null anchors to zero-offset defaults
        if (this.basePoints == null) {
            this.basePoints = new byte[2];
            this.basePoints[0] = 0;
            this.basePoints[1] = 0;
        }
    }

    /**
     * Release the image reference so the GC can reclaim the memory.
     */
    public void releaseImage() {
        // Drawing afterwards passes null to drawImage, which MIDP rejects with a
        // NullPointerException.
        this.image = null;
    }

    // ── Draw methods ──────────────────────────────────────────────────────

    /** Draw at bottom-left anchor */
    public void drawBottomLeft(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.BOTTOM|Graphics.LEFT);
    }

    /** Draw at bottom-right anchor */
    public void drawBottomRight(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.BOTTOM|Graphics.RIGHT);
    }

    /**
     * Draw with the anchor offset added to the position.
     *
     * @param g  Graphics object.
     * @param x  Target X.
     * @param y  Target Y.
     * @param unused Not used.
     */
    public void drawWithOffset(Graphics g, int x, int y, int unused) {
        // Offsets are signed bytes, so each ranges from -128 to 127 pixels.
        g.drawImage(this.image,
            x + this.basePoints[0],
            y + this.basePoints[1],
            Graphics.TOP|Graphics.LEFT);
    }

    /** Draw centered horizontally at a given y */
    public void drawTopCenterAt(Graphics g, int y) {
        // x is always GameScreen.centerX; basePoints[0] is not applied here.
        g.drawImage(this.image,
            GameScreen.centerX,
            y + this.basePoints[1],
            Graphics.TOP|Graphics.HCENTER);
    }
}

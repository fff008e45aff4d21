/**
 * MenuCursor — standalone selection cursor for menus.
 *
 * Keeps an index with wrap-around.
 *
 * Two key modes:
 *   0 (default) = vertical:   keys -1/50 → previous, keys -2/56 → next
 *   1           = horizontal: keys -3/52 → previous, keys -4/54 → next
 *   In both modes -6/-5/53 activate and -7 cancels.
 */
public class MenuCursor {

    int index;      // current selected position
    int count;      // how many items in the list
    int useAltKeys; // 1 = use alternate (horizontal) key layout; 0 = vertical layout

    public MenuCursor() { }

    /**
     * @param index starting position (-1 keeps the default)
     * @param count total number of items
     */
    public MenuCursor(int index, int count) {
        // -1 leaves index at its default of 0.
        if (index != -1) {
            this.index = index;
        }
        this.count = count;
        useAltKeys = 0;
    }

    /**
     * @param index      starting position (-1 keeps the default)
     * @param count      total items
     * @param useAltKeys 1 to use alternate key layout
     */
    public MenuCursor(int index, int count, int useAltKeys) {
        if (index != -1) {
            this.index = index;
        }
        this.count = count;
        this.useAltKeys = useAltKeys;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Process a key press and update position.
     *
     * Returns:
     *   -1  = activate
     *   -2  = cancel
     *   -3  = unrecognized key
     *    1  = position moved
     */
    public int handleKey(int key) {
        // Any value other than 0 selects the horizontal keys.
        if (useAltKeys == 0) {
            // ── Vertical layout: 50 = up, 56 = down ──────────────────────
            switch (key) {
              case -7: // cancel
                return -2;

              case -5: // activate
              case 53: // keypad 5
              case -6:
                return -1;

              case -2: // DOWN arrow
              case 56: // keypad 8 = down
                // Wraps at both ends; e.g. count 4: next from 3 gives 0, previous from 0 gives 3.
                // With count 0, previous sets index to -1.
                if (index < count - 1) {
                    index++;
                } else {
                    index = 0;  // wrap to top
                }
                return 1;

              case -1: // UP arrow
              case 50: // keypad 2 = up
                if (index > 0) {
                    index--;
                } else {
                    index = count - 1;  // wrap to bottom
                }
                return 1;
            }
        } else {
            // ── Horizontal layout: 52 = previous, 54 = next ──────────────
            switch (key) {
              case -7: // cancel
                return -2;

              case -6:
              case -5:
              case 53: // activate
                return -1;

              case -4: // RIGHT arrow (next)
              case 54: // keypad 6 = next
                if (index < count - 1) {
                    index++;
                } else {
                    index = 0;
                }
                return 1;

              case -3: // LEFT arrow (previous)
              case 52: // keypad 4 = previous
                if (index > 0) {
                    index--;
                } else {
                    index = count - 1;
                }
                return 1;
            }
        }
        // Any other key leaves index unchanged.
        return -3;
    }
}

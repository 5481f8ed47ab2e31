package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of a list in its rectangle. The selected line, when wider than its rectangle, scrolls
 * sideways a pixel a frame.
 */
public final class ScrollText {
    /**
     * -1 so that no line scrolls before the first select
     */
    private static int selected = -1;
    private static int offset;

    /**
     * A negative background colour draws no background.
     */
    public static void draw(Graphics g, String s, Rect rect, int color, int bgColor, int index) {
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
        int width = g.getFont().stringWidth(s);
        int x = rect.x;
        if (index == selected && width > rect.width) {
            // The text cycles with a 20-pixel gap: a 100-pixel line repeats every 120 pixels.
            x -= offset % (width + 20);
            // A second copy follows once the first one's tail leaves room, so the start comes
            // round again after the gap.
            if (offset % (width + 20) > width + 20 - rect.width) {
                drawLine(g, s, x + width + 20, rect, color);
            }
        }
        drawLine(g, s, x, rect, color);
    }

    private static void drawLine(Graphics g, String s, int x, Rect rect, int color) {
        g.setColor(color);
        // Anchor 20 is TOP | LEFT; the line is centred vertically in the rectangle
        g.drawString(s, x, rect.y + (rect.height - g.getFont().getHeight()) / 2, 20);
    }

    /**
     * Called each frame: the same index moves the text a pixel, a new index starts it over.
     */
    public static void select(int index) {
        if (index != selected) {
            selected = index;
            offset = 0;
        } else {
            ++offset;
        }
    }
}

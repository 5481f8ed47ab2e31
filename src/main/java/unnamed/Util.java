package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, text and fixed-point helpers shared by the screens. Angles are whole degrees, 0 along
 * +x and 90 along +y (down the screen).
 */
public final class Util {
    // The last translucent fill, kept because the same one is drawn frame after frame
    private static Image fill;
    /**
     * The colour fill was built with
     */
    private static int fillColor;

    /**
     * Loads /img/name.png; a missing image gives null.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            Debug.log("no image " + name);
            return null;
        }
    }

    /**
     * A negative outline colour draws no outline.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // Four copies, each one pixel off, make the outline under the text
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A box across the middle of the screen holding the message, with the Ok label at its lower
     * left and the Cancel label at its lower right, where the touch zones of the main menu are.
     */
    public static void drawMessage(Graphics g, String msg, String ok, String cancel, int color, int bgColor) {
        g.setClip(0, 0, 240, 320);
        g.setColor(bgColor);
        g.fillRect(0, 120, 240, 100);
        WindowManager.drawFrame(g, 0, 120, 240, 100, color);
        // 220 leaves a 10-pixel margin on each side of the 240-pixel box
        String[] lines = wrapText(msg, g.getFont(), 220);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 17 is TOP | HCENTER
            drawText(g, lines[i], 120, 135 + i * UiStyle.lineHeight, 17, color, -1);
        }
        if (ok != null) {
            // Anchor 36 is BOTTOM | LEFT; 40 below is BOTTOM | RIGHT
            drawText(g, ok, 5, 212, 36, color, -1);
        }
        if (cancel != null) {
            drawText(g, cancel, 235, 212, 40, color, -1);
        }
    }

    /**
     * The text centred in the box, outlined in bgColor.
     */
    public static void drawTextInBox(Graphics g, String s, int x, int y, int w, int h, int color, int bgColor) {
        drawText(g, s, x + w / 2, y + (h - g.getFont().getHeight()) / 2, 17, color, bgColor);
    }

    /**
     * Fills the rectangle with a colour whose top byte is its alpha.
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        // Only one fill is cached, so it is rebuilt whenever the size or colour changes. A full
        // 240 by 320 fill takes 76800 ints.
        if (fill == null || fill.getWidth() != w || fill.getHeight() != h || fillColor != argb) {
            int[] row = new int[w * h];
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
            fill = Image.createRGBImage(row, w, h, true);
            fillColor = argb;
        }
        // Anchor 20 is TOP | LEFT
        g.drawImage(fill, x, y, 20);
    }

    /**
     * Breaks the text into lines no wider than width: at '\n' and '|', between words where it can,
     * and inside a word that is wider than the line.
     */
    public static String[] wrapText(String s, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        // Runs one past the end with a made-up '\n' to flush the last line. An empty string gives
        // one empty line, and text ending in '\n' gives a trailing empty line.
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : '\n';
            if (ch == '\n' || ch == '|') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if (ch == ' ') {
                lastSpace = i;
            }
            // i > start lets a single character wider than the line stand on a line of its own.
            if (font.substringWidth(s, start, i + 1 - start) > width && i > start) {
                // Breaks at the last space, which is dropped; with no space, breaks before
                // character i.
                int end = lastSpace > start ? lastSpace : i;
                lines.addElement(s.substring(start, end));
                start = end == lastSpace ? end + 1 : end;
                lastSpace = -1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Rectangles as {left, top, right, bottom}.
     */
    public static boolean intersects(short[] a, short[] b) {
        // Strict: rectangles that only share an edge do not intersect
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * The whole degree 0..359 that points along (dx, dy). CLDC has no atan, so the closest of the
     * 360 directions is taken.
     */
    public static int angleOf(int dx, int dy) {
        int best = 0;
        // Double.MIN_VALUE is positive, so the lowest start is -MAX_VALUE
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            // (1, 1) gives 45 and (0, 1) gives 90. (0, 0) scores 0 at every angle and gives 0.
            double dot = dx * Math.cos(r) + dy * Math.sin(r);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int cosScale(int length, int angle) {
        // Rounds half up: length 10 at 60 degrees gives 5
        return (int) Math.floor(length * Math.cos(Math.toRadians(angle)) + 0.5);
    }

    public static int sinScale(int length, int angle) {
        return (int) Math.floor(length * Math.sin(Math.toRadians(angle)) + 0.5);
    }

    public static int distance(int dx, int dy) {
        // Squares in double so large dx, dy do not overflow int; (3, 4) gives 5 and (1, 1) gives 1
        // after truncation.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}

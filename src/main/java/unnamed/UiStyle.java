package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, text colours and soft-key labels. colors and spacings come from /bin/style.bin,
 * softKeyLabels from /bin/text.bin.
 */
public final class UiStyle {
    public static Font primaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font secondaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font tertiaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Taken once from primaryFont; replacing primaryFont later leaves it as it was
     */
    public static int lineHeight = primaryFont.getHeight();
    public static int[] colors;
    public static int[] spacings;
    /**
     * Defaults until the labels are read
     */
    public static String[] softKeyLabels = {"Ok", "Back"};
}

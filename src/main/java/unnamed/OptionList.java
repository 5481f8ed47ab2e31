package unnamed;

/**
 * The entries of the option list screen (state 21), from /bin/text.bin.
 */
public final class OptionList {
    /**
     * Empty rather than null, so its length can be read before the text is loaded
     */
    public static String[] items = {};
}

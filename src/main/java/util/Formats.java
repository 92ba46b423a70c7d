package util;

/**
 * Status texts that carry a platform result code.
 */
public final class Formats {
    private Formats() {
    }

    /**
     * Places the code between prefix and suffix, for example "(code " 3 ")".
     */
    public static String format(int code, String prefix, String suffix) {
        return prefix + code + suffix;
    }
}

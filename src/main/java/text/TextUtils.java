package text;

/**
 * Clean-up of post self-text as it comes from the API.
 */
public class TextUtils {

    /**
     * Normalises line breaks to "\n", drops the zero-width space entity reddit inserts as an
     * empty-paragraph placeholder, and trims the result.
     */
    public static String clean(String text) {
        return text.replace("\r\n", "\n")
                .replace("&amp;#x200B;", "")
                .replace("&#x200B;", "")
                .replace("\u200B", "")
                .trim();
    }
}

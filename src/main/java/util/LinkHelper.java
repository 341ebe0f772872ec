package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for the markdown and urls the API returns: HTML entity decoding, a markdown
 * pre-processor for rendering, and a plain-text form for previews.
 */
public class LinkHelper {

    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    // A bare r/name or u/name (optionally with a leading slash) that is not already part of a word,
    // a url or a markdown link.
    private static final Pattern BARE_REDDIT_LINK =
            Pattern.compile("(?<![\\w/\\[\\]()])/?((?:r|u|user)/[A-Za-z0-9_\\-]+)");

    private static final Pattern MD_LINK = Pattern.compile("!?\\[([^\\]]*)\\]\\([^)]*\\)");

    /**
     * Decodes the HTML entities the API puts in text and urls ("&amp;" gives "&", "&#39;" gives
     * "'"). null gives null.
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        String result = text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&nbsp;", " ");
        Matcher matcher = NUMERIC_ENTITY.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            try {
                int code = Integer.parseInt(matcher.group(2), matcher.group(1).length() > 0 ? 16 : 10);
                replacement = new String(Character.toChars(code));
            } catch (Exception e) {
                replacement = matcher.group();
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        // "&amp;" goes last so that "&amp;lt;" stays "&lt;".
        return sb.toString().replace("&amp;", "&");
    }

    /**
     * Prepares markdown for rendering: decodes entities and turns bare r/name and u/name
     * mentions into links.
     */
    public static String preprocess(String markdown) {
        if (markdown == null) {
            return "";
        }
        String text = unescape(markdown);
        Matcher matcher = BARE_REDDIT_LINK.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String path = matcher.group(1);
            if (insideMarkdownLink(text, matcher.start())) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            matcher.appendReplacement(sb,
                    Matcher.quoteReplacement("[" + matcher.group() + "](https://www.reddit.com/" + path + ")"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static boolean insideMarkdownLink(String text, int index) {
        Matcher link = MD_LINK.matcher(text);
        while (link.find()) {
            if (index >= link.start() && index < link.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Markdown reduced to plain text for short previews: links keep their text, and emphasis,
     * heading, quote and code markers are dropped.
     */
    public static String toPlainText(String markdown) {
        if (markdown == null) {
            return "";
        }
        String text = unescape(markdown);
        text = MD_LINK.matcher(text).replaceAll("$1");
        text = text.replaceAll("(?m)^\\s{0,3}(#{1,6}|>+)\\s?", "");
        text = text.replaceAll("(\\*\\*|__|~~|`|\\^)", "");
        text = text.replaceAll("(?<![\\w*])[*_](?=\\S)|(?<=\\S)[*_](?![\\w*])", "");
        return text.trim();
    }
}

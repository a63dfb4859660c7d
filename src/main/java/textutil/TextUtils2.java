package textutil;

import java.util.List;

/**
 * Small text and number helpers that the app's classes share (R8 outlined them out of their
 * callers; the callers name them here).
 */
public final class TextUtils2 {

    private TextUtils2() {
    }

    public static String concat(Object first, Object... rest) {
        StringBuilder builder = new StringBuilder().append(first);
        for (Object part : rest) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** A numbered key: the prefix, then the number (e.g. 0 and "legacy_" give "legacy_0"). */
    public static String concat(int number, String prefix) {
        return prefix + number;
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder suffixBuilder(String text, String suffix) {
        return new StringBuilder(text).append(suffix);
    }

    public static StringBuilder numberBuilder(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    public static StringBuilder pairBuilder(int first, int second, String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix);
    }

    public static String labeled(int number, String prefix) {
        return prefix + number;
    }

    public static String wrapCount(int count, String prefix, String suffix) {
        return prefix + count + suffix;
    }

    public static String formatSummary(StringBuilder builder, String first, String second, String third) {
        return builder.append(first).append(second).append(third).toString();
    }

    public static Object getFromEnd(List list, int offset) {
        return list.get(list.size() - offset);
    }

    /** Moves value from base toward its own value by mix (0 keeps base, 1 keeps value). */
    public static float blend(float value, float base, float mix, float offset) {
        return (value - base) * mix + offset;
    }

    /** Start of a span of length inner inside outer, placed by fraction (0 start, 1 end). */
    public static float alignOffset(float outer, float inner, float fraction, float start) {
        return start + (outer - inner) * fraction;
    }
}

package a1;

/**
 * The app's outlined string helper (R8 merged it under this library-like name).
 */
public final class StringHelper {
    /** The prefix followed by the number, e.g. 30 and "+" give "+30". */
    public static String prefixed(int number, String prefix) {
        return prefix + number;
    }
}

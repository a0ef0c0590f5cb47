package unnamed;

/** The project's string decoder: every call site passes the literal itself. */
public final class Messages {
    private Messages() {
    }

    public static String get(String s) {
        return s;
    }

    public static String getMessage(String s) {
        return s;
    }

    public static String getString(String s) {
        return s;
    }

    public static String text(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}

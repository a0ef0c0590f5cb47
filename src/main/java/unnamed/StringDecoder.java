package unnamed;

/** The project's string decoder: every call site passes the literal itself. */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String s) {
        return s;
    }
}

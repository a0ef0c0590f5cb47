package unnamed;

/** The project's string decoder: every call site passes the literal itself. */
public final class a {
    private a() {
    }

    public static String a(String s) {
        return s;
    }
}

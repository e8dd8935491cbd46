package shared.util.text.helper;

public class StringHelper {

    /**
     * A builder that starts with the given text, for log messages assembled with append().
     */
    public static StringBuilder startBuilder(String text) {
        // Null text throws NullPointerException, as the StringBuilder(String) constructor does.
        return new StringBuilder(text);
    }
}

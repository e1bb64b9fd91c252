package d;

/**
 * Stand-in for the REST client's response under its generated name.
 */
public class l<T> {
    private final int code;
    private final T body;
    private final ErrorBody errorBody;

    l(int code, T body, ErrorBody errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    /** True for a 2xx status. */
    public boolean a() {
        return code >= 200 && code < 300;
    }

    /** The parsed body of a successful answer. */
    public T b() {
        return body;
    }

    /** The body of an unsuccessful answer. */
    public ErrorBody c() {
        return errorBody;
    }

    public static class ErrorBody {
        private final String text;

        ErrorBody(String text) {
            this.text = text;
        }

        /** The body as text. */
        public String e() {
            return text;
        }
    }
}

package d;

/**
 * Stand-in for the REST client's callback under its generated name; both methods run on the main
 * thread.
 */
public interface d_2<T> {
    void onResponse(b_2<T> call, l<T> response);

    void onFailure(b_2<T> call, Throwable t);
}

package app.callbacks;

/**
 * Outcome of a local-store operation: a message on success or on error, then onFinish.
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(T message);

    void onFinish();
}

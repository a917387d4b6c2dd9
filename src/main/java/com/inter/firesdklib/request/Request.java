package com.inter.firesdklib.request;

/**
 * A blocking request to one of the SDK's servers; callers run execute() on their own thread.
 */
public abstract class Request<T> {

    public interface Callback<T> {
        void onSuccess(T response, Object userData);

        void onError(Exception exception, Object userData);
    }

    private final Callback<T> callback;

    protected Request(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * Sends the request and reports to exactly one of the callback's methods. No user data is
     * attached, so userData is null.
     */
    public void execute() {
        T response;
        try {
            response = perform();
        } catch (Exception e) {
            callback.onError(e, null);
            return;
        }
        callback.onSuccess(response, null);
    }

    protected abstract T perform() throws Exception;
}

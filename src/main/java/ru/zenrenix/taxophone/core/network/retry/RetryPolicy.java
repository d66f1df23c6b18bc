package ru.zenrenix.taxophone.core.network.retry;

/**
 * How many times a failed request is sent again before the error reaches the caller.
 */
public class RetryPolicy {
    private static final int DEFAULT_RETRY_COUNT = 3;

    private final int retryCount;

    public RetryPolicy() {
        this.retryCount = DEFAULT_RETRY_COUNT;
    }

    public int getRetryCount() {
        return retryCount;
    }
}

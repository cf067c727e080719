/*
 * Wraps a value, or its failure, in one immutable object with a status.
 */
package com.bravonex.baselib.data;

/** A loading state for LiveData: LOADING with no data yet, SUCCESS with data, or ERROR with its cause. */
public class Resource<T> {
    public enum Status { LOADING, SUCCESS, ERROR }

    public final Status status;
    public final T data;
    public final Throwable error;

    private Resource(Status status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    /**
     * The LOADING state holds neither data nor error.
     */
    public static <T> Resource<T> empty() {
        return new Resource<>(Status.LOADING, null, null);
    }

    /**
     * data may itself be null; status is the only sure sign of success.
     */
    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> failure(Throwable error) {
        return new Resource<>(Status.ERROR, null, error);
    }
}

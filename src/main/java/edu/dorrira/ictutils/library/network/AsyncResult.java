package edu.dorrira.ictutils.library.network;

/**
 * What a loader hands back: its data, and the exception that stopped it, if any.
 */
public class AsyncResult<T> {

    private T mData;
    private Exception mException;

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

    /**
     * Only the exception counts, so a result holding both data and an exception is an error.
     */
    public boolean hasError() {
        return mException != null;
    }
}

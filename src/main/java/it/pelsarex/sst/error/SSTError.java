package it.pelsarex.sst.error;

/**
 * An error the SST service reports in its answer.
 */
public class SSTError extends SSTException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch this before SSTException to tell a reported error from other failures.
     */
    public SSTError(String message) {
        super(message);
    }
}

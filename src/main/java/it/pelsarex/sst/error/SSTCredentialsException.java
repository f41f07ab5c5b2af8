package it.pelsarex.sst.error;

/**
 * The SST service refused the credentials (HTTP 401).
 */
public class SSTCredentialsException extends SSTException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch this before SSTException to tell refused credentials from other failures.
     */
    public SSTCredentialsException(String message) {
        super(message);
    }
}

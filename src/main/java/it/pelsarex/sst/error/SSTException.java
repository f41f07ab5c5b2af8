package it.pelsarex.sst.error;

/**
 * A failure talking to the SST service.
 */
public class SSTException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Catching this also catches the credentials, reported-error and parse failures.
     */
    public SSTException(String message) {
        super(message);
    }
}

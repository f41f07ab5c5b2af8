package it.pelsarex.sst.error;

/**
 * The SST answer could not be read.
 */
public class SSTParseException extends SSTException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch this before SSTException to tell an unreadable answer from other failures.
     */
    public SSTParseException(String message) {
        super(message);
    }
}

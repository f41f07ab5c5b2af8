package it.pelsarex.sst.model;

import java.util.ArrayList;

/**
 * A list the SST parsers and HttpApi return.
 */
public class List<T> extends ArrayList<T> implements SSTType {

    private static final long serialVersionUID = 1L;

    /**
     * Shares its simple name with java.util.List, which WSPartner imports to shadow it.
     */
    public List() {
        super();
    }
}

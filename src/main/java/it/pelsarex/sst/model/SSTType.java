package it.pelsarex.sst.model;

/**
 * Marker of everything the SST parsers return.
 */
public interface SSTType {
}

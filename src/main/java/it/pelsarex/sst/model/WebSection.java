package it.pelsarex.sst.model;

/**
 * One named section (TITLE, TEASER, BODY, ...) of a web entry.
 */
public class WebSection {
    /**
     * Each field is a public reference and stays null until a caller assigns it.
     */
    public String id;
    public String name;
    public String language;
    public String content;
}

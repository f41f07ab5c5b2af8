package it.pelsarex.sst.parser.xml;

import it.pelsarex.sst.error.SSTError;
import it.pelsarex.sst.error.SSTParseException;
import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.SSTType;

import org.xmlpull.v1.XmlPullParser;

/**
 * A simple SST parser interface
 */
public interface Parser<T extends SSTType> {
    /**
     * The SST back ends return either an SST structure or an array of SST
     * structure. Knowing in advance if the parser is fed by SST structure or
     * arrays allows informing the back end to make consistent decisions.
     */
    enum Mode {
        /**
         * Reported through getMode so the back end knows whether to call parse or parseArray.
         */
        ARRAY, OBJECT
    }

    /**
     * Get Mode this parser mode
     *
     * @return this parser mode
     */
    Mode getMode();

    /**
     * Parse a SST object into an T.
     *
     * @param parser the input.
     * @return the parser object.
     * @throws SSTParseException
     * @throws SSTError
     */
    T parse(XmlPullParser parser) throws SSTParseException, SSTError;

    /**
     * Parse a SST array into an array of lists.
     *
     * @param parser the input.
     * @return the list of parser objects.
     * @throws SSTParseException
     * @throws SSTError
     */
    List<T> parseArray(XmlPullParser parser) throws SSTParseException, SSTError;
}

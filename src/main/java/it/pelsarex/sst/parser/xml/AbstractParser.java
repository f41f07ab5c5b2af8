package it.pelsarex.sst.parser.xml;

import it.pelsarex.sst.android.util.LogUtils;
import it.pelsarex.sst.error.SSTError;
import it.pelsarex.sst.error.SSTParseException;
import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.SSTType;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class common functionality for all XML parsers.
 */
public abstract class AbstractParser<T extends SSTType> implements Parser<T> {
    private static final String TAG = LogUtils.makeLogTag(AbstractParser.class);

    private Mode mMode;

    /**
     * A single factory is shared by every parser; newPullParser creates a new parser on each call,
     * so no parser state is shared between inputs.
     */
    private static XmlPullParserFactory sFactory;

    static {
        try {
            sFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // Failing in the static initializer leaves the class unusable, since there is no way
            // to parse without a factory.
            throw new IllegalStateException("Could not create a factory");
        }
    }

    public AbstractParser(Mode mode) {
        this.mMode = mode;
    }

    /**
     * Get Mode this parser mode
     *
     * @return this parser mode
     */
    @Override
    public Mode getMode() {
        return mMode;
    }

    /**
     * Parse an XML object into an T.
     *
     * @param  parser the input.
     * @return the parser object.
     * @throws SSTParseException
     * @throws SSTError
     */
    @Override
    public T parse(XmlPullParser parser) throws SSTParseException, SSTError {
        try {
            // advance parser past the SOAP envelope, if any, to begin parsing
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                parser.nextTag();
                // nextTag skips whitespace and the XML declaration, but it throws on text or a
                // closing tag, so this check mostly guards against an empty document.
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    throw new XmlPullParserException("expected "
                            + XmlPullParser.TYPES[parser.getEventType()]
                            + parser.getPositionDescription());
                String currentTag = parser.getName();
                // The tag name is compared as written, prefix included, so an envelope using a
                // prefix other than "soap" falls to the else branch and is rejected.
                if (currentTag.equals("soap:Envelope")) {
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "soap:Body");
                    parser.nextTag();
                    // Only this one response wrapper is unwrapped for objects; any other element
                    // inside soap:Body is passed to parseInner as it stands, so a new object
                    // service needs its own branch here.
                    if (parser.getName().equals("GetProfessorByIdResponse")) {
                        parser.require(XmlPullParser.START_TAG, null, "GetProfessorByIdResponse");
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "GetProfessorByIdResult");
                    }
                } else if (!currentTag.equals("iScientificNETwork")) {
                    throw new XmlPullParserException("expected "
                            + XmlPullParser.TYPES[parser.getEventType()]
                            + parser.getPositionDescription());
                }
            }
            // The SOAP header is only skipped when the parser is still at START_DOCUMENT; a parser
            // handed in mid-document goes straight to parseInner, so the caller must already have
            // positioned it on the element whose children hold the fields.
            return parseInner(parser);
        } catch (IOException e) {
            LogUtils.LOGD(TAG, "IOException", e);
            throw new SSTParseException(e.getMessage());
        } catch (XmlPullParserException e) {
            LogUtils.LOGD(TAG, "XmlPullParserException", e);
            throw new SSTParseException(e.getMessage());
        }
    }

    /**
     * Parse an XML array into an array of lists.
     *
     * @param parser the input.
     * @return the list of parser objects.
     * @throws SSTParseException
     */
    @Override
    public List<T> parseArray(XmlPullParser parser) throws SSTParseException, SSTError {
        try {
            // advance parser to begin parsing
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                parser.nextTag();
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    throw new XmlPullParserException("expected "
                            + XmlPullParser.TYPES[parser.getEventType()]
                            + parser.getPositionDescription());
                String currentTag = parser.getName();
                if (currentTag.equals("soap:Envelope")) {
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "soap:Body");
                    parser.nextTag();
                    if (parser.getName().equals("GetEventsResponse")) {
                        parser.require(XmlPullParser.START_TAG, null, "GetEventsResponse");
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "GetEventsResult");

                    } else if (parser.getName().equals("GetITTResponse")) {
                        parser.require(XmlPullParser.START_TAG, null, "GetITTResponse");
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "GetITTResult");
                    } else if (parser.getName().equals("GetUserLoansResponse")) {
                        parser.require(XmlPullParser.START_TAG, null, "GetUserLoansResponse");
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "GetUserLoansResult");
                        parser.nextTag();
                        // Loans are nested one level deeper than the other array results, so the
                        // parser stops on Items and parseArrayInner reads its children.
                        parser.require(XmlPullParser.START_TAG, null, "Items");
                    } else if (parser.getName().equals("PerformSearchResponse")) {
                        parser.require(XmlPullParser.START_TAG, null, "PerformSearchResponse");
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "PerformSearchResult");
                    } else {
                        parser.require(XmlPullParser.START_TAG, null, "GetEntriesByQueryResponse");
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "GetEntriesByQueryResult");
                    }
                } else if (!currentTag.equals("iScientificNETwork")) {
                    throw new XmlPullParserException("expected "
                            + XmlPullParser.TYPES[parser.getEventType()]
                            + parser.getPositionDescription());
                }
            }
            // parse the array
            return parseArrayInner(parser);
        } catch (IOException e) {
            LogUtils.LOGD(TAG, "IOException", e);
            throw new SSTParseException(e.getMessage());
        } catch (XmlPullParserException e) {
            LogUtils.LOGD(TAG, "XmlPullParserException", e);
            throw new SSTParseException(e.getMessage());
        }
    }

    /**
     * Parse an object from the parser. The parser is supposed to be start on a
     * start tag. One token will be read if the value is not an array.
     * Implementors will have to check.
     *
     * @param parser the parser.
     * @return a new T
     * @throws SSTError
     * @throws XmlPullParserException
     */
    protected abstract T parseInner(XmlPullParser parser) throws IOException,
            XmlPullParserException, SSTError, SSTParseException;

    /**
     * Parse an array from the parser. The parser is supposed to be at the start
     * of the array. One token will be read (at least).
     *
     * @param parser the parser.
     * @return the new type instance.
     * @throws IOException
     * @throws XmlPullParserException
     * @throws SSTError
     */
    protected abstract List<T> parseArrayInner(XmlPullParser parser) throws IOException,
            XmlPullParserException, SSTError, SSTParseException;

    /**
     * Creates a new XmlPullParser based on the XML input passed.
     *
     * @param is InputStream The XML input to be processed.
     */
    public static final XmlPullParser createXmlPullParser(InputStream is) {
        try {
            XmlPullParser parser = sFactory.newPullParser();
            // The stream is always decoded as UTF-8, whatever the XML declaration says about its
            // encoding.
            parser.setInput(is, "UTF-8");
            return parser;
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * An helper utility function for skipping sub trees.
     *
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected void skipSubTree(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // The parser must sit on a START_TAG, which counts as depth 1. The loop ends after the
        // matching END_TAG, so the next call to next() reads the sibling that follows. For a, b,
        // /b, /a the depth goes 1, 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
               case XmlPullParser.END_TAG:
                   depth--;
                   break;
               case XmlPullParser.START_TAG:
                   depth++;
                   break;
            }
        }
    }
}

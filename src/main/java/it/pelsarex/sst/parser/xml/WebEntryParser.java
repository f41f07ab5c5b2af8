/*
 * Builds WebEntry objects from a pull parser already positioned inside a response, either as a
 * single entry or as a list of "WebEntry" elements. parseArrayInner calls parseInner once per
 * entry element. parseInner walks the entry's child elements, converts date strings with one fixed
 * pattern, and hands nested Topic, Department and Sections blocks to private helpers. The parser
 * acts as a shared cursor: each helper and each nextText call consumes its element up to the
 * matching end tag, so the caller's loop resumes at the next sibling. Section names decide which
 * WebEntry text field receives each section's content.
 */
package it.pelsarex.sst.parser.xml;

import android.text.Html;
import android.text.TextUtils;

import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.error.SSTError;
import it.pelsarex.sst.error.SSTParseException;
import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.WebEntry;
import it.pelsarex.sst.model.WebSection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebEntryParser extends AbstractParser<WebEntry> {

    /**
     * The base class only stores the mode and reports it through getMode; parsing here never
     * consults it.
     */
    public WebEntryParser(Parser.Mode mode) {
        super(mode);
    }

    @Override
    protected WebEntry parseInner(XmlPullParser parser)
            throws IOException, XmlPullParserException, SSTError, SSTParseException {

        // The parser starts on the entry's start tag. The loop ends at the first END_TAG that
        // next() returns, and that is the entry's own end tag because every child is fully
        // consumed before the next iteration.
        WebEntry newWebEntry = new WebEntry();

        // each branch sets the relevant WebEntry field;
        // values are always parsed as a string and then converted, if needed.

        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between child elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Id")) {
                newWebEntry.id = parser.nextText();
            } else if (name.equals("ValidFrom")) {
                // The same pattern, with no zone or fractional seconds, is used for all six date
                // fields of the entry.
                newWebEntry.validFrom = StringFormatters.dateFromString(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ss");
            } else if (name.equals("ValidTo")) {
                newWebEntry.validTo = StringFormatters.dateFromString(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ss");
            } else if (name.equals("ExpiresOn")) {
                newWebEntry.expiresOn = StringFormatters.dateFromString(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ss");
            } else if (name.equals("DisplaySince")) {
                newWebEntry.displaySince = StringFormatters.dateFromString(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ss");
            } else if (name.equals("Priority")) {
                newWebEntry.priority = parser.nextText();
            } else if (name.equals("IsImportant")) {
                // This is true only for "true" in any letter case; any other text, including empty
                // text, gives false.
                newWebEntry.isImportant = Boolean.parseBoolean(parser.nextText());
            } else if (name.equals("Created")) {
                newWebEntry.created = StringFormatters.dateFromString(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ss");
            }  else if (name.equals("LastModified")) {
                newWebEntry.lastModified = StringFormatters.dateFromString(parser.nextText(), "yyyy-MM-dd'T'HH:mm:ss");
            } else if (name.equals("Topic")) {
                parseTopicInner(parser, newWebEntry);
            } else if (name.equals("Department")) {
                parseDepartmentInner(parser, newWebEntry);
            } else if (name.equals("Sections")) {
                // Sections are collected first in document order and then applied. A TEASER
                // section always overwrites subtitle with the HTML rendered as plain text. BODY
                // fills subtitle only while it is still empty. So with BODY then TEASER, the
                // teaser wins. With TEASER then BODY, the teaser is kept.
                List<WebSection> sections = parseSections(parser);
                for (WebSection section: sections) {
                    // Upper-casing makes section names match regardless of case, so "Teaser" and
                    // "TEASER" are treated alike.
                    String sectionName = section.name.toUpperCase();

                    if (sectionName.equals("TEASER")) {
                        newWebEntry.subtitle = Html.fromHtml(section.content).toString();
                    } else if (sectionName.equals("BODY")) {
                        if (TextUtils.isEmpty(newWebEntry.subtitle))
                            newWebEntry.subtitle = Html.fromHtml(section.content).toString();
                    }

                    // This second chain stores the raw, unrendered content. A later section with
                    // the same name overwrites an earlier one. SOURCE and MEDIA share the source
                    // field, so whichever appears last wins.
                    if (sectionName.equals("TITLE")) {
                        newWebEntry.title = section.content;
                    } else if (sectionName.equals("DOMAIN")) {
                        newWebEntry.domain = section.content;
                    } else if (sectionName.equals("TEASER")) {
                        newWebEntry.teaser = section.content;
                    } else if (sectionName.equals("BODY")) {
                        newWebEntry.body = section.content;
                    } else if (sectionName.equals("SPEAKER")) {
                        newWebEntry.speaker = section.content;
                    } else if (sectionName.equals("SOURCE") || sectionName.equals("MEDIA")) {
                        newWebEntry.source = section.content;
                    } else if (sectionName.equals("LOCDESC")) {
                        newWebEntry.locationInfo = section.content;
                    } else if (sectionName.equals("CONT_DET")) {
                        newWebEntry.contDet = section.content;
                    } else if (sectionName.equals("CONT_RESP")) {
                        newWebEntry.contactResponsible = section.content;
                    }
                }
            } else {
                // Unknown elements are skipped together with their whole subtree, so their nested
                // end tags cannot end this loop early.
                skipSubTree(parser);
            }
        }
        return newWebEntry;
    }


    @Override
    protected List<WebEntry> parseArrayInner(XmlPullParser parser)
            throws IOException, XmlPullParserException, SSTError, SSTParseException {

        // Called with the parser on the container's start tag, such as GetEventsResult after
        // parseArray. An empty container yields an empty list.
        List<WebEntry> newWebEntryList = new List<WebEntry>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("WebEntry")) {
                // parseInner consumes up to the WebEntry end tag, so the loop continues at the
                // next sibling element.
                newWebEntryList.add(parseInner(parser));
            } else {
                skipSubTree(parser);
            }
        }
        return newWebEntryList;
    }


    /**
     * Reads the Topic child elements into the topic fields of the same entry and stops at Topic's
     * end tag. The nested Extention block goes to its own helper.
     */
    private void parseTopicInner(XmlPullParser parser, WebEntry newWebEntry) throws IOException, XmlPullParserException {

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Id")) {
                newWebEntry.topicId = parser.nextText();
            } else if (name.equals("Name")) {
                newWebEntry.topicName = parser.nextText();
            } else if (name.equals("Type")) {
                newWebEntry.topicType = parser.nextText();
            } else if (name.equals("Extention")) {
                // The helper consumes through Extention's end tag, so this loop does not mistake
                // that end tag for Topic's.
                parseExtentionInner(parser, newWebEntry);
            } else {
                skipSubTree(parser);
            }
        }
    }

    /**
     * Copies the two extension values onto the entry. IsBlobMode follows the same parseBoolean
     * rule as IsImportant.
     */
    private void parseExtentionInner(XmlPullParser parser, WebEntry newWebEntry) throws IOException, XmlPullParserException {

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("IsBlobMode")) {
                newWebEntry.topicExtensionIsBlobMode = Boolean.parseBoolean(parser.nextText());
            } else if (name.equals("ToptileMode")) {
                newWebEntry.topicExtensionToptileMode = parser.nextText();
            } else {
                skipSubTree(parser);
            }
        }
    }

    /**
     * Reads Department's child elements into the department fields of the entry and stops at
     * Department's end tag.
     */
    private void parseDepartmentInner(XmlPullParser parser, WebEntry newWebEntry) throws IOException, XmlPullParserException {

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Id")) {
                newWebEntry.departmentId = parser.nextText();
            } else if (name.equals("Name")) {
                newWebEntry.departmentName = parser.nextText();
            } else if (name.equals("Reference")) {
                newWebEntry.departmentReference = parser.nextText();
            } else {
                skipSubTree(parser);
            }
        }
    }

    /**
     * Keeps sections in document order, because the caller's subtitle rule depends on which of
     * TEASER and BODY comes first.
     */
    private List<WebSection> parseSections(XmlPullParser parser) throws IOException, XmlPullParserException {

        List<WebSection> webSections = new List<WebSection>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("WebSection")) {
                WebSection currentSection = parseSectionInner(parser);
                webSections.add(currentSection);
            } else {
                skipSubTree(parser);
            }
        }
        return webSections;
    }

    /**
     * Any of Name, Language, Content or Id that is absent from the XML stays at the WebSection
     * default. Each field is set from its element's text, with the last occurrence winning.
     */
    private WebSection parseSectionInner(XmlPullParser parser) throws IOException, XmlPullParserException {
        WebSection webSection = new WebSection();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Name")) {
                webSection.name = parser.nextText();
            } else if (name.equals("Language")) {
                webSection.language = parser.nextText();
            } else if (name.equals("Content")) {
                webSection.content = parser.nextText();
            } else if (name.equals("Id")) {
                webSection.id = parser.nextText();
            } else {
                skipSubTree(parser);
            }
        }
        return webSection;
    }
}
